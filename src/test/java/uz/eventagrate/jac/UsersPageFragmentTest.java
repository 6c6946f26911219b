/*
 * Drives the community tab of the main page, which lists users near the device's location a page
 * at a time. Users are made straight through REST at points spaced 0.01 degree north of a random
 * spot of open sea, so each run sees only its own users at known distances. The tests check which
 * users are left out, the distance line of each row, paging by scrolling to the last row, search
 * by name, and opening a profile or the map. Rows are read back by drawing each adapter view.
 */
package uz.eventagrate.jac;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.List;

import uz.eventagrate.jac.activities.MapActivity;
import uz.eventagrate.jac.activities.UserInfoActivity;
import uz.eventagrate.jac.tabfragments.UsersPageFragment;

public class UsersPageFragmentTest extends ServerTest {

	/** A user made with the master key that far north of the point; returns the username. */
	private static String userAt(double lat, double lng, String fields) throws Exception {
		String name = unique("c");
		// Every user gets a verified email, visible location, a lowercase full name and an
		// unexpired card date. The extra fields are appended last, so they can override any of
		// these defaults.
		rest("POST", "/users", "{\"username\":\"" + name + "\",\"password\":\"" + PASSWORD + "\",\"emailVerified\":true,\"AllowsLocation\":true"
				+ ",\"FullLowerCapsName\":\"ann " + name + "\",\"CardExpiryDate\":{\"__type\":\"Date\",\"iso\":\"2036-01-01T00:00:00.000Z\"}"
				+ ",\"Location\":" + geo(lat, lng) + fields + "}");
		return name;
	}

	/** "name: second line" of each row as the list draws it. */
	private static List<String> rows(ListView list) {
		List<String> rows = new ArrayList<>();
		for (int i = 0; i < list.getAdapter().getCount(); i++) {
			// Draws each row fresh from the adapter, so rows that are not on screen are read too.
			View row = list.getAdapter().getView(i, null, list);
			rows.add(((TextView) row.findViewById(R.id.tvName)).getText() + ": " + ((TextView) row.findViewById(R.id.tvDistance)).getText());
		}
		return rows;
	}

	@Test
	public void theCommunityTabListsNearbyUsersPageByPageAndSearchesOpensAndMaps() throws Exception {
		// A point of open sea, new each run, with users every 0.01 degree (1.1 km) north of it.
		double lat = -50 + Math.random() * 10, lng = -150 + Math.random() * 20;
		shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(android.Manifest.permission.ACCESS_FINE_LOCATION);
		Location here = new Location(LocationManager.GPS_PROVIDER);
		here.setLatitude(lat);
		here.setLongitude(lng);
		shadowOf((LocationManager) RuntimeEnvironment.getApplication().getSystemService(Context.LOCATION_SERVICE))
				.setLastKnownLocation(LocationManager.GPS_PROVIDER, here);
		List<String> near = new ArrayList<>();
		for (int i = 1; i <= 26; i++) {
			near.add(userAt(lat + i * 0.01, lng, ""));
		}
		String hidden = userAt(lat + 0.105, lng, ",\"AllowsLocation\":false");
		String unverified = userAt(lat + 0.005, lng, ",\"emailVerified\":false");
		String blocked = userAt(lat + 0.005, lng, ",\"Blocked\":true");
		logIn(newUser(true, ""));

		MainPageActivity main = start(MainPageActivity.class, intent(MainPageActivity.class));
		UsersPageFragment community = UserInfoActivityTest.tab(main, "community");
		final ListView list = (ListView) community.getView().findViewById(R.id.lvUser);
		// The first page holds the 25 nearest users, counting the hidden one at 0.105 degree but
		// not near.get(24) at 0.25 degree. The unverified and blocked users at 0.005 degree are
		// nearer still yet must not be listed.
		waitUntil(() -> list.getAdapter().getCount() == 25);
		List<String> rows = rows(list);
		// Distances follow from 0.01 degree of latitude being about 1.112 km; near.get(23) is 0.24
		// degree north, and 24 × 1.112 gives 26.7 km.
		assertEquals(near.get(0) + ": 1.1 km", rows.get(0));
		assertEquals(near.get(23) + ": 26.7 km", rows.get(23));
		// The hidden user's row is drawn last and shows "Undisclosed" in place of a distance.
		assertEquals(hidden + ": Undisclosed", rows.get(24));
		assertFalse(rows.toString().contains(unverified) || rows.toString().contains(blocked) || rows.toString().contains(near.get(24)));

		// Selecting the last row asks for the next page, which brings near.get(25) at 0.26 degree,
		// or 28.9 km.
		list.setSelection(24);
		waitUntil(() -> rows(list).contains(near.get(25) + ": 28.9 km"));

		((EditText) community.getView().findViewById(R.id.etSearch)).setText(near.get(6).toUpperCase());
		waitUntil(() -> rows(list).equals(java.util.Arrays.asList(near.get(6) + ": 7.8 km")));
		list.performItemClick(null, 0, 0);
		Intent profile = nextStarted(main);
		assertEquals(UserInfoActivity.class.getName(), profile.getComponent().getClassName());
		assertEquals(userId(near.get(6)), profile.getStringExtra("id"));

		shadowOf(main).clickMenuItem(R.id.nearby_users);
		Intent map = nextStarted(main);
		assertEquals(MapActivity.class.getName(), map.getComponent().getClassName());
		assertEquals(1, map.getIntExtra("map_type", 0));
	}

