/*
 * Shows a shared list of strings, one row per string, each filling tvTitle of simple_list_item. It
 * reuses a recycled row when one is passed in.
 */
package uz.eventagrate.jac.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import java.util.ArrayList;

import uz.eventagrate.jac.R;

/**
 * One text row per string; the list is shared with the caller.
 */
public class SimpleListAdapter extends BaseAdapter {

	private Context context;
	private ArrayList<String> data;
	private int listType;

	public SimpleListAdapter(Context context, ArrayList<String> data) {
		this.context = context;
		this.data = data;
	}

	public void setType(int listType) {
		this.listType = listType;
	}

	@Override
	public int getCount() {
		return data.size();
	}

	@Override
	public String getItem(int position) {
		return data.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		View rowView = convertView;
		// Passing the parent with attachToRoot false gives the row layout params from the list
		// without adding the row to it.
		if (rowView == null)
			rowView = LayoutInflater.from(context).inflate(R.layout.simple_list_item, parent, false);
		((TextView) rowView.findViewById(R.id.tvTitle)).setText(getItem(position));
		return rowView;
	}
}
