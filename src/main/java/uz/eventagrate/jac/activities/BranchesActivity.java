/*
 * Shows a paged list of branches, either for one category or for all of them, sorted by nearness
 * to the stored geo point and fetched from Parse. onCreate builds the list with a tappable footer
 * row and calls getCount, whose callback requests the first page. Each footer tap requests the
 * next page from the shared skip offset. Each page updates the adapter and sets the footer by
 * comparing skip with count, then asks each place for unexpired offers and drops the branches of
 * places with none. The collected place ids go to the map and offers screens as a comma-ended
 * string.
 */
package uz.eventagrate.jac.activities;

import android.annotation.SuppressLint;
import android.app.ProgressDialog;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.parse.CountCallback;
import com.parse.FindCallback;
import com.parse.ParseException;
import com.parse.ParseObject;
import com.parse.ParseQuery;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.Date;
import java.util.List;

import uz.eventagrate.jac.R;
import uz.eventagrate.jac.adapters.BranchesAdapter;
import uz.eventagrate.jac.helpers.Constants;
import uz.eventagrate.jac.helpers.FontsHelper;
import uz.eventagrate.jac.helpers.Utils;
import uz.eventagrate.jac.list_objects.BranchItem;

public class BranchesActivity extends FragmentActivity implements View.OnClickListener {

	private LinearLayout llNearby, llBestValue;
	private ListView lvPlace;
	private TextView tvNearby, tvBestValue, tvLoading;
	/**
	 * Backing rows of the list: handed to the adapter in onCreate and only changed in place, each
	 * change followed by notifyDataSetChanged.
	 */
	private ArrayList<BranchItem> data = new ArrayList<BranchItem>();
	/**
	 * Place ids of loaded branches, without duplicates; removeBranch does not shrink it, so ids of
	 * places found to have no live offers stay here.
	 */
	private ArrayList<String> places = new ArrayList<String>();
	private ArrayList<String> emptyPlaces = new ArrayList<String>();
	private BranchesAdapter adapter;
	private ProgressDialog progressDialog;
	private String id;

	/**
	 * skip is the offset of the next page, counting every row read including those dropped for
	 * lacking a place; count is the server total set by getCount.
	 */
	private int skip = 0, count = 0;
	private static int limit = 25;
	private ProgressBar pbLoading;

