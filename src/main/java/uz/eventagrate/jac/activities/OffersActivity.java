/*
 * Shows a paged list of current offers, either for every place ("all"), for a comma-separated set
 * of places, or for one place with star ratings. onCreate sets up the views and the footer, then
 * getCount asks the server how many offers are live, and only after that loads the first page
 * through newAllSetup or newPlacesSetup. Each page reply adds new offers to parseOffers and moves
 * skip forward. setupList turns parseOffers into OfferItem rows in data, which the OffersAdapter
 * shares, and onLoadComplete uses data.size() and count to decide whether the footer still offers
 * another page. Tapping the footer loads the next page, and tapping a row opens OfferInfoActivity.
 */
package uz.eventagrate.jac.activities;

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
import com.parse.FunctionCallback;
import com.parse.ParseCloud;
import com.parse.ParseException;
import com.parse.ParseObject;
import com.parse.ParseQuery;
import com.parse.ParseUser;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;

import uz.eventagrate.jac.R;
import uz.eventagrate.jac.adapters.OffersAdapter;
import uz.eventagrate.jac.helpers.Constants;
import uz.eventagrate.jac.helpers.FontsHelper;
import uz.eventagrate.jac.helpers.Utils;
import uz.eventagrate.jac.list_objects.OfferItem;

public class OffersActivity extends FragmentActivity implements View.OnClickListener {

