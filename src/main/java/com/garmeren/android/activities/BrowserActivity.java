/*
 * Opens a URL in an AdvancedWebView under an optional title and keeps a progress spinner in step
 * with page loads. goActivity packs the title and url as extras, and onCreate reads them, sets up
 * the view with this activity as listener and loads the page. Lifecycle calls and activity results
 * are forwarded to the web view. Downloads and external links are sent out as ACTION_VIEW intents.
 */
package com.garmeren.android.activities;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.text.TextUtils;
import android.view.MenuItem;
import android.view.View;
import android.widget.ProgressBar;

import com.garmeren.android.R;
import com.garmeren.android.utils.CLog;
import com.garmeren.android.widget.AdvancedWebView;

/**
 * Shows a web page or a document viewer page in an AdvancedWebView, with the given title.
 */
public class BrowserActivity extends AppCompatActivity implements AdvancedWebView.Listener {
    private static final String TAG = "BrowserActivity";
    private AdvancedWebView mWebView;
    private ProgressBar spinner;

    public static void goActivity(Context context, String title, String url) {
        Intent intent = new Intent(context, BrowserActivity.class);
        intent.putExtra("title", title);
        intent.putExtra("url", url);
        context.startActivity(intent);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_browser);
        if (getSupportActionBar() != null) {
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        }
        String title = getIntent().getStringExtra("title");
        // An empty or missing title keeps the activity's default label.
        if (!TextUtils.isEmpty(title)) {
            setTitle(title);
        }
        spinner = (ProgressBar) findViewById(R.id.browser_progress);
        mWebView = (AdvancedWebView) findViewById(R.id.browser_webview);
        // Registering this activity as listener is what drives the spinner callbacks and the
        // download and external-page handoffs below.
        mWebView.setListener(this, this);
        mWebView.setMixedContentAllowed(true);
        mWebView.setCookiesEnabled(true);
        String url = getIntent().getStringExtra("url");
        CLog.i(TAG, "open " + url);
        mWebView.loadUrl(url);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The action-bar up arrow closes the screen at once rather than stepping back through page
        // history.
        if (item.getItemId() == android.R.id.home) {
            finish();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onBackPressed() {
        // The activity closes only when the web view's onBackPressed returns true; a false result
        // leaves the press to the web view and keeps the screen open.
        if (mWebView.onBackPressed()) {
            super.onBackPressed();
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        mWebView.onResume();
    }

    @Override
    protected void onPause() {
        // The web view is paused before the activity's own onPause, and destroyed before
        // onDestroy, so it is stopped while the activity is still intact.
        mWebView.onPause();
        super.onPause();
    }

    @Override
    protected void onDestroy() {
        mWebView.onDestroy();
        super.onDestroy();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent intent) {
        super.onActivityResult(requestCode, resultCode, intent);
        // Forwarded after super so the web view also sees results of activities it started.
        mWebView.onActivityResult(requestCode, resultCode, intent);
    }

    @Override
    public void onPageStarted(String url, Bitmap favicon) {
        spinner.setVisibility(View.VISIBLE);
    }

    @Override
    public void onPageFinished(String url) {
        spinner.setVisibility(View.GONE);
    }

    @Override
    public void onPageError(int errorCode, String description, String failingUrl) {
        // A failed load hides the spinner too, so it never stays up after an error.
        spinner.setVisibility(View.GONE);
        CLog.e(TAG, errorCode + " " + description + " " + failingUrl);
    }

    /** A file the page links to is handed to the system (download manager or a viewer app). */
    @Override
    public void onDownloadRequested(String url, String suggestedFilename, String mimeType, long contentLength,
                                    String contentDisposition, String userAgent) {
        // Downloads reuse the external-page path, so the file URL is opened with ACTION_VIEW
        // rather than fetched inside the view.
        onExternalPageRequest(url);
    }

    @Override
    public void onExternalPageRequest(String url) {
        try {
            // If no installed app handles the URL, startActivity throws and the error is only
            // logged; the page stays open.
            startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
        } catch (Exception e) {
            CLog.e(TAG, "no app for " + url);
        }
    }
}
