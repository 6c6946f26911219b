/*
 * Holds one chat message and binds it into the chat_item_from row layout. getView finds or builds
 * the row's ViewHolder, then fills in the sender's profile picture, the text and the formatted
 * date. It shows an attached image, or a location marker when a location is set, in place of the
 * text. A click on that image opens ImageDialogActivity for the image, or MapChatActivity for the
 * location. getId and getCreatedAtDate give the id and date through ChatMessagesInterface.
 */
package uz.eventagrate.jac.list_objects;

import android.app.Activity;
import android.content.Intent;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.parse.ParseFile;
import com.parse.ParseGeoPoint;
import com.parse.ParseUser;
import com.squareup.picasso.Picasso;

import java.util.Date;

import uz.eventagrate.jac.R;
import uz.eventagrate.jac.activities.ImageDialogActivity;
import uz.eventagrate.jac.activities.MapChatActivity;
import uz.eventagrate.jac.adapters.ChatMessagesAdapter;
import uz.eventagrate.jac.helpers.FontsHelper;
import uz.eventagrate.jac.helpers.Utils;

public class ChatMessageFrom implements ChatMessagesInterface {

	public ParseUser user;
	public String id;
	public String message;
	public Date date;
	public ParseFile content;
	public ParseGeoPoint location;

	@Override
	public int getViewType() {
		// Returns the constant's ordinal, so reordering RowType changes the number this row
		// reports.
		return ChatMessagesAdapter.RowType.MESSAGE_FROM.ordinal();
	}

	@Override
	public View getView(final Activity context, LayoutInflater inflater, View convertView) {

		View rowView = convertView;

		// A new row is inflated when there is no convertView, or when its tag is not a
		// ChatMessageFrom; the ViewHolder built below is stored as that tag for the fill step.
		if (rowView == null || !(rowView.getTag() instanceof ChatMessageFrom)) {

			rowView = inflater.inflate(R.layout.chat_item_from, null);

			// configure view holder
			ViewHolder viewHolder = new ViewHolder();

			FontsHelper fontsHelper = new FontsHelper(context);

			viewHolder.tvMessage = (TextView) rowView.findViewById(R.id.tvMessage);
			viewHolder.tvDate = (TextView) rowView.findViewById(R.id.tvDate);
			viewHolder.ivPicture = (ImageView) rowView.findViewById(R.id.ivPicture);
			viewHolder.ivContent = (ImageView) rowView.findViewById(R.id.ivContent);
			viewHolder.llContent = (LinearLayout) rowView.findViewById(R.id.llContent);

			// The light typeface is set only when the row is built, not on every fill.
			viewHolder.tvDate.setTypeface(fontsHelper.getLight());

			rowView.setTag(viewHolder);

		}

		// fill data
		ViewHolder holder = (ViewHolder) rowView.getTag();

		// With no user, the row is returned before any text, date, picture or listener is set, so
		// its views keep whatever they already held.
		if (user == null) return rowView;

		ParseFile picture = user.getParseFile("ProfilePic");
		if (picture != null) {
			Picasso.with(context)
					.load(picture.getUrl())
					.fit()
					.centerCrop()
					.placeholder(R.drawable.app_icn)
					.into(holder.ivPicture);
		} else {
			Picasso.with(context)
					.load(R.drawable.no_image)
					.fit()
					.centerCrop()
					.into(holder.ivPicture);
		}

		holder.tvMessage.setText(message);

		String stringDate = Utils.getChatDate(date);
		holder.tvDate.setText(stringDate);

		if (content != null) {
			holder.llContent.setVisibility(View.VISIBLE);
			Picasso.with(context)
					.load(content.getUrl())
					.fit()
					.centerCrop()
					.placeholder(R.drawable.app_icn)
					.into(holder.ivContent);

			holder.tvMessage.setVisibility(View.GONE);
		} else {
			holder.llContent.setVisibility(View.GONE);
			holder.tvMessage.setVisibility(View.VISIBLE);
		}

		// The listener is set again on every fill, so a click uses this message's content and
		// location; a location takes precedence over the image dialog.
		holder.ivContent.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (location == null) {
					Intent intent = new Intent(context, ImageDialogActivity.class);
					intent.putExtra("image_url", content.getUrl());
					context.startActivity(intent);
				} else {
					//show on map
					showLocationOnMap();
				}

			}

			private void showLocationOnMap() {
				Intent intent = new Intent(context, MapChatActivity.class);
				intent.putExtra("id", user.getObjectId());
				// Sent as "latitude,longitude"; for example, 41.3 and 69.2 become "41.3,69.2".
				String locationStr = location.getLatitude() + "," + location.getLongitude();
				intent.putExtra("Location", locationStr);
				context.startActivity(intent);
			}
		});

		// This runs after the content branch, so a location takes over: the block is shown with
		// the my_location marker in place of any attachment, and the text stays hidden.
		if (location != null) {
			holder.llContent.setVisibility(View.VISIBLE);
			Picasso.with(context)
					.load(R.drawable.my_location)
					.fit()
					.centerCrop()
					.placeholder(R.drawable.app_icn)
					.into(holder.ivContent);

			holder.tvMessage.setVisibility(View.GONE);
		}

		return rowView;
	}

	@Override
	public String getId() {
		return id;
	}

	@Override
	public Date getCreatedAtDate() {
		return date;
	}

	/**
	 * Caches the row's child views, so a fill needs no findViewById lookups.
	 */
	static class ViewHolder {
		public TextView tvMessage;
		public ImageView ivPicture;
		public TextView tvDate;
		public ImageView ivContent;
		public LinearLayout llContent;
	}

}
