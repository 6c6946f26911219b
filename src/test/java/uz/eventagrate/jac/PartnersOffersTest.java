/*
 * Parse-backed Robolectric tests for the partners flow. They cover the category grid and its
 * live-offer counts, branch lists paged and ordered by distance, offer lists with average stars or
 * paged by discount, offer details with their gallery and action buttons, the expired-card alert,
 * listing, recycling and sending reviews, and favourites in My deals. Each test seeds records
 * through the small JSON builders here, logs in a fresh user and starts an activity with "id",
 * "Title", "places_list" or "map_type" extras. It then asserts on views, built directly through
 * the adapters' getView, and on the next started intent. Clicking a list's footer position loads
 * the next page.
 */
package uz.eventagrate.jac;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.location.Location;
import android.location.LocationManager;
import android.net.Uri;
import android.provider.MediaStore;
import android.support.v4.app.FragmentTabHost;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RatingBar;
import android.widget.TextView;
import android.widget.ViewFlipper;

import org.json.JSONArray;
import org.json.JSONObject;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.FileOutputStream;
import java.net.URLEncoder;
import java.time.Duration;
import java.time.Instant;
import java.time.temporal.ChronoUnit;

import uz.eventagrate.jac.activities.BranchesActivity;
import uz.eventagrate.jac.activities.LocateMapPage;
import uz.eventagrate.jac.activities.MapActivity;
import uz.eventagrate.jac.activities.MyDealsActivity;
import uz.eventagrate.jac.activities.OfferInfoActivity;
import uz.eventagrate.jac.activities.OffersActivity;
import uz.eventagrate.jac.activities.PlaceInfoActivity;
import uz.eventagrate.jac.activities.ReviewInfoActivity;
import uz.eventagrate.jac.activities.ReviewPageActivity;
import uz.eventagrate.jac.adapters.CategoriesAdapter;
import uz.eventagrate.jac.helpers.Utils;

/** Partners tab, branches, offers, an offer, its reviews and My deals, against the Parse server. */
public class PartnersOffersTest extends ServerTest {

	/**
	 * The point every place sits on in latitude or offset from; savedLocation stores it as
	 * "41.3,69.25".
	 */
	private static final double LAT = 41.3, LNG = 69.25;
	private static String category(String name) throws Exception {
		return create("Category", "{\"Name\":\"" + name + "\"}");
	}

	/**
	 * Builds a Parse Date value from an ISO instant shifted by the given number of whole days, at
	 * millisecond precision; for example, when(-1) is a day ago and when(30) a month ahead.
	 */
	private static String when(int days) {
		return "{\"__type\":\"Date\",\"iso\":\"" + Instant.now().truncatedTo(ChronoUnit.MILLIS).plus(Duration.ofDays(days)) + "\"}";
	}

	/**
	 * Places differ only in latitude; longitude is always LNG, so distances come from latitude
	 * alone.
	 */
	private static String place(String name, double lat) throws Exception {
		return create("Place", "{\"Name\":\"" + name + "\",\"Picture\":" + photo() + ",\"Location\":" + geo(lat, LNG) + "}");
	}

	/**
	 * Passing an empty name gives an unnamed branch; such a row's title is the place name alone,
	 * while a named one reads "place - name".
	 */
	private static String branch(String category, String place, String name, double lat) throws Exception {
		return create("Branch", "{\"Name\":\"" + name + "\",\"category\":" + pointer("Category", category)
				+ ",\"place\":" + pointer("Place", place) + ",\"Location\":" + geo(lat, LNG) + "}");
	}

	/** A live offer when startDays < 0, one not started yet otherwise. */
	private static String offer(String place, String title, int discount, int startDays) throws Exception {
		// The expiry is always 30 days ahead, so the offer is live exactly when its start is in
		// the past.
		return create("Offer", "{\"Title\":\"" + title + "\",\"Description\":\"About " + title + "\",\"Discount\":" + discount
				+ ",\"place\":" + pointer("Place", place) + ",\"StartDate\":" + when(startDays) + ",\"ExpirationDate\":" + when(30) + "}");
	}

