/*
 * Shows a searchable, paged list of cities with their country names from the Parse City class, and
 * hands the picked row to a listener. getCount fetches the total once; setup then works out the
 * next window, pagesQuery fetches up to COUNT rows sorted by FullLowerCapseName, and
 * onLoadComplete advances skip to limit. EndlessScrollListener calls setup again near the end of
 * the list. Each change of the search text clears the rows and counters and restarts from skip 0.
 * skip, limit, previousTotal, totalCount, lastQuery and data are shared by all these callbacks.
 */
package uz.eventagrate.jac.helpers;

import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.Fragment;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.Toast;

import com.parse.CountCallback;
import com.parse.FindCallback;
import com.parse.ParseException;
import com.parse.ParseObject;
import com.parse.ParseQuery;

import java.util.ArrayList;
import java.util.List;

import uz.eventagrate.jac.R;
import uz.eventagrate.jac.adapters.CityCountryAdapter;
import uz.eventagrate.jac.list_objects.CityCountry;

public class SelectCityFromListDialog extends DialogFragment {

    /**
     * Page size: each query asks for this many rows, and setup moves limit forward by it.
     */
    private static final int COUNT = 100;

    private CityCountryAdapter adapter;
    /**
     * Stays 0 until getCount answers, so setup does nothing before then, because skip 0 is not
     * below 0.
     */
    private int totalCount = 0;
    private int skip = 0;
    private int limit = 0;
    /**
     * Shared with EndlessScrollListener as the row count it last saw; cleared together with the
     * list.
     */
    private int previousTotal = 0;
    private ParseQuery<ParseObject> lastQuery;

    private String searchString = null;

    private EditText etSearch;
    private ListView lvList;
    private ProgressBar pbLoad;

    private ArrayList<CityCountry> data = new ArrayList<>();

    /**
     * listener must be a Fragment or the cast throws; it becomes the target fragment, which is
     * used when the host activity does not implement ListOnClickListener.
     */
    public static SelectCityFromListDialog newInstance(ListOnClickListener listener) {
        SelectCityFromListDialog f = new SelectCityFromListDialog();

        f.setTargetFragment((Fragment) listener, 1234);
        return f;
    }

    @Override
    public View onCreateView(final LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.select_from_list_layout, container);
        getDialog().setCancelable(true);
        getDialog().setTitle("Select city");

        pbLoad = (ProgressBar) view.findViewById(R.id.pbLoad);

        lvList = (ListView) view.findViewById(R.id.lvList);

        // The Current Location row is first only until the search text changes, because
        // resetCounters clears data and nothing adds the row back.
        data.add(new CityCountry("Current Location", "", ""));
        adapter = new CityCountryAdapter(getActivity(), data);
        lvList.setAdapter(adapter);
        lvList.setOnScrollListener(new EndlessScrollListener());

        getCount();

