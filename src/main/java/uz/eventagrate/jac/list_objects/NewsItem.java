/*
 * Public-field holder for a news entry: id, date, title, content and picture.
 */
package uz.eventagrate.jac.list_objects;

import com.parse.ParseFile;

import java.util.Date;

public class NewsItem {
	public String id;
	public Date date;
	public String title;
	public String content;
	public ParseFile picture;
}
