/*
 * Drives registration, login and logout through the real activities under Robolectric against the
 * Parse server, then checks the rows, files and mails that result. Private helpers script
 * RegisterPageActivity: fill types the text fields; gender, date and pick answer its dialogs;
 * gallery answers the image chooser and, if asked, a crop request; signUp passes through
 * TermsActivity and waits for the outcome dialog. Some helpers read the form's private fields by
 * reflection to wait for values that arrive after a choice. The verification link is read from
 * mail files in JAC_MAIL_DIR, or /tmp/jac-mails by default.
 */
package uz.eventagrate.jac;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Looper;
import android.view.View;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.ListView;

import com.parse.ParseFile;
import com.parse.ParseInstallation;
import com.parse.ParseUser;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;
import java.lang.reflect.Field;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.file.Files;

import uz.eventagrate.jac.activities.EditProfileActivity;
import uz.eventagrate.jac.activities.TermsActivity;
import uz.eventagrate.jac.helpers.Utils;

public class SignUpAndLogOutTest extends ServerTest {

	/** Where the server's mail stand-in writes. */
	private static final File MAILS = new File(System.getenv().getOrDefault("JAC_MAIL_DIR", "/tmp/jac-mails"));

	@Test
	public void aNewUserSignsUpOpensTheMailedLinkAndLogsIn() throws Exception {
		// Sign-up starts from the login screen's Register button, as a user would reach it.
		LoginPageActivity login = start(LoginPageActivity.class, intent(LoginPageActivity.class));
		login.findViewById(R.id.btnRegister).performClick();
		RegisterPageActivity reg = start(RegisterPageActivity.class, nextStarted(login));
		String name = unique("r"), email = name + "@crew.test";
		fill(reg, name, email, PASSWORD);
		// The negative button is the gender later stored as "Male".
		gender(reg, AlertDialog.BUTTON_NEGATIVE);
		// DatePicker months count from zero: 4 is May, giving BirthDate 1990-05-17, and 0 below is
		// January, giving 2030-01-31.
		date(reg, R.id.llBirthday, 1990, 4, 17);
		date(reg, R.id.llExpDate, 2030, 0, 31);
		// pick returns the rows before filtering, so this checks the whole airline list and its
		// order; "vip" then leaves only VIP Jet.
		assertEquals("Silk Charter,VIP Jet,Aeroflot,Air France,British Airways,Emirates,Turkish Airlines,Uzbekistan Airways,Others",
				pick(reg, R.id.llAirline, "vip"));
		pick(reg, R.id.llCountry, "uzb");
		pick(reg, R.id.llPosition, "purs");
		gallery(reg, R.id.btnIDGallery, jpeg("id.jpg"), true);
		// The profile picture goes on to a crop request; its "output" extra is the path the form
		// expects the cropped image at.
		Intent crop = gallery(reg, R.id.btnProfileGallery, jpeg("face.jpg"), true);
		// Writing a JPEG to that path stands for the crop result before it is delivered.
		jpeg(new File(((Uri) crop.getParcelableExtra("output")).getPath()));
		shadowOf(reg).receiveResult(crop, Activity.RESULT_OK, null);
		signUp(reg);
		assertEquals("Registration successfully. You must verify your email before logging in", alertText());
		alert().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		idle();
		// Accepting the success dialog sends the user back to LoginPageActivity.
		Intent back = nextStarted(reg);
		assertEquals(LoginPageActivity.class.getName(), back.getComponent().getClassName());

		JSONObject u = user(name);
		StringBuilder fields = new StringBuilder();
		// Values are joined with '|' so one assertion covers all thirteen fields in order.
		for (String key : new String[] { "email", "FirstName", "LastName", "FullLowerCapsName", "BirthDate", "Gender", "Phone",
				"MembershipNumber", "Status", "AllowsLocation", "AllowsPush", "Verified", "emailVerified" }) {
			fields.append(u.get(key)).append('|');
		}
		// Phone is "+" plus code 998, area 90 and number 1234567; Verified and emailVerified are
		// both false before the link is opened.
		assertEquals(email + "|Ann|Lee|ann lee|1990-05-17|Male|+998901234567|C-123|I Just Joined JAC!|true|true|false|false|", fields.toString());
		assertEquals("2030-01-31T00:00:00.000Z", u.getJSONObject("CardExpiryDate").getString("iso"));
		// The user's five pointer ids are concatenated and compared as one string; the last two
		// are the fixed allowed airline and position ids.
		assertEquals(seeded("Airline", "VIP Jet") + seeded("Country", "Uzbekistan") + seeded("Position", "Purser") + "wzVxwpvr0LGAIL8Itb5F",
				id(u, "Airline") + id(u, "Country") + id(u, "Position") + id(u, "AllowedAirline") + id(u, "AllowedPosition"));
		for (String photo : new String[] { "ProfilePic", "thumb", "IDImage" }) {
			// Each uploaded image must be fetchable at its file URL.
			assertEquals(200, ((HttpURLConnection) new URL(u.getJSONObject(photo).getString("url")).openConnection()).getResponseCode());
		}

		// Opening the mailed link over HTTP should set emailVerified on the server.
		assertEquals(200, ((HttpURLConnection) new URL(verifyLink(email)).openConnection()).getResponseCode());
		assertTrue(user(name).getBoolean("emailVerified"));
		login = start(LoginPageActivity.class, back);
		((EditText) login.findViewById(R.id.etUsername)).setText(name);
		((EditText) login.findViewById(R.id.etPassword)).setText(PASSWORD);
		login.findViewById(R.id.btnLogin).performClick();
		// login is reassigned above, so the lambda needs this effectively final copy.
		LoginPageActivity l = login;
		// Stops on success, when login finishes, or on an error alert; the next line then requires
		// success.
		waitUntil(() -> l.isFinishing() || alert() != null);
		assertEquals(MainPageActivity.class.getName(), nextStarted(login).getComponent().getClassName());
		assertEquals(name, ParseUser.getCurrentUser().getUsername());
	}

