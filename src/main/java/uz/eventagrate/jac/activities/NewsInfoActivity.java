/*
 * Sets the fonts, marks the news item as read, and then fetches it by id to fill the title,
 * content, creation date and picture. A progress dialog covers the fetch, and a failure shows an
 * error dialog instead of the content.
 */
package uz.eventagrate.jac.activities;

import android.app.ProgressDialog;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.view.MenuItem;
import android.widget.ImageView;
import android.widget.TextView;

import com.parse.GetCallback;
import com.parse.ParseException;
import com.parse.ParseFile;
import com.parse.ParseObject;
import com.parse.ParseQuery;
import com.squareup.picasso.Picasso;

import uz.eventagrate.jac.R;
import uz.eventagrate.jac.helpers.Constants;
import uz.eventagrate.jac.helpers.FontsHelper;
import uz.eventagrate.jac.helpers.Utils;

/**
 * One News item, given by the "id" extra; opening it marks it read.
 */
public class NewsInfoActivity extends FragmentActivity {
	private TextView tvTitle;
	private TextView tvDate;
	private TextView tvContent;
	private ImageView ivPicture;
	private ProgressDialog progressDialog;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.news_info_layout);
		getActionBar().setDisplayHomeAsUpEnabled(true);
		getActionBar().setTitle("News");

		tvTitle = (TextView) findViewById(R.id.tvTitle);
		tvDate = (TextView) findViewById(R.id.tvDate);
		tvContent = (TextView) findViewById(R.id.tvContent);
		ivPicture = (ImageView) findViewById(R.id.ivPicture);
		FontsHelper fontsHelper = new FontsHelper(this);
		tvTitle.setTypeface(fontsHelper.getRegular());
		tvDate.setTypeface(fontsHelper.getHelvetica());
		tvContent.setTypeface(fontsHelper.getHelvetica());

		String id = getIntent().getStringExtra(Constants.ID);
		// Marked as soon as the screen opens, so the item counts as read even if the fetch below
		// fails.
		Utils.setNewsRead(this, id);

		progressDialog = Utils.showProgressDialog(this);
		ParseQuery.getQuery(Constants.NEWS_TABLE).getInBackground(id, new GetCallback<ParseObject>() {
			@Override
			public void done(ParseObject news, ParseException e) {
				Utils.dismissProgressDialog(progressDialog);
				if (e != null) {
					Utils.showErrorDialog(NewsInfoActivity.this, e);
					return;
				}
				tvTitle.setText(news.getString(Constants.TITLE));
				tvContent.setText(news.getString(Constants.CONTENT));
				// Uses Parse's createdAt field; the pattern gives a two-digit day, a short month
				// name and a four-digit year.
				tvDate.setText(Utils.getFormatedDate("dd MMM yyyy", news.getCreatedAt()));
				ParseFile picture = news.getParseFile(Constants.PICTURE);
				// A picture shows app_icn while it loads; with no picture, no_image still goes
				// through Picasso so it gets the same fit and centerInside sizing.
				if (picture != null)
					Picasso.with(NewsInfoActivity.this).load(picture.getUrl()).fit().centerInside().placeholder(R.drawable.app_icn).into(ivPicture);
				else
					Picasso.with(NewsInfoActivity.this).load(R.drawable.no_image).fit().centerInside().into(ivPicture);
			}
		});
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
		case android.R.id.home:
			// The Up arrow acts as Back.
			onBackPressed();
			return true;
		}
		return super.onOptionsItemSelected(item);
	}
}
