/*
 * Shows a paged, searchable list of other users near the device, fetched from the Parse "_User"
 * class and kept sorted by distance. A count query runs first and sets totalCount. setup then
 * requests pages of COUNT users from offset skip, and each finished page moves skip up to limit.
 * The scroll listener calls setup as the list nears its end, while typing in the search box
 * empties the shared list and paging fields and reloads from the start with a lowercase name
 * filter. Tapping a row opens that user's details, and the menu item opens a map of users.
 */
package uz.eventagrate.jac.tabfragments;

import android.app.ProgressDialog;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.ProgressBar;

import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;
import com.parse.CountCallback;
import com.parse.FindCallback;
import com.parse.ParseException;
import com.parse.ParseObject;
import com.parse.ParseQuery;
import com.parse.ParseUser;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.List;

import uz.eventagrate.jac.MainPageActivity;
import uz.eventagrate.jac.R;
import uz.eventagrate.jac.activities.MapActivity;
import uz.eventagrate.jac.activities.UserInfoActivity;
import uz.eventagrate.jac.adapters.UsersAdapter;
import uz.eventagrate.jac.helpers.Constants;
import uz.eventagrate.jac.helpers.FontsHelper;
import uz.eventagrate.jac.helpers.Utils;
import uz.eventagrate.jac.list_objects.UserItem;

public class UsersPageFragment extends Fragment {
	private EditText etSearch;
	private ListView lvUsers;
	private static final int COUNT = 25;
	/**
	 * totalCount comes from getCount and caps paging; it stays zero until the count arrives, so
	 * setup loads nothing before then.
	 */
	private int totalCount = 0, nearbyCount = 0;
	/**
	 * skip is the offset of the next page; limit is where the requested page ends, clamped to
	 * totalCount, and it becomes the next skip once the page loads.
	 */
	private int skip = 0, limit = 0;
	private int previousTotal = 0; // The total number of items in the dataset after the last load
	/**
	 * Lowercase search text, or null for no filter; pagesQuery compares its own copy with this
	 * field to spot answers to an older search.
	 */
	private String searchString = null;
	/**
	 * Backs the adapter directly, so each change is followed by notifyDataSetChanged.
	 */
	private ArrayList<UserItem> data = new ArrayList<UserItem>();
	private UsersAdapter adapter;
	private ProgressDialog progressDialog;
	private ProgressBar pbLoad;
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View rootView = inflater.inflate(R.layout.users_fragment_layout, container,
				false);
		FontsHelper fontsHelper = new FontsHelper(getActivity());
		
		getActivity().getActionBar().setTitle("JAC community");
		
		data.clear();
		// The instance outlives its view, so paging starts again from the first user.
		skip = limit = previousTotal = 0;
		pbLoad = (ProgressBar) rootView.findViewById(R.id.pbLoad);
		
		lvUsers = (ListView) rootView.findViewById(R.id.lvUser);
		adapter = new UsersAdapter(getActivity(), data);
		lvUsers.setAdapter(adapter);
		// Asks for the next page once the user scrolls within five rows of the end.
		lvUsers.setOnScrollListener(new EndlessScrollListener(5));
		// The first page waits for the count, since only the count callback calls setup here.
		getCount();
				
		etSearch = (EditText) rootView.findViewById(R.id.etSearch);
		etSearch.setTypeface(fontsHelper.getLight());
		etSearch.addTextChangedListener(new TextWatcher() {
			
			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {
				// Any edit restarts from the first page; clearing the text leaves searchString
				// null, so the unfiltered list reloads.
				resetCounters();
				if (etSearch.getText().toString().equals("")) {
					setup();
				} else {
					resetCounters();
					// Lowercased because whereContains is a case-sensitive substring match against
					// FullLowerCapsName.
					searchString = s.toString().toLowerCase();
					setup();
				}
			}
			
			@Override
			public void beforeTextChanged(CharSequence s, int start, int count,
					int after) {
				
			}
			
			@Override
			public void afterTextChanged(Editable s) {
				
			}
		});
		
