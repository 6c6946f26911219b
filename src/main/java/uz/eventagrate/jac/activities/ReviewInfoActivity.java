/*
 * Shows one review as a web page built from the id extra, with a progress dialog covering the
 * load.
 */
package uz.eventagrate.jac.activities;

import android.app.ProgressDialog;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.view.MenuItem;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import uz.eventagrate.jac.R;
import uz.eventagrate.jac.helpers.Utils;

public class ReviewInfoActivity extends FragmentActivity {


    @Override
    protected void onCreate(Bundle savedInstanceState){
        super.onCreate(savedInstanceState);
        setContentView(R.layout.review_info_layout);
        getActionBar().setDisplayHomeAsUpEnabled(true);
        getActionBar().setTitle("Review");
        // The id extra is appended to a fixed base address. A missing extra is appended as the
        // text "null".
        String link = "http://reviews.example/site/index.php/home/reviews/" + getIntent().getStringExtra("id");
        WebView vwInfo = (WebView) findViewById(R.id.vwInfo);
        WebSettings webSettings = vwInfo.getSettings();
        webSettings.setJavaScriptEnabled(true);
        // Declared final so that the WebViewClient below can capture it.
        final ProgressDialog progressDialog = Utils.showProgressDialog(this);
        // Setting a client keeps navigation inside the WebView. Its only override dismisses the
        // dialog when a page finishes loading.
        vwInfo.setWebViewClient(new WebViewClient(){
            @Override
            public void onPageFinished(WebView view, String url) {
                Utils.dismissProgressDialog(progressDialog);
            }
        });
        vwInfo.loadUrl(link);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean result;
        switch (item.getItemId()) {
            case android.R.id.home:
                result = true;
                onBackPressed();
                break;
            default:
                result = super.onOptionsItemSelected(item);
                break;
        }
        return result;
    }
}
