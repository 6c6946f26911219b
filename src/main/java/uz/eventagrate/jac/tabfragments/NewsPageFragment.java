/*
 * Shows the newest-first list of news rows from the Parse "News" class and opens one in
 * NewsInfoActivity when tapped. onCreateView builds the list, starts the query and wires the click
 * handler. The query callback turns each ParseObject into a NewsItem inside the shared data list,
 * then refreshes the adapter through onLoadComplete. onActivityCreated runs after the view exists
 * and loads the banner ad, hiding it if loading fails.
 */
package uz.eventagrate.jac.tabfragments;

import android.app.NotificationManager;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;

import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;
import com.parse.FindCallback;
import com.parse.ParseException;
import com.parse.ParseObject;
import com.parse.ParseQuery;

import java.util.ArrayList;
import java.util.List;

import uz.eventagrate.jac.MainPageActivity;
import uz.eventagrate.jac.R;
import uz.eventagrate.jac.activities.NewsInfoActivity;
import uz.eventagrate.jac.adapters.NewsAdapter;
import uz.eventagrate.jac.helpers.Constants;
import uz.eventagrate.jac.helpers.Utils;
import uz.eventagrate.jac.list_objects.NewsItem;

public class NewsPageFragment extends Fragment {

    /**
     * Filled in place rather than replaced, because this is the list handed to NewsAdapter and the
     * only refresh step is notifyDataSetChanged.
     */
    private ArrayList<NewsItem> data = new ArrayList<NewsItem>();
    private NewsAdapter adapter;
    private ListView lvNews;
    private ProgressDialog progressDialog;

    @Override
    public View onCreateView(LayoutInflater inflater, final ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.news_fragment_layout, container, false);
        NotificationManager nm = (NotificationManager) getActivity().getSystemService(Context.NOTIFICATION_SERVICE);
        // Opening the news list removes any pending news-update notification, looked up by its
        // constant id.
        nm.cancel(Constants.NEWS_UPDATE_NOTIFICATION);

        // The fragment instance, and this field with it, can outlive its view, so a rebuilt view
        // starts from an empty list.
        data.clear();

        getActivity().getActionBar().setTitle("NEWS");

        lvNews = (ListView) view.findViewById(R.id.lvNews);

        adapter = new NewsAdapter(getActivity(), data);
        lvNews.setAdapter(adapter);

        progressDialog = Utils.showProgressDialog(getActivity());

        ParseQuery<ParseObject> query = new ParseQuery<ParseObject>("News");
        // With this policy the callback can run twice: first with cached rows, then with network
        // rows.
        query.setCachePolicy(ParseQuery.CachePolicy.CACHE_THEN_NETWORK);
        query.addDescendingOrder("createdAt");
        query.findInBackground(new FindCallback<ParseObject>() {
            @Override
            public void done(List<ParseObject> parseNewsItems, ParseException e) {
                // The dialog is dismissed on both callbacks and on error, so a second dismiss has
                // to be tolerated. A cache miss on an empty cache leaves it up for the network rows.
                if (e != null && e.getCode() == ParseException.CACHE_MISS) {
                    return;
                }
                Utils.dismissProgressDialog(progressDialog);
                if (e == null) {

                    // Clearing before the refill makes the network rows replace the cached ones
                    // instead of being appended to them.
                    data.clear();

                    for (ParseObject item : parseNewsItems) {
                        NewsItem newsItem = new NewsItem();
                        newsItem.id = item.getObjectId();
                        newsItem.title = item.getString("Title");
                        newsItem.content = item.getString("Content");
                        newsItem.picture = item.getParseFile("Picture");
                        newsItem.date = item.getCreatedAt();
                        data.add(newsItem);
                    }
                    onLoadComplete();
                } else {
                    Utils.showErrorDialog(getActivity(), e);
                }
            }
        });

        lvNews.setOnItemClickListener(new AdapterView.OnItemClickListener()
        {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id)
            {
                // The adapter maps the row position to its Parse object id, which the detail
                // activity receives as the "id" extra.
                String objId = adapter.getItemObjectId(position);
                Intent intent = new Intent(getActivity(), NewsInfoActivity.class);
                intent.putExtra("id", objId);
                startActivity(intent);
            }
        });

        return view;
    }

    /**
     * Runs after each successful fill of data, so a cache hit followed by a network result
     * refreshes the list twice.
     */
    protected void onLoadComplete() {
        adapter.notifyDataSetChanged();
    }

    @Override
    public void onResume() {
        super.onResume();
        // Redraws rows on return to the fragment, without querying again.
        adapter.notifyDataSetChanged();
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        // getView() is non-null here because onCreateView has already returned the inflated
        // layout.
        final AdView mAdView  = (AdView)getView().findViewById(R.id.adView);

        mAdView.setAdListener(new AdListener() {
            @Override
            public void onAdFailedToLoad(int errorCode) {
            	mAdView.setVisibility(View.GONE);
                super.onAdFailedToLoad(errorCode);
            }
        });

        // The cast requires the host to be MainPageActivity, which supplies the shared AdRequest;
        // any other host throws ClassCastException.
        AdRequest adRequest = ((MainPageActivity)getActivity()).getBannerInstance();
        mAdView.loadAd(adRequest);
    }
}
