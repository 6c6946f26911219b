/*
 * Builds a profile home screen for the current Parse user: status, picture, mutual-friend count, a
 * deal badge, a weather/city/time panel and a strip of nearby hotspot thumbnails. The weather
 * chain starts in onCreateView with setWeather. setWeatherAsync saves "latlng" and fires weather
 * and reverse-geocode requests, and AQuery hands their replies to jsonCallback and cityCallback by
 * method name. jsonCallback fills the panel through setWeatherView, which then queries hotspots
 * for initHotSpots to draw. Picking a city in the list dialog goes through listOnClick, either to
 * the device location or through asyncJson and jsonCallbackLatLng, and then to setWeather and
 * asyncTimeZone. The "prefs" keys "city" and "latlng" carry state between these steps.
 */
package uz.eventagrate.jac.tabfragments;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.HorizontalScrollView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.androidquery.AQuery;
import com.androidquery.callback.AjaxStatus;
import com.google.android.gms.maps.model.LatLng;
import com.google.gson.Gson;
import com.parse.CountCallback;
import com.parse.FindCallback;
import com.parse.ParseException;
import com.parse.ParseFile;
import com.parse.ParseObject;
import com.parse.ParseQuery;
import com.parse.ParseUser;
import com.parse.RefreshCallback;
import com.parse.SaveCallback;
import com.squareup.picasso.Picasso;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.TimeZone;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import uz.eventagrate.jac.R;
import uz.eventagrate.jac.activities.EditProfileActivity;
import uz.eventagrate.jac.activities.FriendsActivity;
import uz.eventagrate.jac.activities.HotSpotInfoActivity;
import uz.eventagrate.jac.activities.JACCardActivity;
import uz.eventagrate.jac.activities.MapActivity;
import uz.eventagrate.jac.activities.MyDealsActivity;
import uz.eventagrate.jac.helpers.CircularImageView;
import uz.eventagrate.jac.helpers.Constants;
import uz.eventagrate.jac.helpers.FontsHelper;
import uz.eventagrate.jac.helpers.SelectCityFromListDialog;
import uz.eventagrate.jac.helpers.Utils;
import uz.eventagrate.jac.helpers.Weather;

/**
 * Registered as click listener for the views wired in onCreateView and passed to
 * SelectCityFromListDialog, so onClick and listOnClick receive those events.
 */
public class HomePageFragment extends Fragment implements View.OnClickListener, SelectCityFromListDialog.ListOnClickListener {
	private CircularImageView ivProfileImage;
	private TextView tvStatus, tvTime, tvDate, tvCity, tvDegree, tvEditProfile, tvStatusTitle, tvDealBadge, tvShareTheApp, tvVersion;
	private TextView tvHotSpotsTitle, tvFriendsCount;
	private LinearLayout btnEditProfile, btnShare;
	private HorizontalScrollView hsvHotSpots;
	private Button btnMyJacId, btnDeals, btnFriends;
	private FontsHelper fontsHelper;
	/**
	 * Fetched once in onCreateView; onResume and the click handlers read it, so they rely on
	 * onCreateView having run with a logged-in user.
	 */
	private ParseUser user;
	/**
	 * Set only by onFinishEditDialog, so it can still be null when showWarningDialog passes it to
	 * Utils.dismissProgressDialog.
	 */
	private ProgressDialog progressDialog;
	/**
	 * Kept in step with hotSpotsPictureArr: index i of both lists belongs to the same Hotspot row.
	 * Always add to and clear both together.
	 */
	private ArrayList<String> hotSpotsIdArr = new ArrayList<String>();
	/**
	 * One ParseFile per Hotspot row; initHotSpots reads it by the same index as hotSpotsIdArr.
	 */
	private ArrayList<ParseFile> hotSpotsPictureArr = new ArrayList<ParseFile>();
	private ImageView ivWeather;
	private LinearLayout llWeather, llHot, llHotSpots;
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		fontsHelper = new FontsHelper(getActivity());
		View view = inflater.inflate(R.layout.home_fragment_layout, container, false);
		
