/*
 * Hosts the app's five-tab main screen and times interstitial ads. onCreate links the push
 * installation to the current user and stores the user's location. It builds the tabs with badge
 * counts from Utils, watches the "prefs" store for badge changes, and starts the location service.
 * Ad timing is shared through a "pause_time" value in this activity's own preferences. onResume
 * fetches the remote delays, initAd works out the remaining wait from that timestamp, and
 * CountDownRunner requests an ad, which onAdLoaded shows unless the activity has paused since.
 */
package uz.eventagrate.jac;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentTabHost;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.HorizontalScrollView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TabHost;
import android.widget.TextView;

import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.InterstitialAd;
import com.parse.ConfigCallback;
import com.parse.ParseConfig;
import com.parse.ParseException;
import com.parse.ParseGeoPoint;
import com.parse.ParseInstallation;
import com.parse.ParseUser;
import com.parse.SaveCallback;

import java.util.Timer;

import uz.eventagrate.jac.helpers.FontsHelper;
import uz.eventagrate.jac.helpers.LocationRefreshService;
import uz.eventagrate.jac.helpers.Utils;
import uz.eventagrate.jac.tabfragments.ChatPageFragment;
import uz.eventagrate.jac.tabfragments.HomePageFragment;
import uz.eventagrate.jac.tabfragments.NewsPageFragment;
import uz.eventagrate.jac.tabfragments.PartnersPageFragment;
import uz.eventagrate.jac.tabfragments.UsersPageFragment;

