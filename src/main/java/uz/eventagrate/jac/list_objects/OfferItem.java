/*
 * Public-field holder for an offer entry, with title, place, distances, discount and rating.
 */
package uz.eventagrate.jac.list_objects;

import com.parse.ParseFile;

public class OfferItem {
	public String id;
	public ParseFile logo;
	public String title;
	/**
	 * Starts at 0f, so the rating is non-null until it is set.
	 */
	public Float stars = 0f;
	public String placeTitle;
	public String distance;
	public int discount;
	public String distanceFromWeather;
}
