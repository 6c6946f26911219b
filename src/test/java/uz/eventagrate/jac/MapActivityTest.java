/*
 * Robolectric tests for MapActivity in the three modes chosen by the "map_type" extra: 1 shows
 * users, 2 shows the branches of the listed places, and 3 shows hot spots. Each test seeds records
 * on a Parse server near one point and then reads markers, camera, info-window contents and
 * info-window clicks from the shadow GoogleMap. showMap logs in, puts both the device and the
 * "latlng" pref at that point, and waits for the user's own marker before checking the camera.
 * Each test then checks which records got a marker and which activity and "id" extra an
 * info-window click starts.
 */
package uz.eventagrate.jac;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.MapFragment;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

import java.util.Random;

import uz.eventagrate.jac.activities.HotSpotInfoActivity;
import uz.eventagrate.jac.activities.MapActivity;
import uz.eventagrate.jac.activities.OffersActivity;
import uz.eventagrate.jac.activities.UserInfoActivity;

/** The map screens; each run works at its own random spot on the 45th parallel south. */
public class MapActivityTest extends ServerTest {

	static final double LAT = -45;
	/**
	 * nextInt(300) gives 0 to 299, so longitudes run from -170 to 129. That keeps the largest
	 * offset used here, +14, at or below 143, well short of the antimeridian.
	 */
	static final double LNG = -170 + new Random().nextInt(300);

	static GoogleMap map(Activity activity) {
		// The map comes from the MapFragment with id fMap through the platform fragment manager,
		// not the support one.
		return ((MapFragment) activity.getFragmentManager().findFragmentById(R.id.fMap)).getMap();
	}

	static Marker marker(GoogleMap map, String title) {
		// Scans the markers in order and returns the first whose title equals the given one, or
		// null when none matches. User markers carry the username and the others carry the place
		// or spot name as title.
		for (Marker marker : map.getMarkers()) {
			if (title.equals(marker.getTitle())) return marker;
		}
		return null;
	}

	static void assertAt(double lat, double lng, LatLng point) {
		assertEquals(lat, point.latitude, 1e-9);
		assertEquals(lng, point.longitude, 1e-9);
	}

	/** Checks the marker's info window shows its title and the uploaded photo; returns the window. */
	static View assertWindow(GoogleMap map, Marker marker) throws Exception {
		// Builds the window through the map's own info window adapter, as the map would. The
		// marker's snippet must end with the uploaded photo's file name, which shows it carries
		// the picture URL.
		View window = map.getInfoWindowAdapter().getInfoContents(marker);
		assertEquals(marker.getTitle(), ((TextView) window.findViewById(R.id.tvTitle)).getText().toString());
		assertTrue(marker.getSnippet().endsWith("/" + new JSONObject(photo()).getString("name")));
		return window;
	}

	static Intent clickWindow(Activity activity, GoogleMap map, Marker marker) {
		// Calls the map's info-window click listener directly and returns whatever the activity
		// started next; the own-marker check expects null when nothing starts.
		map.getOnInfoWindowClickListener().onInfoWindowClick(marker);
		return nextStarted(activity);
	}

	private static MapActivity showMap(String me, Intent intent) throws Exception {
		logIn(me);
		deviceAt(LAT, LNG);
		// The saved position is written as "lat,lng" to the "prefs" file with a synchronous
		// commit, so it is on disk before the activity reads it.
		RuntimeEnvironment.getApplication().getSharedPreferences("prefs", 0).edit().putString("latlng", LAT + "," + LNG).commit();
		MapActivity activity = start(MapActivity.class, intent);
		// Markers arrive after server queries, so the test waits for the user's own marker before
		// reading the camera, which must sit on the point at zoom 11.
		waitUntil(() -> marker(map(activity), me) != null);
		assertAt(LAT, LNG, map(activity).getCameraTarget());
		assertEquals(11, map(activity).getCameraZoom(), 0);
		return activity;
	}

