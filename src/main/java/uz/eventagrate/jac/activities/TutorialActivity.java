/*
 * A shared-preferences flag, true when absent, decides whether the tutorial shows. The button
 * steps through the flipper's pages, becomes "Start" on the last one, and on the last page clears
 * the flag and hands on.
 */
package uz.eventagrate.jac.activities;

import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.view.View;
import android.widget.Button;
import android.widget.ViewFlipper;

import com.parse.ParseUser;

import uz.eventagrate.jac.LoginPageActivity;
import uz.eventagrate.jac.MainPageActivity;
import uz.eventagrate.jac.R;
import uz.eventagrate.jac.helpers.Constants;

/**
 * Tutorial pages on the first launch only; then hands on to the main page for a verified user,
 * else to the log-in page.
 */
public class TutorialActivity extends FragmentActivity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		final SharedPreferences prefs = getSharedPreferences(Constants.PREFS, MODE_PRIVATE);
		// Once the flag is false no layout is set; the activity only routes on and finishes.
		if (!prefs.getBoolean(Constants.IS_FIRST_LAUNCH, true)) {
			handOn();
			return;
		}
		setContentView(R.layout.tutorial_layout);
		final ViewFlipper vfTutorial = (ViewFlipper) findViewById(R.id.vfTutorial);
		final Button btnStart = (Button) findViewById(R.id.btnStart);
		btnStart.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// With three pages: a press on page 0 shows page 1, the next shows page 2 and
				// relabels the button, and a third press goes to the else branch.
				if (vfTutorial.getDisplayedChild() < vfTutorial.getChildCount() - 1) {
					vfTutorial.showNext();
					if (vfTutorial.getDisplayedChild() == vfTutorial.getChildCount() - 1)
						btnStart.setText("Start");
				} else {
					// The flag is saved only here, so leaving part-way through shows the tutorial
					// again on the next launch.
					prefs.edit().putBoolean(Constants.IS_FIRST_LAUNCH, false).apply();
					handOn();
				}
			}
		});
	}

	private void handOn() {
		ParseUser user = ParseUser.getCurrentUser();
		// Uses the locally cached user; a cached but unverified user goes to log-in.
		if (user != null && user.getBoolean(Constants.EMAIL_VERIFIED))
			startActivity(new Intent(this, MainPageActivity.class));
		else
			startActivity(new Intent(this, LoginPageActivity.class));
		// Finishing removes this screen from the back stack whichever page opens next.
		finish();
	}
}
