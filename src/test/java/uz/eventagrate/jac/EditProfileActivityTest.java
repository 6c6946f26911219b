/*
 * Edits a profile end to end through EditProfileActivity: airline and position pickers, card
 * expiry date, ID image, profile picture, toggles, status and password. The test then saves and
 * reads the stored user back over REST. The gallery and the crop step are simulated by answering
 * the intents the activity starts with results. busy() waits for the progress dialogs shown while
 * images upload. Profile-tab helpers come from ProfileTabTest.
 */
package uz.eventagrate.jac;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.DatePickerDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Looper;
import android.provider.MediaStore;
import android.widget.EditText;
import android.widget.ListView;

import com.parse.ParseUser;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;

import uz.eventagrate.jac.activities.EditProfileActivity;

/** Profile editing (EditProfileActivity), opened from the profile tab. */
public class EditProfileActivityTest extends ServerTest {

	/** Writes a small JPEG to the file, or a new temporary one when null. */
	private static File jpeg(File file) throws Exception {
		File f = file != null ? file : File.createTempFile("pick", ".jpg");
		// A 300×300 bitmap filled with one colour and saved as JPEG at quality 90 gives a real,
		// decodable image that stays small.
		Bitmap bitmap = Bitmap.createBitmap(300, 300, Bitmap.Config.ARGB_8888);
		bitmap.eraseColor(0xFF884422);
		try (FileOutputStream out = new FileOutputStream(f)) {
			bitmap.compress(Bitmap.CompressFormat.JPEG, 90, out);
		}
		return f;
	}

	private static boolean busy() {
		// Dialogs that were shown and then dismissed are still listed, so only one that is still
		// showing counts as busy.
		for (Dialog dialog : ShadowDialog.getShownDialogs()) {
			if (dialog instanceof ProgressDialog && dialog.isShowing()) return true;
		}
		return false;
	}

	/** The gallery, started by the activity, hands back the file. */
	private static void galleryGives(Activity a, File file) {
		// nextStarted takes the intent the activity most recently started, so the result answers
		// that gallery request with the file's Uri.
		shadowOf(a).receiveResult(nextStarted(a), Activity.RESULT_OK, new Intent().setData(Uri.fromFile(file)));
	}

	private static void pick(EditProfileActivity edit, int row, String name) throws Exception {
		edit.findViewById(row).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		// The row click shows a list fragment under the tag fragment_edit_status, whose list is
		// loaded asynchronously.
		ListView list = (ListView) edit.getSupportFragmentManager().findFragmentByTag("fragment_edit_status").getView().findViewById(R.id.lvList);
		waitUntil(() -> list.getCount() > 1);
		for (int i = 0; i < list.getCount(); i++) {
			// Each entry is compared by equals. If the name is missing, nothing is clicked, and
			// the later assertions on the row's text fail.
			if (name.equals(list.getItemAtPosition(i))) list.performItemClick(null, i, i);
		}
	}

	private static JSONObject stored(String username) throws Exception {
		return rest("GET", "/users/" + userId(username), null);
	}

