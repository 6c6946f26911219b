/*
 * Lists offers with a title, a logo and one info line whose content depends on a mode flag. By
 * default the line shows the discount percentage; after setIsReview(true) it shows the star
 * rating. Star ratings are stored on the shared OfferItem objects, and setStarsToId updates them
 * and redraws the list. Rows reuse the offers_list_item layout through a tagged ViewHolder.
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
import uz.eventagrate.jac.list_objects.OfferItem;

public class OffersAdapter extends BaseAdapter{
	private Activity context;
	private ArrayList<OfferItem> data;
	private FontsHelper fontsHelper;
	/**
	 * False until setIsReview is called. Changing it does not redraw the list, so the new mode
	 * appears only on the next bind.
	 */
	private boolean isReview;

	static class ViewHolder {
		public TextView tvTitle;
		public TextView tvInfo;
    	public ImageView ivLogo;
    }

	public OffersAdapter(Activity context, ArrayList<OfferItem> data) {
		this.context = context;
		this.data = data;
		fontsHelper = new FontsHelper(context);
	}

	@Override
	public int getCount() {
		return data.size();
	}
	@Override
	public OfferItem getItem(int position) {
		return data.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}
	
	public String getItemObjectId(int position) {
		return getItem(position).id;
	}
	
	@Override
	public View getView(int position, View convertView, ViewGroup parent) {		
		OfferItem item = getItem(position);
		View rowView = convertView;
		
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
		
    	// Discount mode appends a percent sign, e.g. 20 shows "20%".
    	if (!isReview)
    		holder.tvInfo.setText(item.discount+"%");
    	else {
    		// A rating of exactly 0 is treated as unrated. Any other value is printed with one
    		// decimal in the default locale, e.g. 3.5 shows "3.5/5 stars".
    		if (item.stars != 0)
    			holder.tvInfo.setText(String.format("%.01f", item.stars) + "/5 stars");
    		else
    			holder.tvInfo.setText("No review yet");
    	}
		
    	if(item.logo != null)
			Picasso.with(context).load(item.logo.getUrl()).fit().centerInside().placeholder(R.drawable.no_image).into(holder.ivLogo);
    	else
    		Picasso.with(context).load(R.drawable.no_image).fit().centerInside().into(holder.ivLogo);
    	
	    return rowView;
	}
	
	public void setIsReview(boolean isReview) {
		this.isReview = isReview;
	}
	
	/**
	 * Sets the rating on every item with this id, then redraws. An id with no match changes
	 * nothing but still triggers a redraw.
	 */
	public void setStarsToId(String id, float stars) {
		for (OfferItem item : data) {
			if (item.id.equals(id))
				item.stars = stars;
		}
		
		notifyDataSetChanged();
	}

}
