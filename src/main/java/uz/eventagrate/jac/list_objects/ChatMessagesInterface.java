package uz.eventagrate.jac.list_objects;

import android.app.Activity;
import android.view.LayoutInflater;
import android.view.View;

import java.util.Date;

/**
 * Lets both chat message row classes be handled through one type, each reporting its row type,
 * view, id and date.
 */
public interface ChatMessagesInterface {
	int getViewType();
	View getView(Activity context, LayoutInflater inflater, View convertView);
	String getId();
	Date getCreatedAtDate();
}