	private static void savedLocation() {
		RuntimeEnvironment.getApplication().getSharedPreferences("prefs", 0).edit().putString("latlng", LAT + "," + LNG).commit();
	}

	/**
	 * Counts real rows only, leaving out the load-more footer that the adapter also reports.
	 */
	private static int rows(ListView list) {
		return list.getAdapter().getCount() - list.getFooterViewsCount();
	}

	private static View row(ListView list, int position) {
		return list.getAdapter().getView(position, null, list);
	}

	private static void click(ListView list, int position) {
		// No row view is passed; the position also serves as the row id.
		list.performItemClick(null, position, position);
	}

	private static String text(View view, int id) {
		return ((TextView) view.findViewById(id)).getText().toString();
	}

	@Test
	public void partnersTabCountsLiveOffersNearbyPerCategoryAndATileOpensItsBranches() throws Exception {
		logIn(newUser(true, ""));
		savedLocation();
		// mine gets the cafe's offers and other gets the shop's.
		String name = unique("Cat"), mine = category(name), other = category(unique("Cat"));
		String cafe = place(unique("Cafe"), LAT), shop = place(unique("Shop"), LAT);
		branch(mine, cafe, "", LAT);
		branch(other, shop, "", LAT);
		offer(cafe, "Tea", 10, -1);
		offer(cafe, "Cake", 20, -1);
		// Starts in two days, so it is not yet live and must not be counted.
		offer(cafe, "Later", 30, 2);
		offer(shop, "Shoes", 30, -1);
		MainPageActivity main = start(MainPageActivity.class, intent(MainPageActivity.class));
		((FragmentTabHost) main.findViewById(android.R.id.tabhost)).setCurrentTabByTag("jac_partners");
		waitUntil(() -> main.findViewById(R.id.gvCategory) != null);
		GridView grid = (GridView) main.findViewById(R.id.gvCategory);
		// The latest dialog at this point is the grid's loading dialog; counts are read only after
		// it is dismissed.
		Dialog loading = ShadowDialog.getLatestDialog();
		waitUntil(() -> !loading.isShowing());
		assertTrue(tile(grid, mine) > 0 && tile(grid, other) > 0);
		// Worked counts: mine has Tea and Cake live (2, Later excluded) and other has Shoes (1).
		// The test checks only a lower bound of 3 for the "all" tile, which sits at position 0.
		waitUntil(() -> badge(grid, mine).equals("2") && badge(grid, other).equals("1") && Integer.parseInt(badge(grid, "all")) >= 3);
		assertEquals(0, tile(grid, "all"));
		grid.performItemClick(null, tile(grid, mine), 0);
		Intent branches = nextStarted(main);
		assertEquals(BranchesActivity.class.getName(), branches.getComponent().getClassName());
		assertEquals(mine, branches.getStringExtra("id"));
		assertEquals(name, branches.getStringExtra("category_title"));
	}

	/**
	 * Returns the tile index for a category object id, or -1 when the grid does not have it yet.
	 */
	private static int tile(GridView grid, String id) {
		for (int i = 0; i < grid.getAdapter().getCount(); i++) {
			if (((CategoriesAdapter) grid.getAdapter()).getItemObjectId(i).equals(id)) {
				return i;
			}
		}
		return -1;
	}

	private static String badge(GridView grid, String id) {
		int i = tile(grid, id);
		// An empty string for a missing tile lets the polling in the test keep waiting instead of
		// failing.
		return i < 0 ? "" : text(grid.getAdapter().getView(i, null, grid), R.id.tvBadge);
	}

