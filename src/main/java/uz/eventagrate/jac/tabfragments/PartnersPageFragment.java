/*
 * Shows the partner categories from the Parse "Category" class as a grid. A synthetic "all" tile
 * is always placed first, and the remaining tiles are sorted by title. The query uses
 * cache-then-network, so its callback can run twice; isCategoryContains stops ids from repeating,
 * so the second result only adds new tiles. After each load, getCounts asks the cloud function
 * "numOfOffersNearby" for an offer count for "all" and for each category, and it pushes each
 * answer into the adapter as it arrives. Tapping a tile opens BranchesActivity with the category
 * id and title.
 */
package uz.eventagrate.jac.tabfragments;

import android.app.ProgressDialog;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.GridView;
import android.widget.RelativeLayout;

import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;
import com.parse.FindCallback;
import com.parse.FunctionCallback;
import com.parse.ParseCloud;
import com.parse.ParseException;
import com.parse.ParseObject;
import com.parse.ParseQuery;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;

import uz.eventagrate.jac.MainPageActivity;
import uz.eventagrate.jac.R;
import uz.eventagrate.jac.activities.BranchesActivity;
import uz.eventagrate.jac.adapters.CategoriesAdapter;
import uz.eventagrate.jac.helpers.Constants;
import uz.eventagrate.jac.helpers.Utils;
import uz.eventagrate.jac.list_objects.CategoryItem;

public class PartnersPageFragment extends Fragment
{

	/**
	 * Holds the "all" tile plus one tile per category id. It is never cleared, so tiles from the
	 * cached result stay when the network result arrives.
	 */
	private ArrayList<CategoryItem> data = new ArrayList<CategoryItem>();
	/**
	 * The raw objects of the latest successful result, which getCounts reads to request one count
	 * per category.
	 */
	private ArrayList<ParseObject> categoryObjects = new ArrayList<ParseObject>();
	private CategoriesAdapter adapter;
	private GridView gvCategory;
	private ProgressDialog progressDialog;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
	{
		View view = inflater.inflate(R.layout.partners_fragment_layout, container, false);
		
		getActivity().getActionBar().setTitle("JAC Partners");

		RelativeLayout llCategoryPage = (RelativeLayout)view.findViewById(R.id.llCategoryPage);
		Utils.setImageBackground(llCategoryPage, getResources(), R.drawable.login_background2);
		
		gvCategory = (GridView)view.findViewById(R.id.gvCategory);
		adapter = new CategoriesAdapter(getActivity(), data);
		gvCategory.setAdapter(adapter);

		progressDialog = Utils.showProgressDialog(getActivity());

		ParseQuery<ParseObject> query = new ParseQuery<ParseObject>("Category");
		query.setCachePolicy(ParseQuery.CachePolicy.CACHE_THEN_NETWORK);
		query.findInBackground(new FindCallback<ParseObject>() {
			@Override
			public void done(List<ParseObject> objectList, ParseException e) {
				if(e == null){

					// The "all" tile is added only if no tile has that id yet, so repeated
					// callbacks keep a single copy.
					addFirst();

					// Replaced on each success, so the counts requested after the network callback
					// use the network list.
					categoryObjects.clear();
					categoryObjects.addAll(objectList);

					for (ParseObject item : objectList) {
						CategoryItem category = new CategoryItem();
						category.id = item.getObjectId();
						category.title = item.getString("Name");
						category.picture = item.getParseFile("Picture");

						// Each check scans all of data, so a result of n categories costs on the
						// order of n² comparisons.
						if (!isCategoryContains(item.getObjectId())) {
							data.add(category);
						}
					}
					
				} else if (e.getCode() == ParseException.CACHE_MISS) {
					// The first callback on an empty cache; the network result follows and finishes
					// the loading.
					return;
				} else {
					e.printStackTrace();
					Utils.showErrorDialog(getActivity(), e);
				}

				// Runs on success and on any error but a cache miss, so the dialog is always
				// dismissed and the "all" tile is always sorted and shown.
				onLoadComplete();
			}
		});

		gvCategory.setOnItemClickListener(new AdapterView.OnItemClickListener() 
		{
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				String objId = adapter.getItemObjectId(position);
				String title = adapter.getTitle(position);
				Intent intent = new Intent(getActivity(), BranchesActivity.class);
				intent.putExtra("id", objId);
				intent.putExtra("category_title", title);
				startActivity(intent);
			}
		});

