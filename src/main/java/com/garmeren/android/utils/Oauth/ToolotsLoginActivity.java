/*
 * Hosts the browser leg of an OAuth 1.0 login and then finishes it over HTTP. onCreate takes the
 * request token and secret from the intent and loads the server's authorize page. AuthWebClient
 * watches redirects until one carries oauth_verifier. fetchUserInfo then makes two chained OkHttp
 * calls: a signed POST to "/oauth/token" that trades the request token and verifier for an access
 * token, and a GET to "/api/rest/me" signed with that access token. The final body, or an error
 * message, is handed back through setResult under the "result" extra, with RESULT_OK or
 * RESULT_CANCELED, and the activity finishes.
 */
package com.garmeren.android.utils.Oauth;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.MenuItem;
import android.view.View;
import android.webkit.CookieManager;
import android.webkit.CookieSyncManager;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;

import com.garmeren.android.AppConfiguration;
import com.garmeren.android.utils.CLog;
import com.garmeren.android.utils.Util;
import com.garmeren.android.widget.AdvancedWebView;

import java.io.IOException;
import java.util.UUID;
import java.util.concurrent.TimeUnit;

import okhttp3.Call;
import okhttp3.FormBody;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;
import okhttp3.ResponseBody;

public class ToolotsLoginActivity extends AppCompatActivity implements AdvancedWebView.Listener {
    private static final String TAG = "ToolotsLoginActivity";
    private AdvancedWebView mWebView;
    private ProgressBar spinner;

    /**
     * Paths appended to the configured base URL; the authorize path expects the request token
     * appended directly.
     */
    private static final String TOKEN_AUTHORIZE_URL = "/oauth/authorize?oauth_token=";
    private static final String TOKEN_URL = "/oauth/token";
    private static final String CUSTOMER_URL = "/api/rest/me";

    /**
     * Request token and secret from the launching intent. The token goes into the authorize URL
     * and both sign the "/oauth/token" call.
     */
    private  String oauthToken;
    private  String oauthTokenSecret;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The up button finishes without setResult, so the caller receives RESULT_CANCELED with no
        // data.
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        // Builds the layout in code: a full-size WebView with a progress spinner centred over it.
        RelativeLayout contentView = new RelativeLayout(this);

        RelativeLayout.LayoutParams webLayoutParam = new RelativeLayout.LayoutParams(
                RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT);

        mWebView = new AdvancedWebView(this);
        contentView.addView(mWebView, webLayoutParam);

        RelativeLayout.LayoutParams spinnerLayoutParam = new RelativeLayout.LayoutParams(
                RelativeLayout.LayoutParams.WRAP_CONTENT,
                RelativeLayout.LayoutParams.WRAP_CONTENT);
        spinnerLayoutParam.addRule(RelativeLayout.CENTER_VERTICAL);
        spinnerLayoutParam.addRule(RelativeLayout.CENTER_HORIZONTAL);
        spinner = new ProgressBar(this);
        contentView.addView(spinner, spinnerLayoutParam);

        setContentView(contentView);

        oauthToken = getIntent().getStringExtra("OAUTH_TOKEN");
        oauthTokenSecret = getIntent().getStringExtra("OAUTH_TOKEN_SECRET");
        mWebView.setListener(this, this);
        mWebView.setGeolocationEnabled(false);
        mWebView.setMixedContentAllowed(true);
        mWebView.setCookiesEnabled(true);
        mWebView.setThirdPartyCookiesEnabled(true);
        mWebView.addHttpHeader("X-Requested-With", "");
        mWebView.setWebViewClient(new AuthWebClient());

