/*
 * Fetches the signed-in user again by object id, with the airline, position and country pointers
 * included, and fills the card's texts and picture. The progress dialog covers the query and is
 * dismissed before either the card or an error dialog is shown.
 */
package uz.eventagrate.jac.activities;

import android.app.ProgressDialog;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.view.MenuItem;
import android.widget.TextView;

import com.parse.GetCallback;
import com.parse.ParseException;
import com.parse.ParseFile;
import com.parse.ParseObject;
import com.parse.ParseQuery;
import com.parse.ParseUser;
import com.squareup.picasso.Picasso;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.TimeZone;

import uz.eventagrate.jac.R;
import uz.eventagrate.jac.helpers.CircularImageView;
import uz.eventagrate.jac.helpers.Constants;
import uz.eventagrate.jac.helpers.Utils;

/**
 * The signed-in user's crew card, loaded fresh with its airline, position and country.
 */
public class JACCardActivity extends FragmentActivity {
	private ProgressDialog progressDialog;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.jac_card_layout);
		getActionBar().setDisplayHomeAsUpEnabled(true);
		getActionBar().setTitle("My JAC Card");

		progressDialog = Utils.showProgressDialog(this);
		ParseQuery<ParseUser> query = ParseUser.getQuery();
		// include returns the objects behind these pointers in the same response, so nameOf can
		// read their name fields without another fetch.
		query.include(Constants.AIRLINE);
		query.include(Constants.POSITION);
		query.include(Constants.COUNTRY);
		// A current user must exist; this screen is reached only from inside the app after log-in.
		query.getInBackground(ParseUser.getCurrentUser().getObjectId(), new GetCallback<ParseUser>() {
			@Override
			public void done(ParseUser user, ParseException e) {
				Utils.dismissProgressDialog(progressDialog);
				if (e == null) showCard(user);
				else Utils.showErrorDialog(JACCardActivity.this, e);
			}
		});
	}

	private void showCard(ParseUser user) {
		// Plain concatenation: if a name part is missing, the text "null" appears in its place.
		setText(R.id.tvName, user.getString(Constants.FIRST_NAME) + " " + user.getString(Constants.LAST_NAME));
		setText(R.id.tvAirline, nameOf(user.getParseObject(Constants.AIRLINE)));
		setText(R.id.tvPosition, nameOf(user.getParseObject(Constants.POSITION)));
		// nameOf gives null for a missing pointer, and TextView shows null as empty text.
		setText(R.id.tvCountry, nameOf(user.getParseObject(Constants.COUNTRY)));
		setText(R.id.tvCardNumber, user.getString(Constants.MEMBERSHIP_NUMBER));

		Date expDate = user.getDate(Constants.CARD_EXPIRY_DATE);
		// With no expiry date, tvExpDate keeps the text from the layout.
		if (expDate != null) {
			// Expiry dates are stored as midnight UTC.
			SimpleDateFormat format = new SimpleDateFormat("dd.MM.yyyy");
			// Formatting in UTC keeps the stored day; in a zone five hours behind UTC, midnight
			// UTC on the first of a month would otherwise show as the last day of the month
			// before.
			format.setTimeZone(TimeZone.getTimeZone("UTC"));
			setText(R.id.tvExpDate, format.format(expDate));
		}

		ParseFile picture = user.getParseFile(Constants.PROFILE_PIC);
		CircularImageView ivPicture = (CircularImageView) findViewById(R.id.ivPicture);
		// Without a picture the view keeps the drawable from the layout.
		if (picture != null)
			Picasso.with(this).load(picture.getUrl()).fit().centerCrop().placeholder(R.drawable.profile_pic_icon).into(ivPicture);
	}

	private static String nameOf(ParseObject object) {
		return object != null ? object.getString(Constants.NAME) : null;
	}

	/**
	 * Looks the view up on every call; the id must belong to a TextView in jac_card_layout.
	 */
	private void setText(int id, String text) {
		((TextView) findViewById(id)).setText(text);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
		// The Up arrow acts as Back and returns to the screen that opened this one.
		case android.R.id.home:
			onBackPressed();
			return true;
		}
		return super.onOptionsItemSelected(item);
	}
}