		return view;
	}
	
	/**
	 * Linear search that stops at the first tile whose id equals strId.
	 */
	private boolean isCategoryContains(String strId) {

		boolean ret = false;

		for (CategoryItem model : data) {
			if (model.id.equals(strId)) {
				ret = true;
				break;
			}
		}

		return ret;
	}
	
	/**
	 * Runs after every callback except a cache miss. A cached result followed by a network result
	 * therefore sorts the grid twice and requests every count twice.
	 */
	protected void onLoadComplete() {
		Utils.dismissProgressDialog(progressDialog);
		Collections.sort(data, new CategoryComparator());
        adapter.notifyDataSetChanged();

		getCounts();
	}

	private void getCounts() {

		/* Get num of All Offers */

		HashMap<String, Object> allParams = new HashMap<String, Object>();
		allParams.put("location", Utils.getPrefGeoPoint(getActivity()));
		// The empty categoryId asks for the count across all categories. Its answer is stored
		// under "all", the same id addFirst gives the first tile.
		allParams.put("categoryId", "");
		allParams.put("distance", Constants.NEARBY_RANGE);

		ParseCloud.callFunctionInBackground("numOfOffersNearby", allParams, new FunctionCallback<Object>() {
			public void done(Object result, ParseException e) {
				if (e == null) {
					Log.i("JAC", "Count: " + result.toString());
					// The result is read through its string form, so a value that is not a whole
					// number makes Integer.valueOf throw NumberFormatException.
					adapter.setCountToId("all", Integer.valueOf(result.toString()));
				}
			}
		});

		/* Get num of Offers for each Category */

		for (ParseObject item : categoryObjects) {

			// Final so that each callback writes its count to the category it was requested for,
			// whatever order the answers arrive in.
			final String id = item.getObjectId();

			HashMap<String, Object> params = new HashMap<String, Object>();
			params.put("location", Utils.getPrefGeoPoint(getActivity()));
			params.put("categoryId", id);
			params.put("distance", Constants.NEARBY_RANGE);

			ParseCloud.callFunctionInBackground("numOfOffersNearby", params, new FunctionCallback<Object>() {
				public void done(Object result, ParseException e) {
					if (e == null) {
						adapter.setCountToId(id, Integer.valueOf(result.toString()));
					}
				}
			});
		}

	}
	
	private void addFirst() {
		CategoryItem category = new CategoryItem();
		category.id = "all";
		// The "all" tile uses a local drawable instead of a Parse picture and has no title set.
		category.resId = R.drawable.all_offers;

		if (!isCategoryContains("all")) {
			data.add(0, category);
		}

	}
	
	class CategoryComparator implements Comparator<CategoryItem>
	{
		public int compare(CategoryItem objA, CategoryItem objB)
		{
			// The "all" tile sorts before every other tile. Other tiles use String.compareTo,
			// which is case-sensitive, so "Zoo" sorts before "apple".
			if(objA.id.equals("all")) {
				return -1;
			} else if (objB.id.equals("all")) {
				return 1;
			} else {
				return objA.title.compareTo(objB.title);
			}
		}
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);

		// getView() is non-null here because onCreateView has already returned the inflated
		// layout.
		final AdView mAdView = (AdView)getView().findViewById(R.id.adView);

		mAdView.setAdListener(new AdListener() {
			@Override
			public void onAdFailedToLoad(int errorCode) {
				mAdView.setVisibility(View.GONE);
				super.onAdFailedToLoad(errorCode);
			}
		});

		// The cast requires the host to be MainPageActivity, which supplies the shared AdRequest.
		AdRequest adRequest = ((MainPageActivity) getActivity()).getBannerInstance();
		mAdView.loadAd(adRequest);
	}
}
