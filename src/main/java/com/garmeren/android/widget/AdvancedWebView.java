/*
 * Wraps WebView so every page event passes through two inner clients installed in init.
 * setWebViewClient does not replace them: it only stores the caller's client, which the inner
 * client forwards to, after the Listener for page start, finish and error, but first for link
 * overrides, where it can claim a link before handleExternal runs. Stored headers are merged into
 * each loadUrl. For a file input, the chrome client keeps the page's callback and starts a
 * chooser; that callback is answered by onActivityResult, or with null by onDestroy or by the next
 * file request.
 */
package com.garmeren.android.widget;

import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.net.http.SslError;
import android.os.Build;
import android.util.AttributeSet;
import android.view.ViewGroup;
import android.webkit.CookieManager;
import android.webkit.DownloadListener;
import android.webkit.HttpAuthHandler;
import android.webkit.SslErrorHandler;
import android.webkit.URLUtil;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import java.util.HashMap;
import java.util.Map;

/**
 * A WebView for the app's pages and HTML snippets. It reports page events to a Listener, sends
 * extra HTTP headers with every loadUrl, loads HTML strings, and lets a page pick a file. A
 * WebViewClient set by the caller keeps working: it is called first, and the Listener still
 * gets the page events.
 * <p>
 * The host forwards its lifecycle (onResume, onPause, onDestroy) and onActivityResult.
 */
public class AdvancedWebView extends WebView {

    /** Page events. All run on the UI thread. */
    public interface Listener {
        void onPageStarted(String url, Bitmap favicon);

        void onPageFinished(String url);

        /**
         * From API 23 on, only errors of the main frame reach this method.
         */
        void onPageError(int errorCode, String description, String failingUrl);

        /**
         * suggestedFilename comes from URLUtil.guessFileName, using the URL, Content-Disposition
         * and MIME type.
         */
        void onDownloadRequested(String url, String suggestedFilename, String mimeType,
                                 long contentLength, String contentDisposition, String userAgent);

        /** A link the WebView cannot show itself (mailto:, tel:, market:, intent: ...). */
        void onExternalPageRequest(String url);
    }

    /** Request code of the file chooser this view starts for a page's file input. */
    public static final int REQUEST_CODE_FILE_PICKER = 51426;

    /**
     * Set from the constructor's context when it is an Activity and overwritten by setListener;
     * without it file inputs are refused.
     */
    private Activity mActivity;
    private Listener mListener;
    /**
     * Null unless the caller set one; every forward checks for null first.
     */
    private WebViewClient mCustomWebViewClient;
    private final Map<String, String> mHttpHeaders = new HashMap<>();
    /**
     * The page's pending file request, non-null from onShowFileChooser until it is answered.
     */
    private ValueCallback<Uri[]> mFileUploadCallback;

    public AdvancedWebView(Context context) {
        super(context);
        init(context);
    }

