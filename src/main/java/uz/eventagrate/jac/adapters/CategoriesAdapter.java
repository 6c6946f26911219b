/*
 * Backs a grid of categories, where each cell shows a picture and a count badge. Callers can read
 * or change a category's count by its id. The counts live on the shared CategoryItem objects:
 * setCountToId writes them and triggers a redraw, and getView reads them back into the badge.
 * Cells reuse a tagged ViewHolder, so views are looked up only when a cell is first inflated.
 */
package uz.eventagrate.jac.adapters;

import android.app.Activity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.squareup.picasso.Picasso;

import java.util.ArrayList;

import uz.eventagrate.jac.R;
import uz.eventagrate.jac.list_objects.CategoryItem;

public class CategoriesAdapter extends BaseAdapter{
	private Activity context;
	private ArrayList<CategoryItem> data;

	static class ViewHolder {
		public TextView tvTitle;
		public TextView tvBadge;
		public ImageView ivPicture;
    }

	public CategoriesAdapter(Activity context, ArrayList<CategoryItem> data) {
		this.context = context;
		this.data = data;
	}

	@Override
	public int getCount() {
		return data.size();
	}
	@Override
	public CategoryItem getItem(int position) {
		return data.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}
	
	public String getItemObjectId(int position) {
		return getItem(position).id;
	}
	
	/**
	 * Linear search that returns the count of the first item with this id. It returns 0 when no
	 * item matches, so an unknown id reads the same as an empty category.
	 */
	public int getCountFromId(String id) {
		for (CategoryItem item : data) {
			if (item.id.equals(id))
				return item.count;
		}
		
		return 0;
	}
	
	/**
	 * Every item with a matching id is updated, and the grid is redrawn even when nothing matched.
	 */
	public void setCountToId(String id, int count) {
		for (CategoryItem item : data) {
			if (item.id.equals(id))
				item.count = count;
		}
		
		notifyDataSetChanged();
	}
	
	@Override
	public View getView(int position, View convertView, ViewGroup parent) {		
		CategoryItem item = getItem(position);
		View rowView = convertView;
		
	    if (rowView == null) {
	      LayoutInflater inflater = context.getLayoutInflater();
	      rowView = inflater.inflate(R.layout.category_grid_item, null);
	      ViewHolder viewHolder = new ViewHolder();
	      
	      viewHolder.tvTitle = (TextView) rowView.findViewById(R.id.tvTitle);
	      // The title view is hidden for every cell, though its text is still set on each bind.
	      viewHolder.tvTitle.setVisibility(View.GONE);
	      viewHolder.tvBadge = (TextView) rowView.findViewById(R.id.tvBadge);
	      
	      viewHolder.ivPicture = (ImageView) rowView.findViewById(R.id.ivPicture);
	      rowView.setTag(viewHolder);
	    }
	    
	    ViewHolder holder = (ViewHolder) rowView.getTag();
    	holder.tvTitle.setText(item.title);
		// A remote picture takes priority. Otherwise any nonzero resId loads the all_offers
		// drawable, and failing both, no_image is shown.
		if (item.picture != null)
			Picasso.with(context).load(item.picture.getUrl()).fit().centerCrop().placeholder(R.drawable.app_icn).into(holder.ivPicture);
		else if (item.resId != 0)
			Picasso.with(context).load(R.drawable.all_offers).fit().centerCrop().into(holder.ivPicture);
		else
			Picasso.with(context).load(R.drawable.no_image).fit().centerCrop().into(holder.ivPicture);
		
		holder.tvBadge.setText(String.valueOf(item.count));
		
	    return rowView;
	}

	public String getTitle(int position) {
		String title = getItem(position).title;
		// A null title is reported as "Places".
		if (title == null)
			title = "Places";
		
		return title;
	}
}