public class MainPageActivity extends FragmentActivity {
	private static final String AD_UNIT_ID = "ca-app-pub-0000000000000000/0000000000";
	/**
	 * Milliseconds to wait before the first ad. onResume overwrites it from the remote key
	 * AdAfterStartTime, and because it is static the last fetched value carries over to later
	 * instances in the same process.
	 */
	private static long WAIT_TIME = 30 * 1000;
	/**
	 * Milliseconds between later ads, overwritten from the remote key AdInterval.
	 */
	private static long PERIODIC_TIME = 5 * 60 * 1000;
	private HorizontalScrollView hsScrollTabs;
	private ImageView ivIcon;
	private TextView tvTitle, tvBadge, tvChatBadge, tvNewsBadge;
	private FragmentTabHost mTabHost;
	private SharedPreferences.OnSharedPreferenceChangeListener listener;
	private AdRequest adRequest;
	private InterstitialAd interstitial;
	/**
	 * Stays true until showAds runs once, and decides whether initAd counts down WAIT_TIME or
	 * PERIODIC_TIME.
	 */
	private boolean isFirst = true;
	/**
	 * Checked both before an ad is requested and when one finishes loading, so a load started
	 * before a pause is not shown.
	 */
	private boolean interstitialCanceled = false;
	private Thread myThread;
	/**
	 * One shared instance, so initAd can cancel a pending post with removeCallbacks before posting
	 * it again.
	 */
	private Runnable myRunnableThread = new CountDownRunner();
	private Handler adsHandler = new Handler();
	private Timer waitTimer;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.main_activity_layout);

		// Stamping creation time here makes the first ad wait WAIT_TIME counted from when the
		// screen opened, not from each resume.
		long pauseTime = System.currentTimeMillis();
		getPreferences(Activity.MODE_PRIVATE).edit()
				.putLong("pause_time", pauseTime).commit();

		ParseInstallation installation = ParseInstallation
				.getCurrentInstallation();
		// The current user is used here and below without a check, so this activity expects a
		// signed-in user.
		installation.put("user", ParseUser.getCurrentUser());

		installation.saveInBackground(new SaveCallback() {

			@Override
			public void done(ParseException ex) {
				if (ex == null) {
					Log.i("JAC", "Installation successfully saved");
				} else {
					Log.i("JAC", ex.getMessage());
					ex.printStackTrace();
				}

			}
		});
		ParseUser user = ParseUser.getCurrentUser();
		ParseGeoPoint location = Utils.getCurrentGeoPoint(this);
		// Location is saved only when one is available; a null leaves the stored value untouched.
		if (location != null) {
			user.put("Location", location);
			user.saveInBackground();
		}

		user.getBoolean("AllowsLocation");
		hsScrollTabs = (HorizontalScrollView) findViewById(R.id.hsScrollTabs);
		mTabHost = (FragmentTabHost) findViewById(android.R.id.tabhost);
		// setup must run before any addTab; realtabcontent is the container the tab fragments go
		// into.
		mTabHost.setup(this, getSupportFragmentManager(), R.id.realtabcontent);

		// The order of these tabs fixes their indexes 0 to 4, which the switch cases in
		// setTabColor and setCurrentTab(2) rely on. Only Chat and News get live counts, and a
		// count of "0" hides the badge.
		mTabHost.addTab(
				mTabHost.newTabSpec("chat").setIndicator(
						prepareTabView(R.drawable.tab_chat_icnnormal, "Chat",
								String.valueOf(Utils.getChatBadgeCount(this)))),
				ChatPageFragment.class, null);
		mTabHost.addTab(
				mTabHost.newTabSpec("community").setIndicator(
						prepareTabView(R.drawable.tab_comunity_icnnormal,
								"Community", "0")), UsersPageFragment.class,
				null);
		mTabHost.addTab(
				mTabHost.newTabSpec("home").setIndicator(
						prepareTabView(R.drawable.tab_profile_icnnormal,
								"Profile", "0")), HomePageFragment.class, null);
		mTabHost.addTab(
				mTabHost.newTabSpec("jac_partners").setIndicator(
						prepareTabView(R.drawable.tab_partners_icnnormal,
								"JAC Partners", "0")),
				PartnersPageFragment.class, null);
		mTabHost.addTab(
				mTabHost.newTabSpec("news").setIndicator(
						prepareTabView(R.drawable.news_icn_normal, "News",
								String.valueOf(Utils.getNewsBadgeCount(this)))),
				NewsPageFragment.class, null);

		setTabColor(mTabHost);

		mTabHost.setOnTabChangedListener(new TabHost.OnTabChangeListener() {
			@Override
			public void onTabChanged(String tabId) {
				setTabColor(mTabHost);
				hideKeyboard();

			}
		});

		// Updates the badges when other code writes new counts into "prefs". It is kept in a field
		// because SharedPreferences holds registered listeners only weakly.
		listener = new SharedPreferences.OnSharedPreferenceChangeListener() {
			@Override
			public void onSharedPreferenceChanged(SharedPreferences prefs,
					String key) {
				if (key == "badge_chat_count"
						|| key == "badge_request_count") {
					updateBadge(Utils.getChatBadgeCount(MainPageActivity.this));
				} else if (key == "badge_news_count") {
					updateNewsBadge(Utils.getNewsBadgeCount(MainPageActivity.this));
				}
			}
		};
		getSharedPreferences("prefs", Context.MODE_PRIVATE).registerOnSharedPreferenceChangeListener(listener);


		// Opens on the Profile tab, index 2.
		mTabHost.setCurrentTab(2);

		// Create the interstitial
		interstitial = new InterstitialAd(this);
		interstitial.setAdUnitId(AD_UNIT_ID);

		// Show the ad once loaded and remember when the last attempt ended
		interstitial.setAdListener(new AdListener() {
			@Override
			public void onAdLoaded() {
				if (!interstitialCanceled)
					interstitial.show();
			}

			@Override
			public void onAdFailedToLoad(int errorCode) {
				Log.d("JAC", "Faled to load ads with code: " + errorCode);
				long pauseTime = System.currentTimeMillis();
				getPreferences(Activity.MODE_PRIVATE).edit()
						.putLong("pause_time", pauseTime).commit();
			}

			@Override
			public void onAdClosed() {
				// Closing an ad restarts the interval count from this moment.
				long pauseTime = System.currentTimeMillis();
				getPreferences(Activity.MODE_PRIVATE).edit()
						.putLong("pause_time", pauseTime).commit();
				super.onAdClosed();
			}

		});

		// Stopped in onDestroy, so the service runs for as long as this activity exists.
		startService(new Intent(this, LocationRefreshService.class));
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		stopService(new Intent(this, LocationRefreshService.class));
	}

	// Requests an interstitial; it is shown from onAdLoaded
	private void showAds() {
		interstitial.loadAd(new AdRequest.Builder().build());
		// After the first request, initAd counts down PERIODIC_TIME instead of WAIT_TIME.
		isFirst = false;
	}

	// Keep loaded ads from being shown while paused
	@Override
	public void onPause() {
		// The pending runnable stays posted; CountDownRunner sees this flag and skips the request.
		interstitialCanceled = true;
		Log.i("JAC", "Main Activity on pause");
		myThread = null;
		super.onPause();
	}

	// Refresh ad timing from the remote config and reschedule the ad
	@Override
	public void onResume() {
		interstitialCanceled = false;
		Log.i("JAC", "Main Activity on resume");
		// The config is fetched on every resume. initAd runs even if the fetch fails, and then it
		// uses the previous delays.
		ParseConfig.getInBackground(new ConfigCallback() {

			@Override
			public void done(ParseConfig config, ParseException ex) {
				if (ex == null) {
					// Config values are in seconds, so an AdInterval of 300 gives 300000 ms. A key
					// absent from the config reads as 0, which makes the ad due at once.
					WAIT_TIME = config.getLong("AdAfterStartTime") * 1000;
					PERIODIC_TIME = config.getLong("AdInterval") * 1000;
				}
				initAd();
			}
		});
		super.onResume();
	}

	/**
	 * Example: if PERIODIC_TIME is 300000, isFirst is false and the last ad closed 120000 ms ago,
	 * the delay is 180000. If 400000 ms have passed, the delay is negative and the runnable is
	 * posted at once.
	 */
	protected void initAd() {
		long pauseTime = getPreferences(Activity.MODE_PRIVATE).getLong(
				"pause_time", 0);

		long delay = 0;
		if (pauseTime == 0) {
			delay = WAIT_TIME;
		} else if (isFirst) {
			delay = WAIT_TIME - (System.currentTimeMillis() - pauseTime);
		} else {
			delay = PERIODIC_TIME - (System.currentTimeMillis() - pauseTime);
		}

		Log.d("JAC", "delay: " + delay);
		// Removing the runnable first keeps at most one ad request pending, however often onResume
		// runs.
		adsHandler.removeCallbacks(myRunnableThread);
		if (delay > 0)
			adsHandler.postDelayed(myRunnableThread, delay);
		else
			adsHandler.post(myRunnableThread);
	}

	/**
	 * Inflates one tab indicator. The badge is hidden only when count is exactly "0". The Chat and
	 * News badge views are kept by matching the title text, so the badge update methods need those
	 * exact titles. ivIcon, tvTitle and tvBadge are overwritten on each call, so they end up
	 * pointing at the last tab built.
	 */
	private View prepareTabView(int resId, String title, String count) {
		View view = LayoutInflater.from(this).inflate(R.layout.tab_layout,
				null);
		ivIcon = (ImageView) view.findViewById(R.id.ivIcon);
		tvTitle = (TextView) view.findViewById(R.id.tvTitle);
		tvBadge = (TextView) view.findViewById(R.id.tvBadge);

		tvBadge.setText(count);
		ivIcon.setImageResource(resId);
		tvTitle.setText(title);

		if (count.equals("0")) {
			tvBadge.setVisibility(View.INVISIBLE);
		} else {
			tvBadge.setVisibility(View.VISIBLE);
		}

		if (title.equals("Chat")) {
			tvChatBadge = (TextView) view.findViewById(R.id.tvBadge);
		} else if (title.equals("News")) {
			tvNewsBadge = (TextView) view.findViewById(R.id.tvBadge);
		}

		FontsHelper fontsHelper = new FontsHelper(this);
		tvTitle.setTypeface(fontsHelper.getRegular());
		tvBadge.setTypeface(fontsHelper.getRegular());

		return view;
	}

	/**
	 * Works in two passes. The first gives every tab its normal icon and hides its selector bar,
	 * and the second gives the current tab its pressed icon and shows its selector. The case
	 * numbers must follow the addTab order.
	 */
	public void setTabColor(TabHost tabhost) {
		int resId = 0;
		for (int i = 0; i < tabhost.getTabWidget().getChildCount(); i++) {
			resId = 0;
			switch (i) {
			case 0:
				resId = R.drawable.tab_chat_icnnormal;
				break;
			case 1:
				resId = R.drawable.tab_comunity_icnnormal;
				break;
			case 2:
				resId = R.drawable.tab_profile_icnnormal;
				break;
			case 3:
				resId = R.drawable.tab_partners_icnnormal;
				break;
			case 4:
				resId = R.drawable.news_icn_normal;
				break;
			}
			((LinearLayout) tabhost.getTabWidget().getChildAt(i)
					.findViewById(R.id.llSelector))
					.setVisibility(View.INVISIBLE);
			((ImageView) tabhost.getTabWidget().getChildAt(i)
					.findViewById(R.id.ivIcon)).setImageResource(resId);

		}
		resId = 0;
		switch (tabhost.getCurrentTab()) {
		case 0:
			resId = R.drawable.tab_chat_icnpressed;
			break;
		case 1:
			resId = R.drawable.tab_comunity_icnpressed;
			break;
		case 2:
			resId = R.drawable.tab_profile_icnpressed;
			break;
		case 3:
			resId = R.drawable.tab_partners_icnpressed;
			break;
		case 4:
			resId = R.drawable.news_icn_pressed;
			break;
		}
		((LinearLayout) tabhost.getTabWidget()
				.getChildAt(tabhost.getCurrentTab())
				.findViewById(R.id.llSelector)).setVisibility(View.VISIBLE);
		((ImageView) tabhost.getTabWidget().getChildAt(tabhost.getCurrentTab())
				.findViewById(R.id.ivIcon)).setImageResource(resId);

		// Scrolls the tab strip so the selected tab comes into view.
		focusOnView(hsScrollTabs, tabhost.getTabWidget().getChildAt(
				tabhost.getCurrentTab()));

	}

	/**
	 * Posted so the tab's position is read after pending layout work. Example: a tab with left
	 * 400, right 600 and width 200 gives 500 − 400 = 100, which scrolls its centre to two tab
	 * widths from the strip's left edge.
	 */
	private final void focusOnView(final HorizontalScrollView sv, final View v) {
		new Handler().post(new Runnable() {
			@Override
			public void run() {
				int vLeft = v.getLeft();
				int vRight = v.getRight();
				int width = v.getWidth();
				sv.smoothScrollTo((vLeft + vRight) / 2 - width * 2, 0);
			}
		});
	}

	/**
	 * Shows the count and hides the badge at zero or below. tvChatBadge is set in prepareTabView,
	 * so this works only after onCreate has built the tabs.
	 */
	protected void updateBadge(int count) {
		tvChatBadge.setText(String.valueOf(count));
		if (count > 0) {
			tvChatBadge.setVisibility(View.VISIBLE);
		} else {
			tvChatBadge.setVisibility(View.INVISIBLE);
		}
	}

	protected void updateNewsBadge(int count) {
		tvNewsBadge.setText(String.valueOf(count));
		if (count > 0) {
			tvNewsBadge.setVisibility(View.VISIBLE);
		} else {
			tvNewsBadge.setVisibility(View.INVISIBLE);
		}
	}

	public void hideKeyboard() {
		InputMethodManager imm = (InputMethodManager) getSystemService(Activity.INPUT_METHOD_SERVICE);
		// Uses the tab host's window token, so the keyboard is dismissed whichever tab holds
		// focus.
		imm.hideSoftInputFromWindow(mTabHost.getApplicationWindowToken(), 0);
	}

	/**
	 * Builds one AdRequest on first use and hands the same one to every later caller.
	 */
	public AdRequest getBannerInstance() {
		if (adRequest == null) {
			adRequest = new AdRequest.Builder().build();
		}
		return adRequest;
	}

	/**
	 * Posted by initAd. It only requests the ad, and onAdLoaded shows it. It does not post itself
	 * again, so the next ad is scheduled only when onResume calls initAd. count tallies this
	 * instance's requests for the log.
	 */
	class CountDownRunner implements Runnable {
		int count = 1;

		@Override
		public void run() {
			if (!interstitialCanceled) {
				showAds();
				Log.d("JAC", "ad loaded: " + count++ + " times");
			}

		}
	}
}
