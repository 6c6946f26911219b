/*
 * Public-field holder for a branch entry: title, ids, distance text and logo.
 */
package uz.eventagrate.jac.list_objects;

import com.parse.ParseFile;

public class BranchItem {
	public String title;
	public String id;
	public String distance;
	public String placeId;
	public ParseFile logo;
}