	@SuppressLint("InflateParams")
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.place_list_layout);
		getActionBar().setDisplayHomeAsUpEnabled(true);
		getActionBar().setTitle("JAC Partners");

		View footer = getLayoutInflater().inflate(
				R.layout.list_loading_footer_layout, null);
		tvLoading = (TextView) footer.findViewById(R.id.tvFooter);
		pbLoading = (ProgressBar) footer.findViewById(R.id.pbLoading);
		lvPlace = (ListView) findViewById(R.id.lvPlace);
		// The footer is added as selectable, so a tap on it reaches onItemClick at position
		// data.size().
		lvPlace.addFooterView(footer, null, true);
		adapter = new BranchesAdapter(this, data);
		lvPlace.setAdapter(adapter);
		
		llNearby = (LinearLayout) findViewById(R.id.llNearby);
		llBestValue = (LinearLayout) findViewById(R.id.llBestValue);
		tvNearby = (TextView) findViewById(R.id.tvNearby);
		tvBestValue = (TextView) findViewById(R.id.tvBestValue);
		FontsHelper mFontHelper = new FontsHelper(this);
		tvNearby.setTypeface(mFontHelper.getLight());
		tvBestValue.setTypeface(mFontHelper.getLight());
		tvLoading.setTypeface(mFontHelper.getLight());
		llNearby.setOnClickListener(this);
		llBestValue.setOnClickListener(this);
		// Either a Category object id or "all"; every query below branches on it.
		id = getIntent().getStringExtra("id");
		String title = getIntent().getStringExtra("category_title");
		getActionBar().setTitle(title); 
		
		lvPlace.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> adapterView, View view, int position,
					long rowId) {
				// The footer sits right after the last data row and loads the next page
				if(position != data.size()) {
					String objectId = adapter.getPlaceObjectId(position);
					Intent intent = new Intent(BranchesActivity.this, OffersActivity.class).putExtra("id", objectId);
					intent.putExtra("Title", adapter.getTitle(position));
					startActivity(intent);
				} else {
					tvLoading.setVisibility(View.GONE);
					pbLoading.setVisibility(View.VISIBLE);
					// Uses the field, which loadData set to the rows read so far.
					loadData(skip);
				}
			}
		});
		// Starts the chain: the first page is requested only from the count callback, so count is
		// set before the first footer check.
		getCount();
	}

	private void getCount() {
		ParseObject categoryObj = ParseObject.createWithoutData("Category", id);
		ParseQuery<ParseObject> query = new ParseQuery<ParseObject>("Branch");
		// A real category limits results to that category and to NEARBY_RANGE kilometres; "all"
		// gets no distance limit.
		if(!id.equals("all")) {
			query.whereEqualTo("category", categoryObj);
			query.whereWithinKilometers("Location", Utils.getPrefGeoPoint(this), Constants.NEARBY_RANGE);
		}
		// whereNear sorts nearest first, giving the stable order that skip-based paging relies on.
		query.whereNear("Location", Utils.getPrefGeoPoint(this));
		query.countInBackground(new CountCallback() {
			@Override
			public void done(int result, ParseException e) {
				// On error it is shown and count stays at its previous value (0 at first), but the
				// first page is still requested.
				if(e == null)
					count = result;
				else
					Utils.showErrorDialog(BranchesActivity.this, e);
				loadData(0);
			}
		});
		
	}

	/**
	 * The parameter shadows the field; the field is written back through BranchesActivity.this
	 * after the page arrives.
	 */
	private void loadData(final int skip) {
		ParseObject categoryObj = ParseObject.createWithoutData("Category", id);
		ParseQuery<ParseObject> query = new ParseQuery<ParseObject>("Branch");
		query.setLimit(limit);
		query.setSkip(skip);
		// With this policy the callback can run twice, first with cached rows and then with
		// network rows. Both runs set the same skip from this parameter, and isItemExist keeps the
		// second run from adding duplicates.
		query.setCachePolicy(ParseQuery.CachePolicy.CACHE_THEN_NETWORK);
		if(!id.equals("all")) {
			query.whereEqualTo("category", categoryObj);
			query.whereWithinKilometers("Location", Utils.getPrefGeoPoint(this), Constants.NEARBY_RANGE);
		}
		query.whereNear("Location", Utils.getPrefGeoPoint(this));
		// Fetches the linked place with each branch, so its name, picture and id are readable
		// without another query.
		query.include("place");
		query.findInBackground(new FindCallback<ParseObject>() {
			@Override
			public void done(List<ParseObject> listItem, ParseException e) {
				Utils.dismissProgressDialog(progressDialog);
				if (e == null) {
					for (ParseObject item : listItem) {
						BranchItem branchItem = new BranchItem();
						ParseObject place = item
								.getParseObject("place");
						// Branches without a place row are left out of data, but they still count
						// toward the server total and the skip offset, which follows the rows read.
						if(place == null)
							continue;
						branchItem.id = item.getObjectId();
						branchItem.placeId = place.getObjectId();
						if (!places.contains(place.getObjectId()))
							places.add(place.getObjectId());
						
						String branchName = item.getString("Name");
						if(branchName == null )
							branchName = "";
						// Place "Cafe" with branch "Center" gives "Cafe - Center"; a blank or
						// missing branch name gives just "Cafe".
						if(!branchName.trim().equals(""))
							branchName = " - "+branchName;
						branchItem.title = place.getString("Name") + branchName;
						branchItem.logo = place.getParseFile("Picture");
						branchItem.distance = Utils.getDistance(BranchesActivity.this,
								item.getParseGeoPoint("Location"));
						if(!isItemExist(branchItem.id))
							data.add(branchItem);
					}
					// An empty page hides both footer parts at once, before onLoadComplete
					// compares skip with count.
					if(listItem.size() == 0) {
						tvLoading.setVisibility(View.GONE);
						pbLoading.setVisibility(View.GONE);
					}
					// The next page starts after the rows read so far. With 25 per page, two full
					// pages give skip = 50.
					BranchesActivity.this.skip = skip + listItem.size();
					onLoadComplete();
				} else {
					e.printStackTrace();
					Utils.showErrorDialog(BranchesActivity.this, e);
				}
			}
		});
	}

	/**
	 * Linear scan by branch id, run for every row of every page.
	 */
	private boolean isItemExist(String id) {
		for(BranchItem item: data) 
			if(item.id.equals(id))
				return true;
		
		return false;
	}

	protected void onLoadComplete() {
		adapter.notifyDataSetChanged();
		// Once the rows read reach the server count, the footer shows neither the text nor the
		// spinner. Otherwise its text is shown again so the user can tap for the next page.
		if(skip >= count) {
			tvLoading.setVisibility(View.GONE);
			pbLoading.setVisibility(View.GONE);
		}
		else {
			tvLoading.setVisibility(View.VISIBLE);
			pbLoading.setVisibility(View.GONE);
		}

		// Rechecks every place collected so far, not only the places of the new page.
		removeEmptyPlaces();
	}

	// Drops the branches of every place that has no offer whose expiration date is still ahead
	private void removeEmptyPlaces () {
		for(final String placeId: places) {
			ParseObject placeObj = ParseObject.createWithoutData("Place", placeId);
			ParseQuery<ParseObject> query = new ParseQuery<ParseObject>("Offer");
			query.whereEqualTo("place", placeObj);
			// Only offers expiring after the current moment count as live.
			query.whereGreaterThan("ExpirationDate", new Date());
			query.countInBackground(new CountCallback() {
				@Override
				public void done(int offerCount, ParseException e) {
					// On a query error the place's branches are kept.
					if(e == null && offerCount == 0)
						removeBranch(placeId);
				}
			});
		}
	}

	protected void removeBranch(String placeId) {
		// Rebuilds the list without the given place, then refills data in place rather than
		// replacing the reference the adapter was given.
		ArrayList<BranchItem> tmp = new ArrayList<BranchItem>();
		for(BranchItem bi: data)
			if(!bi.placeId.equals(placeId))
				tmp.add(bi);

		data.clear();
		data.addAll(tmp);
		adapter.notifyDataSetChanged();
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		getMenuInflater().inflate(R.menu.nearby_offers, menu);
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem menuItem) {
		boolean result;
		// Home acts as back; the nearby_offers item opens the map. Any other item goes to the
		// superclass.
		switch (menuItem.getItemId()) {
		case android.R.id.home:
			this.onBackPressed();
			result = true;
			break;
		case R.id.nearby_offers:
			showNearbyOffers();
			result = true;
			break;
		default:
			result = super.onOptionsItemSelected(menuItem);
			break;
		}
		return result;
	}

	private void showNearbyOffers() {
		// Places a and b give "a,b,", with a trailing comma after the last id.
		String sPlaces = "";
		for(String id: places)
			sPlaces += id + ",";

		Intent intent = new Intent(this, MapActivity.class);
		intent.putExtra("map_type", Constants.MAP_OFFERS);
		intent.putExtra("places_list", sPlaces);
		startActivity(intent);
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.llBestValue:
			// For a category the offers screen gets the collected place ids; for "all" it gets the
			// id "all" instead.
			if (!id.equals("all")) {
				String sPlaces = "";
				for (String id : places)
					sPlaces += id + ",";
				Intent intent = new Intent(this, OffersActivity.class); 
				intent.putExtra("map_type", Constants.MAP_OFFERS);
				intent.putExtra("places_list", sPlaces);
				startActivity(intent);
				overridePendingTransition(0, 0);
			}
			else {
				Intent intent = new Intent(this, OffersActivity.class); 
				intent.putExtra("map_type", Constants.MAP_OFFERS);
				intent.putExtra("id", "all");
				startActivity(intent);
				overridePendingTransition(0, 0);
			}
			break;
		}
	}
	
	/**
	 * Orders "Undisclosed" distances before all numeric ones and compares the rest as floats, so
	 * "0.8" sorts before "1.5"; any other non-numeric text would make parseFloat throw.
	 */
	class ByDistanceComparator implements Comparator<BranchItem> {

		@Override
		public int compare(BranchItem objA, BranchItem objB) {
			if(objA.distance.equals("Undisclosed") && objB.distance.equals("Undisclosed"))
				return 0;
			else if(objA.distance.equals("Undisclosed")) 
				return -1;
			else if(objB.distance.equals("Undisclosed"))
				return 1;
			else 
				return Float.compare(Float.parseFloat(objA.distance), Float.parseFloat(objB.distance));
		}

	}
}