	@Test
	public void branchesListNearestFirstPageByPageAndOpenOffersAndTheMap() throws Exception {
		logIn(newUser(true, ""));
		savedLocation();
		String category = category(unique("Cat")), name = unique("Cafe"), cafe = place(name, LAT), spent = place(unique("Spent"), LAT);
		// Twenty-five unnamed cafe branches run north from +0.25° to +0.01° of latitude, so
		// insertion order is the reverse of distance order.
		for (int i = 25; i > 0; i--) {
			branch(category, cafe, "", LAT + i * 0.01);
		}
		// At +0.001° (about 111 m) this is the nearest branch, so it must head the list.
		branch(category, cafe, "Center", LAT + 0.001);
		// This branch has no place, and spent's only offer has expired; together with the 26 cafe
		// branches, the final count of 26 rows shows neither is listed.
		create("Branch", "{\"category\":" + pointer("Category", category) + ",\"Location\":" + geo(LAT + 0.002, LNG) + "}");
		branch(category, spent, "", LAT + 0.5);
		offer(cafe, "Tea", 10, -1);
		for (String place : new String[] { cafe, spent }) {
			create("Offer", "{\"Title\":\"Gone\",\"Discount\":5,\"place\":" + pointer("Place", place) + ",\"StartDate\":" + when(-9) + ",\"ExpirationDate\":" + when(-1) + "}");
		}
		BranchesActivity activity = start(BranchesActivity.class,
				intent(BranchesActivity.class).putExtra("id", category).putExtra("category_title", "Cafes"));
		ListView list = (ListView) activity.findViewById(R.id.lvPlace);
		// The first page holds 24 rows; clicking the footer at position 24 loads the last 2 and
		// hides the footer.
		waitUntil(() -> rows(list) == 24);
		assertEquals("Cafes", activity.getActionBar().getTitle());
		assertEquals(name + " - Center", text(row(list, 0), R.id.tvTitle));
		View more = activity.findViewById(R.id.tvFooter);
		assertTrue(shown(more));
		click(list, 24);
		waitUntil(() -> rows(list) == 26);
		assertFalse(shown(more));
		// Row 25 is the farthest cafe branch, at +0.25°, and being unnamed it shows the place name
		// alone.
		assertEquals(name, text(row(list, 25), R.id.tvTitle));

		click(list, 0);
		Intent offers = nextStarted(activity);
		assertEquals(OffersActivity.class.getName(), offers.getComponent().getClassName());
		assertEquals(cafe, offers.getStringExtra("id"));
		assertEquals(name + " - Center", offers.getStringExtra("Title"));
		activity.findViewById(R.id.llBestValue).performClick();
		// The best-value list holds both places with branches in the category, spent included,
		// each followed by a comma.
		assertEquals(cafe + "," + spent + ",", nextStarted(activity).getStringExtra("places_list"));
		shadowOf(activity).clickMenuItem(R.id.nearby_offers);
		Intent map = nextStarted(activity);
		assertEquals(MapActivity.class.getName(), map.getComponent().getClassName());
		assertEquals(2, map.getIntExtra("map_type", 0));
		assertEquals(cafe + "," + spent + ",", map.getStringExtra("places_list"));
	}

