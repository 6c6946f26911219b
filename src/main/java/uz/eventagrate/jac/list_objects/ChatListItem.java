/*
 * Public-field holder for one chat list entry: name, last text, date, room, picture and fId.
 */
package uz.eventagrate.jac.list_objects;

import com.parse.ParseFile;

import java.util.Date;

public class ChatListItem {
	public String name;
	public String text;
	public Date date;
	public String chatRoom;
	public ParseFile picture;
	public String fId;
}
