/*
 * Gathers static helpers the screens call directly. They cover dialogs that first check the
 * context is still usable, image files, down-sampled and circular bitmaps, day-relative date
 * strings, the last known device position with a saved-point fallback, and parsers that pull
 * single values out of JSON HTTP replies. The rest keeps small id lists in one private
 * SharedPreferences file, each stored as a JSON array string under its own key. The badge,
 * request, news and favourite lists are read through readList, which turns a missing or corrupt
 * value into an empty list, and changed through setMember or writeList, which rewrite the whole
 * string with apply(). Badge counts are simply the sizes of these lists, read afresh on each call.
 */
package uz.eventagrate.jac.helpers;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.Rect;
import android.graphics.drawable.BitmapDrawable;
import android.location.Location;
import android.location.LocationManager;
import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore;
import android.util.DisplayMetrics;
import android.view.View;

import com.google.android.gms.maps.model.LatLng;
import com.parse.ParseException;
import com.parse.ParseFile;
import com.parse.ParseGeoPoint;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.DataInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.Locale;

import uz.eventagrate.jac.activities.ImageDialogActivity;

/**
 * Static helpers: dialogs, files and bitmaps, dates, location, HTTP JSON replies, and the badge,
 * favourite and hidden-chat state kept in the "prefs" file (lists as JSON arrays of ids).
 */
public final class Utils {

	/**
	 * Private, so no instance can be made from outside; every member is static.
	 */
	private Utils() {
	}

	// ---- UI ----

	public static ProgressDialog showProgressDialog(Context context) {
		// The dialog cannot be cancelled, so the back key does not close it; the caller must pass
		// the returned dialog to dismissProgressDialog when the work ends.
		ProgressDialog dialog = new ProgressDialog(context);
		dialog.setMessage("Loading...");
		dialog.setIndeterminate(true);
		dialog.setCancelable(false);
		dialog.show();
		return dialog;
	}

	/** Always returns null, so callers can clear their field with the result. */
	public static ProgressDialog dismissProgressDialog(ProgressDialog dialog) {
		try {
			// A null dialog is accepted, so a field that was never set can be passed; the
			// isShowing check makes a second dismiss do nothing.
			if (dialog != null && dialog.isShowing()) dialog.dismiss();
		} catch (IllegalArgumentException e) {
			// its window is already gone
		}
		return null;
	}

	/** Ignores CACHE_MISS, which the first CACHE_THEN_NETWORK callback reports on an empty cache. */
	public static void showErrorDialog(Context context, ParseException e) {
		// Every other code goes on to the message overload, which may still skip the dialog when
		// the context is gone.
		if (e.getCode() != ParseException.CACHE_MISS) showErrorDialog(context, e.getMessage());
	}

	public static void showErrorDialog(Context context, String message) {
		// A finishing Activity gets no dialog, because its window may no longer accept one; a
		// context that is not an Activity goes straight to the builder.
		if (context == null || (context instanceof Activity && ((Activity) context).isFinishing())) return;
		new AlertDialog.Builder(context).setMessage(message).setPositiveButton("OK", null).show();
	}

	/**
	 * A null file opens nothing; otherwise the viewer gets only the file's URL string under
	 * Constants.IMAGE_URL.
	 */
	public static void openFullImage(Context context, ParseFile file) {
		if (file == null) return;
		context.startActivity(new Intent(context, ImageDialogActivity.class).putExtra(Constants.IMAGE_URL, file.getUrl()));
	}

	@SuppressWarnings("deprecation")
	public static void setImageBackground(View view, Resources res, int resId) {
		DisplayMetrics dm = res.getDisplayMetrics();
		// Before layout a view reports a width and height of 0, so the screen size becomes the
		// target; e.g. an unmeasured view on a 1080x1920 screen asks for a bitmap sampled for
		// 1080x1920.
		int w = view.getWidth() > 0 ? view.getWidth() : dm.widthPixels;
		int h = view.getHeight() > 0 ? view.getHeight() : dm.heightPixels;
		view.setBackgroundDrawable(new BitmapDrawable(res, decodeSampledBitmapFromResource(res, resId, w, h)));
	}

