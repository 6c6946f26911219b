/*
 * Opens HotSpotInfoActivity for seeded Hotspot rows and checks its texts, its swipeable picture
 * gallery with dot indicator, its map markers and camera, and the navigate and locate buttons. It
 * also covers spots whose pictures cannot be fetched and spots without any location. Map lookups
 * and coordinate checks go through MapActivityTest's helpers. touch() sends a down/up pair whose
 * horizontal distance decides between a swipe and a tap.
 */
package uz.eventagrate.jac;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static uz.eventagrate.jac.MapActivityTest.LAT;
import static uz.eventagrate.jac.MapActivityTest.LNG;
import static uz.eventagrate.jac.MapActivityTest.assertAt;
import static uz.eventagrate.jac.MapActivityTest.map;
import static uz.eventagrate.jac.MapActivityTest.marker;

import android.content.Intent;
import android.view.MotionEvent;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.ViewFlipper;

import com.google.android.gms.maps.GoogleMap;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.shadows.ShadowToast;

import uz.eventagrate.jac.activities.HotSpotInfoActivity;

public class HotSpotInfoActivityTest extends ServerTest {

	/** A touch that goes down at x = from and up at x = to. */
	private static void touch(View view, float from, float to) {
		// Both events have time 0 and y 10, so only the x positions differ between a swipe and a
		// tap.
		view.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, from, 10, 0));
		view.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, to, 10, 0));
	}

	/** The gallery shows that page and only its dot is red. */
	private static void assertPage(ViewFlipper gallery, LinearLayout dots, int page) {
		assertEquals(page, gallery.getDisplayedChild());
		for (int i = 0; i < dots.getChildCount(); i++) {
			// Dots are compared by the drawable resource they were created from: red for the shown
			// page, gray for every other page.
			assertEquals(i == page ? R.drawable.red_circle : R.drawable.gray_circle, shadowOf(dots.getChildAt(i).getBackground()).getCreatedFromResId());
		}
	}

	private static HotSpotInfoActivity open(String spot) {
		return start(HotSpotInfoActivity.class, intent(HotSpotInfoActivity.class).putExtra("id", spot));
	}

	@Test
	public void aHotSpotShowsItsTextsGalleryAndMapAndNavigatesToIt() throws Exception {
		String name = unique("Spot ");
		String spot = create("Hotspot", "{\"Name\":\"" + name + "\",\"Description\":\"Rooftop bar\",\"Address\":\"1 High St\""
				+ ",\"Picture\":" + photo() + ",\"Location\":" + geo(LAT, LNG + 0.05) + "}");
		// The spot's own Picture plus these two Picture rows give the gallery its three pages.
		for (int i = 0; i < 2; i++) {
			create("Picture", "{\"PlaceOrHotspotID\":\"" + spot + "\",\"File\":" + photo() + "}");
		}
		logIn(newUser(true, ""));
		deviceAt(LAT, LNG);
		HotSpotInfoActivity activity = open(spot);
		ViewFlipper gallery = (ViewFlipper) activity.findViewById(R.id.vfHot);
		waitUntil(() -> gallery.getChildCount() == 3);
		assertEquals(name, activity.getActionBar().getTitle());
		assertEquals("Rooftop bar", text(activity, R.id.tvDescription));
		assertEquals("1 High St", text(activity, R.id.tvAddress));

		LinearLayout dots = (LinearLayout) activity.findViewById(R.id.llIndicator);
		assertEquals(3, dots.getChildCount());
		assertPage(gallery, dots, 0);
		// A leftward move (300 to 100) goes to the next page.
		touch(gallery.getCurrentView(), 300, 100);
		assertPage(gallery, dots, 1);
		touch(gallery.getCurrentView(), 100, 300);
		// The second rightward swipe starts from page 0 and the gallery stays there, so it does
		// not wrap backwards to the last page.
		touch(gallery.getCurrentView(), 100, 300);
		assertPage(gallery, dots, 0);
		// A 5-pixel move counts as a tap and opens the image viewer, whose image_url ends with the
		// picture's file name.
		touch(gallery.getCurrentView(), 100, 105);
		assertTrue(nextStarted(activity).getStringExtra("image_url").endsWith("/" + new JSONObject(photo()).getString("name")));

		GoogleMap map = map(activity);
		assertAt(LAT, LNG + 0.05, marker(map, name).getPosition());
		assertAt(LAT, LNG, marker(map, "Current Location").getPosition());
		assertAt(LAT, LNG + 0.05, map.getCameraTarget());
		// The camera starts on the spot at zoom 15.
		assertEquals(15, map.getCameraZoom(), 0);

		activity.findViewById(R.id.btnNavigate).performClick();
		Intent directions = nextStarted(activity);
		assertEquals(Intent.ACTION_VIEW, directions.getAction());
		// The directions URL runs from the device's position (saddr) to the spot (daddr).
		assertEquals("http://maps.google.com/maps?saddr=" + LAT + "," + LNG + "&daddr=" + LAT + "," + (LNG + 0.05), directions.getDataString());
		activity.findViewById(R.id.btnLocate).performClick();
		// Locate centres the camera between the two markers: halfway from LNG to LNG + 0.05 is LNG
		// + 0.025.
		assertAt(LAT, LNG + 0.025, map.getCameraTarget());
	}

	@Test
	public void picturesThatCannotBeFetchedLeavePlainPinsAndLocateFitsBoth() throws Exception {
		String gone = "{\"__type\":\"File\",\"name\":\"" + unique("gone") + ".jpg\"}", name = unique("Spot ");
		String spot = create("Hotspot", "{\"Name\":\"" + name + "\",\"Picture\":" + gone + ",\"Location\":" + geo(LAT, LNG + 0.05) + "}");
		// Both the spot's picture and the user's thumb name files that cannot be fetched, yet both
		// markers are still placed.
		logIn(newUser(true, "\"thumb\":" + gone));
		deviceAt(LAT, LNG);
		HotSpotInfoActivity activity = open(spot);
		GoogleMap map = map(activity);
		waitUntil(() -> marker(map, name) != null);
		assertAt(LAT, LNG, marker(map, "Current Location").getPosition());
		activity.findViewById(R.id.btnLocate).performClick();
		assertAt(LAT, LNG + 0.025, map.getCameraTarget());
	}

	@Test
	public void withoutTheSpotsOrMyLocationTheMapStaysEmptyAndNavigateOnlyWarns() throws Exception {
		String spot = create("Hotspot", "{\"Name\":\"" + unique("Spot ") + "\"}");
		logIn(newUser(true, ""));
		HotSpotInfoActivity activity = open(spot);
		// With neither a spot location nor a device location, two toasts are shown, the latest
		// being "Location is udefined" as spelled in the app.
		waitUntil(() -> ShadowToast.shownToastCount() == 2);
		assertEquals("Location is udefined", ShadowToast.getTextOfLatestToast());
		activity.findViewById(R.id.btnNavigate).performClick();
		// Navigate adds a third toast and starts no directions intent.
		assertEquals(3, ShadowToast.shownToastCount());
		assertNull(nextStarted(activity));
		assertEquals(0, map(activity).getMarkers().size());
	}
}
