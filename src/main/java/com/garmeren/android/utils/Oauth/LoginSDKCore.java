/*
 * Runs the first leg of an OAuth 1.0 login against the server set in AppConfiguration. login
 * stores the activity and callback, then checkToolotsUser signs and sends an empty POST to
 * "/oauth/initiate" on an OkHttp background thread. On a 200 reply carrying an oauth_token, it
 * starts the WebView login activity with the request token and its secret. onActivityResult later
 * turns that activity's JSON result into mCallback.onSuccess or mCallback.onError. login must run
 * before onActivityResult, because both notifyError and onActivityResult read the stored callback
 * and activity.
 */
package com.garmeren.android.utils.Oauth;

import android.app.Activity;
import android.content.Intent;
import android.text.TextUtils;
import android.widget.PopupWindow;

import com.garmeren.android.AppConfiguration;
import com.garmeren.android.common.login.LoginCallback;
import com.garmeren.android.common.login.LoginCore;
import com.garmeren.android.utils.Util;

import java.io.IOException;
import java.net.CookieHandler;
import java.net.CookieManager;
import java.net.CookiePolicy;
import java.net.HttpURLConnection;
import java.util.UUID;
import java.util.concurrent.TimeUnit;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.FormBody;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;
import okhttp3.ResponseBody;

import org.json.JSONException;
import org.json.JSONObject;

public class LoginSDKCore implements LoginCore {
    private static final String TAG = "ToollotsLoginSDKCore";
    /**
     * Set by login and read later from the network callback and onActivityResult, so a second
     * login replaces the activity and callback of the first.
     */
    private Activity mActivity;
    private LoginCallback mCallback;
    private PopupWindow mPopupWindow;

    @Override
    public void login(Activity activity, LoginCallback callback) {
        mActivity = activity;
        mCallback = callback;
        checkToolotsUser();
    }

    private void checkToolotsUser() {
        Request.Builder request = new Request.Builder();
        // A fresh nonce for each request, made from a random UUID in upper case with its dashes
        // removed; the timestamp below is in whole seconds.
        String oauth_nonce = UUID.randomUUID().toString().toUpperCase().replaceAll("-", "");
        long time = System.currentTimeMillis() / 1000;
        String url = AppConfiguration.get().toolotsOauthURL;
        String key = AppConfiguration.get().toolotsOauthKey;
        String secret = AppConfiguration.get().toolotsOauthSecret;
        final String callbackURL = url.replace("://", "%3A%2F%2F");
        // Encoded twice ("https%253A%252F%252Fhost") because it sits as a parameter value inside
        // the already-encoded parameter part of the signature string.
        String oauth_callback = url.replace("://", "%253A%252F%252F");
        String baseUrl = "/oauth/initiate";
        final String toolotsoauthURL = url + baseUrl;
        // Base string in OAuth 1.0 form: method, encoded request URL, then the encoded parameters
        // in alphabetical order. Any change to the header parameters must be mirrored here, or the
        // server's signature check fails.
        String oauth_signature = "POST&" + callbackURL + "%2Foauth%2Finitiate&oauth_callback%3D"
                + oauth_callback + "%26oauth_consumer_key%3D" + key + "%26oauth_nonce%3D" + oauth_nonce
                + "%26oauth_signature_method%3DHMAC-SHA1%26oauth_timestamp%3D" + time
                + "%26oauth_version%3D" + "1.0";
        // No token exists yet, so the signing key is the consumer secret followed by "&" with an
        // empty token secret.
        String oauth_signature_hmacsha1 = Util.generateSignature(oauth_signature, secret + "&");
        request.addHeader("Authorization", "OAuth oauth_callback=" + callbackURL
                + ", oauth_consumer_key=" + key
                + ", oauth_nonce=" + oauth_nonce
                + ", oauth_signature=" + oauth_signature_hmacsha1
                + ", oauth_signature_method=" + "HMAC-SHA1"
                + ", oauth_timestamp=" + time
                + ", oauth_version=" + 1.0 + "");
        request.addHeader("Content-Type", "application/octet-stream");
        request.url(toolotsoauthURL);
        FormBody body = (new FormBody.Builder()).build();
        request.post(body);
        // Installs a new process-wide default CookieHandler that accepts all cookies, replacing
        // any earlier default on every login.
        CookieManager cookieManager = new CookieManager();
        cookieManager.setCookiePolicy(CookiePolicy.ACCEPT_ALL);
        CookieHandler.setDefault(cookieManager);
        OkHttpClient client = new OkHttpClient.Builder()
                .connectTimeout(15000, TimeUnit.MILLISECONDS) //设置连接超时
                .readTimeout(15000, TimeUnit.MILLISECONDS) //设置读取超时
                .writeTimeout(15000, TimeUnit.MILLISECONDS) //设置写入超时
                .build();
        Call call = client.newCall(request.build());

        //用刚才创建的call,调用enqueue方法，传入Callback，表示缓存到队列中，当执行完okhttp的异步方法后
        //就调用CallBack方法
        call.enqueue(new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                System.out.print("call");
                notifyError(e.getMessage());
            }

            @Override
            public void onResponse(Call call, Response response) throws IOException {

                if (response.code() == HttpURLConnection.HTTP_OK) {
                    ResponseBody body = response.body();
                    String bodyStr = body.string();


                    // Splits the form-encoded reply. For "oauth_token=abc&oauth_token_secret=def",
                    // the token is "abc" and the secret "def". The secret test is needed because
                    // "oauth_token_secret" also contains "oauth_token". Values are taken after the
                    // first "=" and are not URL-decoded.
                    String[] params = bodyStr.split("&");
                    String oauthToken = "";
                    String oauthTokenSecret = "";

                    for (String param : params) {
                        if (param.contains("oauth_token") && !param.contains("oauth_token_secret")) {
                            oauthToken = param.substring(param.indexOf("=") + 1, param.length());
                        }else if( param.contains("oauth_token_secret")){
                            oauthTokenSecret = param.substring(param.indexOf("=") + 1, param.length());
                        }
                    }

                    // Without a token, nothing further happens and mCallback is not called.
                    // Non-200 responses are reported through onError.
                    if (!TextUtils.isEmpty(oauthToken)) {
                        final String finalOauthToken = oauthToken;
                        final String finalOauthTokenSecret = oauthTokenSecret;
                        mActivity.runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                ToolotsLoginActivity.login(mActivity, finalOauthToken,finalOauthTokenSecret);
                            }
                        });
                    }

                } else {
                    // This branch never reads the body, so the response is closed explicitly.
                    response.close();
                    notifyError("HTTP " + response.code());
                }
            }
        });
    }

    /**
     * Posts to the UI thread because it is reached from OkHttp's worker thread.
     */
    private void notifyError(final String message) {
        mActivity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                mCallback.onError(message);
            }
        });
    }

    /**
     * Handles the result of the WebView login activity; requestCode is not checked. A cancelled
     * result, or one with no data, produces no callback.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (resultCode == Activity.RESULT_OK && data != null) {
            try {
                JSONObject resultJson = new JSONObject(data.getStringExtra("result"));

                String userId = resultJson.get("email").toString();
                String userName = resultJson.get("lastname").toString() + " " + resultJson.get("firstname").toString();
                String profileUrl = "";
                mCallback.onSuccess(11, userId, userName, profileUrl, null);
            } catch (JSONException jsone) {
                jsone.printStackTrace();
                mCallback.onError(jsone.getMessage());
            }
        }
    }
}
