/*
 * Runs the app as a JUnit test under Robolectric, one activity at a time. For each activity it
 * builds the class named by the current intent, lets the main looper run, and saves a picture and
 * the visible texts. It then ends any splash video and either follows the next activity the app
 * started or clicks the next requested view. The run stops after 20 activities, or when nothing
 * started and no requested view is found.
 */
package uz.eventagrate.jac;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;
import android.widget.VideoView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;
import java.time.Duration;
import java.util.ArrayDeque;
import java.util.Arrays;
import java.util.Deque;

/**
 * The host's part of starting the app, as Android does it: launches the manifest's LAUNCHER
 * activity, lets the splash video end, follows each activity the app starts, and saves a PNG of
 * each screen under target/screens/ with the texts it shows. The user's taps, if any, come from
 * -Djac.taps=idName,idName and go to the first screen that holds that id once nothing else starts.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AppHost {

	@Test
	public void run() throws Exception {
		Application app = RuntimeEnvironment.getApplication();
		// Splitting an unset property gives one empty string, which remove drops so the deque
		// starts empty; for example "btnLogin,btnRegister" gives two taps, taken in that order.
		Deque<String> taps = new ArrayDeque<String>(Arrays.asList(System.getProperty("jac.taps", "").split(",")));
		taps.remove("");
		// Null when the package has no LAUNCHER activity, in which case the loop below never runs.
		Intent next = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
		File dir = new File("target/screens");
		dir.mkdirs();
		int shot = 0;
		// The limit of 20 ends the run even if activities keep starting one another.
		for (int screen = 1; next != null && screen <= 20; screen++) {
			// setup drives the activity through create, start and resume, and passing the intent
			// lets the activity read its extras.
			Activity activity = Robolectric.buildActivity(
					Class.forName(next.getComponent().getClassName()).asSubclass(Activity.class), next).setup().get();
			// Cleared so the inner loop repeats until an activity start is seen or no tap applies.
			next = null;
			while (next == null) {
				settle(3000);
				// The shot counter runs across all screens, so a state taken again after a tap
				// that started nothing gets a new number, e.g. "3-LoginPageActivity".
				String name = ++shot + "-" + activity.getClass().getSimpleName();
				save(activity, new File(dir, name + ".png"));
				System.out.println("== " + name);
				printTexts(activity.getWindow().getDecorView());
				VideoView video = find(activity.getWindow().getDecorView(), VideoView.class);
				if (video != null && shadowOf(video).getOnCompletionListener() != null) {
					// the video has played to its end
					shadowOf(video).getOnCompletionListener().onCompletion(null);
				}
				// Takes the oldest intent passed to startActivity that has not been read yet, or
				// null if there is none.
				next = shadowOf(app).getNextStartedActivity();
				if (next == null) {
					// getIdentifier returns 0 for an unknown name, so the view stays null and the
					// break ends both loops, because next is still null.
					int id = taps.isEmpty() ? 0 : activity.getResources().getIdentifier(taps.peek(), "id", app.getPackageName());
					View view = id == 0 ? null : activity.findViewById(id);
					if (view == null) {
						break;
					}
					// The tap is used up only once its view exists on this screen.
					taps.poll();
					System.out.println("-- tap " + activity.getResources().getResourceEntryName(id));
					view.performClick();
					settle(500);
					// If this is still null, the inner loop photographs the same activity again.
					next = shadowOf(app).getNextStartedActivity();
				}
			}
		}
	}

	/**
	 * Each pass moves the main looper's clock forward by 50 ms and then sleeps for real, so work
	 * from other threads can post back. With 3000 ms there are at most 150 passes, so the looper
	 * moves at most 7500 ms.
	 */
	private static void settle(long millis) throws InterruptedException {
		long end = System.currentTimeMillis() + millis;
		while (System.currentTimeMillis() < end) {
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
			Thread.sleep(20);
		}
	}

	private static void save(Activity activity, File file) throws Exception {
		View root = activity.getWindow().getDecorView();
		// Math.max keeps both sides at least 1, because createBitmap rejects a zero width or
		// height from a view that has not been laid out.
		Bitmap bitmap = Bitmap.createBitmap(Math.max(1, root.getWidth()), Math.max(1, root.getHeight()), Bitmap.Config.ARGB_8888);
		root.draw(new Canvas(bitmap));
		FileOutputStream out = new FileOutputStream(file);
		bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
		out.close();
	}

	/**
	 * Skips a whole subtree that is not VISIBLE. Buttons are TextViews, so their labels print too,
	 * in depth-first order.
	 */
	private static void printTexts(View view) {
		if (view.getVisibility() != View.VISIBLE) {
			return;
		}
		if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
			System.out.println("   " + ((TextView) view).getText());
		}
		if (view instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
				printTexts(((ViewGroup) view).getChildAt(i));
			}
		}
	}

	/**
	 * Depth-first search that checks the root itself first and returns the first match, or null if
	 * there is none.
	 */
	private static <T extends View> T find(View view, Class<T> type) {
		if (type.isInstance(view)) {
			return type.cast(view);
		}
		if (view instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
				T found = find(((ViewGroup) view).getChildAt(i), type);
				if (found != null) {
					return found;
				}
			}
		}
		return null;
	}
}
