/*
 * Shows a searchable, paged single-column picker over one Parse class, Airline, Country, Position
 * or City, chosen by the list_type argument, and hands the picked string to a listener. getCount
 * fetches the class total; setup works out the next window, pagesQuery fetches up to COUNT Name
 * values, and onLoadComplete advances skip to limit. onLoadComplete also reorders airline lists so
 * ALL, Charter and VIP rows come first and Others rows come last. EndlessScrollListener loads
 * further pages near the end, and editing the search text clears the list and restarts from skip
 * 0.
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
import uz.eventagrate.jac.adapters.SimpleListAdapter;

public class SelectFromListDialog extends DialogFragment {

    private static final int COUNT = 100;

    private SimpleListAdapter adapter;
    private int totalCount = 0;
    private int skip = 0;
    private int limit = 0;
    /**
     * The Parse class picked from listType in onCreateView; getCount and pagesQuery both query it.
     */
    private String table;
    private int previousTotal = 0;
    private ParseQuery<ParseObject> lastQuery;

    private int listType;
    private String searchString = null;

    private EditText etSearch;
    private ListView lvList;
    private ProgressBar pbLoad;

    private ArrayList<String> data = new ArrayList<>();

    /**
     * Sets only the target fragment; the caller must also supply an arguments Bundle with
     * list_type, which onCreateView reads. listener must be a Fragment or the cast throws.
     */
    public static SelectFromListDialog newInstance(ListOnClickListener listener) {
        SelectFromListDialog f = new SelectFromListDialog();

        f.setTargetFragment((Fragment) listener, 1234);

        return f;
    }

    @Override
    public View onCreateView(final LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.select_from_list_layout, container);
        getDialog().setCancelable(true);

        pbLoad = (ProgressBar) view.findViewById(R.id.pbLoad);

        listType = getArguments().getInt("list_type");

        lvList = (ListView) view.findViewById(R.id.lvList);
        adapter = new SimpleListAdapter(getActivity(), data);
        adapter.setType(listType);

        lvList.setAdapter(adapter);
        lvList.setOnScrollListener(new EndlessScrollListener());

        // Must run before getCount, which queries table; a listType that matches no case leaves
        // table null. Each _ALL type uses the same class as its plain counterpart.
        switch (listType){
            case Constants.TYPE_AIRLINE:
                getDialog().setTitle(R.string.select_airline);
                table = "Airline";
                break;
            case Constants.TYPE_COUNTRY:
                getDialog().setTitle(R.string.select_country);
                table = "Country";
                break;
            case Constants.TYPE_POSITION:
                getDialog().setTitle(R.string.select_position);
                table = "Position";
                break;
            case Constants.TYPE_CITY:
                getDialog().setTitle(R.string.select_position);
                table = "City";
                break;
            case Constants.TYPE_AIRLINE_ALL:
                getDialog().setTitle(R.string.select_airline);
                table = "Airline";
                break;
            case Constants.TYPE_POSITION_ALL:
                getDialog().setTitle(R.string.select_position);
                table = "Position";
                break;
        }

        getCount();

        etSearch = (EditText) view.findViewById(R.id.etSearch);
        etSearch.addTextChangedListener(new TextWatcher() {
            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

                // resetCounters sets searchString to null, so the new text has to be stored after
                // the reset.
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
                    // the ClassCastException path passes it to the target fragment.
                    ListOnClickListener activity = (ListOnClickListener) getActivity();
                    activity.listOnClick(adapter.getItem(position));

                }catch (ClassCastException ex){
                    ex.printStackTrace();
                    Fragment parent = getTargetFragment();
                    ListOnClickListener listener = (ListOnClickListener) parent;
                    listener.listOnClick(adapter.getItem(position));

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

    private void setup() {
        if (skip < totalCount) {
            limit = skip + COUNT;
            if (limit > totalCount) {
                limit = totalCount;
            }

            // Every case passes the same columns; a listType outside these cases sends no query,
            // so the list stays empty.
            switch (listType){
                case Constants.TYPE_AIRLINE:
                    pagesQuery("FullLowerCapseName", "Name", searchString);
                    break;
                case Constants.TYPE_COUNTRY:
                    pagesQuery("FullLowerCapseName", "Name", searchString);
                    break;
                case Constants.TYPE_POSITION:
                    pagesQuery("FullLowerCapseName", "Name", searchString);
                    break;
                case Constants.TYPE_CITY:
                    pagesQuery("FullLowerCapseName", "Name", searchString);
                    break;
                case Constants.TYPE_AIRLINE_ALL:
                    pagesQuery("FullLowerCapseName", "Name", searchString);
                    break;
                case Constants.TYPE_POSITION_ALL:
                    pagesQuery("FullLowerCapseName", "Name", searchString);
                    break;
            }
        }
    }

    /**
     * searchColumn is the one filtered on; column is both sorted by and shown.
     */
    private void pagesQuery(String searchColumn, final String column, String searchPattern) {

        pbLoad.setVisibility(View.VISIBLE);

        final ParseQuery<ParseObject> query = ParseQuery.getQuery(table);
        // A response is used only when it answers the newest query. Otherwise the page is
        // dropped, but skip still advances.
        lastQuery = query;

        query.setSkip(skip);

        // search
        if (searchPattern != null){
            query.whereContains(searchColumn, searchPattern.toLowerCase());

        }
        query.setLimit(COUNT);
        query.orderByAscending(column);
        query.findInBackground(new FindCallback<ParseObject>() {
            public void done(List<ParseObject> list, com.parse.ParseException e) {
                if (e == null) {
                    if (query == lastQuery) {
                        //look for names;
                        for (ParseObject object : list) {
                            // A null or blank value is listed as NaN, so the row still appears.
                            String field = object.getString(column);
                            if (field != null && !field.trim().isEmpty())
                                data.add(field);
                            else
                                data.add("NaN");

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
        //only list types 5 and 6 keep the ALL entry
        if(listType != Constants.TYPE_AIRLINE_ALL && listType != Constants.TYPE_POSITION_ALL){
            // remove(Object) drops only the first row exactly equal to ALL; this runs after every
            // page, not once.
            data.remove("ALL");

        }

        // For an AIRLINE_ALL list [A, ALL, Charter X, B, VIP Y, Others] the pass gives [ALL,
        // Charter X, VIP Y, A, B, Others]. For a plain airline list, Charter goes to index 0 and
        // VIP to index 1. The pass runs over the whole list after each page, so pinned rows from
        // later pages also move up.
        if(listType == Constants.TYPE_AIRLINE_ALL || listType == Constants.TYPE_AIRLINE){
            // A copy is walked, so each row is visited once; pinned indexes stop at the list's end.
            for (String item : new ArrayList<>(data)) {
                // The tests are case-sensitive substring tests in this order: a row with both
                // Charter and VIP lands in the Charter slot, and any name merely containing ALL is
                // pinned first.
                if(item.contains("ALL")){
                    data.remove(item);
                    data.add(0, item);

                }else if(item.contains("Charter")){
                    data.remove(item);
                    if(listType == Constants.TYPE_AIRLINE_ALL)
                        data.add(Math.min(1, data.size()), item);
                    else
                        data.add(0, item);

                }else if(item.contains("VIP")){
                    data.remove(item);
                    if(listType == Constants.TYPE_AIRLINE_ALL)
                        data.add(Math.min(2, data.size()), item);
                    else
                        data.add(Math.min(1, data.size()), item);

                }else if(item.contains("Others")){
                    data.remove(item);
                    data.add(item);

                }
            }
        }

        pbLoad.setVisibility(View.INVISIBLE);
        adapter.notifyDataSetChanged();

        // Marks everything up to limit as fetched; the next setup continues from here.
        skip = limit;

    }

    /**
     * Counts the whole table without the search filter, so paging during a search is bounded by
     * the full count.
     */
    private void getCount() {
        ParseQuery<ParseObject> query = ParseQuery.getQuery(table);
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
     * loading starts true and turns false once the list grows past previousTotal. setup then runs
     * when the last visible row is within visibleThreshold rows of the end. Example: 100 rows, 10
     * visible and first visible 85 gives 90 <= 90, so the next page is requested.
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
