/*
 * Binds the list of favourite offers to rows. A ViewHolder is kept in each row's tag, so the child
 * views are looked up only when a row is inflated. A recycled row gets every field set again, and
 * its logo is loaded with Picasso.
 */
package uz.eventagrate.jac.adapters;

import android.app.Activity;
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

/**
 * Favourite deals: logo, offer title, place name, discount and distance.
 */
public class MyDealsAdapter extends BaseAdapter {
	private Activity context;
	private ArrayList<OfferItem> data;
	private FontsHelper fontsHelper;

	/**
	 * Holds a row's child views so they are found once per inflated row.
	 */
	static class ViewHolder {
		public TextView tvTitle;
		public TextView tvPlace;
		public TextView tvDiscount;
		public TextView tvDistance;
		public ImageView ivLogo;
	}

	public MyDealsAdapter(Activity context, ArrayList<OfferItem> data) {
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

	/**
	 * The id of the offer at this position, as opposed to getItemId, which returns the position
	 * itself.
	 */
	public String getItemObjectId(int position) {
		return getItem(position).id;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		OfferItem item = getItem(position);
		View rowView = convertView;

		// Fonts are set only on new rows; a recycled row keeps the typefaces it already has.
		if (rowView == null) {
			rowView = context.getLayoutInflater().inflate(R.layout.my_deals_list_item, null);
			ViewHolder viewHolder = new ViewHolder();
			viewHolder.tvTitle = (TextView) rowView.findViewById(R.id.tvTitle);
			viewHolder.tvPlace = (TextView) rowView.findViewById(R.id.tvPlace);
			viewHolder.tvDiscount = (TextView) rowView.findViewById(R.id.tvDiscount);
			viewHolder.tvDistance = (TextView) rowView.findViewById(R.id.tvDistance);
			viewHolder.ivLogo = (ImageView) rowView.findViewById(R.id.ivLogo);
			viewHolder.tvTitle.setTypeface(fontsHelper.getLight());
			viewHolder.tvPlace.setTypeface(fontsHelper.getLight());
			rowView.setTag(viewHolder);
		}

		ViewHolder holder = (ViewHolder) rowView.getTag();
		holder.tvTitle.setText(item.title);
		holder.tvPlace.setText(item.placeTitle);
		// A discount of 15 shows as "15%".
		holder.tvDiscount.setText(item.discount + "%");
		// "Undisclosed" is shown as it is; a number gets the unit.
		holder.tvDistance.setText("Undisclosed".equals(item.distance) ? item.distance : item.distance + " km");

		// Both branches go through Picasso, so a recycled row's earlier logo request for this
		// ImageView is replaced and cannot later overwrite the new one.
		if (item.logo != null)
			Picasso.with(context).load(item.logo.getUrl()).fit().centerInside().placeholder(R.drawable.no_image).into(holder.ivLogo);
		else
			Picasso.with(context).load(R.drawable.no_image).fit().centerInside().into(holder.ivLogo);

		return rowView;
	}
}
