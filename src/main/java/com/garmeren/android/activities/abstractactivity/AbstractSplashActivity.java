/*
 * Splash screen that prepares app configuration on a background thread and then routes to the next
 * screen. The worker optionally parses a bundled "<appname>.json" asset, then fetches and parses
 * the same file name from up to two remote base URLs, pings the server and registers the push
 * token. goNext moves on only when both volatile flags are true: init sets initFinished, but
 * nothing in this class sets splashFinished, so it must be set elsewhere and goNext called again
 * for navigation to happen. Routing checks the API domain, GID and the stored host user.
 */
package com.garmeren.android.activities.abstractactivity;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;

import com.garmeren.android.AppConfiguration;
import com.garmeren.android.R;
import com.garmeren.android.activities.FullScreenActivity;
import com.garmeren.android.activities.LoginActivity;
import com.garmeren.android.activities.MainActivity;
import com.garmeren.android.common.push.PushProxy;
import com.garmeren.android.httpproxy.CommonProxy;
import com.garmeren.android.httpproxy.UserProxy;
import com.garmeren.android.httpproxy.callback.BaseCallback;
import com.garmeren.android.model.User;
import com.garmeren.android.service.LocationService;
import com.garmeren.android.transfer.TransferConfig;
import com.garmeren.android.utils.CLog;
import com.garmeren.android.utils.FileUtil;
import com.garmeren.android.utils.SystemUtil;

import java.io.IOException;
import java.io.InputStream;
import java.util.concurrent.TimeUnit;

import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;
import okhttp3.ResponseBody;

import org.json.JSONException;

public class AbstractSplashActivity extends FullScreenActivity {
    public static final String TAG = "SplashActivity";
    private String appname;
    /**
     * Volatile because the init thread writes initFinished while the UI thread may read both flags
     * in goNext.
     */
    protected volatile boolean splashFinished = false;
    protected volatile boolean initFinished = false;
    /**
     * Taken from the launching intent and forwarded to MainActivity only when non-empty.
     */
    protected String actionUrl;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        new PushProxy().register(this);
        SystemUtil.hideSystemStatusBar(this);
        SystemUtil.hideSystemNavBar(this);

        if (getIntent().hasExtra("actionUrl")) {
            this.actionUrl = getIntent().getStringExtra("actionUrl");
        }
        appname = SystemUtil.getApplicationMetaData(this, "appname");

