/*
 * Opens the map screens that locate one target next to the device: LocateMapPage for a user
 * (map_type 1) or a place (map_type 2), and MapChatActivity for a location shared in chat.
 * located() waits for the device's own marker, then checks the target marker's position, its open
 * info window and the camera at zoom 15. All of this rests on MapActivityTest's map helpers.
 */
package uz.eventagrate.jac;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;
import static uz.eventagrate.jac.MapActivityTest.LAT;
import static uz.eventagrate.jac.MapActivityTest.LNG;
import static uz.eventagrate.jac.MapActivityTest.assertAt;
import static uz.eventagrate.jac.MapActivityTest.assertWindow;
import static uz.eventagrate.jac.MapActivityTest.clickWindow;
import static uz.eventagrate.jac.MapActivityTest.map;
import static uz.eventagrate.jac.MapActivityTest.marker;

import android.app.Activity;
import android.content.Intent;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.model.Marker;

import org.junit.Test;

import uz.eventagrate.jac.activities.LocateMapPage;
import uz.eventagrate.jac.activities.MapChatActivity;
import uz.eventagrate.jac.activities.UserInfoActivity;

public class LocateMapPageTest extends ServerTest {

	/** Waits for my own marker, then checks the one titled title is at (LAT, LNG + 0.5) under the camera. */
	private static Marker located(Activity activity, String title) throws Exception {
		GoogleMap map = map(activity);
		// The device's marker appears asynchronously, so the wait comes before any position is
		// read.
		waitUntil(() -> marker(map, "Current location") != null);
		assertAt(LAT, LNG, marker(map, "Current location").getPosition());
		Marker marker = marker(map, title);
		assertAt(LAT, LNG + 0.5, marker.getPosition());
		// The target's info window is expected to be already open.
		assertWindow(map, marker);
		assertAt(LAT, LNG + 0.5, map.getCameraTarget());
		assertEquals(15, map.getCameraZoom(), 0);
		return marker;
	}

	@Test
	public void locateShowsAUserOrAPlaceNextToMe() throws Exception {
		// The other user and the place share one location, half a degree east of the device.
		String location = "\"Location\":" + geo(LAT, LNG + 0.5);
		String other = newUser(true, location);
		String name = unique("Cafe ");
		String place = create("Place", "{\"Name\":\"" + name + "\",\"Picture\":" + photo() + "," + location + "}");
		logIn(newUser(true, ""));
		deviceAt(LAT, LNG);
		LocateMapPage user = start(LocateMapPage.class, intent(LocateMapPage.class).putExtra("id", userId(other)).putExtra("map_type", 1));
		located(user, other);
		assertEquals("User Location", user.getActionBar().getTitle());
		LocateMapPage shop = start(LocateMapPage.class, intent(LocateMapPage.class).putExtra("id", place).putExtra("map_type", 2));
		located(shop, name);
		assertEquals("Place Location", shop.getActionBar().getTitle());
	}

	@Test
	public void aSharedLocationOpensTheSharersProfileAndNavigatesThere() throws Exception {
		String sharer = userId(newUser(true, ""));
		logIn(newUser(true, ""));
		GoogleMap unknown = map(start(MapChatActivity.class, intent(MapChatActivity.class).putExtra("id", sharer)
				.putExtra("Location", LAT + "," + (LNG + 0.5))));
		// Even before a device location is known, the shared marker is shown and the camera is
		// centred on it.
		waitUntil(() -> marker(unknown, "Shared Location") != null);
		assertAt(LAT, LNG + 0.5, unknown.getCameraTarget());
		deviceAt(LAT, LNG);
		MapChatActivity activity = start(MapChatActivity.class, intent(MapChatActivity.class).putExtra("id", sharer)
				.putExtra("Location", LAT + "," + (LNG + 0.5)));
		Marker shared = located(activity, "Shared Location");
		GoogleMap map = map(activity);
		// The info window of the device's own marker starts nothing. The shared marker's window
		// opens the sharer's profile.
		assertNull(clickWindow(activity, map, marker(map, "Current location")));
		Intent profile = clickWindow(activity, map, shared);
		assertEquals(UserInfoActivity.class.getName(), profile.getComponent().getClassName());
		assertEquals(sharer, profile.getStringExtra("id"));

		// The navigate menu item builds directions from the device to the shared point.
		shadowOf(activity).clickMenuItem(R.id.navigate);
		assertEquals("http://maps.google.com/maps?saddr=" + LAT + "," + LNG + "&daddr=" + LAT + "," + (LNG + 0.5),
				nextStarted(activity).getDataString());
	}
}