	@Test
	public void eachGapInTheFormAndEachTakenNameStopsTheSignUp() throws Exception {
		// An unverified user whose username and email the form will try to reuse.
		String taken = newUser(false, "");
		RegisterPageActivity reg = start(RegisterPageActivity.class, intent(RegisterPageActivity.class));
		// Refusals come in a fixed order, gender first, so each step clears one check and exposes
		// the next.
		assertEquals("Select your gender", refused(reg));
		gender(reg, AlertDialog.BUTTON_POSITIVE);
		assertEquals("Select your Profile picture first", refused(reg));
		File big = new File(RuntimeEnvironment.getApplication().getFilesDir(), "big.jpg");
		// 1237500 zero bytes exceed 1 MB (1048576 bytes), so the form rejects the file with a
		// toast and keeps no picture.
		Files.write(big.toPath(), new byte[1237500]);
		gallery(reg, R.id.btnProfileGallery, big, false);
		assertEquals("File size more than 1Mb . Please choose another file", ShadowToast.getTextOfLatestToast());
		assertEquals("Select your Profile picture first", refused(reg));
		// With no crop app the form shows a toast, yet it counts the profile picture as chosen,
		// since the next refusal is about the ID picture.
		gallery(reg, R.id.btnProfileGallery, jpeg("face.jpg"), false);
		assertEquals("Your device doesn't support the crop action!", ShadowToast.getTextOfLatestToast());
		assertEquals("Select your ID picture first", refused(reg));
		gallery(reg, R.id.btnIDGallery, jpeg("id.jpg"), true);
		String name = unique("r"), email = name + "@crew.test";
		// A different confirmation makes the passwords differ.
		fill(reg, name, email, PASSWORD + "2");
		assertEquals("Your passwords not equal", refused(reg));
		fill(reg, name, email, PASSWORD);
		// Airline, country and position are still empty, hence "All fields are required".
		assertEquals("All fields are required", refused(reg));
		pick(reg, R.id.llAirline, "emir");
		pick(reg, R.id.llCountry, "uzb");
		pick(reg, R.id.llPosition, "purs");
		date(reg, R.id.llExpDate, 2030, 0, 31);
		// The expiry date alone is not enough; the birth date is checked next.
		assertEquals("Please select correct birth date", refused(reg));
		date(reg, R.id.llBirthday, 1990, 4, 17);

		((EditText) reg.findViewById(R.id.etUsername)).setText(taken);
		signUp(reg);
		assertEquals("Username already exists!", alertText());
		// Dismissing it lets signUp's wait below catch the next dialog rather than this one.
		alert().dismiss();
		((EditText) reg.findViewById(R.id.etUsername)).setText(name);
		((EditText) reg.findViewById(R.id.etEmail)).setText(taken + "@crew.test");
		signUp(reg);
		assertEquals("Email already exists !", alertText());
		String where = "{\"$or\":[{\"username\":\"" + name + "\"},{\"email\":\"" + email + "\"}]}";
		// Neither refused sign-up may have left a user with the new name or email.
		assertEquals(0, rest("GET", "/users?where=" + URLEncoder.encode(where, "UTF-8"), null).getJSONArray("results").length());
	}

