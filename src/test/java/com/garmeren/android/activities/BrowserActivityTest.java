/*
 * Checks that BrowserActivity.goActivity starts a BrowserActivity that shows the given title and
 * loads exactly the given URL in its WebView.
 */
package com.garmeren.android.activities;

import android.app.Activity;
import android.content.Intent;
import android.webkit.WebView;

import com.garmeren.android.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class BrowserActivityTest {

    @Test
    public void opensTheDocumentViewerPageWithItsTitle() {
        Activity host = Robolectric.buildActivity(Activity.class).setup().get();
        // As ActivityHelper.goItem opens a PDF file item.
        String url = "http://mozilla.github.io/pdf.js/web/viewer.html?file=http://localhost:18765/file/3001/a.pdf";
        // goActivity only records a start intent on the host; the test builds the browser activity
        // from it.
        BrowserActivity.goActivity(host, "Document", url);

        Intent started = shadowOf(host).getNextStartedActivity();
        assertEquals(BrowserActivity.class.getName(), started.getComponent().getClassName());
        BrowserActivity browser = Robolectric.buildActivity(BrowserActivity.class, started).setup().get();

        assertEquals("Document", browser.getTitle().toString());
        WebView webView = (WebView) browser.findViewById(R.id.browser_webview);
        // The shadow WebView records the last URL it was given instead of fetching it, so no
        // server is needed.
        assertEquals(url, shadowOf(webView).getLastLoadedUrl());
    }
}