		getActivity().getActionBar().setTitle("Profile");
		user = ParseUser.getCurrentUser();
		// The friend count waits for the server copy of the user, and it runs even when the
		// refresh fails, because done ignores e.
		user.refreshInBackground(new RefreshCallback() {
			@Override
			public void done(ParseObject object, ParseException e) {
				setFriendsCount();
			}
		});
		tvEditProfile = (TextView) view.findViewById(R.id.tvEditProfile);
		tvStatusTitle = (TextView) view.findViewById(R.id.tvStatusTitle);
		tvHotSpotsTitle = (TextView) view.findViewById(R.id.tvHotSpotsTitle);
		tvShareTheApp = (TextView) view.findViewById(R.id.tvShareTheApp);
		tvDealBadge = (TextView) view.findViewById(R.id.tvDealBadge);
		tvVersion = (TextView) view.findViewById(R.id.tvVersion);
		hsvHotSpots = (HorizontalScrollView) view.findViewById(R.id.hsvHotSpots);
		tvFriendsCount = (TextView) view.findViewById(R.id.tvFriendsCount);
		
		tvCity = (TextView) view.findViewById(R.id.tvCity);
		tvDate = (TextView) view.findViewById(R.id.tvDate);
		tvTime = (TextView) view.findViewById(R.id.tvTime);
		tvDegree = (TextView) view.findViewById(R.id.tvDegree);
		ivWeather = (ImageView) view.findViewById(R.id.ivWeather);
		llWeather = (LinearLayout) view.findViewById(R.id.llWeather);
		llHot = (LinearLayout) view.findViewById(R.id.llHot);
		llHotSpots = (LinearLayout) view.findViewById(R.id.llHotSpots);
		
		// This placeholder stays until cityCallback or setWeatherView writes a city or "N/A".
		tvCity.setText("Loading...");
	    Date myDate = new Date();
	    // Time and date first use the device zone, as in "3:07 PM"; jsonCallbackTimeZone later
	    // reformats them in the zone of the selected place.
	    SimpleDateFormat toTimeFormat = new SimpleDateFormat("h:mm a");
	    toTimeFormat.setTimeZone(TimeZone.getDefault());
	    tvTime.setText(toTimeFormat.format(myDate));
	    SimpleDateFormat toDateFormat = new SimpleDateFormat("dd.MM.yyyy");
	    toDateFormat.setTimeZone(TimeZone.getDefault());
	    tvDate.setText(toDateFormat.format(myDate));
		// Both lists and the strip start empty on each new view until requestHotSpots replies.
		hotSpotsPictureArr.clear();
		hotSpotsIdArr.clear();
		llHotSpots.removeAllViews();
		// Starts the weather chain from the stored location; setWeather falls back to the device
		// fix when nothing is stored.
		setWeather(Utils.getPrefLatLng(getActivity()));
		llWeather.setOnClickListener(this);
		
		ivProfileImage = (CircularImageView) view.findViewById(R.id.ivProfileImage);
		tvStatus = (TextView) view.findViewById(R.id.tvStatus);
		btnMyJacId = (Button) view.findViewById(R.id.btnMyJacId);
		btnEditProfile = (LinearLayout) view.findViewById(R.id.btnEditProfile);
		btnFriends = (Button) view.findViewById(R.id.btnFriends);
		btnShare = (LinearLayout) view.findViewById(R.id.btnShare);
		btnDeals = (Button) view.findViewById(R.id.btnDeals);
		btnMyJacId.setOnClickListener(this);
		btnFriends.setOnClickListener(this);
		btnEditProfile.setOnClickListener(this);
		btnShare.setOnClickListener(this);
		btnDeals.setOnClickListener(this);
		tvStatus.setOnClickListener(this);
		llHot.setOnClickListener(this);
		
		tvFriendsCount.setTypeface(fontsHelper.getLight());
		tvCity.setTypeface(fontsHelper.getLight());
		tvDate.setTypeface(fontsHelper.getLight());
		tvTime.setTypeface(fontsHelper.getLight());
		tvDegree.setTypeface(fontsHelper.getLight());
		tvStatus.setTypeface(fontsHelper.getLight());
		tvEditProfile.setTypeface(fontsHelper.getLight());
		tvStatusTitle.setTypeface(fontsHelper.getLight());
		tvHotSpotsTitle.setTypeface(fontsHelper.getLight());
		btnMyJacId.setTypeface(fontsHelper.getLight());
		btnDeals.setTypeface(fontsHelper.getLight());
		tvShareTheApp.setTypeface(fontsHelper.getLight());
		tvDealBadge.setTypeface(fontsHelper.getLight());
		tvVersion.setTypeface(fontsHelper.getLight());
		tvStatus.setText(user.getString("Status"));
		try {
			// The layout's own label text is kept as a prefix and the installed version name is
			// appended to it.
			tvVersion.setText(tvVersion.getText().toString() + getActivity().getPackageManager().getPackageInfo(getActivity().getPackageName(), 0).versionName);
		} catch (PackageManager.NameNotFoundException e) {
			e.printStackTrace();
		}
		
