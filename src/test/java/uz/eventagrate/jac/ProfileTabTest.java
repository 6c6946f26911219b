/*
 * Drives the profile tab of MainPageActivity under Robolectric against the Parse server that
 * ServerTest calls. Each test seeds users or Hotspot rows over REST with the master key, logs in
 * and starts the activity. The helpers showsWeather and showsTimeIn poll the main looper through
 * waitUntil until the labels settle, and pickCity opens the city dialog fragment. Tests check what
 * the tab shows, what it writes under "latlng" in the "prefs" SharedPreferences, and which intents
 * its buttons start.
 */
package uz.eventagrate.jac;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.location.Location;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.parse.ParseGeoPoint;
import com.parse.ParseUser;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.TimeZone;

import uz.eventagrate.jac.activities.FriendsActivity;
import uz.eventagrate.jac.activities.HotSpotInfoActivity;
import uz.eventagrate.jac.activities.JACCardActivity;
import uz.eventagrate.jac.activities.MapActivity;
import uz.eventagrate.jac.activities.MyDealsActivity;
import uz.eventagrate.jac.helpers.Utils;
import uz.eventagrate.jac.list_objects.CityCountry;

/** The profile tab (HomePageFragment), which MainPageActivity opens on. */
public class ProfileTabTest extends ServerTest {

	/**
	 * The private "prefs" file the app uses; tests seed and read its "latlng" entry, kept as
	 * "lat,lng" text such as "25.2048,55.2708".
	 */
	static SharedPreferences prefs() {
		return RuntimeEnvironment.getApplication().getSharedPreferences("prefs", Context.MODE_PRIVATE);
	}

	/**
	 * Logging in comes before start, so the tab already has a current ParseUser when it is set up;
	 * setup runs create through resume.
	 */
	static MainPageActivity tab(String username) throws Exception {
		logIn(username);
		return start(MainPageActivity.class, intent(MainPageActivity.class));
	}

	/**
	 * The city only has to start the label, so text after the name still matches; the degree must
	 * match exactly, for example "°" alone when no weather loaded.
	 */
	static void showsWeather(Activity a, String city, String degree) throws Exception {
		waitUntil(() -> text(a, R.id.tvCity).startsWith(city) && text(a, R.id.tvDegree).equals(degree));
	}

	/** Waits until time and date read as now in that zone. */
	static void showsTimeIn(Activity a, String zone) throws Exception {
		// Time and date are joined with one space to fit this pattern; if a minute turns between
		// the app's formatting and this one, the wait retries rather than fails.
		SimpleDateFormat format = new SimpleDateFormat("h:mm a dd.MM.yyyy");
		format.setTimeZone(TimeZone.getTimeZone(zone));
		waitUntil(() -> (text(a, R.id.tvTime) + " " + text(a, R.id.tvDate)).equals(format.format(new Date())));
	}

	/**
	 * Fails with a NullPointerException when the activity started nothing.
	 */
	static String started(Activity a) {
		return nextStarted(a).getComponent().getClassName();
	}

	/**
	 * Runs the tasks already queued on the main looper without moving the clock, so a dialog or
	 * fragment posted by a click exists before it is looked up.
	 */
	private static void idle() {
		shadowOf(Looper.getMainLooper()).idle();
	}

	@Test
	public void theTabShowsTheUserAndTheWeatherWhereTheDeviceIs() throws Exception {
		// Only friend lists the user back; notBack does not, so the friends count should read 1
		// and not 2.
		String friend = newUser(true, ""), notBack = newUser(true, "");
		// These fields come after newUser's defaults in the JSON, so this Status replaces "I Just
		// Joined JAC!".
		String name = newUser(true, "\"Status\":\"On a layover\",\"Friends\":[\"" + userId(friend) + "\",\"" + userId(notBack) + "\"]");
		rest("PUT", "/users/" + userId(friend), "{\"Friends\":[\"" + userId(name) + "\"]}");
		// Two increments before the tab opens make the deal badge read "2".
		Utils.incrementDealCount(RuntimeEnvironment.getApplication());
		Utils.incrementDealCount(RuntimeEnvironment.getApplication());
		// The last known location is set before start so the tab's first location read sees Dubai.
		deviceAt(25.2048, 55.2708);
		MainPageActivity main = tab(name);
		assertEquals("On a layover", text(main, R.id.tvStatus));
		assertEquals("2", text(main, R.id.tvDealBadge));
		assertTrue(shown(main.findViewById(R.id.tvDealBadge)));
		assertTrue(text(main, R.id.tvVersion).endsWith("1.0"));
		showsWeather(main, "Dubai", "35°");
		// The tab saves the device position it used as "lat,lng" text.
		assertEquals("25.2048,55.2708", prefs().getString("latlng", null));
		waitUntil(() -> text(main, R.id.tvFriendsCount).equals("1"));
		// Both images load asynchronously, so the test waits for their drawables instead of
		// reading them at once.
		waitUntil(() -> ((ImageView) main.findViewById(R.id.ivProfileImage)).getDrawable() != null
				&& ((ImageView) main.findViewById(R.id.ivWeather)).getDrawable() != null);
	}

