/*
 * Lists chat partners with a name, picture, last-message date and unread badge. Rows with a date
 * show that date and the badge. Rows without one show a chat button that opens ChatActivity for
 * that user's room. Unread counts are held on the UserItem objects; updateBadges refreshes them
 * from Utils and then redraws the list. Views are cached per row in a tagged ViewHolder.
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
import android.widget.LinearLayout;
import android.widget.TextView;

import com.squareup.picasso.Picasso;

import java.util.ArrayList;

import uz.eventagrate.jac.R;
import uz.eventagrate.jac.activities.ChatActivity;
import uz.eventagrate.jac.helpers.CircularImageView;
import uz.eventagrate.jac.helpers.FontsHelper;
import uz.eventagrate.jac.helpers.Utils;
import uz.eventagrate.jac.list_objects.UserItem;

public class ChatListAdapter extends BaseAdapter{
	private Activity context;
	private ArrayList<UserItem> data;
	public boolean isFavorite = false;
	/**
	 * A single listener is shared by all rows. It finds its user through the tag of the clicked
	 * button, not through a captured position.
	 */
	private OnClickListener onChatClickListener;
	private FontsHelper fontsHelper;
	
	static class ViewHolder {
		public TextView tvName;
		public TextView tvDistance;
		public TextView tvBadge;
		public CircularImageView ivPicture;
		public LinearLayout llBackground;
		public ImageView btnChat;
    }

	public ChatListAdapter(Activity context, ArrayList<UserItem> data) {
		this.context = context;
		this.data = data;
		fontsHelper = new FontsHelper(context);
		
		onChatClickListener = new OnClickListener() {
			@Override
			public void onClick(View view) {
				// getView sets the button's tag to the row's UserItem before attaching this
				// listener, and this cast depends on that pairing. The room is passed as
				// "chat_room" and the user id as "id".
				String room = ((UserItem) view.getTag()).room;
				String id = ((UserItem) view.getTag()).id;
				
				Intent chatIntent = new Intent(context, ChatActivity.class);
                chatIntent.putExtra("chat_room", room);
                chatIntent.putExtra("id", id);
                context.startActivity(chatIntent);
			}
		};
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
		return getItem(position).id;
	}
	
	@Override
	public View getView(int position, View convertView, ViewGroup parent) {		
		UserItem item = getItem(position);
		View rowView = convertView;
		
	    if (rowView == null) {
	      LayoutInflater inflater = context.getLayoutInflater();
	      rowView = inflater.inflate(R.layout.chat_list_item, null);

	      ViewHolder viewHolder = new ViewHolder();
	      viewHolder.tvName = (TextView) rowView.findViewById(R.id.tvName);
	      viewHolder.tvDistance = (TextView) rowView.findViewById(R.id.tvDistance);
	      viewHolder.tvBadge = (TextView) rowView.findViewById(R.id.tvBadge);
	      
	      viewHolder.ivPicture = (CircularImageView) rowView.findViewById(R.id.ivPicture);
	      viewHolder.llBackground = (LinearLayout) rowView.findViewById(R.id.llBackground);
	      viewHolder.btnChat = (ImageView) rowView.findViewById(R.id.btnChat);
	      
		  viewHolder.tvName.setTypeface(fontsHelper.getLight());
          viewHolder.tvDistance.setTypeface(fontsHelper.getLight());
          
	      rowView.setTag(viewHolder);
	    }
	    
	    ViewHolder holder = (ViewHolder) rowView.getTag();
    	
    	// The badge appears only for rows that have a date and at least one unread message. Its
    	// text is capped: 7 shows "7", and 150 shows "99+".
    	if (item.badgeCount > 0 && item.date != null) {
       		holder.tvBadge.setVisibility(View.VISIBLE);
       		if (item.badgeCount > 99)
       			holder.tvBadge.setText("99+");
       		else
       			holder.tvBadge.setText(String.valueOf(item.badgeCount));
       	} else
       		holder.tvBadge.setVisibility(View.GONE);
    	
    	holder.tvName.setText(item.name);
    	
    	// Both branches set the date text and the button visibility, so a recycled row never keeps
    	// state from its previous user.
    	if (item.date != null) {
    		holder.tvDistance.setText(Utils.getFormatedHumanDate(item.date));
    		holder.btnChat.setVisibility(View.GONE);
    	} else {
    		holder.tvDistance.setText("");	
        	holder.btnChat.setVisibility(View.VISIBLE);
        	holder.btnChat.setTag(item);
    		holder.btnChat.setOnClickListener(onChatClickListener);
    	}
		
    	if (item.picture != null)
			Picasso.with(context).load(item.picture.getUrl()).fit().centerCrop().placeholder(R.drawable.profile_pic_icon).into(holder.ivPicture);
		else
			Picasso.with(context).load(R.drawable.no_image).fit().centerCrop().into(holder.ivPicture);
    	
    	return rowView;
	}
	
	/**
	 * Recomputes each user's unread count from the count Utils stores for that user's room, then
	 * redraws the list once for all rows.
	 */
	public void updateBadges() {
		for (UserItem item : data)
			item.badgeCount = Utils.getChatBadgeCountByRoom(context, item.room);
		notifyDataSetChanged();
	}
}