	@Test
	public void aPlacesLiveOffersShowTheirStarsAndSeveralPlacesShowDiscountsPageByPage() throws Exception {
		String me = newUser(true, "");
		logIn(me);
		String name = unique("Cafe"), cafe = place(name, LAT);
		String starred = offer(cafe, "Tea", 10, -1);
		offer(cafe, "Cake", 30, -1);
		offer(cafe, "Later", 50, 2);
		for (int score = 4; score <= 5; score++) {
			// Each review is linked both by the offerID string and by an offer pointer; the scores
			// 4 and 5 average to the 4.5 stars expected on Tea.
			create("Review", "{\"offerID\":\"" + starred + "\",\"offer\":" + pointer("Offer", starred) + ",\"Score\":" + score + "}");
		}
		OffersActivity one = start(OffersActivity.class, intent(OffersActivity.class).putExtra("id", cafe).putExtra("Title", name));
		ListView list = (ListView) one.findViewById(R.id.lvOffers);
		// Later is not live, so only two rows appear; Cake at 30% comes before Tea at 10%, as the
		// higher discount leads.
		waitUntil(() -> rows(list) == 2 && text(row(list, 1), R.id.tvInfo).equals("4.5/5 stars"));
		assertEquals(name, one.getActionBar().getTitle());
		assertEquals("Cake", text(row(list, 0), R.id.tvTitle));
		assertEquals("No review yet", text(row(list, 0), R.id.tvInfo));
		// With a single place the top tabs stay hidden; the places_list mode below shows them.
		assertFalse(shown(one.findViewById(R.id.llTopTabs)));
		click(list, 1);
		Intent info = nextStarted(one);
		assertEquals(OfferInfoActivity.class.getName(), info.getComponent().getClassName());
		assertEquals(starred, info.getStringExtra("id"));

		String shop = place(unique("Shop"), LAT);
		for (int discount = 1; discount <= 26; discount++) {
			offer(shop, "Deal " + discount, discount, -1);
		}
		// Thirteen offers that start in two days; none may appear even though their discounts beat
		// every live one.
		for (int discount = 40; discount < 53; discount++) {
			offer(shop, "Soon", discount, 2);
		}
		OffersActivity many = start(OffersActivity.class, intent(OffersActivity.class).putExtra("places_list", shop + ",").putExtra("map_type", 2));
		ListView deals = (ListView) many.findViewById(R.id.lvOffers);
		// First page of 12, headed by the largest live discount, 26%. The footer at position 12
		// loads the rest, down to Deal 1 at row 25.
		waitUntil(() -> rows(deals) == 12);
		assertEquals("26%", text(row(deals, 0), R.id.tvInfo));
		assertTrue(shown(many.findViewById(R.id.llTopTabs)));
		click(deals, 12);
		waitUntil(() -> rows(deals) == 26);
		assertEquals("Deal 1", text(row(deals, 25), R.id.tvTitle));
		assertFalse(shown(many.findViewById(R.id.tvFooter)));
		// The Nearby tab closes the offers screen rather than starting another.
		many.findViewById(R.id.llNearby).performClick();
		assertTrue(many.isFinishing());
	}

	@Test
	public void anOfferShowsItsPlaceAndGalleryAndItsButtonsStartTheirIntentsAsThePlacesReviewButtonDoes() throws Exception {
		String me = newUser(true, "");
		logIn(me);
		String cafe = create("Place", "{\"Name\":\"Cafe\",\"Description\":\"By the park\",\"Phone\":\"+998711234567\",\"Website\":\"cafe.example\""
				+ ",\"Instagram\":\"cafe_ig\",\"Picture\":" + photo() + ",\"Location\":" + geo(LAT, LNG) + "}");
		create("Picture", "{\"PlaceOrHotspotID\":\"" + cafe + "\",\"File\":" + photo() + "}");
		String offer = offer(cafe, "Two for one", 20, -1);
		OfferInfoActivity info = start(OfferInfoActivity.class, intent(OfferInfoActivity.class).putExtra("id", offer));
		ViewFlipper gallery = (ViewFlipper) info.findViewById(R.id.vfHot);
		// Two gallery pages: the place's own picture plus one Picture record linked by
		// PlaceOrHotspotID; the indicator gets one dot per page.
		waitUntil(() -> gallery.getChildCount() == 2);
		assertEquals("Two for one", text(info, R.id.tvTitle));
		assertEquals("Cafe", text(info, R.id.tvPlace));
		assertEquals("20%", text(info, R.id.tvDiscount));
		assertEquals("About Two for one", text(info, R.id.tvDescription));
		assertEquals("By the park", text(info, R.id.tvPlaceDescription));
		assertEquals(2, ((ViewGroup) info.findViewById(R.id.llIndicator)).getChildCount());
		// A 260 px leftward drag counts as a swipe and shows the next page; the 5 px move that
		// follows counts as a tap and opens the current image by "image_url".
		touch(gallery.getChildAt(0), 300, 40);
		assertEquals(1, gallery.getDisplayedChild());
		touch(gallery.getChildAt(1), 100, 105);
		String url = nextStarted(info).getStringExtra("image_url");
		assertTrue(url, url.endsWith(new JSONObject(photo()).getString("name")));

		assertEquals("tel:+998711234567", started(info, R.id.btnCall).getDataString());
		assertEquals("http://cafe.example", started(info, R.id.btnSite).getDataString());
		assertEquals("http://instagram.com/cafe_ig", started(info, R.id.btnInstagram).getDataString());
		Intent map = started(info, R.id.btnMap);
		assertEquals(LocateMapPage.class.getName(), map.getComponent().getClassName());
		assertEquals(cafe, map.getStringExtra("id"));
		// The map button opens LocateMapPage for this place in the partners mode, 2.
		assertEquals(2, map.getIntExtra("map_type", 0));
		Intent share = started(info, R.id.btnShare).getParcelableExtra(Intent.EXTRA_INTENT);
		assertEquals(me + " shared with you this offer \"Two for one\" from Just Air Crew app\nhttp://site.example/jac_site/index.php/home/offers/" + offer,
				share.getStringExtra(Intent.EXTRA_TEXT));
		Intent reviews = started(info, R.id.btnReview);
		assertEquals(ReviewPageActivity.class.getName(), reviews.getComponent().getClassName());
		assertEquals(offer, reviews.getStringExtra("id"));
		assertEquals("Two for one", reviews.getStringExtra("Title"));

		// The place screen's review button passes the place name, not an offer title, as "Title".
		PlaceInfoActivity place = start(PlaceInfoActivity.class, intent(PlaceInfoActivity.class).putExtra("id", cafe));
		waitUntil(() -> text(place, R.id.tvDescription).equals("By the park"));
		assertEquals("Cafe", started(place, R.id.btnReview).getStringExtra("Title"));
	}

