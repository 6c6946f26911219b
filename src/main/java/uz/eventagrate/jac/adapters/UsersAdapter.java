/*
 * Binds UserItem entries to user rows, each with a name, a secondary line, a round picture and a
 * background that turns green for items marked new. Rows are inflated once and reused through a
 * ViewHolder kept in the row's tag. One FontsHelper made in the constructor supplies the light
 * typeface to every inflated row. The secondary line shows a formatted date when there is one,
 * else a distance, else nothing.
 */
package uz.eventagrate.jac.adapters;

import android.app.Activity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.squareup.picasso.Picasso;

import java.util.ArrayList;

import uz.eventagrate.jac.R;
import uz.eventagrate.jac.helpers.CircularImageView;
import uz.eventagrate.jac.helpers.FontsHelper;
import uz.eventagrate.jac.helpers.Utils;
import uz.eventagrate.jac.list_objects.UserItem;

public class UsersAdapter extends BaseAdapter {

	private ArrayList<UserItem> data;

	private Activity context;
	/**
	 * Made once per adapter, so the typeface assets load once rather than once per inflated row.
	 */
	private FontsHelper fontsHelper;

	public UsersAdapter(Activity context,
			ArrayList<UserItem> data) {
		this.context = context;
		this.data = data;
		fontsHelper = new FontsHelper(context);
	}

	@Override
	public int getCount() {
		return data.size();
	}

	@Override
	public UserItem getItem(int position) {
		return data.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	public String getItemObjectId(int position) {
		// Returns the id field of the item at that position; a position out of range makes the
		// list throw.
		return getItem(position).id;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		final UserItem item = getItem(position);
		View rowView = convertView;
		// reuse views
		if (rowView == null) {
			LayoutInflater inflater = context.getLayoutInflater();
			rowView = inflater.inflate(R.layout.users_list_item, null);
			// configure view holder
			ViewHolder viewHolder = new ViewHolder();
			viewHolder.tvName = (TextView) rowView.findViewById(R.id.tvName);
			viewHolder.tvDistance = (TextView) rowView.findViewById(R.id.tvDistance);
			viewHolder.ivPicture = (CircularImageView) rowView.findViewById(R.id.ivPicture);
			viewHolder.llBackground = (LinearLayout) rowView.findViewById(R.id.llBackground);
			
			viewHolder.tvName.setTypeface(fontsHelper.getLight());
			viewHolder.tvDistance.setTypeface(fontsHelper.getLight());

			rowView.setTag(viewHolder);
		}

		// fill data
		ViewHolder holder = (ViewHolder) rowView.getTag();
		// Both branches set a colour, so a recycled row never keeps the green of an earlier new
		// item.
		if(item.isNew){
			holder.llBackground.setBackgroundColor(context.getResources().getColor(R.color.green));
		}else{
			holder.llBackground.setBackgroundColor(context.getResources().getColor(android.R.color.transparent));

		}
		holder.tvName.setText(item.name);
		// A date wins over a distance: an item with both shows only the date. For a distance of
		// "3.2" the line reads "3.2 km".
		if(item.date != null){
			holder.tvDistance.setText(Utils.getFormatedHumanDate(item.date));

		}else if(item.distance == null){
			// Favourite, friend and request rows have neither: the line stays empty.
			holder.tvDistance.setText("");
		}else{
		// Distances get a " km" suffix except the literal "Undisclosed", which is shown as is.
		if(!item.distance.equals("Undisclosed")){
			holder.tvDistance.setText(item.distance+" km");
		}else{
			holder.tvDistance.setText(item.distance);
		}
		}
		// With a picture file, its URL loads with profile_pic_icon as placeholder; without one,
		// no_image is loaded, which replaces any picture left from a recycled row.
		if(item.picture != null){
			Picasso.with(context)
			.load(item.picture.getUrl())
			.fit()
			.centerCrop()
			.placeholder(R.drawable.profile_pic_icon)
			.into(holder.ivPicture);
		}else{
			Picasso.with(context)
			.load(R.drawable.no_image)
			.fit()
			.centerCrop()
			.into(holder.ivPicture);
		}

		return rowView;
	}

	// view holder for better performance
	static class ViewHolder {
		public TextView tvName, tvDistance;
		public CircularImageView ivPicture;
		public LinearLayout llBackground;

	}
	

	

}