        // All WebView cookies are cleared before the authorize page loads, so it starts without an
        // earlier web session.
        CookieSyncManager.createInstance(this);
        CookieManager cookieManager = CookieManager.getInstance();
        cookieManager.removeAllCookie();
        // For token "abc" this loads "<base>/oauth/authorize?oauth_token=abc".
        mWebView.loadUrl(AppConfiguration.get().toolotsOauthURL + TOKEN_AUTHORIZE_URL + oauthToken);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case android.R.id.home:
                finish();
                break;
        }

        return super.onOptionsItemSelected(item);
    }

    /**
     * Returning true stops the WebView from loading the URL; returning false lets it load
     * normally.
     */
    private class AuthWebClient extends WebViewClient {
        @Override
        public boolean shouldOverrideUrlLoading(final WebView view, final String url) {
            CLog.i(TAG,"Redirecting URL " + url);
            spinner.setVisibility(View.GONE);
            String loginUrl = AppConfiguration.get().toolotsOauthURL+ "/customer/account/";
            // When the server lands on the account page after sign-in, the authorize page is
            // loaded again so the user can grant access.
            if (url.equals(loginUrl)) {

                mWebView.loadUrl(AppConfiguration.get().toolotsOauthURL + TOKEN_AUTHORIZE_URL + oauthToken);
            } else if (url.contains("oauth_verifier")) {
                // Splitting on "=" takes the third piece as the verifier.
                // "<base>/cb?oauth_token=abc&oauth_verifier=xyz" splits into
                // "<base>/cb?oauth_token", "abc&oauth_verifier" and "xyz", giving "xyz". This
                // depends on the verifier being the second and last parameter.
                String[] params = url.split("=");
                String oauth_verifier = params[2];
                fetchUserInfo(oauth_verifier);
            } else {
                return false;
            }
            return true;
        }
    }

    /**
     * Called from the WebView callback with the verifier. Each network step reports failure
     * through returnFailed on the UI thread, and only the last step calls returnSuccess.
     */
    private void fetchUserInfo(String oauth_verifier) {
        OkHttpClient client = new OkHttpClient.Builder()
                .connectTimeout(15000, TimeUnit.MILLISECONDS) //设置连接超时
                .readTimeout(15000, TimeUnit.MILLISECONDS) //设置读取超时
                .writeTimeout(15000, TimeUnit.MILLISECONDS) //设置写入超时
                .build();

        Request.Builder request = new Request.Builder();
        String oauth_nonce = UUID.randomUUID().toString().toUpperCase().replaceAll("-", "");
        long time = System.currentTimeMillis() / 1000;
        String url = AppConfiguration.get().toolotsOauthURL;
        String callbackURL = url.replace("://", "%3A%2F%2F");
        String oauth_callback = url.replace("://", "%253A%252F%252F");
        String key = AppConfiguration.get().toolotsOauthKey;
        String secret = AppConfiguration.get().toolotsOauthSecret;
        // Same base-string layout as the initiate request, with oauth_token and oauth_verifier
        // inserted in alphabetical order. The header below must carry the same values.
        String oauth_signature = "POST&" + callbackURL + "%2Foauth%2Ftoken&"
                + "oauth_callback%3D" + oauth_callback
                + "%26oauth_consumer_key%3D" + key
                + "%26oauth_nonce%3D" + oauth_nonce
                + "%26oauth_signature_method%3DHMAC-SHA1%26oauth_timestamp%3D" + time
                + "%26oauth_token%3D" + oauthToken
                + "%26oauth_verifier%3D" + oauth_verifier
                + "%26oauth_version%3D" + "1.0";
        // Signed with the consumer secret and the request-token secret joined by "&".
        String oauth_signature_hmacsha1 = Util.generateSignature(oauth_signature, secret + "&" + oauthTokenSecret);

        request
                .addHeader("Authorization", "OAuth oauth_callback=" + callbackURL
                                + ", oauth_consumer_key=" + key
                                + ", oauth_nonce=" + oauth_nonce
                                + ", oauth_signature=" +  oauth_signature_hmacsha1
                                + ", oauth_signature_method=" + "HMAC-SHA1"
                                + ", oauth_timestamp=" + time
                                + ", oauth_token=" + oauthToken
                                + ", oauth_verifier=" + oauth_verifier
                                + ", oauth_version=" + 1.0 + ""
                )
                .addHeader("Content-Type", "application/octet-stream");

        FormBody body = (new FormBody.Builder()).build();
        request.post(body);


        final String toolotsTokenURL = url + TOKEN_URL;
        request.url(toolotsTokenURL);
        ResponseBody responseBody = null;
        try {
            Call call = client.newCall(request.build());
            // Callbacks arrive on an OkHttp worker thread, and returnFailed calls setResult and
            // finish, so they are posted to the UI thread.
            call.enqueue(new okhttp3.Callback() {
                @Override
                public void onFailure(Call call, final IOException e) {
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            e.printStackTrace();
                            returnFailed(e.getMessage());
                        }
                    });
                }

                @Override
                public void onResponse(Call call, Response response) throws IOException {
                    // The body is read before the status check so that an error message carries
                    // it, as in "401 : <body>".
                    String result = response.body().string();
                    if (!response.isSuccessful()) {
                        final String error = response.code() + " : " + result;
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                returnFailed(error);
                            }
                        });
                        return;
                    }
                    // the response carries the access token and its secret, so it is not logged
                    CLog.i(TAG, "result received");
                    OkHttpClient client = new OkHttpClient.Builder()
                            .connectTimeout(15000, TimeUnit.MILLISECONDS) //设置连接超时
                            .readTimeout(15000, TimeUnit.MILLISECONDS) //设置读取超时
                            .writeTimeout(15000, TimeUnit.MILLISECONDS) //设置写入超时
                            .build();

                    Request.Builder request = new Request.Builder();
                    // Splitting "oauth_token=tok&oauth_token_secret=sec" on "=" gives
                    // "oauth_token", "tok&oauth_token_secret" and "sec". The token is the text
                    // before "&" in the second piece ("tok"), and the secret is the whole third
                    // piece ("sec"), so no further parameters may follow it.
                    String[] params = result.split("=");
                    final String oauth_token = params[1].substring(0, params[1].indexOf("&"));
                    String customOauthTokenSecret = params[2];

                    String oauth_nonce = UUID.randomUUID().toString().toUpperCase().replaceAll("-", "");
                    long time = System.currentTimeMillis() / 1000;
                    String url = AppConfiguration.get().toolotsOauthURL;
                    String callbackURL = url.replace("://", "%3A%2F%2F");

                    String key = AppConfiguration.get().toolotsOauthKey;
                    String secret = AppConfiguration.get().toolotsOauthSecret;

                    // The GET base string has no callback or verifier. Its key is the consumer
                    // secret and the new access-token secret joined by "&".
                    String oauth_signature = "GET&" + callbackURL + "%2Fapi%2Frest%2Fme&"
                            + "oauth_consumer_key%3D" + key
                            + "%26oauth_nonce%3D" + oauth_nonce
                            + "%26oauth_signature_method%3DHMAC-SHA1%26oauth_timestamp%3D" + time
                            + "%26oauth_token%3D" + oauth_token
                            + "%26oauth_version%3D" + "1.0";
                    String customOauthSignature = Util.generateSignature(oauth_signature, secret + "&" + customOauthTokenSecret);
                    String getCustomerUrlAuthorization = "OAuth oauth_consumer_key=" + key
                            + ", oauth_nonce=" + oauth_nonce
                            + ", oauth_signature=" + customOauthSignature
                            + ", oauth_signature_method=" + "HMAC-SHA1"
                            + ", oauth_timestamp=" + time
                            + ", oauth_token=" + oauth_token
                            + ", oauth_version=" + 1.0 + "";
                    request
                            .addHeader("Authorization", getCustomerUrlAuthorization)
                            .addHeader("Content-Type", "application/octet-stream")
                            .addHeader("accept", "application/json");
                    final String customerURL = url + CUSTOMER_URL;
                    request.url(customerURL);

                    Call callData = client.newCall(request.build());
                    callData.enqueue(new okhttp3.Callback() {
                        @Override
                        public void onFailure(Call call, final IOException e) {
                            runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    e.printStackTrace();
                                    returnFailed(e.getMessage());
                                }
                            });
                        }

                        @Override
                        public void onResponse(Call call, Response response) throws IOException {
                            // The body is handed back as read, with no status check; the JSON
                            // parsing happens in the caller.
                            String result = response.body().string();

                            runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    returnSuccess(result);
                                }
                            });
                        }
                    });

                }
            });
        } catch (Exception exception) {
            exception.printStackTrace();
            returnFailed(exception.getMessage());
        } finally {
            if (null != responseBody) {
                responseBody.close();
            }
        }
    }

    /**
     * The extra names must match those read in onCreate. The caller's onActivityResult receives
     * the outcome under request code 4001.
     */
    public static void login(Activity act, String oauthToken,String oauthTokenSecret) {
        Intent intent = new Intent(act, ToolotsLoginActivity.class);
        intent.putExtra("OAUTH_TOKEN", oauthToken);
        intent.putExtra("OAUTH_TOKEN_SECRET", oauthTokenSecret);
        act.startActivityForResult(intent, 4001);
    }

    @Override
    public void onResume() {
        super.onResume();
        mWebView.onResume();
    }

    @Override
    public void onPause() {
        super.onPause();
        mWebView.onPause();
    }

    @Override
    public void onDestroy() {
        // The WebView is torn down before the activity's own onDestroy runs.
        mWebView.onDestroy();
        super.onDestroy();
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
        // Any page load error ends the login with RESULT_CANCELED and the code and description as
        // the message.
        returnFailed(errorCode + " : " + description);
    }

    @Override
    public void onDownloadRequested(String url, String suggestedFilename, String mimeType,
                                    long contentLength, String contentDisposition,
                                    String userAgent) {

    }

    @Override
    public void onExternalPageRequest(String url) {

    }

    private void returnFailed(String errorMsg) {
        returnResult(Activity.RESULT_CANCELED, errorMsg);
    }

    private void returnSuccess(String result) {
        returnResult(Activity.RESULT_OK, result);
    }

    /**
     * setResult must come before finish for the caller to receive the intent.
     * LoginSDKCore.onActivityResult reads the "result" extra only when the status is RESULT_OK.
     */
    private void returnResult(int status, String result) {
        Intent intent = new Intent();
        intent.putExtra("result", result);
        setResult(status, intent);
        finish();
    }
}