    public AdvancedWebView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context);
    }

    public AdvancedWebView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init(context);
    }

    @SuppressLint("SetJavaScriptEnabled")
    private void init(Context context) {
        // Any other context leaves mActivity null until setListener supplies one.
        if (context instanceof Activity) {
            mActivity = (Activity) context;
        }
        WebSettings settings = getSettings();
        settings.setJavaScriptEnabled(true);
        settings.setDomStorageEnabled(true);
        settings.setAllowFileAccess(false);
        // super is needed here because this class's own setWebViewClient only stores the client
        // and would not install the inner one.
        super.setWebViewClient(new InnerWebViewClient());
        super.setWebChromeClient(new InnerWebChromeClient());
        setDownloadListener(new DownloadListener() {
            @Override
            public void onDownloadStart(String url, String userAgent, String contentDisposition,
                                        String mimeType, long contentLength) {
                // With no Listener, a download request is dropped without effect.
                if (mListener != null) {
                    String fileName = URLUtil.guessFileName(url, contentDisposition, mimeType);
                    mListener.onDownloadRequested(url, fileName, mimeType, contentLength,
                            contentDisposition, userAgent);
                }
            }
        });
    }

    public void setListener(Activity activity, Listener listener) {
        mActivity = activity;
        mListener = listener;
    }

    /** The caller's client is kept and called first; the page events still reach the Listener. */
    @Override
    public void setWebViewClient(WebViewClient client) {
        // super is not called, so the inner client stays installed and forwards to this one.
        mCustomWebViewClient = client;
    }

    public void setGeolocationEnabled(boolean enabled) {
        getSettings().setGeolocationEnabled(enabled);
    }

    public void setMixedContentAllowed(boolean allowed) {
        // Below API 21 the call changes nothing.
        if (Build.VERSION.SDK_INT >= 21) {
            getSettings().setMixedContentMode(allowed
                    ? WebSettings.MIXED_CONTENT_ALWAYS_ALLOW : WebSettings.MIXED_CONTENT_NEVER_ALLOW);
        }
    }

    public void setCookiesEnabled(boolean enabled) {
        CookieManager.getInstance().setAcceptCookie(enabled);
    }

    public void setThirdPartyCookiesEnabled(boolean enabled) {
        if (Build.VERSION.SDK_INT >= 21) {
            CookieManager.getInstance().setAcceptThirdPartyCookies(this, enabled);
        }
    }

    /** Sent with every later loadUrl; an empty value is sent as is (it blanks that header). */
    public void addHttpHeader(String name, String value) {
        // A second value for the same name replaces the first.
        mHttpHeaders.put(name, value);
    }

    @Override
    public void loadUrl(String url) {
        // With no stored headers the plain loadUrl is used.
        if (mHttpHeaders.isEmpty()) {
            super.loadUrl(url);
        } else {
            super.loadUrl(url, mHttpHeaders);
        }
    }

    @Override
    public void loadUrl(String url, Map<String, String> additionalHttpHeaders) {
        // A copy leaves both the caller's map and the stored headers untouched; on a clash the
        // per-call value wins, for example stored X-A:1 and passed X-A:2 sends 2.
        Map<String, String> headers = new HashMap<>(mHttpHeaders);
        if (additionalHttpHeaders != null) {
            headers.putAll(additionalHttpHeaders);
        }
        super.loadUrl(url, headers);
    }

    /** Shows an HTML string (a fragment is fine), in UTF-8. */
    public void loadHtml(String html) {
        // A null base URL is used, and null html shows an empty page.
        loadDataWithBaseURL(null, html == null ? "" : html, "text/html", "utf-8", null);
    }

    @Override
    public void onResume() {
        super.onResume();
        // resumeTimers and pauseTimers act on every WebView in the process, not just this one.
        resumeTimers();
    }

    @Override
    public void onPause() {
        // Timers are paused before the view itself pauses.
        pauseTimers();
        super.onPause();
    }

    /** Releases the view; it cannot be used afterwards. */
    public void onDestroy() {
        if (mFileUploadCallback != null) {
            // The page is told the pick was cancelled before the view goes away.
            mFileUploadCallback.onReceiveValue(null);
            mFileUploadCallback = null;
        }
        // The view is detached from its parent before destroy.
        if (getParent() instanceof ViewGroup) {
            ((ViewGroup) getParent()).removeView(this);
        }
        removeAllViews();
        destroy();
    }

    /** Delivers the file a page asked for; other request codes are ignored. */
    public void onActivityResult(int requestCode, int resultCode, Intent intent) {
        // Other request codes, or a result with no pending request, are ignored.
        if (requestCode != REQUEST_CODE_FILE_PICKER || mFileUploadCallback == null) {
            return;
        }
        Uri[] result = null;
        // A cancelled pick or a missing intent leaves the result null, which the page takes as no
        // file.
        if (resultCode == Activity.RESULT_OK && intent != null) {
            // A multiple selection arrives as ClipData and is preferred over getData, which holds
            // a single pick.
            if (intent.getClipData() != null) {
                result = new Uri[intent.getClipData().getItemCount()];
                for (int i = 0; i < result.length; i++) {
                    result[i] = intent.getClipData().getItemAt(i).getUri();
                }
            } else if (intent.getData() != null) {
                result = new Uri[]{intent.getData()};
            }
        }
        mFileUploadCallback.onReceiveValue(result);
        // Clearing it lets the next file request start fresh.
        mFileUploadCallback = null;
    }

    /**
     * Goes back in the page history when it can. Returns true when there was nothing to go back
     * to, so the host may handle the back press itself.
     */
    public boolean onBackPressed() {
        // The return is inverted: false means the view handled the back press.
        if (canGoBack()) {
            goBack();
            return false;
        }
        return true;
    }

    private static boolean isWebUrl(String url) {
        return url != null && (url.startsWith("http://") || url.startsWith("https://")
                || url.startsWith("about:") || url.startsWith("data:")
                || url.startsWith("javascript:") || url.startsWith("file:"));
    }

    private class InnerWebViewClient extends WebViewClient {

        @Override
        public void onPageStarted(WebView view, String url, Bitmap favicon) {
            // The Listener hears page start and finish before the caller's client.
            if (mListener != null) {
                mListener.onPageStarted(url, favicon);
            }
            if (mCustomWebViewClient != null) {
                mCustomWebViewClient.onPageStarted(view, url, favicon);
            }
        }

        @Override
        public void onPageFinished(WebView view, String url) {
            if (mListener != null) {
                mListener.onPageFinished(url);
            }
            if (mCustomWebViewClient != null) {
                mCustomWebViewClient.onPageFinished(view, url);
            }
        }

        @SuppressWarnings("deprecation")
        @Override
        public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
            // Called by the system below API 23 only; from 23 on the variant below is.
            if (mListener != null) {
                mListener.onPageError(errorCode, description, failingUrl);
            }
            if (mCustomWebViewClient != null) {
                mCustomWebViewClient.onReceivedError(view, errorCode, description, failingUrl);
            }
        }

        @TargetApi(23)
        @Override
        public void onReceivedError(WebView view, WebResourceRequest request, WebResourceError error) {
            // Errors of sub-resources (images, scripts) do not fail the page.
            if (mListener != null && request.isForMainFrame()) {
                mListener.onPageError(error.getErrorCode(), String.valueOf(error.getDescription()),
                        request.getUrl().toString());
            }
            if (mCustomWebViewClient != null) {
                mCustomWebViewClient.onReceivedError(view, request, error);
            }
        }

        @SuppressWarnings("deprecation")
        @Override
        public boolean shouldOverrideUrlLoading(WebView view, String url) {
            // The caller's client is asked first; if it claims the link, handleExternal is not
            // reached.
            if (mCustomWebViewClient != null && mCustomWebViewClient.shouldOverrideUrlLoading(view, url)) {
                return true;
            }
            return handleExternal(url);
        }

        @TargetApi(24)
        @Override
        public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
            if (mCustomWebViewClient != null && mCustomWebViewClient.shouldOverrideUrlLoading(view, request)) {
                return true;
            }
            return handleExternal(request.getUrl().toString());
        }

        @Override
        public void onLoadResource(WebView view, String url) {
            if (mCustomWebViewClient != null) {
                mCustomWebViewClient.onLoadResource(view, url);
            }
        }

        @SuppressWarnings("deprecation")
        @Override
        public WebResourceResponse shouldInterceptRequest(WebView view, String url) {
            // The caller's client's answer is returned as is, null included, and the default is
            // not consulted.
            if (mCustomWebViewClient != null) {
                return mCustomWebViewClient.shouldInterceptRequest(view, url);
            }
            return super.shouldInterceptRequest(view, url);
        }

        @TargetApi(21)
        @Override
        public WebResourceResponse shouldInterceptRequest(WebView view, WebResourceRequest request) {
            if (mCustomWebViewClient != null) {
                return mCustomWebViewClient.shouldInterceptRequest(view, request);
            }
            return super.shouldInterceptRequest(view, request);
        }

        @Override
        public void onReceivedSslError(WebView view, SslErrorHandler handler, SslError error) {
            // When a caller's client exists it alone decides on the SSL error; otherwise the
            // default WebViewClient handling cancels the load.
            if (mCustomWebViewClient != null) {
                mCustomWebViewClient.onReceivedSslError(view, handler, error);
            } else {
                super.onReceivedSslError(view, handler, error);
            }
        }

        @Override
        public void onReceivedHttpAuthRequest(WebView view, HttpAuthHandler handler, String host, String realm) {
            // Without a caller's client the default WebViewClient handling runs.
            if (mCustomWebViewClient != null) {
                mCustomWebViewClient.onReceivedHttpAuthRequest(view, handler, host, realm);
            } else {
                super.onReceivedHttpAuthRequest(view, handler, host, realm);
            }
        }

        @TargetApi(23)
        @Override
        public void onReceivedHttpError(WebView view, WebResourceRequest request, WebResourceResponse errorResponse) {
            // HTTP errors go only to the caller's client; the Listener does not hear them.
            if (mCustomWebViewClient != null) {
                mCustomWebViewClient.onReceivedHttpError(view, request, errorResponse);
            }
        }

        private boolean handleExternal(String url) {
            // Returning false lets the WebView load the URL itself; true means the host handles
            // it.
            if (isWebUrl(url)) {
                return false;
            }
            if (mListener != null) {
                mListener.onExternalPageRequest(url);
            }
            return true;
        }
    }

    private class InnerWebChromeClient extends WebChromeClient {

        @Override
        public boolean onShowFileChooser(WebView webView, ValueCallback<Uri[]> filePathCallback,
                                         FileChooserParams fileChooserParams) {
            // Without an Activity no chooser can start; returning false tells the WebView the
            // request was not taken.
            if (mActivity == null) {
                return false;
            }
            if (mFileUploadCallback != null) {
                // An earlier request still pending is answered with null, so it ends instead of
                // being left waiting.
                mFileUploadCallback.onReceiveValue(null);
            }
            mFileUploadCallback = filePathCallback;
            Intent intent = new Intent(Intent.ACTION_GET_CONTENT);
            intent.addCategory(Intent.CATEGORY_OPENABLE);
            String[] types = fileChooserParams.getAcceptTypes();
            intent.setType(types != null && types.length == 1 && types[0].length() > 0 ? types[0] : "*/*");
            if (fileChooserParams.getMode() == FileChooserParams.MODE_OPEN_MULTIPLE) {
                // The page's multiple attribute lets the chooser return several files.
                intent.putExtra(Intent.EXTRA_ALLOW_MULTIPLE, true);
            }
            // The chooser has no title; its result arrives through the host's onActivityResult.
            mActivity.startActivityForResult(Intent.createChooser(intent, null), REQUEST_CODE_FILE_PICKER);
            return true;
        }
    }
}