        etSearch = (EditText) view.findViewById(R.id.etSearch);
        etSearch.setTypeface(new FontsHelper(getActivity()).getLight());
        etSearch.addTextChangedListener(new TextWatcher() {
            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

                // resetCounters sets searchString to null, so the new text must be stored after
                // the reset, not before it.
                resetCounters();

                searchString = s.toString();

                setup();
            }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void afterTextChanged(Editable s) {

            }
        });

        lvList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int position, long index) {

                try{
                    // The host activity gets the pick if it implements the interface; otherwise
                    // the ClassCastException path hands it to the target fragment set in
                    // newInstance.
                    ListOnClickListener activity = (ListOnClickListener) getActivity();
                    activity.listOnClick(adapter.getCity(position));

                }catch (ClassCastException ex){
                    ex.printStackTrace();
                    Fragment parent = getTargetFragment();
                    ListOnClickListener listener = (ListOnClickListener) parent;
                    listener.listOnClick(adapter.getCity(position));

                }

                getDialog().dismiss();

            }
        });


        return view;
    }

    private void resetCounters(){
        limit = 0;
        skip = 0;
        previousTotal = 0;
        searchString = null;

        data.clear();

        adapter.notifyDataSetChanged();

    }

    /**
     * With totalCount 250, skip 0 gives limit 100, then skip 100 gives 200, then skip 200 gives
     * 250 (capped), and at skip 250 no query is sent. The query itself always asks for COUNT rows
     * starting at skip.
     */
    private void setup() {
        if (skip < totalCount) {
            limit = skip + COUNT;
            if (limit > totalCount) {
                limit = totalCount;
            }
            pagesQuery(searchString);
        }
    }

    private void pagesQuery(String searchPattern) {

        pbLoad.setVisibility(View.VISIBLE);

        final ParseQuery<ParseObject> query = ParseQuery.getQuery("City");
        // include fetches each city's country object with the query, so getParseObject below
        // already has its Name and Id.
        query.include("country");
        // Only the response to the newest query gets added, so rows of an older search that arrive
        // late are dropped.
        lastQuery = query;

        query.setSkip(skip);

        // search
        if (searchPattern != null){
            // The pattern is lowercased to match the lower-case column that results are also
            // sorted by; whereContains matches it anywhere in the value.
            query.whereContains("FullLowerCapseName", searchPattern.toLowerCase());

        }
        query.setLimit(COUNT);
        query.orderByAscending("FullLowerCapseName");

        query.findInBackground(new FindCallback<ParseObject>() {
            public void done(List<ParseObject> list, com.parse.ParseException e) {
                if (e == null) {
                    if (query == lastQuery) {
                        //look for names;
                        for (ParseObject object : list) {
                            String city = object.getString("Name");

                            ParseObject countryObject = object.getParseObject("country");

                            String country = "";
                            String countryId = "";

                            if(countryObject != null){
                                country = countryObject.getString("Name");
                                countryId = countryObject.getString("Id");

                            }

                            // A city with a null or blank Name is listed as NaN, so the row still
                            // appears.
                            if (city != null && !city.trim().isEmpty()){
                                data.add(new CityCountry(city, country, countryId));
                            }else data.add(new CityCountry("NaN", country, countryId));

                        }

                        onLoadComplete();

                    } else
                        onLoadComplete();
                } else {
                    // skip stays, so the failed page is asked for again by the next setup.
                    pbLoad.setVisibility(View.INVISIBLE);
                    Toast.makeText(pbLoad.getContext(), e.getMessage(), Toast.LENGTH_SHORT).show();
                }
            }
        });
    }

    private void onLoadComplete() {
        pbLoad.setVisibility(View.INVISIBLE);
        adapter.notifyDataSetChanged();

        // Marks everything up to limit as fetched; the next setup starts from here.
        skip = limit;

    }

    /**
     * Counts the whole City class without the search filter, so the same totalCount bounds paging
     * for every search.
     */
    private void getCount() {
        ParseQuery<ParseObject> query = ParseQuery.getQuery("City");
        query.countInBackground(new CountCallback() {
            @Override
            public void done(int count, ParseException e) {
                if (e == null) {
                    totalCount = count;

                    setup();
                } else
                    Toast.makeText(pbLoad.getContext(), e.getMessage(), Toast.LENGTH_SHORT).show();
            }
        });

    }

    public interface ListOnClickListener{
        public void listOnClick(String item);
    }

    /**
     * loading starts true and turns false once the list grows past previousTotal. After that,
     * setup runs when the last visible row comes within visibleThreshold rows of the end. Example:
     * 101 rows, 10 visible and first visible 86 gives 91 <= 91, so setup runs and loading stays
     * true until more rows arrive.
     */
    class EndlessScrollListener implements AbsListView.OnScrollListener {

        private int visibleThreshold = 5;
        private boolean loading = true;

        public EndlessScrollListener() {
        }

        public EndlessScrollListener(int visibleThreshold) {
            this.visibleThreshold = visibleThreshold;
        }

        @Override
        public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
            if (loading) {
                if (totalItemCount > previousTotal) {
                    loading = false;
                    previousTotal = totalItemCount;
                }
            }
            if (!loading && (totalItemCount - visibleItemCount) <= (firstVisibleItem + visibleThreshold)) {

                setup();

                loading = true;
            }
        }

        @Override
        public void onScrollStateChanged(AbsListView view, int scrollState) {
        }
    }

}
