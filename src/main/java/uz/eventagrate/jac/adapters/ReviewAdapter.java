/*
 * Binds a list of Parse review objects to list rows, showing date, text, an optional photo, the
 * score and the author's name and picture. getView inflates a row once, keeps its child views in a
 * ViewHolder stored as the row's tag, and fills them again on every call. The author is fetched in
 * the background, and the result is applied only if the row still shows the same review. The share
 * icon carries its review as a tag, and the adapter itself handles that click by sending a
 * plain-text share intent through a chooser.
 */
package uz.eventagrate.jac.adapters;

import android.app.Activity;
import android.content.Intent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.RatingBar;
import android.widget.TextView;

import com.parse.GetCallback;
import com.parse.ParseException;
import com.parse.ParseFile;
import com.parse.ParseObject;
import com.parse.ParseUser;
import com.squareup.picasso.Picasso;

import java.util.ArrayList;

import uz.eventagrate.jac.R;
import uz.eventagrate.jac.helpers.CircularImageView;
import uz.eventagrate.jac.helpers.Constants;
import uz.eventagrate.jac.helpers.FontsHelper;
import uz.eventagrate.jac.helpers.Utils;

public class ReviewAdapter extends BaseAdapter implements OnClickListener {

	/**
	 * Held by reference, not copied: changes the caller makes to this list show up on the next
	 * getCount and getView calls.
	 */
	private ArrayList<ParseObject> data;

	/**
	 * An Activity rather than a plain Context, because getView needs its layout inflater and
	 * onClick starts the chooser from it.
	 */
	private Activity context;

	public ReviewAdapter(Activity context,
			ArrayList<ParseObject> data) {
		this.context = context;
		this.data = data;
	}

	@Override
	public int getCount() {
		return data.size();
	}

	@Override
	public ParseObject getItem(int position) {
		return data.get(position);
	}

	@Override
	public long getItemId(int position) {
		// Ids are just positions, so an id is not stable when the list changes order.
		return position;
	}

	/**
	 * Returns the Parse objectId of the review at that position; a position outside
	 * 0..getCount()-1 makes the list throw.
	 */
	public String getItemObjectId(int position) {
		return getItem(position).getObjectId();
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		final ParseObject item = getItem(position);
		View rowView = convertView;
		// reuse views
		if (rowView == null) {
			LayoutInflater inflater = context.getLayoutInflater();
			rowView = inflater.inflate(R.layout.review_list_item, null);
			// configure view holder
			ViewHolder viewHolder = new ViewHolder();
			viewHolder.tvDate = (TextView) rowView.findViewById(R.id.tvDate);
			viewHolder.tvName = (TextView) rowView.findViewById(R.id.tvName);
			viewHolder.tvText = (TextView) rowView.findViewById(R.id.tvText);
			viewHolder.ivPicture = (CircularImageView) rowView.findViewById(R.id.ivPicture);
			viewHolder.ivContent = (ImageView) rowView.findViewById(R.id.ivContent);
			viewHolder.ivShare = (ImageView) rowView.findViewById(R.id.ivShare);
			viewHolder.rbRating = (RatingBar) rowView.findViewById(R.id.rbRating);
			
			// A new FontsHelper, and so three typeface loads from assets, happens only when a row
			// is inflated, not when a row is reused.
			FontsHelper fontsHelper = new FontsHelper(context);
			viewHolder.tvDate.setTypeface(fontsHelper.getLight());
			viewHolder.tvName.setTypeface(fontsHelper.getLight());
			viewHolder.tvText.setTypeface(fontsHelper.getLight());
			
			rowView.setTag(viewHolder);
		}

		// fill data
		final ViewHolder holder = (ViewHolder) rowView.getTag();
		
		// A row new to this review drops the previous user's name and picture; they stay empty
		// when the user is gone or the fetch fails.
		if(holder.tvName.getTag() != item){
			holder.tvName.setText("");
			Picasso.with(context).load(R.drawable.no_image).fit().centerCrop().into(holder.ivPicture);
		}
		// Set after the comparison above, so that check sees the review the row showed before this
		// call.
		holder.tvName.setTag(item);
		// The user pointer is fetched asynchronously; the name tag tells the callback whether the
		// row still shows this review.
		ParseUser user = item.getParseUser("user");
		if(user != null) user.fetchIfNeededInBackground(new GetCallback<ParseUser>() {
			
			@Override
			public void done(ParseUser user, ParseException e) {
				// Without the tag check, a slow fetch for an earlier review would write its name
				// and picture into a row recycled for another review.
				if(e == null && holder.tvName.getTag() == item){
					holder.tvName.setText(user.getString("username"));
					// A user with no profile file falls back to the same no_image drawable set
					// while loading.
					ParseFile picture = user.getParseFile("ProfilePic");
					if(picture != null){
						Picasso.with(context)
						.load(picture.getUrl())
						.fit()
						.centerCrop()
						.placeholder(R.drawable.app_icn)
						.into(holder.ivPicture);
					}else{
						Picasso.with(context)
						.load(R.drawable.no_image)
						.fit()
						.centerCrop()
						.into(holder.ivPicture);
					}

				}
			}
		});
		holder.tvDate.setText(Utils.getFormatedHumanDate(item.getCreatedAt()));
		holder.tvText.setText(item.getString("Text"));
		final ParseFile content = item.getParseFile("Image");
		// Rows without an image hide the view; a click listener from an earlier binding stays
		// attached but cannot fire on a gone view.
		if(content != null){
			holder.ivContent.setVisibility(View.VISIBLE);
			Picasso.with(context)
			.load(content.getUrl())
			.fit()
			.centerCrop()
			.placeholder(R.drawable.app_icn)
			.into(holder.ivContent);
			holder.ivContent.setOnClickListener(new OnClickListener() {
				
				@Override
				public void onClick(View v) {
					Utils.openFullImage(context, content);
					
				}
			});
		}else{
			holder.ivContent.setVisibility(View.GONE);
		}
		// getInt yields 0 when Score is absent, which shows an empty rating.
		holder.rbRating.setRating(item.getInt("Score"));
		// The share click reads the review back from this tag, so the tag is reset on every bind
		// of a recycled row.
		holder.ivShare.setTag(item);
		holder.ivShare.setOnClickListener(this);

		return rowView;
	}

	// view holder for better performance
	static class ViewHolder {
		public TextView tvDate, tvName, tvText;
		public CircularImageView ivPicture;
		public ImageView ivContent, ivShare;
		public RatingBar rbRating;

	}
	

	@Override
	public void onClick(View v) {

		// Builds text such as: alice shared with you a review of the offer "Lunch" from ..., then
		// a newline and the review share link with the review's objectId appended. This needs a
		// logged-in current user and an offer pointer whose Title is available.
		ParseObject item = (ParseObject) v.getTag();
		String text = ParseUser.getCurrentUser().getString("username") +" shared with you a review of the offer \""+item.getParseObject("offer").getString("Title")+"\" from Just Air Crew ";
		text += "\n"+Constants.REVIEW_SHARED_LINK+item.getObjectId();
		

		// ACTION_SEND with text/plain lets any app that accepts plain text receive it; the chooser
		// asks the user every time.
		Intent share = new Intent(android.content.Intent.ACTION_SEND);
		share.setType("text/plain");
		share.putExtra(Intent.EXTRA_TEXT, text);
 context.startActivity(	Intent.createChooser(share, "Share Review"));

	}


	

}
