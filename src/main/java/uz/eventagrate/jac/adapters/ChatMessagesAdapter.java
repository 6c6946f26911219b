package uz.eventagrate.jac.adapters;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;

import java.util.ArrayList;
import java.util.Date;

import uz.eventagrate.jac.list_objects.ChatMessagesInterface;

/**
 * Chat rows; each item binds its own view. The list is shared with the activity, which changes it
 * and then calls notifyDataSetChanged.
 */
public class ChatMessagesAdapter extends BaseAdapter {

	public enum RowType { MESSAGE_TO, MESSAGE_FROM }

	private Activity context;
	private ArrayList<ChatMessagesInterface> data;

	public ChatMessagesAdapter(Activity context, ArrayList<ChatMessagesInterface> data) {
		this.context = context;
		this.data = data;
	}

	@Override
	public int getCount() {
		return data.size();
	}

	@Override
	public ChatMessagesInterface getItem(int position) {
		return data.get(position);
	}

	@Override
	public long getItemId(int position) {
		// Ids are positions and change when the shared list changes.
		return position;
	}

	@Override
	public int getViewTypeCount() {
		// getViewType must return 0 or 1 so the ListView recycles rows only within one type.
		return RowType.values().length;
	}

	@Override
	public int getItemViewType(int position) {
		return data.get(position).getViewType();
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		// Each item must accept a convertView of its own type and build one when null.
		return data.get(position).getView(context, context.getLayoutInflater(), convertView);
	}

	/**
	 * Date of the newest sent message; the local "placeholder" row is skipped. Null if none.
	 */
	public Date getLastMessageDate() {
		// Newest messages sit at the end, so the scan runs backwards.
		for (int i = data.size() - 1; i >= 0; i--) {
			if (!"placeholder".equals(data.get(i).getId()))
				return data.get(i).getCreatedAtDate();
		}
		return null;
	}
}
