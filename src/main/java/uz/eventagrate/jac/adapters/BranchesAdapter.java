/*
 * Feeds a list with branch rows, each showing a title, a distance in kilometres and a logo. A
 * row's child views are looked up once, when the row is first inflated, and cached in a ViewHolder
 * kept as the row's tag. Later binds of a recycled row only set text and images. Callers use the
 * position-based accessors to map a tapped row back to that item's id, place id or title.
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
import uz.eventagrate.jac.helpers.FontsHelper;
import uz.eventagrate.jac.list_objects.BranchItem;

public class BranchesAdapter extends BaseAdapter{
	private Activity context;
	/**
	 * Holds the caller's list by reference. Changes the owner makes to it appear after
	 * notifyDataSetChanged.
	 */
	private ArrayList<BranchItem> data;
	private FontsHelper fontsHelper;
	
	static class ViewHolder {
		public TextView tvTitle;
		public TextView tvInfo;
    	public ImageView ivLogo;
    }

	public BranchesAdapter(Activity context, ArrayList<BranchItem> data) {
		this.context = context;
		this.data = data;
		fontsHelper = new FontsHelper(context);
	}

	@Override
	public int getCount() {
		return data.size();
	}
	@Override
	public BranchItem getItem(int position) {
		return data.get(position);
	}

	@Override
	public long getItemId(int position) {
		// The row position is used as the id, so ids shift whenever items are inserted, removed or
		// reordered.
		return position;
	}
	
	public String getItemObjectId(int position) {
		return getItem(position).id;
	}
	
	public String getPlaceObjectId(int position) {
		return getItem(position).placeId;
	}
	
	@Override
	public View getView(int position, View convertView, ViewGroup parent) {		
		BranchItem item = getItem(position);
		View rowView = convertView;
		
	    // Inflation, view lookup and fonts happen only here. A recycled convertView already
	    // carries its holder in the tag.
	    if (rowView == null) {
	      LayoutInflater inflater = context.getLayoutInflater();
	      rowView = inflater.inflate(R.layout.offers_list_item, null);
	      ViewHolder viewHolder = new ViewHolder();
	      viewHolder.tvTitle = (TextView) rowView.findViewById(R.id.tvTitle);
	      viewHolder.tvInfo = (TextView) rowView.findViewById(R.id.tvInfo);
	      
	      viewHolder.ivLogo = (ImageView) rowView.findViewById(R.id.ivLogo);
	      
          viewHolder.tvTitle.setTypeface(fontsHelper.getLight());
          viewHolder.tvInfo.setTypeface(fontsHelper.getLight());
	      rowView.setTag(viewHolder);
	    }
	    
	    ViewHolder holder = (ViewHolder) rowView.getTag();
    	holder.tvTitle.setText(item.title);
    	// The distance is printed as is with a km suffix, e.g. 2.5 becomes "2.5 km".
    	holder.tvInfo.setText(item.distance+" km");
    	
    	// With no logo, the no_image drawable is loaded explicitly. This also replaces a picture
    	// left from the item the recycled row showed before.
    	if(item.logo != null)
			Picasso.with(context).load(item.logo.getUrl()).fit().centerInside().placeholder(R.drawable.no_image).into(holder.ivLogo);
    	else
    		Picasso.with(context).load(R.drawable.no_image).fit().centerInside().into(holder.ivLogo);
	    return rowView;
	}
	public String getTitle(int position) {
		return getItem(position).title;
	}

}
