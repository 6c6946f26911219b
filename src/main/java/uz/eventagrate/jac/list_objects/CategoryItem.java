/*
 * Public-field holder for a category entry: id, title, a resource id, a picture file and a count.
 */
package uz.eventagrate.jac.list_objects;

import com.parse.ParseFile;

public class CategoryItem {
	public String id;
	public String title;
	public int resId;
	public ParseFile picture;
	public int count;
}
