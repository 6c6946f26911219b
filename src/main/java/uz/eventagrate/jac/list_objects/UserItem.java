/*
 * Public-field holder for a user entry, with name, room, picture, location, distance and status
 * flags.
 */
package uz.eventagrate.jac.list_objects;

import com.parse.ParseFile;
import com.parse.ParseGeoPoint;

import java.util.Date;

public class UserItem {
	public String name;
	public Date date;
	public String id;
	public String room;
	public boolean isNew = false;
	/**
	 * Defaults to true, while the new and hidden flags default to false.
	 */
	public boolean isLocationAllowed = true;
	public boolean isHidden = false;
	public ParseFile picture;
	public String distance;
	public ParseGeoPoint location;
	/**
	 * Starts at zero until it is assigned.
	 */
	public int badgeCount = 0;
}