		lvUsers.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position,
					long id) {
				// The adapter maps the row position to the user's objectId, which UserInfoActivity
				// receives as the "id" extra.
				String objId = adapter.getItemObjectId(position);
				Intent i = new Intent(getActivity(), UserInfoActivity.class);
				i.putExtra("id", objId);
				startActivity(i);
			}
		});
		
		return rootView;
	}
	
	/**
	 * Empties the list and the search and paging state so the next setup starts at offset zero;
	 * totalCount is kept.
	 */
	private void resetCounters() {
		limit = 0;
		skip = 0;
		previousTotal = 0;
		searchString = null;
		data.clear();
		adapter.notifyDataSetChanged();
	}
	
	/**
	 * Requests a page only while skip is below totalCount. Example: with totalCount 60 and skip
	 * 50, limit becomes 75 and is clamped to 60; after that page loads skip is 60 and further
	 * calls do nothing.
	 */
	private void setup() {
		if (skip < totalCount) {
			limit = skip + COUNT;
			if (limit > totalCount) limit = totalCount;
			pagesQuery(searchString);
		}
	}
	
	/**
	 * Builds a query for up to COUNT users from offset skip, excluding the current user, limited
	 * to Constants.NEARBY_RANGE km and ordered nearest first by whereNear. The parameter keeps the
	 * search this page was asked for, while the field may change before the answer arrives.
	 */
	private void pagesQuery(String searchString) {
		pbLoad.setVisibility(View.VISIBLE);
		ParseQuery<ParseObject> mainQuery = ParseQuery.getQuery("_User");
		mainQuery.setSkip(skip);
		if (searchString != null) {
			mainQuery.whereContains("FullLowerCapsName", searchString);
		}
		// The server limit is always COUNT; the limit field only sets where skip moves next.
		mainQuery.setLimit(COUNT);
		mainQuery.whereNotEqualTo("objectId", ParseUser.getCurrentUser().getObjectId());
		mainQuery.whereWithinKilometers("Location", Utils.getCurrentGeoPoint(getActivity()), Constants.NEARBY_RANGE);// km
		mainQuery.whereNear("Location", Utils.getCurrentGeoPoint(getActivity()));
		
		mainQuery.whereNotEqualTo("Blocked", true);
		mainQuery.whereEqualTo("emailVerified", true);
		// Expired cards are left out by the server too, so pages hold only the users getCount counts.
		mainQuery.whereGreaterThan("CardExpiryDate", new Date());
		
		mainQuery.findInBackground(new FindCallback<ParseObject>() {
			
			@Override
			public void done(List<ParseObject> list, ParseException e) {
				if (e == null) {
					// A page of an earlier search is dropped so stale pages do not mix with the
					// newest search; onLoadComplete still ends the load.
					if (!TextUtils.equals(searchString, UsersPageFragment.this.searchString)) {
						onLoadComplete();
						return;
					}
					for (ParseObject parseObject : list) {
						String userId = parseObject.getObjectId();
						String currentUserId = ParseUser.getCurrentUser().getObjectId();
						if (!userId.equals(currentUserId)) {
							UserItem item = new UserItem();
							item.id = parseObject.getObjectId();
							item.name = parseObject.getString("username");
							item.picture = parseObject.getParseFile("thumb");
							item.location = parseObject.getParseGeoPoint("Location");
							item.isLocationAllowed = (parseObject.getBoolean("AllowsLocation"));
							// A user who disallows location, or whose distance comes back as
							// "Undisclosed", gets that text, which the comparator places last.
							if (Utils.getDistance(getActivity(), item.location).equals("Undisclosed") || !item.isLocationAllowed) {
								item.distance = "Undisclosed";
							} else {
								item.distance = Utils.getDistance(getActivity(), item.location);
							}
							
							// Rechecks expiry against the device clock and drops users already in
							// the list; the duplicate check scans the whole list for each row.
							if (parseObject.getDate("CardExpiryDate").after(new Date()) && !isUserExist(item.id)) {
								data.add(item);
							}
						}
					}
					onLoadComplete();
				} else {
					// On failure skip is not advanced, so a later setup asks for the same page
					// again.
					pbLoad.setVisibility(View.INVISIBLE);
					Utils.showErrorDialog(getActivity(), e);
				}
			}
		});
	}
	
	private boolean isUserExist(String userId) {
		for (UserItem user : data) {
			if (user.id.equals(userId)) {
				return true;
			}
		}
		return false;
	}
	
	/**
	 * The whole list is resorted, so rows from a new page can land between earlier ones; moving
	 * skip to limit marks the page as consumed.
	 */
	private void onLoadComplete() {
		Collections.sort(data, new ByDistanceComparator());
		pbLoad.setVisibility(View.INVISIBLE);
		adapter.notifyDataSetChanged();
		skip = limit;
	}
	
	/**
	 * Counts users matching the page filters, without the whereNear ordering, and its callback
	 * starts the first page load. It uses the saved preference location, while pages use the
	 * current location.
	 */
	private void getCount() {
		ParseQuery<ParseObject> mainQuery = ParseQuery.getQuery("_User");
		mainQuery.whereNotEqualTo("objectId", ParseUser.getCurrentUser().getObjectId());
		mainQuery.whereWithinKilometers("Location", Utils.getPrefGeoPoint(getActivity()), Constants.NEARBY_RANGE);// km
		mainQuery.whereNotEqualTo("Blocked", true);
		mainQuery.whereEqualTo("emailVerified", true);
		mainQuery.whereGreaterThan("CardExpiryDate", new Date());
		mainQuery.countInBackground(new CountCallback() {
			
			@Override
			public void done(int count, ParseException e) {
				if (e == null) {
					totalCount = count;
					setup();
				} else {
					// On error totalCount keeps its last value, so if it is still zero no page is
					// requested.
					Utils.showErrorDialog(getActivity(), e);
				}
			}
		});
	}
	
	
	/**
	 * Tracks a pending load by watching the list's row count grow past previousTotal, a fragment
	 * field that resetCounters zeroes.
	 */
	class EndlessScrollListener implements AbsListView.OnScrollListener {
		private int visibleThreshold = 5;
		/**
		 * Starts true, so no scroll load fires until the first page has added rows.
		 */
		private boolean loading = true;
		
		public EndlessScrollListener() {
		}
		
		public EndlessScrollListener(int visibleThreshold) {
			this.visibleThreshold = visibleThreshold;
		}
		
		@Override
		public void onScroll(AbsListView view, int firstVisibleItem,
				int visibleItemCount, int totalItemCount) {
			
			if (loading) {
				if (totalItemCount > previousTotal) {
					loading = false;
					previousTotal = totalItemCount;
				}
			}
			// Example with threshold 5: 25 rows, 10 visible and first visible row 12 give 15 <=
			// 17, so the next page is requested.
			if (!loading
					&& (totalItemCount - visibleItemCount) <= (firstVisibleItem + visibleThreshold)) {
				setup();
				loading = true;
			}
		}
		
		@Override
		public void onScrollStateChanged(AbsListView view, int scrollState) {
		}
	}
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Needed for onCreateOptionsMenu to be called for this fragment.
		setHasOptionsMenu(true);
	}
	
	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
		inflater.inflate(R.menu.nearby_users, menu);
		
		super.onCreateOptionsMenu(menu, inflater);
	}
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
			case R.id.nearby_users:
				showNearbyUsers();
				return true;
			default:
				return super.onOptionsItemSelected(item);
		}
	}
	
	private void showNearbyUsers() {
		Intent i = new Intent(getActivity(), MapActivity.class);
		i.putExtra("map_type", Constants.MAP_USERS);
		startActivity(i);
	}
	
	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		
		final AdView mAdView = (AdView) getView().findViewById(R.id.adView);
		
		mAdView.setAdListener(new AdListener() {
			@Override
			public void onAdFailedToLoad(int errorCode) {
				// A failed ad removes the banner from the layout instead of leaving an empty
				// space.
				mAdView.setVisibility(View.GONE);
				super.onAdFailedToLoad(errorCode);
			}
		});
		
		// The cast requires the host activity to be MainPageActivity, which supplies the ad
		// request.
		AdRequest adRequest = ((MainPageActivity)getActivity()).getBannerInstance();
		
		mAdView.loadAd(adRequest);
	}
	
	/**
	 * Orders users by numeric distance and puts every "Undisclosed" entry after all numbers; any
	 * other distance text must parse as a float, or parseFloat throws NumberFormatException.
	 */
	class ByDistanceComparator implements Comparator<UserItem> {
		@Override
		public int compare(UserItem objA, UserItem objB) {
			int returnValue = 0;
			if (objA.distance.equals("Undisclosed") && objB.distance.equals("Undisclosed")) {
				returnValue = 0;
			} else if (objA.distance.equals("Undisclosed")) {
				returnValue = 1;
			} else if (objB.distance.equals("Undisclosed")) {
				returnValue = -1;
			} else {
				returnValue = Float.compare(Float.parseFloat(objA.distance), Float.parseFloat(objB.distance));
			}
			return returnValue;
		}
	}
	
}