	@Test
	public void aPickedPhotoIsKeptWhenTheFormIsRecreatedWhileThePickerIsOpen() throws Exception {
		ActivityController<RegisterPageActivity> form = Robolectric.buildActivity(RegisterPageActivity.class, intent(RegisterPageActivity.class)).setup();
		// Opening the ID chooser and then recreating the form mimics a configuration change while
		// the picker is open.
		form.get().findViewById(R.id.btnIDGallery).performClick();
		Intent chooser = nextStarted(form.get());
		RegisterPageActivity reg = form.recreate().get();
		// The result goes to the new instance, which must still know which image the request was
		// for.
		shadowOf(reg).receiveResult(chooser, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(jpeg("id.jpg"))));
		// The ID file gets a URL only after its upload finishes, so the wait ends when it is
		// saved.
		waitUntil(() -> ((ParseFile) field(reg, "idParseFile")).getUrl() != null);
	}

	@Test
	public void logOutEndsTheSessionUnlinksTheInstallationAndClearsLocalState() throws Exception {
		ParseUser user = logIn(newUser(true, ""));
		String token = user.getSessionToken();
		ParseInstallation installation = ParseInstallation.getCurrentInstallation();
		// Links the installation to the user on the server, so logout has a link to remove.
		installation.put("user", user);
		installation.save();
		Context app = RuntimeEnvironment.getApplication();
		// Seeds each kind of local state logout should clear: favorites, hidden date and both
		// badges.
		Utils.addRemoveUserFavorite(app, "u1");
		Utils.addDealFavorite(app, "d1");
		Utils.setHiddenDate(app, "room");
		Utils.addChatToBadge(app, "room");
		Utils.addNewsToBadge(app, "n1");
		EditProfileActivity edit = start(EditProfileActivity.class, intent(EditProfileActivity.class));
		shadowOf(edit).clickMenuItem(R.id.menu_logout);
		assertNull(ParseUser.getCurrentUser());
		Intent next = nextStarted(edit);
		assertEquals(LoginPageActivity.class.getName(), next.getComponent().getClassName());
		// Both flags together clear the task, so back cannot return to the logged-out screens.
		assertEquals(Intent.FLAG_ACTIVITY_CLEAR_TASK | Intent.FLAG_ACTIVITY_NEW_TASK, next.getFlags());
		assertTrue(edit.isFinishing());
		// Empty favorite lists, no hidden date and zero badges, joined with spaces.
		assertEquals("[] [] null 0 0", Utils.getFavoriteUsers(app) + " " + Utils.getFavoriteDeals(app) + " "
				+ Utils.getHiddenDate(app, "room") + " " + Utils.getChatBadgeCount(app) + " " + Utils.getNewsBadgeCount(app));
		String session = "/sessions?where=" + URLEncoder.encode("{\"sessionToken\":\"" + token + "\"}", "UTF-8");
		String linked = "/installations/" + installation.getObjectId();
		// The session and the installation link are removed asynchronously, so the server is
		// polled until both are gone.
		waitUntil(() -> rest("GET", session, null).getJSONArray("results").length() == 0 && !rest("GET", linked, null).has("user"));
	}

	private static void idle() {
		shadowOf(Looper.getMainLooper()).idle();
	}

	private static void fill(RegisterPageActivity reg, String username, String email, String confirm) {
		// The ten ids pair by index with the ten texts below; etSecondName gets "Lee" and the
		// phone parts are 998, 90 and 1234567.
		int[] ids = { R.id.etUsername, R.id.etFirstName, R.id.etSecondName, R.id.etEmail, R.id.etPassword, R.id.etConfirmPassword,
				R.id.etCardNumber, R.id.etCode, R.id.etArea, R.id.etPhone };
		String[] texts = { username, "Ann", "Lee", email, PASSWORD, confirm, "C-123", "998", "90", "1234567" };
		for (int i = 0; i < ids.length; i++) {
			((EditText) reg.findViewById(ids[i])).setText(texts[i]);
		}
	}

	private static void gender(RegisterPageActivity reg, int button) {
		reg.findViewById(R.id.llGender).performClick();
		// alert() is the gender dialog the click opened.
		alert().getButton(button).performClick();
		idle();
	}

	private static void date(RegisterPageActivity reg, int layout, int year, int month, int day) {
		reg.findViewById(layout).performClick();
		idle();
		DatePickerDialog dialog = (DatePickerDialog) ShadowDialog.getLatestDialog();
		// month is zero-based here, as in DatePicker.
		dialog.updateDate(year, month, day);
		dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		idle();
	}

	/** Opens the picker, types the search and taps the one row left; returns the rows shown before the search. */
	private static String pick(RegisterPageActivity reg, int layout, String search) throws Exception {
		reg.findViewById(layout).performClick();
		idle();
		View view = reg.getSupportFragmentManager().findFragmentByTag("fragment_edit_status").getView();
		ListView list = (ListView) view.findViewById(R.id.lvList);
		// Waits for the rows to load before recording them.
		waitUntil(() -> list.getCount() > 0);
		StringBuilder rows = new StringBuilder();
		for (int i = 0; i < list.getCount(); i++) {
			rows.append(i == 0 ? "" : ",").append(list.getItemAtPosition(i));
		}
		((EditText) view.findViewById(R.id.etSearch)).setText(search);
		// The search must leave exactly one row, or the tap at index 0 could pick the wrong item.
		waitUntil(() -> list.getCount() == 1);
		list.performItemClick(null, 0, 0);
		idle();
		// Maps each picker layout to the form field holding the chosen ParseObject; any other
		// layout is taken as position.
		String field = layout == R.id.llAirline ? "poAirline" : layout == R.id.llCountry ? "poCountry" : "poPosition";
		waitUntil(() -> field(reg, field) != null);
		return rows.toString();
	}

	/** The picked row's ParseObject arrives after the label; registerUser needs it. */
	private static Object field(Object owner, String name) throws Exception {
		// getDeclaredField searches only the runtime class, not its superclasses, and throws
		// NoSuchFieldException otherwise.
		Field field = owner.getClass().getDeclaredField(name);
		field.setAccessible(true);
		return field.get(owner);
	}

	/** Taps a gallery button and answers the chooser with the file; returns the crop request, if a crop app took it. */
	private static Intent gallery(RegisterPageActivity reg, int button, File file, boolean cropApp) {
		reg.findViewById(button).performClick();
		Intent chooser = nextStarted(reg);
		// With checking on, starting an intent that nothing resolves fails, so cropApp false makes
		// the crop request fail and the form shows its toast.
		shadowOf(RuntimeEnvironment.getApplication()).checkActivities(!cropApp);
		shadowOf(reg).receiveResult(chooser, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(file)));
		// Checking is turned off again so later starts are only recorded.
		shadowOf(RuntimeEnvironment.getApplication()).checkActivities(false);
		// Returns the crop request when a crop app took it, or null when nothing was started.
		return nextStarted(reg);
	}

	private static File jpeg(String name) throws Exception {
		return jpeg(new File(RuntimeEnvironment.getApplication().getFilesDir(), name));
	}

	private static File jpeg(File file) throws Exception {
		// A small 60 by 40 JPEG, far under the form's 1 MB limit.
		Bitmap bitmap = Bitmap.createBitmap(60, 40, Bitmap.Config.ARGB_8888);
		bitmap.eraseColor(0xFF996633);
		try (FileOutputStream out = new FileOutputStream(file)) {
			bitmap.compress(Bitmap.CompressFormat.JPEG, 90, out);
		}
		return file;
	}

	/** Taps Register; the form's refusal is a toast and no Terms screen. */
	private static String refused(RegisterPageActivity reg) {
		reg.findViewById(R.id.btnRegister).performClick();
		// A refused form starts no Terms screen, so the toast is the only outcome.
		assertNull(nextStarted(reg));
		return ShadowToast.getTextOfLatestToast();
	}

	/** Taps Register, accepts the terms and waits for the sign-up's dialog. */
	private static void signUp(RegisterPageActivity reg) throws Exception {
		reg.findViewById(R.id.btnRegister).performClick();
		Intent request = nextStarted(reg);
		TermsActivity terms = start(TermsActivity.class, request);
		// The Terms screen must show the bundled HTML asset.
		assertEquals("file:///android_asset/TermsConditions.html", shadowOf((WebView) terms.findViewById(R.id.wvTerms)).getLastLoadedUrl());
		terms.findViewById(R.id.btnTerms).performClick();
		assertTrue(terms.isFinishing());
		// TermsActivity's own result code goes back to the form, which then runs the sign-up.
		shadowOf(reg).receiveResult(request, shadowOf(terms).getResultCode(), null);
		// Sign-up talks to the server, so the test waits until its dialog shows.
		waitUntil(() -> alert() != null && alert().isShowing());
	}

	private static JSONObject user(String username) throws Exception {
		String where = URLEncoder.encode("{\"username\":\"" + username + "\"}", "UTF-8");
		return rest("GET", "/users?where=" + where, null).getJSONArray("results").getJSONObject(0);
	}

	private static String id(JSONObject row, String key) throws Exception {
		return row.getJSONObject(key).getString("objectId");
	}

	/** The verification link in the newest mail the server's mail stand-in wrote to that address. */
	private static String verifyLink(String email) throws Exception {
		// A one-slot array lets the lambda hand the link out.
		String[] link = new String[1];
		waitUntil(() -> {
			// Mail files end in "-" plus the address plus ".txt"; a null listing, as when the
			// directory is missing, counts as no mail yet.
			File[] mails = MAILS.listFiles((dir, name) -> name.endsWith("-" + email + ".txt"));
			for (File mail : mails == null ? new File[0] : mails) {
				for (String line : Files.readAllLines(mail.toPath())) {
					// The last matching line found wins; the wait repeats until some mail holds
					// the link.
					if (line.contains("/verify_email?token=")) {
						link[0] = line.trim();
					}
				}
			}
			return link[0] != null;
		});
		return link[0];
	}
}
