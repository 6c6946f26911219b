/*
 * Robolectric tests for MainPageActivity with a freshly logged-in user against a Parse server.
 * They cover which tab is selected, the tab badges that follow the Utils badge counters, when the
 * pending ad request is due and fires, and the location service saving GPS fixes to the user. Tab
 * views are read by index from the tab host's widget. Location permissions and a last known fix
 * are set on the shadow LocationManager before the activity starts, so the activity can read them
 * from its first call. The main looper is idled by hand, so queued work runs only where a test
 * calls idle or idleFor.
 */
package uz.eventagrate.jac;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.os.SystemClock;
import android.support.v4.app.FragmentTabHost;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.parse.ParseUser;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.time.Duration;

import uz.eventagrate.jac.helpers.LocationRefreshService;
import uz.eventagrate.jac.helpers.Utils;

public class MainPageActivityTest extends ServerTest {

	/**
	 * Grants both fine and coarse location before returning the application's location service, so
	 * the code under test may read fixes from the shadow manager; every caller gets the same
	 * application-wide manager.
	 */
	private static LocationManager locations() {
		shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION,
				Manifest.permission.ACCESS_COARSE_LOCATION);
		return (LocationManager) RuntimeEnvironment.getApplication().getSystemService(Context.LOCATION_SERVICE);
	}

	/**
	 * Stamps the fix with both the wall clock and the elapsed-realtime clock taken now, so its age
	 * reads as current by either measure.
	 */
	private static Location fix(double lat, double lng) {
		Location l = new Location(LocationManager.GPS_PROVIDER);
		l.setLatitude(lat);
		l.setLongitude(lng);
		l.setTime(System.currentTimeMillis());
		l.setElapsedRealtimeNanos(SystemClock.elapsedRealtimeNanos());
		return l;
	}

	/**
	 * Finds a view by id inside the tab at the given index; in these tests index 0 is the chat
	 * tab, 2 the profile tab and 4 the news tab.
	 */
	private static View tab(Activity main, int index, int id) {
		return ((FragmentTabHost) main.findViewById(android.R.id.tabhost)).getTabWidget().getChildTabViewAt(index).findViewById(id);
	}

	/**
	 * Returns the resource id the icon's drawable was created from, so tests can tell the pressed
	 * drawable from the normal one.
	 */
	private static int icon(Activity main, int index) {
		return shadowOf(((ImageView) tab(main, index, R.id.ivIcon)).getDrawable()).getCreatedFromResId();
	}

	/**
	 * Folds visibility and count into one string: the badge text when the view is shown, otherwise
	 * the literal "hidden".
	 */
	private static String badge(Activity main, int index) {
		TextView badge = (TextView) tab(main, index, R.id.tvBadge);
		return shown(badge) ? badge.getText().toString() : "hidden";
	}

	@Test
	public void switchingTabsShowsAndMarksTheTabAndTheInstallationAndFixAreSaved() throws Exception {
		// The fix must be in place before the activity starts so that it can be saved to the user;
		// its latitude, 41.3, is checked on the server at the end.
		shadowOf(locations()).setLastKnownLocation(LocationManager.GPS_PROVIDER, fix(41.3, 69.28));
		String name = newUser(true, "");
		final String id = logIn(name).getObjectId();
		MainPageActivity main = start(MainPageActivity.class, intent(MainPageActivity.class));
		FragmentTabHost tabs = (FragmentTabHost) main.findViewById(android.R.id.tabhost);
		tabs.getTabWidget().getChildTabViewAt(0).performClick();
		// The tab change queues a fragment transaction, which runs only on this idle; without it
		// the chat fragment would not yet be visible.
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals("chat", tabs.getCurrentTabTag());
		assertTrue(main.getSupportFragmentManager().findFragmentByTag("chat").isVisible());
		assertFalse(main.getSupportFragmentManager().findFragmentByTag("home").isVisible());
		assertEquals(R.drawable.tab_chat_icnpressed, icon(main, 0));
		assertEquals(R.drawable.tab_profile_icnnormal, icon(main, 2));
		assertTrue(shown(tab(main, 0, R.id.llSelector)));
		assertFalse(shown(tab(main, 2, R.id.llSelector)));
		// The installation is matched by a pointer to the logged-in user's object id and the user
		// by username; both are saved in the background, so the test polls for them.
		waitUntil(() -> find("/installations", "{\"user\":" + pointer("_User", id) + "}") != null);
		waitUntil(() -> find("/users", "{\"username\":\"" + name + "\"}").has("Location"));
		assertEquals(41.3, find("/users", "{\"username\":\"" + name + "\"}").getJSONObject("Location").getDouble("latitude"), 1e-6);
	}

	@Test
	public void theTabBadgesFollowThePrefs() throws Exception {
		Context app = RuntimeEnvironment.getApplication();
		logIn(newUser(true, ""));
		// The second add of room1 and of u1 repeats an id that is already there; the asserted
		// counts pin down how such repeats count on tab 0.
		Utils.addChatToBadge(app, "room1");
		Utils.addChatToBadge(app, "room1");
		Utils.addRequestToBadge(app, "u1");
		Utils.addRequestToBadge(app, "u1");
		MainPageActivity main = start(MainPageActivity.class, intent(MainPageActivity.class));
		assertEquals("3", badge(main, 0));
		// No news entry exists yet, so the news tab's badge is hidden rather than showing zero.
		assertEquals("hidden", badge(main, 4));
		Utils.addNewsToBadge(app, "n1");
		Utils.addNewsToBadge(app, "n2");
		Utils.addRequestToBadge(app, "u2");
		// The badges pick up the changed prefs only when queued main-looper work runs, hence the
		// idle before reading them.
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals("4", badge(main, 0));
		assertEquals("2", badge(main, 4));
		// Removing room1, u1 and u2 once each is enough to hide the tab 0 badge, even though room1
		// and u1 were each added twice.
		Utils.removeChatFromBadge(app, "room1");
		Utils.removeRequestFromBadge(app, "u1");
		Utils.removeRequestFromBadge(app, "u2");
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals("hidden", badge(main, 0));
	}

	/** How long after now the latest post on the main looper (the pending ad request) is due, once it is there. */
	private static long adDelay() throws Exception {
		final long now = SystemClock.uptimeMillis();
		// The poll skips any shorter posts made during startup until a post due more than 20 s
		// ahead is on the queue. The result is measured against the uptime at the moment of
		// return, so it is a little under the scheduled delay.
		waitUntil(() -> shadowOf(Looper.getMainLooper()).getLastScheduledTaskTime().toMillis() - now > 20000);
		return shadowOf(Looper.getMainLooper()).getLastScheduledTaskTime().toMillis() - SystemClock.uptimeMillis();
	}

	/**
	 * Reads "pause_time" from the activity's private preferences, defaulting to 0; the ad tests
	 * treat a change in this value as the sign that the pending ad request ran.
	 */
	private static long stamp(Activity main) {
		return main.getPreferences(Activity.MODE_PRIVATE).getLong("pause_time", 0);
	}

	@Test
	public void adsComeAfterTheConfiguredTimesAndNotWhilePaused() throws Exception {
		logIn(newUser(true, ""));
		ActivityController<MainPageActivity> controller = Robolectric.buildActivity(MainPageActivity.class, intent(MainPageActivity.class)).setup();
		MainPageActivity main = controller.get();
		((FragmentTabHost) main.findViewById(android.R.id.tabhost)).setCurrentTab(4);
		shadowOf(Looper.getMainLooper()).idle();
		// No ad has loaded yet, so the ad view in the news fragment must not be shown.
		assertFalse(shown(main.getSupportFragmentManager().findFragmentByTag("news").getView().findViewById(R.id.adView)));
		// The server's config says 60 s after start (the code's default is 30 s), then 300 s; the stand-in's loads fail.
		long delay = adDelay();
		// The lower bound rules out the 30 s default, which proves the configured 60 s was used.
		assertTrue(delay > 30000 && delay <= 60000);
		long created = stamp(main);
		// Idling one second short of the due time must leave the stamp alone. The next 1010 ms
		// crosses it: with a delay of 59,900 ms the looper reaches 58,900 ms and then 59,910 ms.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(delay - 1000));
		assertEquals(created, stamp(main));
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1010));
		long failed = stamp(main);
		assertTrue(failed > created);
		// Pausing and resuming re-arms the request, now with the 300 s interval, so the next delay
		// must fall in (240 s, 300 s].
		controller.pause().resume();
		delay = adDelay();
		assertTrue(delay > 240000 && delay <= 300000);
		// The activity is paused before the due time and the looper then runs past it; an
		// unchanged stamp shows that no request fired while paused.
		controller.pause();
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(delay + 10));
		assertEquals(failed, stamp(main));
	}

	@Test
	public void adsStillComeWhenTheConfigCannotBeRead() throws Exception {
		String token = logIn(newUser(true, "")).getSessionToken();
		// Deleting the user's session on the server before the activity starts leaves it with a
		// session token the server no longer accepts.
		rest("DELETE", "/sessions/" + find("/sessions", "{\"sessionToken\":\"" + token + "\"}").getString("objectId"), null);
		MainPageActivity main = start(MainPageActivity.class, intent(MainPageActivity.class));
		// The code's default is 30 s; the delays are static, so a config read earlier in this JVM leaves 60 s.
		long delay = adDelay();
		assertTrue(delay <= 60000);
		long created = stamp(main);
		// Whichever delay was used, running 10 ms past it must still fire the request and move the
		// stamp.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(delay + 10));
		assertTrue(stamp(main) > created);
	}

	@Test
	public void theServiceSavesEachFixOnlyWhileLocationIsAllowed() throws Exception {
		LocationManager lm = locations();
		final String name = newUser(true, "\"AllowsLocation\":false");
		logIn(name);
		ActivityController<MainPageActivity> controller = Robolectric.buildActivity(MainPageActivity.class, intent(MainPageActivity.class)).setup();
		Robolectric.buildService(LocationRefreshService.class,
				shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService()).create().startCommand(0, 1);
		shadowOf(lm).simulateLocation(fix(41.3, 69.28));
		shadowOf(Looper.getMainLooper()).idle();
		// The first fix is dropped while location is not allowed, so the cached current user still
		// has no Location.
		assertNull(ParseUser.getCurrentUser().get("Location"));
		// The flag is changed only on the in-memory current user and is not saved. The second fix
		// still reaches the server, so the service reads the flag from there.
		ParseUser.getCurrentUser().put("AllowsLocation", true);
		// Runs 11 s of scheduled work before the second fix arrives.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(11));
		shadowOf(lm).simulateLocation(fix(39.65, 66.96));
		shadowOf(Looper.getMainLooper()).idle();
		waitUntil(() -> find("/users", "{\"username\":\"" + name + "\"}").has("Location"));
		assertEquals(39.65, find("/users", "{\"username\":\"" + name + "\"}").getJSONObject("Location").getDouble("latitude"), 1e-6);
		controller.destroy();
		// Destroying the activity must stop the service; this is checked by the class name of the
		// next stopped service.
		assertEquals(LocationRefreshService.class.getName(), shadowOf(RuntimeEnvironment.getApplication()).getNextStoppedService().getComponent().getClassName());
	}
}