	@Test
	public void theUsersMapShowsVerifiedUsersSharingTheirLocationWithin1000KmAndOpensTheirProfile() throws Exception {
		// One degree of longitude at latitude 45° is about 78.7 km (111.32 × cos 45°), so "near"
		// users sit well inside the 1000 km limit.
		String near = "\"Location\":" + geo(LAT, LNG + 1);
		String shown = newUser(true, near);
		String unverified = newUser(false, near);
		String hidden = newUser(true, near + ",\"AllowsLocation\":false");
		String blocked = newUser(true, near + ",\"Blocked\":true");
		// Fourteen degrees along the 45th parallel is about 1,100 km on the great circle (cos d =
		// 0.5 + 0.5·cos 14° ≈ 0.985), just beyond the limit.
		String far = newUser(true, "\"Location\":" + geo(LAT, LNG + 14));
		String me = newUser(true, "");
		MapActivity activity = showMap(me, intent(MapActivity.class).putExtra("map_type", 1));
		GoogleMap map = map(activity);
		// Each of these users is excluded for a different reason: not verified, location not
		// allowed, blocked, and too far away.
		for (String name : new String[] { unverified, hidden, blocked, far }) {
			assertNull(name, marker(map, name));
		}
		Marker marker = marker(map, shown);
		assertAt(LAT, LNG + 1, marker.getPosition());
		assertWindow(map, marker);
		// Clicking the user's own marker must start nothing; only other users' markers open a
		// profile.
		assertNull(clickWindow(activity, map, marker(map, me)));
		Intent profile = clickWindow(activity, map, marker);
		assertEquals(UserInfoActivity.class.getName(), profile.getComponent().getClassName());
		assertEquals(userId(shown), profile.getStringExtra("id"));
	}

	@Test
	public void thePartnersMapShowsTheBranchesOfThePlacesAndOpensThePlacesOffers() throws Exception {
		String name = unique("Cafe ");
		String place = create("Place", "{\"Name\":\"" + name + "\",\"Picture\":" + photo() + "}");
		create("Branch", "{\"Name\":\"North\",\"place\":" + pointer("Place", place) + ",\"Location\":" + geo(LAT, LNG + 0.1) + "}");
		// places_list is a comma-terminated list of Place ids. The branch named "North" is titled
		// by its place's name on the map.
		MapActivity activity = showMap(newUser(true, ""), intent(MapActivity.class).putExtra("map_type", 2).putExtra("places_list", place + ","));
		GoogleMap map = map(activity);
		// Two markers: the user's own and the one branch of the listed place.
		assertEquals(2, map.getMarkers().size());
		Marker marker = marker(map, name);
		assertAt(LAT, LNG + 0.1, marker.getPosition());
		assertWindow(map, marker);
		Intent offers = clickWindow(activity, map, marker);
		assertEquals(OffersActivity.class.getName(), offers.getComponent().getClassName());
		assertEquals(place, offers.getStringExtra("id"));
	}

	@Test
	public void theHotSpotsMapShowsSpotsWithin500KmAndOpensThem() throws Exception {
		String name = unique("Spot ");
		String spot = create("Hotspot", "{\"Name\":\"" + name + "\",\"Picture\":" + photo() + ",\"Location\":" + geo(LAT, LNG + 0.2) + "}");
		// Seven degrees is about 550 km at this latitude (cos d ≈ 0.99628), past the 500 km
		// radius, while the +0.2° spot is about 16 km away.
		create("Hotspot", "{\"Name\":\"" + name + " far\",\"Picture\":" + photo() + ",\"Location\":" + geo(LAT, LNG + 7) + "}");
		// This spot has no Picture field; it must still get a marker and a window.
		create("Hotspot", "{\"Name\":\"" + name + " bare\",\"Location\":" + geo(LAT, LNG + 0.3) + "}");
		MapActivity activity = showMap(newUser(true, ""), intent(MapActivity.class).putExtra("map_type", 3));
		GoogleMap map = map(activity);
		assertNull(marker(map, name + " far"));
		assertWindow(map, marker(map, name));
		// A spot without a picture shows the no_image picture in its window.
		View bare = map.getInfoWindowAdapter().getInfoContents(marker(map, name + " bare"));
		assertEquals(R.drawable.no_image, shadowOf(((ImageView) bare.findViewById(R.id.ivPicture)).getDrawable()).getCreatedFromResId());
		Intent hot = clickWindow(activity, map, marker(map, name));
		assertEquals(HotSpotInfoActivity.class.getName(), hot.getComponent().getClassName());
		assertEquals(spot, hot.getStringExtra("id"));
	}
}
