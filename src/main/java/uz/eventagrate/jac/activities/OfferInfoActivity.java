/*
 * Shows one offer and the place that offers it, but only to a user whose card expiry date has not
 * passed. onCreate takes the offer id from the launching intent or from a push payload, wires the
 * views, then fetches the offer together with its place in the background. That callback fills the
 * text fields and starts a second query for the place's pictures, whose callback builds the
 * flipper gallery through initOldGallery. The lists indicatorList, imageViews and picList line up
 * by index, so a touched image finds its file and a flipper position finds its dot. Button clicks
 * run through onClick and use place fields that stay null until the first callback succeeds.
 */
package uz.eventagrate.jac.activities;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.ComponentName;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Button;
import android.widget.HorizontalScrollView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.ViewFlipper;

import com.parse.FindCallback;
import com.parse.GetCallback;
import com.parse.ParseException;
import com.parse.ParseFile;
import com.parse.ParseObject;
import com.parse.ParseQuery;
import com.parse.ParseUser;
import com.squareup.picasso.Picasso;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

import uz.eventagrate.jac.R;
import uz.eventagrate.jac.helpers.Constants;
import uz.eventagrate.jac.helpers.FontsHelper;
import uz.eventagrate.jac.helpers.GalleryScrollView;
import uz.eventagrate.jac.helpers.Utils;

