/*
 * Shows the description of one place, fetched by the id extra, and opens its reviews. onCreate
 * shows a progress dialog, fetches the Place in the background and dismisses the dialog when the
 * reply arrives, whether or not the fetch failed. On success the description is shown and the name
 * is kept in title for the review screen.
 */
package uz.eventagrate.jac.activities;

import android.app.ProgressDialog;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.parse.GetCallback;
import com.parse.ParseException;
import com.parse.ParseObject;
import com.parse.ParseQuery;

import uz.eventagrate.jac.R;
import uz.eventagrate.jac.helpers.Utils;

public class PlaceInfoActivity extends FragmentActivity implements View.OnClickListener {

    private TextView tvDescription;
    private Button btnCall;
    private Button btnInstagram;
    private Button btnSite;
    private Button btnMap;
    private Button btnReview;
    private ProgressDialog progressDialog;
    /**
     * Place name from the fetch. It is null until the fetch succeeds, and is passed on as it is if
     * review is tapped before then.
     */
    private String title;

    @Override
    protected void onCreate(Bundle savedInstanceState){
        super.onCreate(savedInstanceState);
        setContentView(R.layout.place_info_layout);
        getActionBar().setDisplayHomeAsUpEnabled(true);
        getActionBar().setTitle(getResources().getString(R.string.plases));

        tvDescription = (TextView) findViewById(R.id.tvDescription);
        btnCall = (Button) findViewById(R.id.btnCall);
        btnSite = (Button) findViewById(R.id.btnSite);
        btnInstagram = (Button) findViewById(R.id.btnInstagram);
        btnMap = (Button) findViewById(R.id.btnMap);
        btnReview = (Button) findViewById(R.id.btnReview);

        String id = getIntent().getStringExtra("id");
        progressDialog = Utils.showProgressDialog(this);
        ParseQuery<ParseObject> query = ParseQuery.getQuery("Place");
        // getInBackground returns at once, so the click listeners below are set before the place
        // arrives.
        query.getInBackground(id, new GetCallback<ParseObject>() {
            @Override
            public void done(ParseObject parseObject, ParseException e) {
                Utils.dismissProgressDialog(progressDialog);
                // On failure the description keeps its layout text and no error is shown.
                if(e == null){
                    tvDescription.setText(parseObject.getString("Description"));
                    title = parseObject.getString("Name");
                }
            }
        });

        btnCall.setOnClickListener(this);
        btnSite.setOnClickListener(this);
        btnInstagram.setOnClickListener(this);
        btnMap.setOnClickListener(this);
        btnReview.setOnClickListener(this);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean result;
        // Up closes the screen, and any other item goes to the default handling.
        switch (item.getItemId()) {
            case android.R.id.home:
                result = true;
                onBackPressed();
                break;
            default:
                result = super.onOptionsItemSelected(item);
                break;
        }
        return result;
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()){
            case R.id.btnReview:
                // The same place id is passed on, with the place's name as the review page's title.
                String id = getIntent().getStringExtra("id");
                Intent intent = new Intent(this,ReviewPageActivity.class);
                intent.putExtra("id",id);
                intent.putExtra("Title",title);
                startActivity(intent);
                break;
        }
    }
}