        User host = UserProxy.getInstance().getHostUser();
        // The location service is started only when a host user is already stored.
        if (host != null) {
            startService(new Intent(this, LocationService.class));
        }
        init();
    }


    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    private void init() {

        new Thread() {
            @Override
            public void run() {
                AppConfiguration.get().setDebugApi(null);
                // The bundled asset is parsed only when needRefreshAppJson says so; the same JSON
                // string feeds both AppConfiguration and TransferConfig.
                if (needRefreshAppJson()) {
                    try {
                        InputStream assetIn = getAssets().open(appname + ".json");
                        String jsonStr = FileUtil.convertStreamToString(assetIn);

                        AppConfiguration configGeneral = AppConfiguration.get();
                        configGeneral.parseInitData(jsonStr);

                        TransferConfig transferConfig = TransferConfig.get();
                        transferConfig.parseInitData(jsonStr);

                        // Locale 1 maps to language 2 and locale 2 to language 1; any other locale
                        // leaves language unchanged and nothing is saved.
                        if (AppConfiguration.get().locale == 1) {
                            AppConfiguration.get().language = 2;
                            AppConfiguration.save();
                        } else if (AppConfiguration.get().locale == 2) {
                            AppConfiguration.get().language = 1;
                            AppConfiguration.save();
                        }
                    } catch (IOException ioe) {
                        ioe.printStackTrace();
                    } catch (JSONException jsone) {
                        jsone.printStackTrace();
                    }
                }
                // HOTFIX_URL from the application meta-data is loaded first, then
                // APP_CONFIG_JSON_URL from the config parameters, so the second source's data is
                // parsed last.
                String serviceProvider = SystemUtil.getApplicationMetaData(AbstractSplashActivity.this, "HOTFIX_URL");
                loadServerJson(serviceProvider);
                String serviceProviderAdvance = SystemUtil.getConfigParameter(AbstractSplashActivity.this, "APP_CONFIG_JSON_URL");
                loadServerJson(serviceProviderAdvance);
                CommonProxy.getInstance().pingServer();
                // The push token is sent only when GID is positive; the callback ignores the
                // result.
                if (AppConfiguration.get().GID != null && AppConfiguration.get().GID > 0) {
                    PushProxy pushProxy = new PushProxy();
                    String token = pushProxy.getPushId(AbstractSplashActivity.this);
                    CommonProxy.getInstance().setToken(token, new BaseCallback() {
                        @Override
                        public void callback() {
                        }
                    });
                }
                // Set before goNext so the flag check can pass; if the splash has not finished
                // yet, this call does nothing.
                initFinished = true;
                goNext();
            }
        }.start();
    }

    /**
     * A null or empty base URL skips the request. The URL is the base followed directly by appname
     * and ".json", with no separator inserted, and connect, read and write each time out after
     * 3000 ms. Any exception during the call or parsing is printed and swallowed, and the body is
     * closed in finally whenever one was obtained.
     */
    private void loadServerJson(String serviceProvider) {

        OkHttpClient client = new OkHttpClient.Builder()
                .connectTimeout(3000, TimeUnit.MILLISECONDS)
                .readTimeout(3000, TimeUnit.MILLISECONDS)
                .writeTimeout(3000, TimeUnit.MILLISECONDS)
                .build();
        Request request;
        Response response;
        if (!TextUtils.isEmpty(serviceProvider)) {
            CLog.i(TAG, serviceProvider + appname + ".json");
            request = new Request.Builder().url(serviceProvider + appname + ".json").build();

            ResponseBody body = null;
            try {
                response = client.newCall(request).execute();
                body = response.body();
                String jsonStr = body.string();

                AppConfiguration configGeneral = AppConfiguration.get();
                configGeneral.parseInitData(jsonStr);

                TransferConfig transferConfig = TransferConfig.get();
                transferConfig.parseInitData(jsonStr);
            } catch (Exception e) {
                e.printStackTrace();
            } finally {
                if (body != null) {
                    body.close();
                }
            }
        }
    }

    protected void goNext() {
        // Either thread may call this; only the call that sees both flags true posts the routing
        // to the UI thread.
        if (splashFinished && initFinished) {
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    // Skips routing if the activity is already finishing.
                    if (!isFinishing()) {
                        // An empty API domain means no configuration supplied one, so an
                        // uncancelable error dialog is shown and its confirm button closes the
                        // splash.
                        if (TextUtils.isEmpty(AppConfiguration.get().getApiDomain())) {
                            AlertDialog alertDialog = new AlertDialog.Builder(AbstractSplashActivity.this, R.style.GarmerenDialog)
                                    .setTitle(R.string.error)
                                    .setMessage(R.string.initial_failed)
                                    .setCancelable(false)
                                    .setPositiveButton(R.string.confirm, new DialogInterface.OnClickListener() {
                                        public void onClick(DialogInterface dialog, int id) {
                                            dialog.cancel();
                                            finish();
                                        }
                                    })
                                    .show();
                        } else {
                            SystemUtil.setLanguage(AbstractSplashActivity.this);
                            // A null GID or no stored host user sends the user to login with -1; a
                            // host with no first or last name goes to login with -2; otherwise
                            // MainActivity opens. Each of these paths then finishes the splash.
                            if (AppConfiguration.get().GID != null) {
                                User user = UserProxy.getInstance().getHostUser();
                                if (user != null) {
                                    // host user without a name still has to fill in the profile
                                    if (TextUtils.isEmpty(user.FirstName) && TextUtils.isEmpty(user.LastName)) {
                                        LoginActivity.goActivity(AbstractSplashActivity.this, -2);
                                    } else {
                                        Intent intent = new Intent(AbstractSplashActivity.this, MainActivity.class);
                                        if (!TextUtils.isEmpty(actionUrl)) {
                                            intent.putExtra("actionUrl", actionUrl);
                                        }
                                        startActivity(intent);
                                    }
                                } else {
                                    LoginActivity.goActivity(AbstractSplashActivity.this, -1);
                                }
                            } else {
                                LoginActivity.goActivity(AbstractSplashActivity.this, -1);
                            }
                            finish();
                        }
                    }
                }
            });
        }

    }

    /**
     * Returns true when the API domain is empty or the stored VERSIONCODE differs from the
     * installed version code. The new code is saved at once: stored 10 with installed 11 returns
     * true and stores 11, so the next launch of 11 skips the asset unless the domain is still
     * empty.
     */
    private boolean needRefreshAppJson() {
        boolean needRefresh = false;
        int versionCode = SystemUtil.getAppVersion(this);
        if (TextUtils.isEmpty(AppConfiguration.get().getApiDomain()) || AppConfiguration.get().VERSIONCODE != versionCode) {
            needRefresh = true;
            AppConfiguration.get().VERSIONCODE = versionCode;
            AppConfiguration.save();
        }
        return needRefresh;
    }
}