		return view;
	}
	
	private void requestHotSpots() {
		hotSpotsPictureArr.clear();
		hotSpotsIdArr.clear();
		ParseQuery<ParseObject> query = ParseQuery.getQuery("Hotspot");
		// Only hotspots within 500 km of the stored point are returned, and whereNear orders them
		// nearest first, so the strip runs outward from the user.
		query.whereWithinKilometers("Location", Utils.getPrefGeoPoint(getActivity()), 500);
		query.whereNear("Location", Utils.getPrefGeoPoint(getActivity()));
	    query.findInBackground(new FindCallback<ParseObject>() {		
			@Override
			public void done(List<ParseObject> rows, ParseException ex) {
				if (ex == null) {
					// Cleared again here, so that when two loads overlap the later reply replaces the
					// earlier one instead of adding to it.
					hotSpotsPictureArr.clear();
					hotSpotsIdArr.clear();
					for (ParseObject row : rows) {
						hotSpotsPictureArr.add((ParseFile) row.get("Picture"));
						hotSpotsIdArr.add(row.getObjectId());
					}
					initHotSpots();
				} else {
					Utils.showErrorDialog(getActivity(), ex);
				}
			}
		});
	}
	
	/**
	 * A given location wins over the device fix. With neither, setWeatherView(null) shows "N/A"
	 * and still loads hotspots.
	 */
	private void setWeather(LatLng latLng) {
		LatLng myLatLng;
		if (latLng != null) {
			myLatLng = latLng;
		} else {
			myLatLng = Utils.getCurrentLocation(getActivity());
		}
		if (myLatLng == null) {
			setWeatherView(null);
		} else {
			setWeatherAsync(myLatLng);
		}
	}
	
	public void setWeatherAsync(LatLng latLng) {
		Log.i("JAC", "STARRRRTTTT!");
		// The location is written as "lat,lng", e.g. 41.3 and 69.2 give "41.3,69.2". It is stored
		// under "latlng" and used as the weather query.
		String loc = new StringBuilder(String.valueOf(latLng.latitude)).append(",").append(latLng.longitude).toString();
		getActivity().getSharedPreferences("prefs", Context.MODE_PRIVATE).edit().putString("latlng", loc).commit();
		AQuery aq = new AQuery(getActivity());
	    String url = new StringBuilder("http://api.worldweatheronline.com/free/v1/weather.ashx?q=").append(loc).append("&format=json&key=YOUR_WEATHER_API_KEY").toString();
	    // AQuery calls back the method with this name on this fragment
	    aq.ajax(url, JSONObject.class, this, "jsonCallback");
	    // The city lookup runs alongside the weather request, and the replies may come in either
	    // order. If jsonCallback lands first, setWeatherView shows the previously stored city
	    // until cityCallback replaces it.
	    setCity(latLng);
	}
	
	private void setCity(LatLng latLng) {
		String loc = new StringBuilder(String.valueOf(latLng.latitude)).append(",").append(latLng.longitude).toString();
		AQuery aq = new AQuery(getActivity());
	    // Reverse lookup: the coordinate string is passed as the address parameter.
	    String url = "http://maps.googleapis.com/maps/api/geocode/json?address=" + loc + "&sensor=true";
	    aq.ajax(url, JSONObject.class, this, "cityCallback");
	}
	
	public void cityCallback(String url, JSONObject json, AjaxStatus status) {
		Log.i("JAC", "ENDDDDDDD!");
		// The reply can arrive after the fragment has detached, when getActivity() is null.
		if (json != null && getActivity() != null) {
			try {
		    	String city = Utils.getCityFromJSON(json.toString());
		    	// An empty result means no city was found, so the view shows "N/A" and the stored
		    	// "city" stays unchanged.
		    	if (!"".equals(city)) {
		    		tvCity.setText(city);
		    		getActivity().getSharedPreferences("prefs", Context.MODE_PRIVATE).edit().putString("city", city).commit();
		    	} else {
		    		tvCity.setText("N/A");
		    	}
			} catch (JSONException e) {
				e.printStackTrace();
				tvCity.setText("N/A");
			}
		} else {
			Log.i("JAC", "ERRORRRR!");
		}
	}
	
	public void jsonCallback(String url, JSONObject json, AjaxStatus status) {
		Log.i("JAC", "ENDDDDDDD!");
		// The reply can arrive after the fragment has detached, when getActivity() is null.
		if (json != null && getActivity() != null) {
	    	// Stays null when parsing throws, so setWeatherView then shows the "N/A" defaults.
	    	Weather weather = null;
			try {
				weather = Utils.getWeatherFromJSON(json.toString());
			} catch (JSONException e) {
				e.printStackTrace();
			}
	    	setWeatherView(weather);
		} else {
			Log.i("JAC", "ERRORRRR!");
		}
	}
	
	/**
	 * With null weather this shows "N/A" and a bare "°". Otherwise the city comes from the "city"
	 * preference, which holds whatever cityCallback or listOnClick stored last. This is the only
	 * caller of requestHotSpots.
	 */
	private void setWeatherView(Weather weather) {
		String city = "N/A", degree = "°", url = null;
		if (weather != null) {
			city = getActivity().getSharedPreferences("prefs", Context.MODE_PRIVATE).getString("city", "N/A");
			// Appends the degree sign, e.g. a degree of 25 becomes "25°".
			degree = new StringBuilder(String.valueOf(weather.degree)).append("°").toString();
			url = weather.picUrl;
			
		}
		tvCity.setText(city);
		tvDegree.setText(degree);
		Picasso.with(getActivity()).load(url).into(ivWeather);
		requestHotSpots();
	}
	
    protected void initHotSpots() {
		// Old thumbnails are removed before the activity check, so a detached fragment ends with
		// an empty strip rather than stale images.
		llHotSpots.removeAllViews();
		if (getActivity() != null) {
			int width, size;
			DisplayMetrics displaymetrics = new DisplayMetrics();
			getActivity().getWindowManager().getDefaultDisplay().getMetrics(displaymetrics);
			width = displaymetrics.widthPixels;
			// Each thumbnail is a quarter of the screen width, e.g. 1080 px gives 270 px squares.
			// The scroll view is set 10 px taller, 280 px, for the 5 px margins above and below.
			size = width / 4;
			LinearLayout.LayoutParams hsvParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, (size + 10));
			hsvHotSpots.setLayoutParams(hsvParams);
			for (int i = 0; i < hotSpotsPictureArr.size(); i++) {
				ParseFile file = hotSpotsPictureArr.get(i);
				ImageView ivHot = new ImageView(getActivity());
				LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(size, size);
				params.setMargins(5, 5, 5, 5);
				ivHot.setLayoutParams(params);
				Picasso.with(getActivity()).load(file.getUrl()).fit().centerCrop().placeholder(R.drawable.no_image).into(ivHot);
				// Copied into a final local so each click listener opens its own row's id in
				// HotSpotInfoActivity.
				final String id = hotSpotsIdArr.get(i);
				ivHot.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						Intent intent = new Intent(getActivity(), HotSpotInfoActivity.class);
						intent.putExtra("id", id);
						startActivity(intent);
					}
				});
				llHotSpots.addView(ivHot);
			}
		}
    }
	
	private void showEditStatusDialog() {
		LayoutInflater li = LayoutInflater.from(getActivity());
		View promptsView = li.inflate(R.layout.dialog_edit_status_layout, null);
		AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(getActivity());
		alertDialogBuilder.setView(promptsView);
		final EditText userInput = (EditText) promptsView.findViewById(R.id.etNewStatus);
		userInput.setHint("Enter new status");
		// Not cancelable, so only OK or Cancel closes it. OK shows the typed text at once and
		// hands it to onFinishEditDialog to save, including an empty status.
		alertDialogBuilder.setCancelable(false).setPositiveButton("OK", new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int id) {
					String status = userInput.getText().toString();
					tvStatus.setText(status);
					onFinishEditDialog(status);
				}
			}).setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int id) {
					dialog.dismiss();
				}
			});
		AlertDialog alertDialog = alertDialogBuilder.create();
		alertDialog.show();
	}
	
	public void onFinishEditDialog(final String status) {
		progressDialog = Utils.showProgressDialog(getActivity());
		// The status is put on the local user before the save. On failure a toast shows the error,
		// while the label keeps the text the dialog set.
		user.put("Status", status);
		user.saveInBackground(new SaveCallback() {
			@Override
			public void done(ParseException ex) {
				Utils.dismissProgressDialog(progressDialog);
				if (ex == null) {
					tvStatus.setText(status);
				} else {
					String err = new StringBuilder(getResources().getString(R.string.some_err)).append("\n").append(ex.getMessage()).toString();
			        Toast.makeText(getActivity(), err, Toast.LENGTH_LONG).show();
				}
			}
		});
   }

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
			case R.id.tvStatus: {
				showEditStatusDialog();
				break;
			}
			case R.id.llWeather: {
		        // Opens the city list. The choice comes back through listOnClick because this
		        // fragment was passed to newInstance.
		        FragmentManager fm = getActivity().getSupportFragmentManager();
		        SelectCityFromListDialog dialog = SelectCityFromListDialog.newInstance(this);
		        Bundle args = new Bundle();
		        args.putInt("list_type", Constants.TYPE_CITY);
		        dialog.setArguments(args);
		        dialog.show(fm, "fragment_edit_status");
				break;
			}
			case R.id.btnEditProfile: {
				Intent intent = new Intent(getActivity(), EditProfileActivity.class);
				startActivity(intent);
				break;
			}
			case R.id.btnFriends: {
				Intent friendsIntent = new Intent(getActivity(), FriendsActivity.class);
				startActivity(friendsIntent);
				break;
			}
			case R.id.btnDeals: {
				Date expDate = user.getDate("CardExpiryDate");
				// A negative difference means the expiry time has passed, e.g. an expiry one hour
				// ago gives about -3600000 ms and the warning shows. A zero or positive difference
				// opens the deals screen.
				long timeDiff = expDate.getTime() - new Date().getTime();
				if (timeDiff < 0) {
					showWarningDialog("You are either still waiting for Cabin Crew Card verification or your current Card has expired, please wait for verification");
				} else {
					Intent dealsIntent = new Intent(getActivity(), MyDealsActivity.class);
					startActivity(dealsIntent);
				}
				break;
			}
			case R.id.btnMyJacId: {
				Date expDate = user.getDate("CardExpiryDate");
				// Same expiry check as for deals, here gating the card screen.
				long timeDiff = expDate.getTime() - new Date().getTime();
				if (timeDiff < 0) {
					showWarningDialog("You are either still waiting for Cabin Crew Card verification or your current Card has expired, please wait for verification");
				} else {
					Intent cardIntent = new Intent(getActivity(), JACCardActivity.class);
					startActivity(cardIntent);
				}
				break;
			}
			case R.id.llHot: {
				Intent hotIntent = new Intent(getActivity(), MapActivity.class);
				// Opens MapActivity with Constants.MAP_HOT under "map_type".
				hotIntent.putExtra("map_type", Constants.MAP_HOT);
				startActivity(hotIntent);
				break;
			} 
			case R.id.btnShare: {
				Intent sendIntent = new Intent();
				sendIntent.setAction(Intent.ACTION_SEND);
				// The share text is the share_text string with the app page link appended, sent as
				// plain text through a standard ACTION_SEND chooser.
				sendIntent.putExtra(Intent.EXTRA_TEXT, new StringBuilder(getString(R.string.share_text)).append("http://crewapp.example/app_site/index.php/home/app/").toString());
				sendIntent.setType("text/plain");
				startActivity(sendIntent);
				break;
			}
		}
	}
	
	@Override
	public void onResume() {
		super.onResume();
		// Runs on every return to this screen, so picture and status are reloaded from the user
		// object each time.
		Picasso.with(getActivity()).load(user.getParseFile("ProfilePic").getUrl()).fit().centerCrop().into(ivProfileImage);
		tvStatus.setText(user.getString("Status"));
		int dealBadgeCount = Utils.getDealCount(getActivity());
		// Hidden at zero; any other count is shown as its number.
		if (dealBadgeCount == 0) {
			tvDealBadge.setVisibility(View.GONE);
		} else {
			tvDealBadge.setVisibility(View.VISIBLE);
			tvDealBadge.setText(String.valueOf(dealBadgeCount));
		}
	}
	
	public void asyncJson(String city) {
		Log.i("JAC", "STARRRRTTTT!");
		AQuery aq = new AQuery(getActivity());
	    // Forward geocoding by city name. The name goes into the URL exactly as given.
	    String url = "http://maps.googleapis.com/maps/api/geocode/json?address=" + city + "&sensor=true";
	    aq.ajax(url, JSONObject.class, this, "jsonCallbackLatLng");
	}
	
	protected void showWarningDialog(String text) {
		// Closes any open progress dialog so the warning isn't layered under it.
		Utils.dismissProgressDialog(progressDialog);
		AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
	    builder.setCancelable(false);
	    builder.setMessage(text).setTitle("Warning");
	    builder.setPositiveButton("Ok", new DialogInterface.OnClickListener() {
	        @Override
			public void onClick(DialogInterface dialog, int id) {
	            dialog.dismiss();
	        }
	    });
	    AlertDialog dialog = builder.create();
	    dialog.show();
	}
	
	public void jsonCallbackLatLng(String url, JSONObject json, AjaxStatus status) {
		Log.i("JAC", "ENDDDDDDD!");
		// The reply can arrive after the fragment has detached, when getActivity() is null.
		if (json != null && getActivity() != null) {
			LatLng latLng = null;
			try {
				latLng = Utils.getLocationFromJSON(json.toString());
			} catch (JSONException e) {
				e.printStackTrace();
			}
			// A null latLng from a failed parse makes setWeather fall back to the device fix,
			// while asyncTimeZone returns early and keeps the current time.
			setWeather(latLng);
			asyncTimeZone(latLng);
		} else {
			Log.i("JAC", "ERRORRRR!");
		}
	}
	
	public void asyncTimeZone(LatLng latLng) {
		// With no location, from an unparsable geocode reply or no device fix, there is no zone to
		// look up, and time and date stay as they are.
		if (latLng == null) {
			return;
		}
		AQuery aq = new AQuery(getActivity());
	    String url = "http://api.timezonedb.com/?key=YOUR_TIMEZONE_API_KEY&format=json&lat=" + latLng.latitude + "&lng=" + latLng.longitude;
	    aq.ajax(url, JSONObject.class, this, "jsonCallbackTimeZone");
	}
	
	public void jsonCallbackTimeZone(String url, JSONObject json, AjaxStatus status) {
		Log.i("JAC", "ENDDDDDDD!");
		// No getActivity check here, because this reply only touches views.
		if (json != null) {
			// "UTC" is used only when the parse throws. TimeZone.getTimeZone maps an unrecognized
			// ID to GMT.
			String timeZone = "UTC";
			try {
			    timeZone = Utils.getTimeZoneFromJSON(json.toString());
			} catch (JSONException e) {
				e.printStackTrace();
			}
			Date myDate = new Date();
		    SimpleDateFormat toTimeFormat = new SimpleDateFormat("h:mm a");
		    toTimeFormat.setTimeZone(TimeZone.getTimeZone(timeZone));
		    tvTime.setText(toTimeFormat.format(myDate));
		    SimpleDateFormat toDateFormat = new SimpleDateFormat("dd.MM.yyyy");
		    toDateFormat.setTimeZone(TimeZone.getTimeZone(timeZone));
		    tvDate.setText(toDateFormat.format(myDate));
		} else {
			Log.i("JAC", "ERRORRRR!");
		}
	}

	@Override
	public void listOnClick(String text) {
		// The city list hands back "<city>, <country code>", so its current-location row, which has
		// no code, arrives as "Current Location, ". Any other text is treated as a city name and
		// stored before it is geocoded.
		if (text.equals("Current Location, ")) {
			// Both calls read the device fix separately.
			setWeather(Utils.getCurrentLocation(getActivity()));
			asyncTimeZone(Utils.getCurrentLocation(getActivity()));
		} else {
			// Storing the chosen name first lets setWeatherView show it. cityCallback can later
			// overwrite it with the reverse-geocoded name, but it keeps the chosen name when that
			// lookup is empty.
			getActivity().getSharedPreferences("prefs", Context.MODE_PRIVATE).edit().putString("city", text).commit();
			asyncJson(text);
		}
	}
	
	private void setFriendsCount() {
		Gson gson = new Gson();
		// "Friends" holds user objectId strings, and Gson turns the JSON array into a String[].
		JSONArray myUserList = user.getJSONArray("Friends");
		if (myUserList == null) {
			tvFriendsCount.setText(String.valueOf(0));
		} else {
			String[] myFriendsArr = gson.fromJson(myUserList.toString(), String[].class);
	        ParseQuery<ParseObject> query = new ParseQuery<ParseObject>("_User");
	        // Counts only mutual friends: users listed in this user's Friends whose own Friends
	        // contains this user's id. For example, 3 listed ids of which 2 list back show 2. On a
	        // query error the text is left as it was.
	        query.whereContainedIn("objectId", Arrays.asList(myFriendsArr));
	        query.whereEqualTo("Friends", user.getObjectId());
	        query.countInBackground(new CountCallback() {
	            @Override
	            public void done(int count, ParseException ex) {
	                if (ex == null) {
	                	tvFriendsCount.setText(String.valueOf(count));
	    			}
	            }
	        });
		}
	}
}
