package uz.eventagrate.jac;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.view.View;

import com.parse.ParseTestReset;
import com.parse.ParseUser;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.file.Files;
import java.time.Duration;
import java.time.Instant;
import java.util.concurrent.Callable;

import uz.eventagrate.jac.helpers.Utils;

/**
 * Tests that run the app's own code against the Parse server and the web stand-ins that
 * stubs/start.sh starts. Rows are made with the master key under names unique to the run, and
 * deleted after each test.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class ServerTest {

	static final String SERVER = "http://127.0.0.1:1337/parse";
	static final String PASSWORD = "secret1";
	/**
	 * Millis in base 36, parsed back in deleteRowsOfThisRun as the createdAt lower bound. For
	 * example, 1000 ms gives "rs".
	 */
	static final String RUN = Long.toString(System.currentTimeMillis(), 36);
	private static int count;
	private static String photo;

	@After
	public void resetParse() throws Exception {
		// Clears the client state, such as the logged-in user, before the rows go.
		ParseTestReset.reset();
		deleteRowsOfThisRun();
	}

	/**
	 * Deletes every row made since the run began, by a test or by the app, so that no test meets
	 * the rows of another, in this run or a later one.
	 */
	private static void deleteRowsOfThisRun() throws Exception {
		// $gte also counts rows made in the same millisecond as RUN.
		String since = URLEncoder.encode("{\"createdAt\":{\"$gte\":{\"__type\":\"Date\",\"iso\":\""
				+ Instant.ofEpochMilli(Long.parseLong(RUN, 36)) + "\"}}}", "UTF-8");
		JSONArray classes = rest("GET", "/schemas", null).getJSONArray("results");
		for (int i = 0; i < classes.length(); i++) {
			String name = classes.getJSONObject(i).getString("className");
			// Users and installations have their own endpoints. Other classes starting with an
			// underscore are skipped.
			String path = name.equals("_User") ? "/users" : name.equals("_Installation") ? "/installations"
					: name.startsWith("_") ? null : "/classes/" + name;
			if (path == null) {
				continue;
			}
			// At most 10000 rows per class are fetched, so only that many are deleted in one pass.
			JSONArray rows = rest("GET", path + "?keys=objectId&limit=10000&where=" + since, null).getJSONArray("results");
			for (int j = 0; j < rows.length(); j++) {
				rest("DELETE", path + "/" + rows.getJSONObject(j).getString("objectId"), null);
			}
		}
	}

	/** A REST call to the server with the master key; returns the reply's JSON. */
	static JSONObject rest(String method, String path, String body) throws Exception {
		HttpURLConnection c = (HttpURLConnection) new URL(SERVER + path).openConnection();
		c.setRequestMethod(method);
		c.setRequestProperty("X-Parse-Application-Id", "jacAppId");
		c.setRequestProperty("X-Parse-Master-Key", "jacMasterKey");
		c.setRequestProperty("Content-Type", "application/json");
		if (body != null) {
			c.setDoOutput(true);
			OutputStream out = c.getOutputStream();
			out.write(body.getBytes("UTF-8"));
			out.close();
		}
		return new JSONObject(read(c));
	}

	private static String read(HttpURLConnection c) throws Exception {
		// HttpURLConnection throws on getInputStream for 400 and up. Reading the error stream
		// instead returns the server's JSON error body.
		InputStream in = c.getResponseCode() < 400 ? c.getInputStream() : c.getErrorStream();
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		byte[] buf = new byte[4096];
		// read returns -1 at end of stream, which ends the loop.
		for (int n; (n = in.read(buf)) > 0; ) {
			bytes.write(buf, 0, n);
		}
		return bytes.toString("UTF-8");
	}

	/** The first row at the path that meets the JSON condition, or null. */
	static JSONObject find(String path, String where) throws Exception {
		// optJSONObject gives null when nothing matches.
		return rest("GET", path + "?where=" + URLEncoder.encode(where, "UTF-8"), null).getJSONArray("results").optJSONObject(0);
	}

	/** A new row of the class, made with the master key, from the given JSON fields; returns its id. */
	static String create(String className, String json) throws Exception {
		return rest("POST", "/classes/" + className, json).getString("objectId");
	}

	static String pointer(String className, String id) {
		return "{\"__type\":\"Pointer\",\"className\":\"" + className + "\",\"objectId\":\"" + id + "\"}";
	}

	static String geo(double lat, double lng) {
		return "{\"__type\":\"GeoPoint\",\"latitude\":" + lat + ",\"longitude\":" + lng + "}";
	}

	/** A unique lower-case name for this run. */
	static String unique(String prefix) {
		// The count is shared by all tests in the JVM, so names are unique within a run; RUN keeps
		// them unique across runs.
		return prefix + RUN + (count++);
	}

	/** The objectId of the seeded row of that class with that Name. */
	static String seeded(String className, String name) throws Exception {
		return rest("GET", "/classes/" + className + "?where=" + java.net.URLEncoder.encode("{\"Name\":\"" + name + "\"}", "UTF-8"), null)
				.getJSONArray("results").getJSONObject(0).getString("objectId");
	}

	/** A small JPEG uploaded as a Parse file, in the JSON form a row holds. */
	static String photo() throws Exception {
		// Uploaded once per JVM and reused for every file field of every row.
		if (photo == null) {
			HttpURLConnection c = (HttpURLConnection) new URL(SERVER + "/files/photo.jpg").openConnection();
			c.setRequestMethod("POST");
			c.setRequestProperty("X-Parse-Application-Id", "jacAppId");
			c.setRequestProperty("X-Parse-Master-Key", "jacMasterKey");
			c.setRequestProperty("Content-Type", "image/jpeg");
			c.setDoOutput(true);
			Bitmap bitmap = Bitmap.createBitmap(40, 40, Bitmap.Config.ARGB_8888);
			bitmap.eraseColor(0xFF3366CC);
			// The JPEG is written straight into the request body.
			bitmap.compress(Bitmap.CompressFormat.JPEG, 90, c.getOutputStream());
			photo = "{\"__type\":\"File\",\"name\":\"" + new JSONObject(read(c)).getString("name") + "\"}";
		}
		return photo;
	}

	/**
	 * Signs a user up with what registration gives a user, plus the given JSON fields (without
	 * braces), which win; returns the username.
	 */
	static String newUser(boolean verified, String fields) throws Exception {
		String name = unique("u");
		String id = rest("POST", "/users", "{\"username\":\"" + name + "\",\"password\":\"" + PASSWORD
				+ "\",\"email\":\"" + name + "@crew.test\",\"FirstName\":\"Ann\",\"LastName\":\"" + name
				+ "\",\"FullLowerCapsName\":\"ann " + name + "\",\"Status\":\"I Just Joined JAC!\",\"AllowsLocation\":true"
				+ ",\"ProfilePic\":" + photo() + ",\"thumb\":" + photo() + ",\"IDImage\":" + photo()
				+ ",\"CardExpiryDate\":{\"__type\":\"Date\",\"iso\":\"2036-01-01T00:00:00.000Z\"}"
				+ ",\"Airline\":" + pointer("Airline", seeded("Airline", "Emirates"))
				+ ",\"Position\":" + pointer("Position", seeded("Position", "Purser"))
				+ ",\"Country\":" + pointer("Country", "CountryUZ")
				+ ",\"AllowedAirline\":" + pointer("Airline", "wzVxwpvr0L")
				+ ",\"AllowedPosition\":" + pointer("Position", "GAIL8Itb5F")
				+ (fields.isEmpty() ? "" : "," + fields) + "}").getString("objectId");
		if (verified) {
			rest("PUT", "/users/" + id, "{\"emailVerified\":true}");
		}
		return name;
	}

	/** The objectId of the user with that username. */
	static String userId(String username) throws Exception {
		return rest("GET", "/users?where=" + java.net.URLEncoder.encode("{\"username\":\"" + username + "\"}", "UTF-8"), null)
				.getJSONArray("results").getJSONObject(0).getString("objectId");
	}

	/** A chat message saved as the sender's app saves it; returns its id. */
	static String say(String from, String to, String text) throws Exception {
		return create("Chat", "{\"room\":\"" + Utils.getChatRoom(from, to) + "\",\"text\":\"" + text + "\",\"user\":"
				+ pointer("_User", from) + ",\"toUser\":" + pointer("_User", to) + "}");
	}

	/** The payload of the push that the push stand-in delivered to the installation, or null. */
	static JSONObject pushedTo(String installationId) throws Exception {
		// The file name must end with the installation id plus ".json"; only the first match is
		// read.
		File[] pushes = new File("/tmp/jac-pushes").listFiles((dir, name) -> name.endsWith(installationId + ".json"));
		return pushes == null || pushes.length == 0 ? null
				: new JSONObject(new String(Files.readAllBytes(pushes[0].toPath()), "UTF-8")).getJSONObject("data");
	}

	/** Grants the location permissions and makes (lat, lng) the device's last known fix. */
	static void deviceAt(double lat, double lng) {
		Application app = RuntimeEnvironment.getApplication();
		shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION);
		Location fix = new Location(LocationManager.GPS_PROVIDER);
		fix.setLatitude(lat);
		fix.setLongitude(lng);
		fix.setTime(System.currentTimeMillis());
		shadowOf((LocationManager) app.getSystemService(Context.LOCATION_SERVICE)).setLastKnownLocation(LocationManager.GPS_PROVIDER, fix);
	}

	static ParseUser logIn(String username) throws Exception {
		return ParseUser.logIn(username, PASSWORD);
	}

	/** Runs the main looper until the condition holds, for at most 20 seconds. */
	static void waitUntil(Callable<Boolean> condition) throws Exception {
		// The deadline is checked only after the condition fails, so a condition already true
		// returns at once without idling the looper.
		long end = System.currentTimeMillis() + 20000;
		while (!condition.call()) {
			assertTrue("timed out", System.currentTimeMillis() < end);
			// Advancing the looper clock 10 ms runs posted and delayed callbacks. The short sleep
			// then gives background threads, such as network replies, time to finish.
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10));
			Thread.sleep(5);
		}
	}

	/** The newest dialog that is not a progress dialog, or null. */
	static AlertDialog alert() {
		Dialog dialog = ShadowDialog.getLatestDialog();
		// ProgressDialog is a subclass of AlertDialog, so it must be excluded explicitly.
		return dialog instanceof AlertDialog && !(dialog instanceof ProgressDialog) ? (AlertDialog) dialog : null;
	}

	static String alertText() {
		return shadowOf(alert()).getMessage().toString();
	}

	static <T extends Activity> T start(Class<T> type, Intent intent) {
		// setup drives the activity through create, start and resume until it is visible.
		return Robolectric.buildActivity(type, intent).setup().get();
	}

	static Intent intent(Class<?> type) {
		return new Intent(RuntimeEnvironment.getApplication(), type);
	}

	/** The activity that the given one started last, or null. */
	static Intent nextStarted(Activity activity) {
		// Each call removes the intent it returns, so the next call yields the next start.
		return shadowOf(activity).getNextStartedActivity();
	}

	static String text(Activity activity, int id) {
		return ((android.widget.TextView) activity.findViewById(id)).getText().toString();
	}

	static boolean shown(View view) {
		return view.getVisibility() == View.VISIBLE;
	}
}