    /**
     * Rows the adapter shows. The same list object is handed to OffersAdapter, so it is only
     * cleared and appended to, never replaced.
     */
    private ArrayList<OfferItem> data = new ArrayList<>();
    private OffersAdapter adapter;
    private TextView tvNearby;
    private TextView tvBestValue;
    private LinearLayout llTopTabs;
    private LinearLayout llNearby;
    private LinearLayout llBestValue;
    private int listType;
    private ListView lvOffers;
    private ProgressDialog progressDialog;
    private TextView tvLoading;
    private ProgressBar pbLoading;
    private String id;
    private List<ParseObject> parsePlaces;
    private long startTime;
    /**
     * True when a single place is shown (no places_list extra). Then the tabs are hidden, the
     * adapter shows ratings and setRating fetches stars.
     */
    private boolean isReview;
    private int placeCount;
    /**
     * Every offer loaded so far across pages, kept so that a repeated reply adds no duplicates.
     * setupList rebuilds rows from all of it each time.
     */
    private List<ParseObject> parseOffers = new ArrayList<>();
    /**
     * Page size for both list queries.
     */
    private static int limit = 25;
    /**
     * Offset of the next page, advanced by each non-empty reply.
     */
    private int skip = 0;
    /**
     * Number of live offers reported by the count query.
     */
    private int count = 0;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.offers_fragment_layout);

        ParseUser user = ParseUser.getCurrentUser();
        Date expiryDate = user.getDate("CardExpiryDate");

            id = getIntent().getStringExtra("id");
            startTime = System.currentTimeMillis();
            FontsHelper fontsHelper = new FontsHelper(this);
            getActionBar().setDisplayHomeAsUpEnabled(true);
            getActionBar().setTitle(getResources().getString(R.string.offers));
            String title = getIntent().getStringExtra("Title");
            if(title != null){
                getActionBar().setTitle(title);
            }
            placeCount = 0;
            data.clear();
            listType = 1;
            llTopTabs = (LinearLayout) findViewById(R.id.llTopTabs);
            llNearby = (LinearLayout) findViewById(R.id.llNearby);
            llBestValue = (LinearLayout) findViewById(R.id.llBestValue);
            tvNearby = (TextView) findViewById(R.id.tvNearby);
            tvBestValue = (TextView) findViewById(R.id.tvBestValue);
            tvNearby.setTypeface(fontsHelper.getLight());
            tvBestValue.setTypeface(fontsHelper.getLight());
            llNearby.setOnClickListener(this);
            llBestValue.setOnClickListener(this);

            lvOffers = (ListView) findViewById(R.id.lvOffers);
            // The footer is a list row placed after the offers, so its position equals
            // data.size(). The click listener below relies on that to tell it from an offer row.
            View footer = getLayoutInflater().inflate(R.layout.list_loading_footer_layout,null);
            tvLoading = (TextView) footer.findViewById(R.id.tvFooter);
            pbLoading = (ProgressBar) footer.findViewById(R.id.pbLoading);
            tvLoading.setTypeface(fontsHelper.getLight());
            // Passing true makes the footer selectable, so taps on it reach the item click
            // listener.
            lvOffers.addFooterView(footer,null,true);
            adapter = new OffersAdapter(this,data);
            lvOffers.setAdapter(adapter);
            lvOffers.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                @Override
                public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                    // An offer row: its object id is passed to OfferInfoActivity under the id
                    // extra.
                    if(position != data.size()){
                        String objId = adapter.getItemObjectId(position);
                        Intent intent = new Intent(OffersActivity.this,OfferInfoActivity.class);
                        intent.putExtra("id",objId);
                        startActivity(intent);
                    } else {
                        // footer clicked: load the next page
                        tvLoading.setVisibility(View.GONE);
                        pbLoading.setVisibility(View.VISIBLE);
                        // `skip` counts the rows the pages have read. After one full page of 25
                        // rows, the next query skips 25.
                        if(!OffersActivity.this.id.equals("all"))
                            newPlacesSetup(skip);

                        else
                            newAllSetup(skip);

                    }
                }
            });
            // id must be non-null from here on, since getCount, the footer click and
            // onCreateOptionsMenu all call id.equals.
            if(id == null)
                id = "";

            getCount(id);
    }

    /**
     * The count must finish before the first page loads, because onLoadComplete compares
     * data.size() against `count`. If the count fails, the error is shown, `count` stays 0, the
     * first page still loads, and the footer is hidden.
     */
    private void getCount(String id){
        // Any id other than "all" counts the offers of the places in the places_list extra or, if
        // that extra is missing or empty, of the single place id.
        if(!id.equals("all")) {
            String sPlaces = getIntent().getStringExtra("places_list");
            if(sPlaces == null)
                sPlaces = "";

            ParseObject placeObj = ParseObject.createWithoutData("Place",id);
            ParseQuery<ParseObject> offersQuery = ParseQuery.getQuery("Offer");
            if(!sPlaces.equals("")){
                // places_list holds place ids joined by commas. Each becomes a pointer, so
                // whereContainedIn matches offers of any of them.
                String[] placesArr = sPlaces.split(",");
                ArrayList<ParseObject> places = new ArrayList<>();
                for(String ids : placesArr){
                    places.add(ParseObject.createWithoutData("Place",ids));
                }
                offersQuery.whereContainedIn("place",places);
                isReview = false;
            } else {
                offersQuery.whereEqualTo("place", placeObj);
                llTopTabs.setVisibility(View.GONE);
                isReview = true;
            }
            // Live offers only: expiry after now and start at or before now.
            offersQuery.whereGreaterThan("ExpirationDate", new Date());
            offersQuery.whereLessThanOrEqualTo("StartDate", new Date());
            offersQuery.countInBackground(new CountCallback() {
                @Override
                public void done(int i, ParseException e) {
                    if(e == null)
                        count = i;
                    else
                        Utils.showErrorDialog(OffersActivity.this, e);

                    newPlacesSetup(0);
                }
            });
        } else {
            // The "all" count has no place filter, only the same date window.
            ParseQuery<ParseObject> offerQuery = ParseQuery.getQuery("Offer");
            offerQuery.whereGreaterThan("ExpirationDate",new Date());
            offerQuery.whereLessThanOrEqualTo("StartDate",new Date());
            offerQuery.countInBackground(new CountCallback() {
                @Override
                public void done(int i, ParseException e) {
                    if(e == null){
                        count = i;
                    } else {
                        Utils.showErrorDialog(OffersActivity.this, e);
                    }
                    newAllSetup(0);
                }
            });
        }
    }

    private void setupList(){
        // The tabs show only in list mode with at least one offer.
        if(parseOffers.size() == 0 || isReview){
            llTopTabs.setVisibility(View.GONE);
        } else {
            llTopTabs.setVisibility(View.VISIBLE);
        }
        // Walks all of parseOffers, not just the newest page. isItemExist keeps each offer id in
        // data once, so earlier rows are not added again.
        for(ParseObject parseOffer: parseOffers){
            OfferItem offerItem = new OfferItem();
            offerItem.id = parseOffer.getObjectId();
            offerItem.title = parseOffer.getString("Title");
            offerItem.discount = parseOffer.getInt("Discount");
            ParseObject object = parseOffer.getParseObject("place");
            if(object != null){
                // The logo comes from the place pointer, which both queries include so that its
                // fields are fetched with the offer.
                offerItem.logo = object.getParseFile("Picture");
            }
            if(!isItemExist(offerItem.id))
                data.add(offerItem);
        }
        onLoadComplete();
        // Ratings are requested after the rows are shown, so the stars fill in as each cloud call
        // returns.
        if(isReview){
            setRating();
        }
    }

    /**
     * Linear search by object id. setupList calls it once per loaded offer, so the cost of each
     * page grows with the size of data.
     */
    private boolean isItemExist(String id){
        for(OfferItem item : data){
            if(item.id.equals(id)){
                return true;
            }
        }

        return false;
    }

    private void setRating(){
        // One cloud call per row, for every row in data each time the list is set up, so earlier
        // rows are asked again after every page.
        for(final OfferItem item : data){
            HashMap<String,String> params = new HashMap<>();
            params.put("offer",item.id);
            ParseCloud.callFunctionInBackground("averageStarsOfOffer", params, new FunctionCallback<Object>() {
                @Override
                public void done(Object o, ParseException e) {
                    if(e == null) {
                        try {
                            // The reply is read through its string form, so a numeric reply such
                            // as 3.5 becomes a Float and anything else sets zero stars. A failed
                            // call leaves the row's stars unchanged.
                            Float rate = Float.valueOf(o.toString());
                            adapter.setStarsToId(item.id, rate);
                        } catch (NumberFormatException | ClassCastException ex){
                            adapter.setStarsToId(item.id, 0f);
                        }
                    }
                }
            });
        }
    }

    protected void onLoadComplete(){
        adapter.setIsReview(isReview);
        adapter.notifyDataSetChanged();
        Utils.dismissProgressDialog(progressDialog);
        // Example: with count 60, pages of 25 give 25 and then 50 rows, so the footer text stays
        // visible as a tap target. At 60 rows both footer views are hidden. The spinner is hidden
        // in both cases because a load has just ended.
        if(data.size() >= count){
            tvLoading.setVisibility(View.GONE);
            pbLoading.setVisibility(View.GONE);
        } else {
            tvLoading.setVisibility(View.VISIBLE);
            pbLoading.setVisibility(View.GONE);
        }
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()){
            // Tapping the nearby tab closes this screen.
            case R.id.llNearby:
                onBackPressed();
                break;
        }
    }

    private void showNearbyOffers(){
        // Opens the offers map for all places.
        Intent intent =  new Intent(OffersActivity.this,MapActivity.class);
        intent.putExtra("map_type",Constants.MAP_OFFERS);
        intent.putExtra("places_list","all");
        startActivity(intent);
    }

    private void newAllSetup(int skip) {
        // Unlike the count query, this query sets no date filter. Each returned offer's dates are
        // checked below instead, so a page may add fewer than 25 rows.
        ParseQuery<ParseObject> offerQuery = ParseQuery.getQuery("Offer");
        // With CACHE_THEN_NETWORK the callback can fire twice, once from cache and once from the
        // network. On the second call the offers already in parseOffers are skipped one by one,
        // and setupList adds no item twice.
        offerQuery.setCachePolicy(ParseQuery.CachePolicy.CACHE_THEN_NETWORK);
        offerQuery.include("place");
        offerQuery.addDescendingOrder("Discount");
        offerQuery.setLimit(limit);
        offerQuery.setSkip(skip);
        offerQuery.findInBackground(new FindCallback<ParseObject>() {
            @Override
            public void done(List<ParseObject> offers, ParseException e) {
                // An error or an empty page leaves skip and parseOffers unchanged but still calls
                // setupList, so the footer state is refreshed.
                if(e == null && offers.size() > 0){
                    // The next page starts after the rows read, including offers that are
                    // filtered out below or were already loaded.
                    OffersActivity.this.skip = skip + offers.size();
                    for(ParseObject offer : offers){
                        if(offer.getDate("ExpirationDate").after(new Date())
                                && offer.getDate("StartDate").before(new Date()))
                        {
                            // An offer already seen is skipped. Offers after it in the same
                            // reply are still added, and setupList sets the footer.
                            if(!parseOffers.contains(offer)){
                                parseOffers.add(offer);
                            }
                        }
                    }
                }
                setupList();
            }
        });
    }

    private void newPlacesSetup(int skip){
        // Rebuilds the same place filter as getCount from the intent on every page, and sets
        // isReview again.
        String sPlaces = getIntent().getStringExtra("places_list");
        if(sPlaces == null)
            sPlaces = "";
        String[] placesArr;
        ParseObject placeObj = ParseObject.createWithoutData("Place",id);
        ParseQuery<ParseObject> offersQuery =  ParseQuery.getQuery("Offer");
        // The cache policy is the same as newAllSetup. The callback may run twice, and the second
        // run skips the offers already seen.
        offersQuery.setCachePolicy(ParseQuery.CachePolicy.CACHE_THEN_NETWORK);
        offersQuery.addDescendingOrder("Discount");
        offersQuery.setLimit(limit);
        offersQuery.setSkip(skip);
        if(!sPlaces.equals("")){
            placesArr = sPlaces.split(",");
            ArrayList<ParseObject> places = new ArrayList<>();
            for(String ids : placesArr){
                places.add(ParseObject.createWithoutData("Place",ids));
            }
            offersQuery.whereContainedIn("place",places);
            isReview = false;
        } else {
            offersQuery.whereEqualTo("place",placeObj);
            llTopTabs.setVisibility(View.GONE);
            isReview = true;
        }

        offersQuery.include("place");
        offersQuery.findInBackground(new FindCallback<ParseObject>() {
            @Override
            public void done(List<ParseObject> offers, ParseException e) {
                if(e == null && offers.size() > 0){
                    OffersActivity.this.skip = skip + offers.size();
                    for(ParseObject offer : offers){
                        if(offer.getDate("ExpirationDate").after(new Date())
                                && offer.getDate("StartDate").before(new Date()))
                        {
                            if(!parseOffers.contains(offer)){
                                parseOffers.add(offer);
                            }
                        }
                    }
                }
                setupList();

            }
        });
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu){
        // The map entry in the menu is offered only for the all-offers list.
        if(id.equals("all")){
            getMenuInflater().inflate(R.menu.nearby_offers,menu);
        }
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean result = true;
        // Up closes the screen, the nearby item opens the map, and any other item goes to the
        // default handling.
        switch (item.getItemId()) {
            case android.R.id.home:
                result = true;
                onBackPressed();
                break;
            case R.id.nearby_offers:
                showNearbyOffers();
                break;
            default:
                result = super.onOptionsItemSelected(item);
                break;
        }

        return result;
    }

    @Override
    public void onBackPressed(){
        finish();
        overridePendingTransition(0,0); // turn off app animation for transition activity
    }
}