public class OfferInfoActivity extends FragmentActivity implements View.OnClickListener{
	private TextView tvTitle, tvPlace, tvDescription, tvDiscount
			, tvPlaceDescription, tvGalleryTitle;
	private LinearLayout llIndicator;
	private GalleryScrollView svScroll;
	private Button btnReview, btnCall, btnSite, btnShare, btnInstagram, btnMap, btnAddToFavourite;
	private ImageView ivStar;
	private LinearLayout llHotSpots;
	private HorizontalScrollView hsvHotSpots;
	private ProgressDialog progressDialog;
	private ParseObject offer;
	private String phone, site, placeName, title, instagram;
	/**
	 * picMain and pic1 to pic4 hold the place's named picture files; picMain also goes into
	 * picList, while pic1 to pic4 are read only by initGallery.
	 */
	private ParseFile pic1, pic2,pic3, pic4, picMain;
	private ViewFlipper vfHot;
	private View.OnTouchListener listener;
	/**
	 * Holds the x of the last ACTION_DOWN on the flipper or any gallery image; the shared touch
	 * listener compares it with the ACTION_UP x.
	 */
	private float initialX;
	private String id, placeId;
	/**
	 * Entry i of indicatorList, imageViews and picList all belong to the same picture, because
	 * initOldGallery fills the first two from picList in one pass and in the same order.
	 */
	private ArrayList<View> indicatorList = new ArrayList<View>();
	private ArrayList<ImageView> imageViews = new ArrayList<ImageView>();
	private ArrayList<ParseFile> picList = new ArrayList<ParseFile>();
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.offer_info_layout_old_gallery);
		FontsHelper fontsHelper = new FontsHelper(this);

		getActionBar().setDisplayHomeAsUpEnabled(true);
		getActionBar().setTitle(getResources().getString(R.string.offers));
		
		// The id extra comes from an in-app launch; when it is absent, the id is read from the
		// push payload stored under com.parse.Data.
		id = getIntent().getStringExtra("id");
		if (id == null) {//if info from push
			String mData = getIntent().getStringExtra("com.parse.Data");
			id = getIdFromPush(mData);
		}
		// A negative difference means the expiry time is already past, for example minus 60000 ms
		// for a card that expired a minute ago. In that case only the dialog is shown, which
		// finishes the activity, and no views are wired and no query is made.
		Date expDate = ParseUser.getCurrentUser().getDate("CardExpiryDate");
		if (expDate.getTime() - new Date().getTime() < 0) {// card expired
			showWarningDialog("You are either still waiting for Cabin Crew Card verification or your current Card has expired , please update new Airline ID card and wait for verification");
		} else {
			
			ivStar = (ImageView) findViewById(R.id.ivStar);
			svScroll = (GalleryScrollView) findViewById(R.id.svScroll);
			
			llIndicator = (LinearLayout) findViewById(R.id.llIndicator);
			vfHot = (ViewFlipper) findViewById(R.id.vfHot);
			
			tvTitle = (TextView) findViewById(R.id.tvTitle);
			tvPlace = (TextView) findViewById(R.id.tvPlace);
			tvDescription = (TextView) findViewById(R.id.tvDescription);
			tvDiscount = (TextView) findViewById(R.id.tvDiscount);
			tvPlaceDescription = (TextView) findViewById(R.id.tvPlaceDescription);
			tvGalleryTitle = (TextView) findViewById(R.id.tvGalleryTitle);
			btnReview = (Button) findViewById(R.id.btnReview);
			btnCall = (Button) findViewById(R.id.btnCall);
			btnSite = (Button) findViewById(R.id.btnSite);
			btnShare = (Button) findViewById(R.id.btnShare);
			btnInstagram = (Button) findViewById(R.id.btnInstagram);
			btnMap = (Button) findViewById(R.id.btnMap);
			btnAddToFavourite = (Button) findViewById(R.id.btnAddToFavourite);
			llHotSpots = (LinearLayout)findViewById(R.id.llHotSpots);
			hsvHotSpots = (HorizontalScrollView)findViewById(R.id.hsvHotSpots);

			// The star and the button label reflect the stored favourite state for this id;
			// onClick repeats the same check after each toggle.
			if (Utils.isDealFavourite(this, id)) {
				ivStar.setImageResource(R.drawable.star_pressed);
				btnAddToFavourite.setText("REMOVE FROM FAVOURITES");
			}
			else {
				ivStar.setImageResource(R.drawable.star_normal);
				btnAddToFavourite.setText("ADD TO FAVOURITES");
			}
			
			tvTitle.setTypeface(fontsHelper.getLight());
			tvPlace.setTypeface(fontsHelper.getLight());
			tvDescription.setTypeface(fontsHelper.getHelvetica());
			tvDiscount.setTypeface(fontsHelper.getLight());
			tvPlaceDescription.setTypeface(fontsHelper.getHelvetica());
			btnAddToFavourite.setTypeface(fontsHelper.getLight());
			tvGalleryTitle.setTypeface(fontsHelper.getLight());

			btnReview.setOnClickListener(this);
			btnCall.setOnClickListener(this);
			btnShare.setOnClickListener(this);
			btnSite.setOnClickListener(this);
			btnInstagram.setOnClickListener(this);
			btnMap.setOnClickListener(this);
			btnAddToFavourite.setOnClickListener(this);


			vfHot = (ViewFlipper) findViewById(R.id.vfHot);
			//touch event of gallery
			listener = new View.OnTouchListener() {
				// A single listener serves the flipper and every gallery image. On an image, v is
				// that ImageView, and its index in imageViews selects the matching file in
				// picList; a tap on the flipper itself opens nothing.
				public boolean onTouch(View v, MotionEvent touchevent) {
					Log.i("JAC", "event");
					switch (touchevent.getAction()) {
						// Returning true for ACTION_DOWN keeps the rest of the gesture, including
						// ACTION_UP, coming to this listener. Scrolling of the outer
						// GalleryScrollView stays off until the finger lifts.
						case MotionEvent.ACTION_DOWN: {
							initialX = touchevent.getX();
							svScroll.setScrollingEnabled(false);
							return true;
						}
						case MotionEvent.ACTION_UP: {
							//enable scroll
							svScroll.setScrollingEnabled(true);
							float finalX = touchevent.getX();
							//click event
							if (Math.abs(initialX - finalX) <= 10) {
								if (imageViews.contains(v))
									Utils.openFullImage(OfferInfoActivity.this, picList.get(imageViews.indexOf(v)));

								break;
							}
							//check direction of swipe and set animation
							if (initialX > finalX) {
								if (vfHot.getDisplayedChild() != vfHot.getChildCount() - 1) {
									vfHot.setInAnimation(OfferInfoActivity.this, R.anim.in_right);
									vfHot.setOutAnimation(OfferInfoActivity.this, R.anim.out_left);
									int nextPosition = vfHot.getDisplayedChild() + 1;
									setIndicator(nextPosition);
									vfHot.showNext();
								}
							} else {
								if (vfHot.getDisplayedChild() != 0) {
									vfHot.setInAnimation(OfferInfoActivity.this, R.anim.in_left);
									vfHot.setOutAnimation(OfferInfoActivity.this, R.anim.out_right);
									int prevPosition = vfHot.getDisplayedChild() - 1;
									setIndicator(prevPosition);
									vfHot.showPrevious();
								}
							}
							break;
						}
					}
					// Any action other than ACTION_DOWN, such as ACTION_MOVE or the end of
					// ACTION_UP, falls through to here and is reported as not consumed.
					return false;
				}
			};
			vfHot.setOnTouchListener(listener);

			ParseQuery<ParseObject> query = new ParseQuery<ParseObject>("Offer");
			progressDialog = Utils.showProgressDialog(this);

			query.include("place");
			// The progress dialog is dismissed first, on success and on failure alike.
			// include("place") makes the place object available inside this callback without a
			// further fetch.
			query.getInBackground(id, new GetCallback<ParseObject>() {
				@Override
				public void done(final ParseObject object, ParseException e) {
					Utils.dismissProgressDialog(progressDialog);
					if (e == null) {
						// With no place, nothing is shown and no pictures load; offer, placeId and
						// the contact fields stay null, so share returns early and the other
						// buttons see nulls.
						final ParseObject place = object.getParseObject("place");

						if (place != null) {
							//add main offer picture
							picMain = place.getParseFile("Picture");

							// Putting the main picture at index 0 makes it the first flipper
							// child, which is also the dot that setupIndicator highlights first.
							if (picMain != null)
								picList.add(0, picMain);

							//get all pics
							ParseQuery<ParseObject> picturesQuery = new ParseQuery<ParseObject>("Picture");
							picturesQuery.whereEqualTo("PlaceOrHotspotID", place.getObjectId());
							// Pictures are matched to the place by its object id; the other
							// pictures follow the main one in the order the query returns them.
							picturesQuery.findInBackground(new FindCallback<ParseObject>() {
								@Override
								public void done(List<ParseObject> list, ParseException e) {
									if (e == null) {
										for (ParseObject object : list) {
											picList.add(object.getParseFile("File"));
										}
									}
										// The gallery is built even when this query fails; it then
										// holds only the main picture, or nothing at all.
										initOldGallery();
								}
							});

							//show info
							offer = object;
							title = object.getString("Title");
							tvTitle.setText(title);
							getActionBar().setTitle(title);
							tvDescription.setText(object.getString("Description"));
							// The discount is shown as a whole number followed by a percent sign,
							// for example 15 becomes "15%".
							tvDiscount.setText(String.valueOf(object.getInt("Discount")) + "%");

							placeId = place.getObjectId();
							placeName = place.getString("Name");
							tvPlace.setText(placeName);

							phone = place.getString("Phone");
							site = place.getString("Website");
							instagram = place.getString("Instagram");
							tvPlaceDescription.setText(place.getString("Description"));

							pic1 = place.getParseFile("Picture1");
							pic2 = place.getParseFile("Picture2");
							pic3 = place.getParseFile("Picture3");
							pic4 = place.getParseFile("Picture4");
						}
					} else {
						Utils.showErrorDialog(OfferInfoActivity.this, e);
					}
				}
			});
		}
	}


	//dialog for reject cases
	private void showWarningDialog(String text) {
		Utils.dismissProgressDialog(progressDialog);
		final AlertDialog.Builder builder = new AlertDialog.Builder(this);
		// The dialog cannot be cancelled, so the Ok button, which also finishes the activity, is
		// the only way out of it.
		builder.setCancelable(false);
		builder.setMessage(text).setTitle("Warning");
		builder.setPositiveButton("Ok", new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int id) {
				dialog.dismiss();
				OfferInfoActivity.this.finish();
			}
		});
		AlertDialog dialog = builder.create();
		dialog.show();
	}

	/**
	 * Builds, for each file in picList, one gray indicator dot and one ImageView that is added to
	 * the flipper, and attaches the shared touch listener to each image. Each call appends to
	 * indicatorList, imageViews and the flipper, so building the gallery again would duplicate
	 * every picture.
	 */
	protected void initOldGallery() {
		for(ParseFile pic : picList){

			//indicator
			View view = new View(this);
			int size = (int)getResources().getDimension(R.dimen.indicator_size);
			LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(size,size);
			// Half-size margins on both sides space the dots one size apart; for example, a size
			// of 10 px gives 5 px on each side.
			params.setMargins(size/2,0,size/2,0);
			view.setLayoutParams(params);
			view.setBackgroundResource(R.drawable.gray_circle);
			indicatorList.add(view);

			//gallery pic
			ImageView image = new ImageView(this);
			image.setScaleType(ImageView.ScaleType.CENTER_INSIDE);
			image.setAdjustViewBounds(true);
			int imageSize = (int)getResources().getDimension(R.dimen.gallery_size);
			// The width matches the parent; the height is fixed by gallery_size.
			LinearLayout.LayoutParams imageParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, imageSize);
			image.setLayoutParams(imageParams);
			vfHot.addView(image);
			imageViews.add(image);
			image.setOnTouchListener(listener);

			// Picasso loads the file URL asynchronously and shows no_image until the picture
			// arrives.
			Picasso.with(getApplicationContext()).load(pic.getUrl()).placeholder(R.drawable.no_image).into(image);
		}
		vfHot.onFinishTemporaryDetach();
		vfHot.invalidate();

        // The dots are added to the layout only after every image exists, and the first dot is
        // highlighted to match the flipper's first child.
        setupIndicator();
	}
	

    //set indacators
    private void setupIndicator() {
    	// With no pictures, no dots are added and the get(0) call is skipped.
    	if (indicatorList.size() != 0) {
    		for (View view : indicatorList) {
                llIndicator.addView(view);
            }
			//set first
    		indicatorList.get(0).setBackgroundResource(R.drawable.red_circle);
    	}
    }

	//highlight indicator at position
    protected void setIndicator(int position) {
        // Positions past the last dot are ignored. The touch listener passes only neighbouring
        // indices, and only when the flipper is not already at that end.
        if (position <= (indicatorList.size() - 1)) {
            for (View view : indicatorList) {
            	view.setBackgroundResource(R.drawable.gray_circle);
            }
            indicatorList.get(position).setBackgroundResource(R.drawable.red_circle);
        }
    }

	/**
	 * Rebuilds a horizontal strip from picMain and pic1 to pic4. removeAllViews first lets it run
	 * again without duplicating images, and dropping the nulls leaves no gaps for missing
	 * pictures. Sizes come from the screen width: at 720 px the strip is 730 px tall and each
	 * image is 700 by 720 px. A click on an image opens that picture full size.
	 */
	private void initGallery() {

		llHotSpots.removeAllViews();

		DisplayMetrics displaymetrics = new DisplayMetrics();
		getWindowManager().getDefaultDisplay().getMetrics(displaymetrics);
		int width = displaymetrics.widthPixels;

		//set horizontal scroll height
		LinearLayout.LayoutParams hsvParams =
				new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, width + 10);
		hsvHotSpots.setLayoutParams(hsvParams);
		ArrayList<ParseFile> picArr = new ArrayList<ParseFile>();
		
		picArr.add(picMain);
		picArr.add(pic1);
		picArr.add(pic2);
		picArr.add(pic3);
		picArr.add(pic4);
		
		// remove empty picture blocks
		picArr.removeAll(Collections.singleton(null));
		
		//set parameters and load image
		for(int i = 0; i < picArr.size(); i++) {
			ImageView ivHot = new ImageView(this);
			LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(width - 20, width);
			params.setMargins(5,5,5,5);
			ivHot.setLayoutParams(params);

			final ParseFile pic = picArr.get(i);
			// fit() with centerCrop() fills the fixed-size view, cropping any overflow.
			Picasso.with(this).load(pic.getUrl()).fit().centerCrop().placeholder(R.drawable.no_image).into(ivHot);
			ivHot.setOnClickListener(new View.OnClickListener() {
				
				@Override
				public void onClick(View v) {
					Utils.openFullImage(OfferInfoActivity.this, pic);
				}
			});
			
			llHotSpots.addView(ivHot);
		}
	} 

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// The home arrow enabled in onCreate behaves like the back button; all other items go to
		// the superclass.
		boolean result = false;

		switch (item.getItemId()) {
		case android.R.id.home:
			onBackPressed();
			result = true;
			break;

		default:
			result = super.onOptionsItemSelected(item);
		}

		return result;
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
			case R.id.btnShare:
				share();

				break;
			case R.id.btnAddToFavourite:
				// The state is toggled first and then read back, so the star and label always
				// match the stored value.
				Utils.addRemoveDealFavorite(this, id);

				if (Utils.isDealFavourite(this, id)) {
					ivStar.setImageResource(R.drawable.star_pressed);
					btnAddToFavourite.setText("REMOVE FROM FAVOURITES");
				}
				else {
					ivStar.setImageResource(R.drawable.star_normal);
					btnAddToFavourite.setText("ADD TO FAVOURITES");
				}

				break;
			case R.id.btnCall:
				// ACTION_DIAL opens the dialer with the number filled in and does not place the
				// call itself.
				if(phone != null && !phone.isEmpty()){
					String uri = "tel:" + phone;
					Intent phoneIntent = new Intent(Intent.ACTION_DIAL);
					phoneIntent.setData(Uri.parse(uri));
					startActivity(phoneIntent);
				}
				else {
					Toast.makeText(this, "Place has no phone", Toast.LENGTH_SHORT).show();
				}
				break;
			case R.id.btnSite:

				if (site != null && !site.isEmpty()) {
					String url;
					if (!site.startsWith("http://") && !site.startsWith("https://"))
						url = "http://" + site;
					else
						url = site;

					Intent siteIntent = new Intent(Intent.ACTION_VIEW);
					siteIntent.setData(Uri.parse(url));
					startActivity(siteIntent);
				} else {
					Toast.makeText(this, "Place has no website", Toast.LENGTH_SHORT).show();
				}
				break;
			case R.id.btnMap:
				locate();
				break;
			case R.id.btnInstagram:

				if (instagram != null && !instagram.isEmpty()) {
					// open the profile in the Instagram app if it is installed
					Intent iIntent = getPackageManager().getLaunchIntentForPackage("com.instagram.android");
					if (iIntent != null) {

						iIntent.setComponent(new ComponentName("com.instagram.android", "com.instagram.android.activity.UrlHandlerActivity"));
						iIntent.setData(Uri.parse("http://instagram.com/_u/" + instagram));
						startActivity(iIntent);
					} else {
							String instaString = "http://instagram.com/" + instagram;
							Intent instaIntent = new Intent(Intent.ACTION_VIEW);
							instaIntent.setData(Uri.parse(instaString));
							startActivity(instaIntent);
					}
				} else {
					Toast.makeText(this, "Place has no instagram", Toast.LENGTH_SHORT).show();
				}

				break;

			case R.id.btnReview:
				// The review page receives the offer id and title; title is still null if the
				// offer query has not succeeded.
				Intent intent = new Intent(this, ReviewPageActivity.class);
				intent.putExtra("id", id);
				intent.putExtra("Title", title);
				startActivity(intent);
				break;
		}
	}
	
	private void share() {
		// offer is null until the offer query succeeds with a place; until then there is nothing to share.
		if (offer == null)
			return;
		String link = "http://site.example/jac_site/index.php/home/offers/" + id;
		// The message joins the current user's name, the offer title and a link that ends with the
		// offer id.
		String text = ParseUser.getCurrentUser().getString("username") + " shared with you this offer \"" +
				offer.getString("Title") + "\" from Just Air Crew app\n" + link;

		Intent shareIntent = new Intent(android.content.Intent.ACTION_SEND);
		shareIntent.setType("text/plain");	
		shareIntent.putExtra(android.content.Intent.EXTRA_TEXT, text);
		// The chooser asks the user which app to use each time the message is shared.
		startActivity(Intent.createChooser(shareIntent, "Share by..."));
	}
	
	private void locate() {
		Intent intent = new Intent(this, LocateMapPage.class);
		intent.putExtra("id", placeId);
		// The offers map type is passed through to LocateMapPage. placeId is null until the query succeeds.
		intent.putExtra("map_type", Constants.MAP_OFFERS);
		startActivity(intent);
	}

	/**
	 * Parses the push JSON and returns the string stored under the Offer key. When that key is
	 * missing, the JSONException is printed and the initial value set below is returned.
	 */
	private String getIdFromPush(String mData){
		JSONObject jsonObject = null;
		try {
			jsonObject = new JSONObject(mData);
		} catch (JSONException e) {
			e.printStackTrace();
		}


		String id = "";
		try {
			id = jsonObject.getString("Offer");
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return id;
	}
}
