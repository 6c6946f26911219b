/*
 * Logs in through LoginPageActivity and checks the three outcomes: a verified user reaches the
 * five-tab main screen, an unverified user is refused and logged out, and a wrong password shows
 * an error alert.
 */
package uz.eventagrate.jac;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import android.support.v4.app.FragmentTabHost;
import android.widget.EditText;

import com.parse.ParseUser;

import org.junit.Test;

public class LoginPageActivityTest extends ServerTest {

	private LoginPageActivity logInWith(String username, String password) throws Exception {
		final LoginPageActivity activity = start(LoginPageActivity.class, intent(LoginPageActivity.class));
		((EditText) activity.findViewById(R.id.etUsername)).setText(" " + username.toUpperCase() + " ");
		((EditText) activity.findViewById(R.id.etPassword)).setText(password);
		activity.findViewById(R.id.btnLogin).performClick();
		// Success finishes the activity and failure shows an alert, so waiting for either one
		// covers all three tests.
		waitUntil(() -> activity.isFinishing() || alert() != null);
		return activity;
	}

	@Test
	public void aVerifiedUserReachesTheMainScreenWithItsFiveTabs() throws Exception {
		String name = newUser(true, "");
		LoginPageActivity login = logInWith(name, PASSWORD);
		assertEquals(name, ParseUser.getCurrentUser().getUsername());
		// The intent the login screen started is used to open the main screen.
		MainPageActivity main = start(MainPageActivity.class, nextStarted(login));
		FragmentTabHost tabs = (FragmentTabHost) main.findViewById(android.R.id.tabhost);
		assertEquals(5, tabs.getTabWidget().getTabCount());
		// The main screen opens on its home tab.
		assertEquals("home", tabs.getCurrentTabTag());
	}

	@Test
	public void anUnverifiedUserIsRefusedAndLoggedOut() throws Exception {
		String name = newUser(false, "");
		LoginPageActivity login = logInWith(name, PASSWORD);
		assertEquals("You must verify your email before logging in. Please check your inbox.", alertText());
		// A refused user is logged out again and no screen is started.
		assertNull(ParseUser.getCurrentUser());
		assertNull(nextStarted(login));
	}

	@Test
	public void aWrongPasswordGetsTheCodesMessage() throws Exception {
		LoginPageActivity login = logInWith(newUser(true, ""), "wrong");
		assertEquals("Wrong username or password!", alertText());
		assertNull(ParseUser.getCurrentUser());
		assertNull(nextStarted(login));
	}
}
