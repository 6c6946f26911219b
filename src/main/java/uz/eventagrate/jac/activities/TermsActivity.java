/*
 * Shows the terms from the bundled TermsConditions.html asset and reports acceptance to the
 * calling activity. Pressing btnTerms returns RESULT_OK; leaving by Back or Up returns the
 * RESULT_CANCELED set in onCreate.
 */
package uz.eventagrate.jac.activities;

import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.view.MenuItem;
import android.view.View;
import android.webkit.WebView;
import android.widget.Button;

import uz.eventagrate.jac.R;
import uz.eventagrate.jac.helpers.FontsHelper;

public class TermsActivity extends FragmentActivity {
	private Button btnTerms;
	private WebView wvTerms;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.terms_page_layout);
		getActionBar().setDisplayHomeAsUpEnabled(true);
		getActionBar().setTitle(getResources().getString(R.string.registration));
		
		btnTerms = (Button) findViewById(R.id.btnTerms);
		wvTerms = (WebView) findViewById(R.id.wvTerms);
		// Set before anything else, so every exit other than the button reports a cancel.
		setResult(RESULT_CANCELED);
		wvTerms.loadUrl("file:///android_asset/TermsConditions.html");
		// Scale 1 together with wide viewport and overview mode fits the page to the screen width;
		// a 36-point minimum font keeps the text readable at that zoom.
		wvTerms.setInitialScale(1);
        wvTerms.getSettings().setMinimumFontSize(36);
        wvTerms.getSettings().setBuiltInZoomControls(true);
        wvTerms.getSettings().setLoadWithOverviewMode(true);
        wvTerms.getSettings().setUseWideViewPort(true);
        btnTerms.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				setResult(RESULT_OK);
				finish();				
			}
		});
        
        FontsHelper fontsHelper = new FontsHelper(this);
        btnTerms.setTypeface(fontsHelper.getLight());
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
		// Up acts as Back, which keeps the result at RESULT_CANCELED.
		case android.R.id.home:
			onBackPressed();
			return true;
		}
		return super.onOptionsItemSelected(item);
	}
}
