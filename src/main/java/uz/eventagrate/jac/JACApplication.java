package uz.eventagrate.jac;

import android.app.Application;

import com.parse.Parse;
import com.parse.ParseInstallation;

/**
 * Connects to the Parse server named in the string resources before any screen runs.
 * No local datastore: the screens use query cache policies, which it would forbid.
 */
public class JACApplication extends Application {

	@Override
	public void onCreate() {
		super.onCreate();
		// Application.onCreate runs before any activity, so every screen's Parse call finds it set
		// up.
		Parse.initialize(new Parse.Configuration.Builder(this)
				.applicationId(getString(R.string.parse_app_id))
				.clientKey(getString(R.string.parse_client_key))
				.server(getString(R.string.parse_server_url))
				.build());
		// Not awaited; a failed save is not reported here.
		ParseInstallation.getCurrentInstallation().saveInBackground();
	}
}
