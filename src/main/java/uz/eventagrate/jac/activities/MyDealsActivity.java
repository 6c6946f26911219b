/*
 * Lists the deals the user has saved as favourites. onCreate clears the offer notification and the
 * deal count, then queries Offer objects whose ids are in the stored favourites list, with each
 * offer's place included. The callback turns each result into an OfferItem in data, which the
 * adapter already shares, and onLoadComplete refreshes the list. Tapping a row opens that offer by
 * its object id.
 */
package uz.eventagrate.jac.activities;

import android.app.NotificationManager;
import android.app.ProgressDialog;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;

import com.parse.FindCallback;
import com.parse.ParseException;
import com.parse.ParseObject;
import com.parse.ParseQuery;

import java.util.ArrayList;
import java.util.List;

import uz.eventagrate.jac.R;
import uz.eventagrate.jac.adapters.MyDealsAdapter;
import uz.eventagrate.jac.helpers.Constants;
import uz.eventagrate.jac.helpers.Utils;
import uz.eventagrate.jac.list_objects.OfferItem;

public class MyDealsActivity extends FragmentActivity
{
    private ListView lvMyDeal;
    /**
     * Handed to the adapter in onCreate, so adding items here and calling notifyDataSetChanged is
     * what updates the list.
     */
    private ArrayList<OfferItem> data = new ArrayList<OfferItem>();
    private MyDealsAdapter adapter;
    private ProgressDialog progressDialog;

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.my_deals_layout);

        ((NotificationManager) getSystemService(NOTIFICATION_SERVICE)).cancel(Constants.OFFER_RECEIVE_NOTIFICATION);

        getActionBar().setDisplayHomeAsUpEnabled(true);
        getActionBar().setTitle("My Deals");

        Utils.resetDealCount(this);
        lvMyDeal = (ListView) findViewById(R.id.lvMyDeals);
        adapter = new MyDealsAdapter(this, data);
        lvMyDeal.setAdapter(adapter);
        lvMyDeal.setOnItemClickListener(new AdapterView.OnItemClickListener()
        {
            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int position, long l)
            {
                // The id comes from the adapter's item at the tapped position.
                String objId = adapter.getItemObjectId(position);

                Intent intent = new Intent(MyDealsActivity.this, OfferInfoActivity.class);
                intent.putExtra("id", objId);
                startActivity(intent);
            }
        });

        ArrayList<String> favouriteDeals = Utils.getFavoriteDeals(MyDealsActivity.this);

        progressDialog = Utils.showProgressDialog(this);

        ParseQuery<ParseObject> query = new ParseQuery<ParseObject>("Offer");
        query.whereContainedIn("objectId", favouriteDeals);
        // include returns each offer's place with it, so its location, picture and name can be
        // read without a fetch.
        query.include("place");
        query.findInBackground(new FindCallback<ParseObject>()
        {
            @Override
            public void done(List<ParseObject> dealList, ParseException e)
            {
                if (e == null)
                {
                    for (ParseObject object : dealList)
                    {
                        OfferItem item = new OfferItem();
                        item.id = object.getObjectId();
                        item.title = object.getString("Title");
                        // getInt gives 0 when Discount is missing.
                        item.discount = object.getInt("Discount");
                        // Distance, logo and place name all come from the included place. An
                        // offer without a place is listed with an undisclosed distance only.
                        ParseObject placeObj = object.getParseObject("place");
                        item.distance = Utils.getDistance(MyDealsActivity.this, placeObj == null ? null : placeObj.getParseGeoPoint("Location"));
                        if (placeObj != null)
                        {
                            item.logo = placeObj.getParseFile("Picture");
                            item.placeTitle = placeObj.getString("Name");
                        }
                        data.add(item);
                    }
                }
                else Utils.showErrorDialog(MyDealsActivity.this, e);
                // Called after both success and error, so the progress dialog is always dismissed;
                // after an error the list stays empty.
                onLoadComplete();
            }
        });
    }

    /**
     * Dismisses the progress dialog and tells the adapter that data has changed, so the new rows
     * are drawn.
     */
    protected void onLoadComplete()
    {
        Utils.dismissProgressDialog(progressDialog);
        adapter.notifyDataSetChanged();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        boolean ret = true;
        switch (item.getItemId())
        {
            case android.R.id.home:
                onBackPressed();
                break;
            default:
                ret = super.onOptionsItemSelected(item);
                break;
        }
        return ret;
    }
}