	@Test
	public void everyUnexpiredUserPagesInAlsoPastAHundredAndWhenTheTabIsShownAgain() throws Exception {
		double lat = -50 + Math.random() * 10, lng = -150 + Math.random() * 20;
		deviceAt(lat, lng);
		// This user's card expired, so it must not appear even though it is nearest.
		userAt(lat + 0.001, lng, ",\"CardExpiryDate\":{\"__type\":\"Date\",\"iso\":\"2020-01-01T00:00:00.000Z\"}");
		List<String> near = new ArrayList<>();
		for (int i = 1; i <= 25; i++) {
			near.add(userAt(lat + i * 0.01, lng, ""));
		}
		logIn(newUser(true, ""));
		MainPageActivity main = start(MainPageActivity.class, intent(MainPageActivity.class));
		ListView list = (ListView) UserInfoActivityTest.tab(main, "community").getView().findViewById(R.id.lvUser);
		waitUntil(() -> rows(list).size() == 25 && rows(list).get(24).startsWith(near.get(24) + ":"));

		for (int i = 26; i <= 101; i++) {
			near.add(userAt(lat + i * 0.01, lng, ""));
		}
		// Switching away and back reloads the tab with the 101 users that now exist.
		UserInfoActivityTest.tab(main, "chat");
		ListView again = (ListView) UserInfoActivityTest.tab(main, "community").getView().findViewById(R.id.lvUser);
		// Scrolling to the last row each time the count reaches 25, 50, 75 and 100 pulls the next
		// page, ending at 101.
		for (int n = 25; n <= 100; n += 25) {
			final int shown = n;
			// a tall list may already have asked for the next page itself
			waitUntil(() -> again.getCount() >= shown);
			again.setSelection(shown - 1);
		}
		waitUntil(() -> again.getCount() == 101);
		assertEquals(near.get(0) + ": 1.1 km", rows(again).get(0));
		// The 101st user is 1.01 degree north, and 101 × 1.112 gives 112.3 km.
		assertEquals(near.get(100) + ": 112.3 km", rows(again).get(100));
	}

	@Test
	public void aFailedPageHidesTheSpinnerAndTheNextSearchLists() throws Exception {
		double lat = -50 + Math.random() * 10, lng = -150 + Math.random() * 20;
		String ann = userAt(lat + 0.01, lng, "");
		logIn(newUser(true, ""));
		View community = UserInfoActivityTest.tab(start(MainPageActivity.class, intent(MainPageActivity.class)), "community").getView();
		// no location fix yet: the page query fails
		waitUntil(() -> alert() != null);
		assertFalse(shown(community.findViewById(R.id.pbLoad)));

		deviceAt(lat, lng);
		((EditText) community.findViewById(R.id.etSearch)).setText(ann);
		waitUntil(() -> rows((ListView) community.findViewById(R.id.lvUser)).equals(java.util.Arrays.asList(ann + ": 1.1 km")));
	}
}