	@Test
	public void withNoLocationAtAllTheTabStillOpensWithoutWeatherAndCurrentLocationKeepsIt() throws Exception {
		// No deviceAt call and no saved "latlng", so the tab has no position at all.
		MainPageActivity main = tab(newUser(true, ""));
		showsWeather(main, "N/A", "°");
		assertNull(prefs().getString("latlng", null));
		// Row 0 is Current Location; with no position it still leaves the weather empty.
		pickCity(main, null).performItemClick(null, 0, 0);
		showsWeather(main, "N/A", "°");
	}

	@Test
	public void aPickedCityShowsItsTimeAndWeatherAndCurrentLocationTheDevices() throws Exception {
		// A saved London position while the device is in Dubai: the tab opens on the saved one,
		// and Current Location later switches to the device's.
		prefs().edit().putString("latlng", "51.5074,-0.1278").commit();
		deviceAt(25.2048, 55.2708);
		MainPageActivity main = tab(newUser(true, ""));
		showsWeather(main, "London", "12°");
		ListView cities = pickCity(main, "tash");
		// The search filters asynchronously, so the test waits until Tashkent is the first row.
		waitUntil(() -> cities.getCount() > 0 && ((CityCountry) cities.getItemAtPosition(0)).city.equals("Tashkent"));
		cities.performItemClick(null, 0, 0);
		showsWeather(main, "Tashkent", "24°");
		showsTimeIn(main, "Asia/Tashkent");
		ListView again = pickCity(main, null);
		// Current Location stays row 0 even after another city was picked.
		assertEquals("Current Location", ((CityCountry) again.getItemAtPosition(0)).city);
		again.performItemClick(null, 0, 0);
		showsWeather(main, "Dubai", "35°");
		showsTimeIn(main, "Asia/Dubai");
	}

	/** Taps the weather block and, when search is given, types it once the list has loaded. */
	private static ListView pickCity(MainPageActivity main, String search) throws Exception {
		// The dialog is a fragment tagged "fragment_edit_status" and is added after the click,
		// hence the idle before the lookup.
		main.findViewById(R.id.llWeather).performClick();
		idle();
		View dialog = main.getSupportFragmentManager().findFragmentByTag("fragment_edit_status").getView();
		ListView list = (ListView) dialog.findViewById(R.id.lvList);
		// More than one row means cities have loaded beyond the Current Location row.
		waitUntil(() -> list.getCount() > 1);
		if (search != null) {
			((EditText) dialog.findViewById(R.id.etSearch)).setText(search);
		}
		return list;
	}

	@Test
	public void theStripShowsHotSpotsNearTheSavedLocationNearestFirst() throws Exception {
		// far and near both lie around Tashkent, the saved position below; london sits where the
		// device is.
		String far = create("Hotspot", "{\"Location\":" + geo(41.9, 69.9) + ",\"Picture\":" + photo() + "}");
		String near = create("Hotspot", "{\"Location\":" + geo(41.3, 69.25) + ",\"Picture\":" + photo() + "}");
		String london = create("Hotspot", "{\"Location\":" + geo(51.5, -0.12) + ",\"Picture\":" + photo() + "}");
		deviceAt(51.5074, -0.1278);
		// Before any "latlng" is saved, getPrefGeoPoint falls back to the device position, 51.5074
		// here.
		ParseGeoPoint fallback = Utils.getPrefGeoPoint(RuntimeEnvironment.getApplication());
		assertEquals(51.5074, fallback.getLatitude(), 1e-9);
		// The saved Tashkent position is written after that check, so the strip should use it and
		// not the device.
		prefs().edit().putString("latlng", "41.2995,69.2401").commit();
		MainPageActivity main = tab(newUser(true, ""));
		showsWeather(main, "Tashkent", "24°");
		LinearLayout strip = (LinearLayout) main.findViewById(R.id.llHotSpots);
		// Waits for at least two children, so near and far can both be compared.
		waitUntil(() -> strip.getChildCount() > 1);
		List<String> ids = new ArrayList<>();
		// Each child's click should start HotSpotInfoActivity with the row's objectId in "id",
		// which rebuilds the strip's order.
		for (int i = 0; i < strip.getChildCount(); i++) {
			strip.getChildAt(i).performClick();
			Intent info = nextStarted(main);
			assertEquals(HotSpotInfoActivity.class.getName(), info.getComponent().getClassName());
			ids.add(info.getStringExtra("id"));
		}
		assertTrue(ids.indexOf(near) >= 0 && ids.indexOf(near) < ids.indexOf(far));
		// The London spot stays out although the device is there, showing the strip follows the
		// saved position.
		assertFalse(ids.contains(london));
		main.findViewById(R.id.llHot).performClick();
		Intent map = nextStarted(main);
		assertEquals(MapActivity.class.getName(), map.getComponent().getClassName());
		// The "Hot" block opens the map with map_type 3; 0 would mean the extra is missing.
		assertEquals(3, map.getIntExtra("map_type", 0));
	}

