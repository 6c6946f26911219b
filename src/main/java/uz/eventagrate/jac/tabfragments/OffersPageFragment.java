/*
 * Lists offers from the Parse "Offer" class, sorted by distance from the location the app has
 * saved. Each offer needs a second background fetch of its related place to get the logo and the
 * location. Because those fetches finish in any order, placeCount counts the callbacks, and the
 * last one to arrive calls onLoadComplete. onLoadComplete sorts the collected items and copies
 * them into adapterData, the list the adapter shows. Tapping a row opens OfferInfoActivity with
 * the offer's object id.
 */
package uz.eventagrate.jac.tabfragments;

import android.app.ProgressDialog;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.LinearLayout;
import android.widget.ListView;

import com.parse.FindCallback;
import com.parse.GetCallback;
import com.parse.ParseException;
import com.parse.ParseGeoPoint;
import com.parse.ParseObject;
import com.parse.ParseQuery;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

import uz.eventagrate.jac.R;
import uz.eventagrate.jac.activities.OfferInfoActivity;
import uz.eventagrate.jac.adapters.OffersAdapter;
import uz.eventagrate.jac.helpers.Constants;
import uz.eventagrate.jac.helpers.Utils;
import uz.eventagrate.jac.list_objects.OfferItem;

public class OffersPageFragment extends Fragment implements View.OnClickListener {

    private int listType;
    private ProgressDialog progressDialog;
    private ArrayList<OfferItem> data = new ArrayList<OfferItem>();
    /**
     * Only onLoadComplete changes this list, so the adapter never shows the half-built data list
     * while place fetches are still running.
     */
    private ArrayList<OfferItem> adapterData = new ArrayList<OfferItem>();
    private OffersAdapter adapter;
    private ListView lvOffers;
    /**
     * Counts place callbacks, failed ones included, so the total can reach the number of offers
     * even when some fetches fail.
     */
    private int placeCount;
    private LinearLayout btnDistance;
    private LinearLayout btnDiscount;
    private List<ParseObject> parseOffers;

    @Override
    public View onCreateView(LayoutInflater inflater, final ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.offers_fragment_layout, container, false);

        // Fields survive view recreation, so the counter and both lists are reset before a new
        // round of fetches.
        placeCount = 0;
        data.clear();
        adapterData.clear();
        listType = Constants.TYPE_DISTANCE;

        // The layout's two top tabs, which sort by distance and by discount.
        btnDistance = (LinearLayout) view.findViewById(R.id.llNearby);
        btnDiscount = (LinearLayout) view.findViewById(R.id.llBestValue);
        btnDistance.setOnClickListener(this);
        btnDiscount.setOnClickListener(this);

        lvOffers = (ListView) view.findViewById(R.id.lvOffers);
        adapter = new OffersAdapter(getActivity(), adapterData);
        lvOffers.setAdapter(adapter);

        progressDialog = Utils.showProgressDialog(getActivity());

        ParseQuery<ParseObject> query = new ParseQuery<ParseObject>("Offer");
        query.findInBackground(new FindCallback<ParseObject>()
        {
            @Override
            public void done(List<ParseObject> parseOfferItems, ParseException e)
            {
                // On a query error onLoadComplete is not reached, so the dialog is dismissed here.
                if(e == null)
                {
                    // Kept in a field so that setupList can read the offers and their count.
                    parseOffers = parseOfferItems;
                    setupList();
                }
                else
                {
                    Utils.dismissProgressDialog(progressDialog);
                    Utils.showErrorDialog(getActivity(), e);
                }
            }
        });

        lvOffers.setOnItemClickListener(new AdapterView.OnItemClickListener()
        {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id)
            {
                String objId = adapter.getItemObjectId(position);
                Intent intent = new Intent(getActivity(), OfferInfoActivity.class);
                intent.putExtra("id", objId);
                startActivity(intent);
            }
        });

        return view;
    }

    protected void setupList()
    {
        // Captured once as a final local so that every place callback compares against the same
        // total.
        final int offerCount = parseOffers.size();

        // Nothing to fetch, so no callback would ever finish the loading
        if (offerCount == 0)
        {
            onLoadComplete();
            return;
        }

        for (final ParseObject model : parseOffers)
        {
            final OfferItem offer = new OfferItem();
            offer.id = model.getObjectId();
            offer.title = model.getString("Title");
            offer.discount = model.getInt("Discount");

            // One background fetch per offer. The callbacks can complete in any order, so data is
            // unordered until it is sorted.
            model.getParseObject("place").fetchIfNeededInBackground(new GetCallback<ParseObject>()
            {
                @Override
                public void done(ParseObject parseObject, ParseException e)
                {
                    if (e == null)
                    {
                        offer.logo = parseObject.getParseFile("Picture");
                        // Whole kilometres from the saved location, as ByDistanceComparator reads them.
                        ParseGeoPoint location = parseObject.getParseGeoPoint("Location");
                        // Distance is truncated to whole kilometres, so 12.7 km is stored as "12".
                        // A place with no usable location gets "N/A".
                        offer.distance = Utils.isNullLocation(location) ? "N/A" : String.valueOf((int) Utils.getPrefGeoPoint(getActivity()).distanceInKilometersTo(location));
                        // An offer is added only if its place loaded. For example, with 3 offers
                        // and 1 failed fetch, placeCount still reaches 3, but the list shows 2
                        // rows.
                        data.add(offer);
                    }

                    placeCount++;
                    if (placeCount == offerCount)
                    {
                        // All places have been fetched
                        onLoadComplete();
                    }
                }
            });

        }

    }

    protected void onLoadComplete() {

        // Dismissed here because this is the one point every successful path reaches, including
        // the empty result.
        Utils.dismissProgressDialog(progressDialog);

        adapterData.clear();

        // Sorting happens before the copy, so the adapter receives rows already in distance order.
        Collections.sort(data, new ByDistanceComparator());

        adapterData.addAll(data);

        adapter.notifyDataSetChanged();
    }

    @Override
    public void onClick(View view) {
    }

    /**
     * Orders by larger discount first. For discounts A=30 and B=10, the result is 10 - 30 = -20,
     * so A comes first.
     */
    class ByDiscountComparator implements Comparator<OfferItem>
    {
        public int compare(OfferItem objA, OfferItem objB)
        {
            return objB.discount - objA.discount;
        }
    }

    class ByDistanceComparator implements Comparator<OfferItem> {
        public int compare(OfferItem objA, OfferItem objB) {
            // "N/A" rows sort before every numeric distance. Numbers are compared as integers, not
            // strings, so "3" comes before "12" (3 - 12 = -9), where string order would put "12"
            // first.
            if (objA.distance.equals("N/A") && objB.distance.equals("N/A")) {
                return 0;
            } else if (objA.distance.equals("N/A")) {
                return -1;
            } else if (objB.distance.equals("N/A")) {
                return 1;
            } else {
                return Integer.parseInt(objA.distance) - Integer.parseInt(objB.distance);
            }
        }
    }
}
