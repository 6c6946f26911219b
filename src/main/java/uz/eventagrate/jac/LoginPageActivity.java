/*
 * Logs a user in through Parse in the background and shows the Parse error codes as readable
 * warnings. A user whose e-mail is not verified is logged out again; any other user goes to the
 * main page. The register button opens the registration screen, and this screen stays underneath
 * it.
 */
package uz.eventagrate.jac;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;

import com.parse.LogInCallback;
import com.parse.ParseException;
import com.parse.ParseUser;

import uz.eventagrate.jac.helpers.FontsHelper;
import uz.eventagrate.jac.helpers.Utils;

/**
 * Log-in screen; only users whose e-mail is verified get into the app.
 */
public class LoginPageActivity extends FragmentActivity {
	private EditText etUsername;
	private EditText etPassword;
	/**
	 * Kept in a field so the log-in callback can dismiss the dialog that logIn opened.
	 */
	private ProgressDialog progressDialog;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.login_page_layout);

		etUsername = (EditText) findViewById(R.id.etUsername);
		etPassword = (EditText) findViewById(R.id.etPassword);
		Button btnLogin = (Button) findViewById(R.id.btnLogin);
		Button btnRegister = (Button) findViewById(R.id.btnRegister);

		FontsHelper fontsHelper = new FontsHelper(this);
		etUsername.setTypeface(fontsHelper.getLight());
		etPassword.setTypeface(fontsHelper.getLight());
		btnLogin.setTypeface(fontsHelper.getLight());
		btnRegister.setTypeface(fontsHelper.getLight());

		btnLogin.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				logIn();
			}
		});
		btnRegister.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				startActivity(new Intent(LoginPageActivity.this, RegisterPageActivity.class));
			}
		});
	}

	private void logIn() {
		// Shown before the request; the callback dismisses it first, whatever the outcome.
		progressDialog = Utils.showProgressDialog(this);
		// Usernames are stored trimmed and lower-cased at registration.
		ParseUser.logInInBackground(etUsername.getText().toString().trim().toLowerCase(),
				etPassword.getText().toString(), new LogInCallback() {
			// The password is sent as typed, without trimming.
			@Override
			public void done(ParseUser user, ParseException ex) {
				Utils.dismissProgressDialog(progressDialog);
				if (ex != null) {
					String codeError;
					// Parse reports wrong credentials as OBJECT_NOT_FOUND; any other code shows
					// the server's own message.
					switch (ex.getCode()) {
					case ParseException.CONNECTION_FAILED:
						codeError = "Error with internet connection, please try again";
						break;
					case ParseException.OBJECT_NOT_FOUND:
						codeError = "Wrong username or password!";
						break;
					default:
						codeError = ex.getMessage();
					}
					showWarning(codeError);
				} else if (!user.getBoolean("emailVerified")) {
					// logInInBackground has already stored this user as the current user, so
					// logging out stops the next launch from treating them as signed in.
					ParseUser.logOut();
					showWarning("You must verify your email before logging in. Please check your inbox.");
				} else {
					startActivity(new Intent(LoginPageActivity.this, MainPageActivity.class));
					// Finishing removes the log-in screen, so Back from the main page leaves the
					// app.
					finish();
				}
			}
		});
	}

	private void showWarning(String message) {
		// With a null listener the Ok button only closes the dialog.
		new AlertDialog.Builder(this).setTitle("Warning").setMessage(message)
				.setPositiveButton("Ok", null).show();
	}
}