	@Test
	public void okSavesTheNewStatusAndCancelKeepsIt() throws Exception {
		String name = newUser(true, "");
		MainPageActivity main = tab(name);
		editStatus(main, "Boarding now", AlertDialog.BUTTON_POSITIVE);
		// The dialog closes only after the save, so the server check below follows it.
		waitUntil(() -> !ShadowDialog.getLatestDialog().isShowing());
		assertEquals("Boarding now", rest("GET", "/users/" + userId(name), null).getString("Status"));
		// Cancel must leave both the label and the server row at the previous text.
		editStatus(main, "Never mind", AlertDialog.BUTTON_NEGATIVE);
		assertEquals("Boarding now", text(main, R.id.tvStatus));
		assertEquals("Boarding now", rest("GET", "/users/" + userId(name), null).getString("Status"));
	}

	/** Taps the status, types the text and presses the button; used by EditProfileActivityTest too. */
	static void editStatus(Activity a, String status, int button) {
		a.findViewById(R.id.tvStatus).performClick();
		// alert() skips progress dialogs, so this is the status dialog the click opened.
		AlertDialog dialog = alert();
		((EditText) dialog.findViewById(R.id.etNewStatus)).setText(status);
		dialog.getButton(button).performClick();
		idle();
	}

	@Test
	public void dealsAndTheCardOpenOnlyWhileTheCardIsValid() throws Exception {
		// The membership number carries RUN so the card number is unique to this run.
		String name = newUser(true, "\"MembershipNumber\":\"JAC-" + RUN + "\"");
		MainPageActivity main = tab(name);
		main.findViewById(R.id.btnDeals).performClick();
		assertEquals(MyDealsActivity.class.getName(), started(main));
		main.findViewById(R.id.btnMyJacId).performClick();
		JACCardActivity card = start(JACCardActivity.class, nextStarted(main));
		waitUntil(() -> text(card, R.id.tvCardNumber).equals("JAC-" + RUN));
		assertEquals("Ann " + name, text(card, R.id.tvName));
		// Uzbekistan comes from newUser's CountryUZ pointer and 01.01.2036 from its
		// CardExpiryDate.
		assertEquals("Emirates Purser Uzbekistan 01.01.2036", text(card, R.id.tvAirline) + " " + text(card, R.id.tvPosition)
				+ " " + text(card, R.id.tvCountry) + " " + text(card, R.id.tvExpDate));
		TextView expiry = (TextView) card.findViewById(R.id.tvExpDate);
		// The expiry line must be at least one line tall, so the date is not squeezed out of view.
		assertTrue(expiry.getHeight() >= expiry.getLineHeight());
		// A past expiry date makes the card invalid.
		rest("PUT", "/users/" + userId(name), "{\"CardExpiryDate\":{\"__type\":\"Date\",\"iso\":\"2020-01-01T00:00:00.000Z\"}}");
		// The fetch refreshes the cached current user, which the buttons read; the server change
		// alone would not reach it.
		ParseUser.getCurrentUser().fetch();
		// Both buttons should show the same message and start nothing.
		for (int button : new int[] { R.id.btnDeals, R.id.btnMyJacId }) {
			main.findViewById(button).performClick();
			assertEquals("You are either still waiting for Cabin Crew Card verification or your current Card has expired, please wait for verification", alertText());
			assertNull(nextStarted(main));
		}
	}

	@Test
	public void theFriendsButtonOpensTheFriendsList() throws Exception {
		MainPageActivity main = tab(newUser(true, ""));
		main.findViewById(R.id.btnFriends).performClick();
		assertEquals(FriendsActivity.class.getName(), started(main));
	}

	@Test
	public void shareSendsTheShareTextAndTheLink() throws Exception {
		MainPageActivity main = tab(newUser(true, ""));
		main.findViewById(R.id.btnShare).performClick();
		Intent send = nextStarted(main);
		assertEquals(Intent.ACTION_SEND, send.getAction());
		assertEquals("text/plain", send.getType());
		// The link is appended straight after the share text, with no separator.
		assertEquals(main.getString(R.string.share_text) + "http://crewapp.example/app_site/index.php/home/app/",
				send.getStringExtra(Intent.EXTRA_TEXT));
	}
}