	// ---- files and bitmaps ----

	/** A new empty .jpg in the public Pictures folder, writable by camera and crop apps. */
	public static File createImageFile() throws IOException {
		// The result of mkdirs() is ignored because it is false when the folder already exists; if
		// the folder is really missing, createTempFile fails with IOException. createTempFile also
		// adds a random part after the timestamp, so two calls within one second get different
		// names.
		File dir = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES);
		dir.mkdirs();
		return File.createTempFile("JAC_" + new SimpleDateFormat("yyyyMMdd_HHmmss", Locale.US).format(new Date()) + "_", ".jpg", dir);
	}

	public static String getPath(Context context, Uri uri) {
		if (uri == null) return null;
		// A file Uri already carries the path; any other scheme is asked for the MediaStore DATA
		// column, and the result is null when the provider returns no cursor or no row.
		if ("file".equals(uri.getScheme())) return uri.getPath();
		Cursor cursor = context.getContentResolver().query(uri, new String[] { MediaStore.Images.Media.DATA }, null, null, null);
		if (cursor == null) return null;
		try {
			return cursor.moveToFirst() ? cursor.getString(cursor.getColumnIndexOrThrow(MediaStore.Images.Media.DATA)) : null;
		} finally {
			// Runs whether a row was found or getColumnIndexOrThrow threw, so the cursor is closed
			// either way.
			cursor.close();
		}
	}

	public static byte[] readFileToByteArray(String path) throws IOException {
		if (path == null) throw new FileNotFoundException("No file path");
		File file = new File(path);
		// The buffer is sized from file.length() before the stream opens, and readFully must fill
		// exactly that many bytes. A missing file makes FileInputStream throw
		// FileNotFoundException, the same as the null check above.
		byte[] data = new byte[(int) file.length()];
		try (DataInputStream in = new DataInputStream(new FileInputStream(file))) {
			in.readFully(data);
		}
		return data;
	}

	/** size x size copy of the centre square of src, with transparent corners outside the circle. */
	public static Bitmap getCircularBitmap(Bitmap src, int size) {
		Bitmap out = Bitmap.createBitmap(size, size, Bitmap.Config.ARGB_8888);
		Canvas canvas = new Canvas(out);
		Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG);
		// The opaque circle is drawn first; with SRC_IN set next, the bitmap's pixels are kept
		// only where the circle already covers the canvas.
		canvas.drawCircle(size / 2f, size / 2f, size / 2f, paint);
		paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC_IN));
		int side = Math.min(src.getWidth(), src.getHeight());
		// Centre crop: for a 400x300 source, side is 300, left is 50 and top is 0, so the square
		// from x 50 to 350 is scaled into size x size.
		int left = (src.getWidth() - side) / 2, top = (src.getHeight() - side) / 2;
		canvas.drawBitmap(src, new Rect(left, top, left + side, top + side), new Rect(0, 0, size, size), paint);
		return out;
	}

	public static Bitmap decodeSampledBitmapFromResource(Resources res, int resId, int reqWidth, int reqHeight) {
		BitmapFactory.Options options = new BitmapFactory.Options();
		// The first pass decodes only the bounds into outWidth and outHeight and allocates no
		// pixels. ImageHelper.sampleSize then picks inSampleSize from those bounds and the
		// requested size.
		options.inJustDecodeBounds = true;
		BitmapFactory.decodeResource(res, resId, options);
		options.inSampleSize = ImageHelper.sampleSize(options, reqWidth, reqHeight);
		// Must be reset before the second decode, or that decode would again return only bounds
		// and a null bitmap.
		options.inJustDecodeBounds = false;
		return BitmapFactory.decodeResource(res, resId, options);
	}

	// ---- dates ----

	public static String getChatDate(Date date) {
		// Today's messages show only the time; older ones add the day and short month name, in the
		// device's default locale.
		return getFormatedDate(isSameDay(date, new Date()) ? "HH:mm" : "dd MMM, HH:mm", date);
	}

	public static String getFormatedHumanDate(Date date) {
		Date now = new Date();
		if (isSameDay(date, now)) return getFormatedDate("HH:mm", date);
		// Yesterday is the calendar day 24 hours before now; e.g. at 09:00 on the 5th, a date at
		// 23:00 on the 4th gives "Yesterday", and one on the 3rd gives the dd.MM.yyyy form.
		if (isSameDay(date, new Date(now.getTime() - 24L * 60 * 60 * 1000))) return "Yesterday";
		return getFormatedDate("dd.MM.yyyy", date);
	}

	public static String getFormatedDate(String pattern, Date date) {
		// A new SimpleDateFormat is built per call, in the default locale and time zone; the class
		// is not thread-safe, so this avoids sharing one instance between threads.
		return new SimpleDateFormat(pattern).format(date);
	}

	private static boolean isSameDay(Date a, Date b) {
		// Compares calendar days through the yyyyMMdd string in the default time zone; e.g. 23:59
		// and 00:01 on consecutive days give different strings, so they are not the same day.
		return getFormatedDate("yyyyMMdd", a).equals(getFormatedDate("yyyyMMdd", b));
	}

	// ---- location ----

	/** Last known GPS fix, else network fix, else null (also without permission). */
	private static Location lastFix(Context context) {
		LocationManager lm = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
		try {
			// getLastKnownLocation returns a cached fix and requests no new one, so both providers
			// can give null, e.g. with location turned off; a missing permission throws
			// SecurityException instead.
			Location gps = lm.getLastKnownLocation(LocationManager.GPS_PROVIDER);
			return gps != null ? gps : lm.getLastKnownLocation(LocationManager.NETWORK_PROVIDER);
		} catch (SecurityException e) {
			return null;
		}
	}

	public static ParseGeoPoint getCurrentGeoPoint(Context context) {
		Location l = lastFix(context);
		return l == null ? null : new ParseGeoPoint(l.getLatitude(), l.getLongitude());
	}

	public static LatLng getCurrentLocation(Context context) {
		Location l = lastFix(context);
		return l == null ? null : new LatLng(l.getLatitude(), l.getLongitude());
	}

	/** As getCurrentLocation, but tells the user when there is no fix. */
	public static LatLng getCurrentLocationForMap(Context context) {
		LatLng latLng = getCurrentLocation(context);
		if (latLng == null) showErrorDialog(context, "Your location is unknown. Please turn on location services and try again.");
		return latLng;
	}

	public static LatLng getCurrentLocationForMapNoAlert(Context context) {
		return getCurrentLocation(context);
	}

	/** The point saved under "latlng" as "lat,lng", or null. */
	public static LatLng getPrefLatLng(Context context) {
		String s = prefs(context).getString(Constants.LATLNG, null);
		if (s == null) return null;
		String[] parts = s.split(",");
		// The stored text is split at the comma; e.g. "41.3,69.25" gives latitude 41.3 and
		// longitude 69.25.
		return new LatLng(Double.parseDouble(parts[0]), Double.parseDouble(parts[1]));
	}

	/** Never null: saved point, else the device fix, else (0,0). */
	public static ParseGeoPoint getPrefGeoPoint(Context context) {
		LatLng saved = getPrefLatLng(context);
		if (saved != null) return new ParseGeoPoint(saved.latitude, saved.longitude);
		ParseGeoPoint current = getCurrentGeoPoint(context);
		// isNullLocation reads this (0,0) result as no position, so callers can tell it apart from
		// a real point.
		return current != null ? current : new ParseGeoPoint(0, 0);
	}

	public static boolean isNullLocation(ParseGeoPoint point) {
		// Both coordinates must be exactly zero; a point with only one zero axis still counts as a
		// location.
		return point == null || (point.getLatitude() == 0 && point.getLongitude() == 0);
	}

	/** Km from the device fix as a dot-decimal number without unit, or "Undisclosed". */
	public static String getDistance(Context context, ParseGeoPoint point) {
		ParseGeoPoint me = getCurrentGeoPoint(context);
		if (isNullLocation(point) || me == null) return "Undisclosed";
		// Locale.US keeps a dot as the decimal separator; e.g. 12.345 km becomes "12.3".
		return String.format(Locale.US, "%.1f", me.distanceInKilometersTo(point));
	}

	// ---- HTTP JSON replies ----

	/** WorldWeatherOnline reply; picUrl is null when the icon URL is empty. */
	public static Weather getWeatherFromJSON(String json) throws JSONException {
		// Each get call throws JSONException when its key or first element is missing, so a reply
		// without current_condition fails rather than giving an empty Weather.
		JSONObject current = new JSONObject(json).getJSONObject("data").getJSONArray("current_condition").getJSONObject(0);
		Weather weather = new Weather();
		weather.degree = current.getString("temp_C");
		String url = current.getJSONArray("weatherIconUrl").getJSONObject(0).optString("value");
		// optString gives "" when "value" is absent, so both a missing and an empty URL end up as
		// null.
		weather.picUrl = url.isEmpty() ? null : url;
		return weather;
	}

	public static String getTimeZoneFromJSON(String json) throws JSONException {
		// Throws JSONException when the reply has no zoneName.
		return new JSONObject(json).getString("zoneName");
	}

	/** Geocode reply: the first "locality" long_name, or "" when there is none. */
	public static String getCityFromJSON(String json) throws JSONException {
		JSONArray results = new JSONObject(json).getJSONArray("results");
		// Results and their components are scanned in order, and the first component whose types
		// include "locality" wins; e.g. if the first result has only a route and the second a
		// locality, the second's long_name is returned.
		for (int i = 0; i < results.length(); i++) {
			JSONArray components = results.getJSONObject(i).getJSONArray("address_components");
			for (int j = 0; j < components.length(); j++) {
				JSONObject component = components.getJSONObject(j);
				if (toList(component.getJSONArray("types")).contains("locality")) return component.getString("long_name");
			}
		}
		return "";
	}

	public static LatLng getLocationFromJSON(String json) throws JSONException {
		// Only the first result is used; an empty results array makes getJSONObject(0) throw
		// JSONException.
		JSONObject location = new JSONObject(json).getJSONArray("results").getJSONObject(0).getJSONObject("geometry").getJSONObject("location");
		return new LatLng(location.getDouble("lat"), location.getDouble("lng"));
	}

	// ---- chat rooms, badges, hidden chats ----

	/** The two ids joined, smaller first, so both sides get the same room. */
	public static String getChatRoom(String myId, String otherId) {
		// e.g. ids "b7" and "a3" give "a3b7" from either side, because compareTo orders the pair
		// the same way both times.
		return myId.compareTo(otherId) < 0 ? myId + otherId : otherId + myId;
	}

	/** One entry per unread message; also writes a new "need_to_refresh_chat" value. */
	public static void addChatToBadge(Context context, String room) {
		if (room == null) return;
		ArrayList<String> list = readList(context, Constants.BADGE_CHAT_ARRAY);
		// Unlike setMember, this appends even when the room is already listed, so the entries for
		// a room equal the number of calls.
		list.add(room);
		writeList(context, Constants.BADGE_CHAT_ARRAY, list);
		SharedPreferences p = prefs(context);
		// Stores the later of now and the old value plus one, so the value grows on every call,
		// even within one millisecond; e.g. a stored 1000 with now at 1000 gives 1001.
		p.edit().putLong(Constants.NEED_TO_REFRESH_CHAT, Math.max(System.currentTimeMillis(), p.getLong(Constants.NEED_TO_REFRESH_CHAT, 0) + 1)).apply();
	}

	/** Writes only when something was removed, so the prefs listeners are not fired in vain. */
	public static void removeChatFromBadge(Context context, String room) {
		ArrayList<String> list = readList(context, Constants.BADGE_CHAT_ARRAY);
		// removeAll with a singleton drops every copy of the room, so one call clears its whole
		// unread count, where list.remove(room) would drop only one.
		if (list.removeAll(Collections.singleton(room))) writeList(context, Constants.BADGE_CHAT_ARRAY, list);
	}

	/** Unread messages plus pending friend requests. */
	public static int getChatBadgeCount(Context context) {
		// Two separate reads of the prefs file; news and deal counts are kept apart and are not
		// included.
		return readList(context, Constants.BADGE_CHAT_ARRAY).size() + readList(context, Constants.BADGE_REQUEST_ARRAY).size();
	}

	public static int getChatBadgeCountByRoom(Context context, String room) {
		// Counts the duplicate entries addChatToBadge appended for the room; e.g. three calls for
		// one room give 3.
		return room == null ? 0 : Collections.frequency(readList(context, Constants.BADGE_CHAT_ARRAY), room);
	}

	public static void setHiddenDate(Context context, String room) {
		try {
			// A second call for the same room replaces its earlier time, and the whole map is
			// written back as one string.
			JSONObject hidden = hiddenChats(context).put(room, System.currentTimeMillis());
			prefs(context).edit().putString(Constants.HIDDEN_CHATS, hidden.toString()).apply();
		} catch (JSONException e) {
			// a null room is not stored
		}
	}

	/** Epoch ms when the room was hidden, or null. */
	public static Long getHiddenDate(Context context, String room) {
		JSONObject hidden = hiddenChats(context);
		// has() is checked first because optLong returns 0 for a missing key, which would look
		// like a stored time.
		return room != null && hidden.has(room) ? hidden.optLong(room) : null;
	}

	public static void clearHiddenDate(Context context) {
		// Drops the whole map, so every room is unhidden at once.
		prefs(context).edit().remove(Constants.HIDDEN_CHATS).apply();
	}

	public static void addRequestToBadge(Context context, String fromUserId) {
		// setMember keeps at most one entry per user, unlike the chat badge list.
		setMember(context, Constants.BADGE_REQUEST_ARRAY, fromUserId, true);
	}

	public static void removeRequestFromBadge(Context context, String userId) {
		setMember(context, Constants.BADGE_REQUEST_ARRAY, userId, false);
	}

	// ---- news ----

	public static void addNewsToBadge(Context context, String newsId) {
		setMember(context, Constants.BADGE_NEWS_ARRAY, newsId, true);
	}

	public static void setNewsRead(Context context, String newsId) {
		setMember(context, Constants.BADGE_NEWS_ARRAY, newsId, false);
	}

	public static int getNewsBadgeCount(Context context) {
		return readList(context, Constants.BADGE_NEWS_ARRAY).size();
	}

	/** Only news still listed in the badge (arrived by push, not opened) is unread. */
	public static boolean isNewsRead(Context context, String newsId) {
		return !readList(context, Constants.BADGE_NEWS_ARRAY).contains(newsId);
	}

	// ---- deals ----

	public static void addDealFavorite(Context context, String offerId) {
		setMember(context, Constants.FAVOURITE_DEALS, offerId, true);
	}

	public static void addRemoveDealFavorite(Context context, String offerId) {
		// Toggle: a listed offer is removed and an unlisted one added; the check and setMember
		// each read the list.
		setMember(context, Constants.FAVOURITE_DEALS, offerId, !isDealFavourite(context, offerId));
	}

	public static boolean isDealFavourite(Context context, String offerId) {
		return readList(context, Constants.FAVOURITE_DEALS).contains(offerId);
	}

	public static ArrayList<String> getFavoriteDeals(Context context) {
		return readList(context, Constants.FAVOURITE_DEALS);
	}

	public static void incrementDealCount(Context context) {
		// A missing key reads as 0, so the first call stores 1.
		prefs(context).edit().putInt(Constants.BADGE_DEAL_COUNT, getDealCount(context) + 1).apply();
	}

	public static void resetDealCount(Context context) {
		prefs(context).edit().putInt(Constants.BADGE_DEAL_COUNT, 0).apply();
	}

	public static int getDealCount(Context context) {
		return prefs(context).getInt(Constants.BADGE_DEAL_COUNT, 0);
	}

	// ---- favourite users ----

	public static void addRemoveUserFavorite(Context context, String userId) {
		setMember(context, Constants.FAVOURITE_USERS, userId, !isUserFavourite(context, userId));
	}

	public static boolean isUserFavourite(Context context, String userId) {
		return readList(context, Constants.FAVOURITE_USERS).contains(userId);
	}

	public static ArrayList<String> getFavoriteUsers(Context context) {
		return readList(context, Constants.FAVOURITE_USERS);
	}

	public static void removeUserFavorite(Context context, String userId) {
		setMember(context, Constants.FAVOURITE_USERS, userId, false);
	}

	// ---- logout ----

	public static void removeFavorite(Context context) {
		// Both lists go in one edit; later reads of either give an empty list through readList's
		// default.
		prefs(context).edit().remove(Constants.FAVOURITE_USERS).remove(Constants.FAVOURITE_DEALS).apply();
	}

	/** Removes the badge keys one by one (clear() would also drop "latlng" and "city"). */
	public static void clearAllBadges(Context context) {
		prefs(context).edit().remove(Constants.BADGE_CHAT_ARRAY).remove(Constants.BADGE_REQUEST_ARRAY)
				.remove(Constants.BADGE_NEWS_ARRAY).remove(Constants.BADGE_DEAL_COUNT)
				.remove(Constants.NEED_TO_REFRESH_CHAT).apply();
	}

	// ---- prefs storage ----

	private static SharedPreferences prefs(Context context) {
		// All helpers open the same private file by name, and getSharedPreferences returns one
		// shared instance per name in a process, so apply() edits show up in the next read at
		// once.
		return context.getSharedPreferences(Constants.PREFS, Context.MODE_PRIVATE);
	}

	private static ArrayList<String> toList(JSONArray array) throws JSONException {
		ArrayList<String> list = new ArrayList<>();
		// getString converts values that are not strings to text, so numbers stored in the array
		// come back as strings.
		for (int i = 0; i < array.length(); i++) list.add(array.getString(i));
		return list;
	}

	private static ArrayList<String> readList(Context context, String key) {
		try {
			// A missing key parses as "[]" and a corrupt string is caught, so callers always get a
			// mutable, possibly empty, list they may change freely.
			return toList(new JSONArray(prefs(context).getString(key, "[]")));
		} catch (JSONException e) {
			return new ArrayList<>();
		}
	}

	private static void writeList(Context context, String key, List<String> list) {
		// new JSONArray(list) serialises the whole list, replacing the old string; apply() updates
		// memory at once and writes to disk in the background.
		prefs(context).edit().putString(key, new JSONArray(list).toString()).apply();
	}

	/** Adds (member true) or removes id in the list under key; writes only on a change; null id: no-op. */
	private static void setMember(Context context, String key, String id, boolean member) {
		if (id == null) return;
		ArrayList<String> list = readList(context, key);
		// When the id is already in the wanted state, e.g. adding one that is present or removing
		// one that is absent, nothing is written.
		if (list.contains(id) == member) return;
		// add runs only when the id is absent, so through this method each id is listed once and
		// remove(Object), which drops one copy, removes it fully.
		if (member) list.add(id);
		else list.remove(id);
		writeList(context, key, list);
	}

	private static JSONObject hiddenChats(Context context) {
		try {
			// Maps each room to its hide time in epoch ms; a missing or corrupt string gives an
			// empty map, so reads and setHiddenDate start from nothing.
			return new JSONObject(prefs(context).getString(Constants.HIDDEN_CHATS, "{}"));
		} catch (JSONException e) {
			return new JSONObject();
		}
	}
}