	@Test
	public void saveWritesEveryChangeToTheUser() throws Exception {
		String name = newUser(true, "\"Verified\":true");
		// The saved location is Tokyo while the device is in London, so the weather and time shown
		// come from the saved city.
		ProfileTabTest.prefs().edit().putString("latlng", "35.6762,139.6503").putString("city", "Tokyo").commit();
		deviceAt(51.5074, -0.1278);
		MainPageActivity main = ProfileTabTest.tab(name);
		main.findViewById(R.id.btnEditProfile).performClick();
		EditProfileActivity edit = start(EditProfileActivity.class, nextStarted(main));
		ProfileTabTest.showsWeather(edit, "Tokyo", "19°");
		ProfileTabTest.showsTimeIn(edit, "Asia/Tokyo");
		waitUntil(() -> text(edit, R.id.tvAirline).equals("ALL") && text(edit, R.id.tvPosition).equals("ALL"));
		pick(edit, R.id.llAirline, "Emirates");
		pick(edit, R.id.llPosition, "Purser");
		assertEquals("Emirates Purser", text(edit, R.id.tvAirline) + " " + text(edit, R.id.tvPosition));

		edit.findViewById(R.id.llExpDate).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		DatePickerDialog date = (DatePickerDialog) ShadowDialog.getLatestDialog();
		// DatePicker months are zero-based, so (2031, 2, 5) is 5 March 2031, shown as 2031-03-05.
		date.updateDate(2031, 2, 5);
		date.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals("2031-03-05", text(edit, R.id.tvExpDate));

		edit.findViewById(R.id.btnIDGallery).performClick();
		galleryGives(edit, jpeg(null));
		waitUntil(() -> !busy());
		edit.findViewById(R.id.llImage).performClick();
		// The neutral button of the picture dialog opens the gallery. For the profile picture, the
		// gallery result leads on to a crop.
		alert().getButton(DialogInterface.BUTTON_NEUTRAL).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		galleryGives(edit, jpeg(null));
		Intent crop = nextStarted(edit);
		assertEquals("com.android.camera.action.CROP", crop.getAction());
		// The crop result carries no data, so the cropped image is written to the EXTRA_OUTPUT
		// path that the activity then reads.
		jpeg(new File(((Uri) crop.getParcelableExtra(MediaStore.EXTRA_OUTPUT)).getPath()));
		shadowOf(edit).receiveResult(crop, Activity.RESULT_OK, null);
		waitUntil(() -> !busy());

		edit.findViewById(R.id.tbLocation).performClick();
		edit.findViewById(R.id.tbNotification).performClick();
		ProfileTabTest.editStatus(edit, "Crew rest", DialogInterface.BUTTON_POSITIVE);
		waitUntil(() -> !busy());
		// The password dialog reuses the etNewStatus field for the new password.
		edit.findViewById(R.id.btnChangePassword).performClick();
		((EditText) alert().findViewById(R.id.etNewStatus)).setText("newpass1");
		alert().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		waitUntil(() -> "Password was changed successfully".equals(ShadowToast.getTextOfLatestToast()));

		edit.findViewById(R.id.btnSaveChanges).performClick();
		waitUntil(edit::isFinishing);
		assertEquals("Changes saved", ShadowToast.getTextOfLatestToast());
		JSONObject user = stored(name);
		assertEquals(seeded("Airline", "Emirates"), user.getJSONObject("AllowedAirline").getString("objectId"));
		assertEquals(seeded("Position", "Purser"), user.getJSONObject("AllowedPosition").getString("objectId"));
		assertEquals("2031-03-05T00:00:00.000Z", user.getJSONObject("CardExpiryDate").getString("iso"));
		// The user was seeded as Verified. After a new ID image and expiry date are saved,
		// Verified reads false; the next test keeps it true when neither is accepted.
		assertFalse(user.getBoolean("Verified"));
		assertFalse(user.getBoolean("AllowsLocation"));
		assertTrue(user.getBoolean("AllowsPush"));
		assertEquals("Crew rest", user.getString("Status"));
		// All three stored files must differ from the seeded photo, so the ID image, the cropped
		// picture and its thumbnail were each uploaded.
		String old = new JSONObject(photo()).getString("name");
		for (String file : new String[] { "IDImage", "ProfilePic", "thumb" }) {
			assertNotEquals(old, user.getJSONObject(file).getString("name"));
		}
		ParseUser.logOut();
		// Throws if the password change did not reach the server.
		ParseUser.logIn(name, "newpass1");
	}

	@Test
	public void withoutANewDateTheCardStaysAndAPictureOf1237500BytesIsRefused() throws Exception {
		String name = newUser(true, "\"Verified\":true");
		logIn(name);
		EditProfileActivity edit = start(EditProfileActivity.class, intent(EditProfileActivity.class));
		File big = File.createTempFile("big", ".jpg");
		try (FileOutputStream out = new FileOutputStream(big)) {
			// Only the size matters here: 1237500 zero bytes exceed the limit without being a
			// valid image.
			out.write(new byte[1237500]);
		}
		edit.findViewById(R.id.btnIDGallery).performClick();
		galleryGives(edit, big);
		assertEquals("File size more than 1Mb . Please choose another file", ShadowToast.getTextOfLatestToast());
		edit.findViewById(R.id.btnSaveChanges).performClick();
		waitUntil(edit::isFinishing);
		JSONObject user = stored(name);
		assertTrue(user.getBoolean("Verified"));
		// With no new date picked, the seeded expiry, the ID image and the Verified flag all stay
		// as stored.
		assertEquals("2036-01-01T00:00:00.000Z", user.getJSONObject("CardExpiryDate").getString("iso"));
		assertEquals(new JSONObject(photo()).getString("name"), user.getJSONObject("IDImage").getString("name"));
	}

	@Test
	public void aGalleryPictureIsCroppedAlsoWhenTheScreenWasRecreatedWhileTheGalleryWasOpen() throws Exception {
		logIn(newUser(true, ""));
		ActivityController<EditProfileActivity> screen = Robolectric.buildActivity(EditProfileActivity.class, intent(EditProfileActivity.class)).setup();
		screen.get().findViewById(R.id.llImage).performClick();
		alert().getButton(DialogInterface.BUTTON_NEUTRAL).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		Intent gallery = nextStarted(screen.get());
		// The activity is recreated while the gallery is still open. The result reaches the new
		// instance, which must still start the crop.
		EditProfileActivity edit = screen.recreate().get();
		shadowOf(edit).receiveResult(gallery, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(jpeg(null))));
		assertEquals("com.android.camera.action.CROP", nextStarted(edit).getAction());
	}
}