	@Test
	public void anOfferWithoutAPlaceShowsNothingAndATapOnItsEmptyGalleryOrShareOpensNothing() throws Exception {
		logIn(newUser(true, ""));
		String offer = create("Offer", "{\"Title\":\"Lost\",\"Discount\":5}");
		OfferInfoActivity info = start(OfferInfoActivity.class, intent(OfferInfoActivity.class).putExtra("id", offer));
		// With no place the details never load; the test waits only for the loading dialog to
		// close.
		waitUntil(() -> !ShadowDialog.getLatestDialog().isShowing());
		touch(info.findViewById(R.id.vfHot), 100, 105);
		// The tap on the empty gallery must not throw, and share must start nothing.
		assertNull(started(info, R.id.btnShare));
	}

	/**
	 * Sends a down event at x = from and an up event at x = to, both at y = 10 and event time 0;
	 * the gap between them decides swipe versus tap in the gallery.
	 */
	private static void touch(View view, float from, float to) {
		view.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, from, 10, 0));
		view.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, to, 10, 0));
	}

	private static Intent started(Activity activity, int button) {
		activity.findViewById(button).performClick();
		return nextStarted(activity);
	}

	@Test
	public void anExpiredCardGetsTheWarningAndOkClosesTheOffer() throws Exception {
		// The card expired a day ago; the offer id need not exist for this check, as the alert is
		// already showing after start.
		logIn(newUser(true, "\"CardExpiryDate\":" + when(-1)));
		OfferInfoActivity info = start(OfferInfoActivity.class, intent(OfferInfoActivity.class).putExtra("id", "any"));
		assertEquals("You are either still waiting for Cabin Crew Card verification or your current Card has expired , please update new Airline ID card and wait for verification", alertText());
		// OK on the alert finishes the offer screen.
		alert().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		waitUntil(info::isFinishing);
	}

	@Test
	public void reviewsListNewestFirstAndOpenTheirPageAndShareTheirLink() throws Exception {
		String me = newUser(true, "");
		String myId = logIn(me).getObjectId();
		String offer = offer(place(unique("Cafe"), LAT), "Two for one", 20, -1);
		create("Review", "{\"offer\":" + pointer("Offer", offer) + ",\"user\":" + pointer("_User", myId) + ",\"Score\":3,\"Text\":\"Older\"}");
		String newer = create("Review", "{\"offer\":" + pointer("Offer", offer) + ",\"user\":" + pointer("_User", myId)
				+ ",\"Score\":5,\"Text\":\"Newer\",\"Image\":" + photo() + "}");
		ReviewPageActivity page = start(ReviewPageActivity.class, intent(ReviewPageActivity.class).putExtra("id", offer).putExtra("Title", "Two for one"));
		ListView list = (ListView) page.findViewById(R.id.lvReviews);
		// Reviews come newest first, and the reviewer name is filled in after a separate fetch, so
		// the test waits for it on the row.
		waitUntil(() -> list.getAdapter().getCount() == 2);
		assertEquals("Reviews of Two for one", text(page, R.id.tvReviewsTitle));
		View row = row(list, 0);
		waitUntil(() -> text(row, R.id.tvName).equals(me));
		assertEquals("Newer", text(row, R.id.tvText));
		assertEquals(5, ((RatingBar) row.findViewById(R.id.rbRating)).getRating(), 0);
		// Only the review with an Image shows the content picture.
		assertTrue(shown(row.findViewById(R.id.ivContent)));
		assertFalse(shown(row(list, 1).findViewById(R.id.ivContent)));
		// Both reviews were created today, so the date column shows a two-digit hour and minute.
		assertTrue(text(row, R.id.tvDate).matches("\\d\\d:\\d\\d"));
		Intent share = started(row, R.id.ivShare, page);
		assertEquals(me + " shared with you a review of the offer \"Two for one\" from Just Air Crew \nhttp://crew-portal.example/jac_site/index.php/home/reviews/" + newer,
				share.getStringExtra(Intent.EXTRA_TEXT));
		click(list, 0);
		ReviewInfoActivity web = start(ReviewInfoActivity.class, nextStarted(page));
		// Opening a review loads its page in the WebView, with the review's object id at the end
		// of the URL.
		assertEquals("http://reviews.example/site/index.php/home/reviews/" + newer,
				shadowOf((WebView) web.findViewById(R.id.vwInfo)).getLastLoadedUrl());
	}

	@Test
	public void aRecycledReviewRowShowsItsOwnReviewerOrNoneWhenTheUserIsGone() throws Exception {
		String me = newUser(true, "");
		String myId = logIn(me).getObjectId();
		String offer = offer(place(unique("Cafe"), LAT), "Two for one", 20, -1);
		// This review points at a _User id that does not exist.
		create("Review", "{\"offer\":" + pointer("Offer", offer) + ",\"user\":" + pointer("_User", "gone" + RUN) + ",\"Score\":2,\"Text\":\"Gone\"}");
		create("Review", "{\"offer\":" + pointer("Offer", offer) + ",\"user\":" + pointer("_User", myId) + ",\"Score\":4,\"Text\":\"Mine\"}");
		ReviewPageActivity page = start(ReviewPageActivity.class, intent(ReviewPageActivity.class).putExtra("id", offer).putExtra("Title", "Two for one"));
		ListView list = (ListView) page.findViewById(R.id.lvReviews);
		waitUntil(() -> list.getAdapter().getCount() == 2);
		// row was built for the Gone review (position 1) and other for Mine (position 0).
		View row = row(list, 1), other = row(list, 0);
		// Rebinding row to position 0 checks that the first binding's lookup does not leave the
		// missing user's empty name behind.
		list.getAdapter().getView(0, row, list);
		waitUntil(() -> text(row, R.id.tvName).equals(me) && text(other, R.id.tvName).equals(me));
		// Reusing other for the Gone review must clear its earlier name to empty, not keep or
		// re-apply the old one, while row keeps showing the user.
		list.getAdapter().getView(1, other, list);
		waitUntil(() -> text(other, R.id.tvName).isEmpty());
		assertEquals("Gone", text(other, R.id.tvText));
		assertEquals(me, text(row, R.id.tvName));
	}

	/**
	 * Clicks a row's share icon and unwraps the chooser to the share intent under EXTRA_INTENT.
	 */
	private static Intent started(View row, int icon, Activity activity) {
		row.findViewById(icon).performClick();
		return nextStarted(activity).getParcelableExtra(Intent.EXTRA_INTENT);
	}

	@Test
	public void aSentReviewWithItsPhotoGoesOnTopAndChangesTheAverageButTheNextGoesWithoutIt() throws Exception {
		String me = newUser(true, "");
		logIn(me);
		String offer = offer(place(unique("Cafe"), LAT), "Two for one", 20, -1);
		ReviewPageActivity page = start(ReviewPageActivity.class, intent(ReviewPageActivity.class).putExtra("id", offer).putExtra("Title", "Two for one"));
		waitUntil(() -> text(page, R.id.tvReviewsTitle).equals("No Reviews Yet for Two for one"));
		EditText text = (EditText) page.findViewById(R.id.etText);
		RatingBar stars = (RatingBar) page.findViewById(R.id.rbRating);
		// Whitespace-only text counts as empty, so this attempt is refused even with 4 stars.
		text.setText("  ");
		stars.setRating(4);
		page.findViewById(R.id.btnSend).performClick();
		assertEquals("You must write review and set rating first", ShadowToast.getTextOfLatestToast());
		text.setText("Lovely");
		// Text without a rating is refused as well.
		stars.setRating(0);
		page.findViewById(R.id.btnSend).performClick();
		assertEquals("You must write review and set rating first", ShadowToast.getTextOfLatestToast());

		page.findViewById(R.id.ivAddPicture).performClick();
		// The neutral button of the picture-source alert picks from the gallery, which is started
		// for a result.
		alert().getButton(DialogInterface.BUTTON_NEUTRAL).performClick();
		waitUntil(() -> shadowOf(page).peekNextStartedActivityForResult() != null);
		Intent gallery = shadowOf(page).getNextStartedActivityForResult().intent;
		shadowOf(page).receiveResult(gallery, Activity.RESULT_OK, new Intent().setData(Uri.parse("content://media/external/images/media/7")));
		// A picked image leads on to a crop, also started for a result, whose EXTRA_OUTPUT names a
		// file path.
		Intent crop = shadowOf(page).getNextStartedActivityForResult().intent;
		Bitmap bitmap = Bitmap.createBitmap(40, 40, Bitmap.Config.ARGB_8888);
		// Writes a 40×40 JPEG to the crop output path, playing the crop tool's part before its
		// result is returned.
		try (FileOutputStream out = new FileOutputStream(((Uri) crop.getParcelableExtra(MediaStore.EXTRA_OUTPUT)).getPath())) {
			bitmap.compress(Bitmap.CompressFormat.JPEG, 90, out);
		}
		shadowOf(page).receiveResult(crop, Activity.RESULT_OK, null);
		waitUntil(() -> text(page, R.id.tvUpload).equals("Image uploaded"));
		ListView list = (ListView) page.findViewById(R.id.lvReviews);
		// The first send carries the photo, so the top row shows its picture.
		send(page, "Lovely place", 5, 1);
		assertEquals("Reviews of Two for one", text(page, R.id.tvReviewsTitle));
		assertTrue(shown(row(list, 0).findViewById(R.id.ivContent)));
		Intent share = started(row(list, 0), R.id.ivShare, page);
		assertTrue(share.getStringExtra(Intent.EXTRA_TEXT).contains("a review of the offer \"Two for one\""));
		// The second send must go without a photo, as the picture is cleared after a review is
		// sent.
		send(page, "Second visit", 2, 2);
		// Reads the offer's reviews from the server newest first, by offerID, to see which ones
		// carry an Image.
		JSONArray saved = rest("GET", "/classes/Review?order=-createdAt&where=" + URLEncoder.encode("{\"offerID\":\"" + offer + "\"}", "UTF-8"), null)
				.getJSONArray("results");
		assertEquals("Second visit", saved.getJSONObject(0).getString("Text"));
		assertFalse(saved.getJSONObject(0).has("Image"));
		assertEquals(5, saved.getJSONObject(1).getInt("Score"));
		assertTrue(saved.getJSONObject(1).has("Image"));
		// The server's average over the scores 5 and 2 is 3.5.
		assertEquals(3.5, rest("POST", "/functions/averageStarsOfOffer", "{\"offer\":\"" + offer + "\"}").getDouble("result"), 0.001);
	}

	/**
	 * Fills the text and the rating, sends, then waits until the list holds the given count, with
	 * the new review on top.
	 */
	private static void send(ReviewPageActivity page, String text, int stars, int reviews) throws Exception {
		((EditText) page.findViewById(R.id.etText)).setText(text);
		((RatingBar) page.findViewById(R.id.rbRating)).setRating(stars);
		page.findViewById(R.id.btnSend).performClick();
		ListView list = (ListView) page.findViewById(R.id.lvReviews);
		waitUntil(() -> list.getAdapter().getCount() == reviews);
		assertEquals(text, text(row(list, 0), R.id.tvText));
	}

	@Test
	public void favouriteDealsAreListedWithPlaceAndDistanceAndOpeningThemClearsTheBadge() throws Exception {
		logIn(newUser(true, ""));
		android.app.Application app = RuntimeEnvironment.getApplication();
		shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
		Location here = new Location(LocationManager.GPS_PROVIDER);
		here.setLatitude(LAT - 0.01);
		here.setLongitude(LNG);
		// The device sits 0.01° south of the cafe, which is about 1.11 km, shown as "1.1 km".
		shadowOf((LocationManager) app.getSystemService(Context.LOCATION_SERVICE)).setLastKnownLocation(LocationManager.GPS_PROVIDER, here);
		String name = unique("Cafe"), cafe = place(name, LAT);
		String kept = offer(cafe, "Tea", 15, -1), dropped = offer(cafe, "Cake", 5, -1);
		String placeless = create("Offer", "{\"Title\":\"Gone\",\"Discount\":5}");
		// A favourite offer with no place must still be listed, with an empty place and
		// "Undisclosed" distance.
		start(OfferInfoActivity.class, intent(OfferInfoActivity.class).putExtra("id", placeless)).findViewById(R.id.btnAddToFavourite).performClick();
		Utils.incrementDealCount(app);
		OfferInfoActivity info = start(OfferInfoActivity.class, intent(OfferInfoActivity.class).putExtra("id", kept));
		info.findViewById(R.id.btnAddToFavourite).performClick();
		assertEquals("REMOVE FROM FAVOURITES", text(info, R.id.btnAddToFavourite));
		assertEquals(R.drawable.star_pressed, shadowOf(((ImageView) info.findViewById(R.id.ivStar)).getDrawable()).getCreatedFromResId());
		info = start(OfferInfoActivity.class, intent(OfferInfoActivity.class).putExtra("id", dropped));
		info.findViewById(R.id.btnAddToFavourite).performClick();
		// Added and then removed, so Cake must not appear in My deals.
		info.findViewById(R.id.btnAddToFavourite).performClick();
		assertEquals("ADD TO FAVOURITES", text(info, R.id.btnAddToFavourite));

		MyDealsActivity deals = start(MyDealsActivity.class, intent(MyDealsActivity.class));
		// Opening My deals resets the deal counter raised above to 0.
		assertEquals(0, Utils.getDealCount(deals));
		ListView list = (ListView) deals.findViewById(R.id.lvMyDeals);
		waitUntil(() -> list.getAdapter().getCount() > 0);
		assertEquals(2, list.getAdapter().getCount());
		// The order of the two rows is not fixed, so the Tea row is located first.
		int tea = text(row(list, 0), R.id.tvTitle).equals("Tea") ? 0 : 1;
		View row = row(list, tea);
		assertEquals("Tea", text(row, R.id.tvTitle));
		assertEquals(name, text(row, R.id.tvPlace));
		assertEquals("15%", text(row, R.id.tvDiscount));
		assertEquals("1.1 km", text(row, R.id.tvDistance));
		row = row(list, 1 - tea);
		assertEquals("Gone", text(row, R.id.tvTitle));
		assertEquals("", text(row, R.id.tvPlace));
		assertEquals("Undisclosed", text(row, R.id.tvDistance));
		click(list, tea);
		assertEquals(kept, nextStarted(deals).getStringExtra("id"));
	}
}
