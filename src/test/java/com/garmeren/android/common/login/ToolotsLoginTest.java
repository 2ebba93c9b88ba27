package com.garmeren.android.common.login;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;

import com.garmeren.android.AppConfiguration;
import com.garmeren.android.common.PluginManager;
import com.garmeren.android.utils.Oauth.ToolotsLoginActivity;
import com.garmeren.android.widget.AdvancedWebView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.concurrent.Callable;

import stubserver.BackendServer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

/**
 * Log in through the Toolots plugin: LoginProxy with PLUGIN_TOOLLOTS reaches LoginSDKCore, which
 * gets a request token from the sign-in stand-in and opens ToolotsLoginActivity; that screen's
 * RESULT_OK JSON comes back as onSuccess.
 */
@RunWith(RobolectricTestRunner.class)
public class ToolotsLoginTest {

    /** A host screen as the login screen would be: it forwards its results to the proxy. */
    public static class HostActivity extends AppCompatActivity {
    }

    private static final int PORT = 18765;

    private BackendServer server;
    private int successType = -1;
    private String successOpenid;
    private String successNickname;
    private String error;

    @Before
    public void setUp() throws Exception {
        server = BackendServer.start(PORT);
        InputStream in = RuntimeEnvironment.getApplication().getAssets().open("garmeren.json");
        AppConfiguration.get().parseInitData(readAll(in));
    }

    @After
    public void tearDown() {
        server.stop();
    }

    @Test
    public void toolotsLoginComesBackAsSuccess() throws Exception {
        final Activity host = Robolectric.buildActivity(HostActivity.class).setup().get();
        final LoginProxy proxy = new LoginProxy();
        proxy.login(PluginManager.PLUGIN_TOOLLOTS, host, new LoginCallback() {
            @Override
            public void onSuccess(int loginType, String openid, String nickname, String headicon, String extra) {
                successType = loginType;
                successOpenid = openid;
                successNickname = nickname;
            }

            @Override
            public void onError(String errMsg) {
                error = errMsg;
            }
        });

        // LoginSDKCore asks the stand-in for a request token, then opens the sign-in screen.
        Intent started = signInScreen(host);
        String token = started.getStringExtra("OAUTH_TOKEN");
        assertTrue("request token", token != null && !token.isEmpty());

        // The sign-in screen shows the stand-in's authorize page for that token.
        ActivityController<ToolotsLoginActivity> controller =
                Robolectric.buildActivity(ToolotsLoginActivity.class, started).setup();
        final ToolotsLoginActivity screen = controller.get();
        AdvancedWebView webView = findWebView(screen.getWindow().getDecorView());
        assertNotNull(webView);
        String authorizeUrl = AppConfiguration.get().toolotsOauthURL + "/oauth/authorize?oauth_token=" + token;
        assertEquals(authorizeUrl, shadowOf((WebView) webView).getLastLoadedUrl());

        // The user signs in there as Ann and allows access; the page then leads to the callback
        // with the verifier, which the screen catches and turns into the account's JSON. (The
        // WebView does not load pages under Robolectric, so the test walks the pages itself.)
        String callbackUrl = signInAndAllow(token, "ann@example.com", "secret");
        assertTrue(callbackUrl, callbackUrl.contains("oauth_verifier="));
        boolean handled = shadowOf((WebView) webView).getWebViewClient()
                .shouldOverrideUrlLoading(webView, callbackUrl);
        assertTrue(handled);
        waitFor(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return screen.isFinishing();
            }
        });
        ShadowActivity shadowScreen = shadowOf(screen);
        assertEquals(Activity.RESULT_OK, shadowScreen.getResultCode());
        Intent result = shadowScreen.getResultIntent();

        // The host forwards the result of request 4001, as LoginActivity does.
        proxy.onActivityResult(4001, shadowScreen.getResultCode(), result);
        assertNull(error);
        assertEquals(PluginManager.PLUGIN_TOOLLOTS, successType);
        assertEquals("ann@example.com", successOpenid);
        assertEquals("Lee Ann", successNickname);
        controller.pause().stop().destroy();
    }

    /** The stand-in refuses a wrong verifier (401): the screen closes as cancelled with the reason. */
    @Test
    public void aRefusedVerifierClosesTheScreenWithTheReason() throws Exception {
        Activity host = Robolectric.buildActivity(HostActivity.class).setup().get();
        new LoginProxy().login(PluginManager.PLUGIN_TOOLLOTS, host, null);
        Intent started = signInScreen(host);
        final ToolotsLoginActivity screen = Robolectric.buildActivity(ToolotsLoginActivity.class, started).setup().get();
        AdvancedWebView webView = findWebView(screen.getWindow().getDecorView());
        shadowOf((WebView) webView).getWebViewClient().shouldOverrideUrlLoading(webView,
                "garmeren://callback?oauth_token=" + started.getStringExtra("OAUTH_TOKEN") + "&oauth_verifier=wrong");
        waitFor(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return screen.isFinishing();
            }
        });
        assertEquals(Activity.RESULT_CANCELED, shadowOf(screen).getResultCode());
        assertEquals("401 : oauth_problem=token_rejected", shadowOf(screen).getResultIntent().getStringExtra("result"));
    }

    /** Waits until LoginSDKCore has opened the sign-in screen for result 4001; returns its intent. */
    private static Intent signInScreen(Activity host) throws Exception {
        final ShadowActivity shadowHost = shadowOf(host);
        waitFor(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return shadowHost.peekNextStartedActivity() != null;
            }
        });
        assertEquals(4001, shadowHost.peekNextStartedActivityForResult().requestCode);
        Intent started = shadowHost.getNextStartedActivity();
        assertEquals(ToolotsLoginActivity.class.getName(), started.getComponent().getClassName());
        return started;
    }

    /** Runs the main looper until the condition holds; OkHttp answers on its own threads. */
    private static void waitFor(Callable<Boolean> condition) throws Exception {
        long end = System.currentTimeMillis() + 15000;
        while (System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.call()) {
                return;
            }
            Thread.sleep(20);
        }
        fail("timed out");
    }

    private static AdvancedWebView findWebView(View view) {
        if (view instanceof AdvancedWebView) {
            return (AdvancedWebView) view;
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                AdvancedWebView found = findWebView(group.getChildAt(i));
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    /**
     * Posts the stand-in's sign-in form, then follows the authorize page's "Allow" link with the
     * session cookie; returns where that link redirects (the callback with the verifier).
     */
    private static String signInAndAllow(String token, String email, String password) throws Exception {
        String base = AppConfiguration.get().toolotsOauthURL;
        HttpURLConnection login = (HttpURLConnection) new URL(base + "/customer/account/loginPost").openConnection();
        login.setInstanceFollowRedirects(false);
        login.setDoOutput(true);
        login.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
        String form = "oauth_token=" + URLEncoder.encode(token, "UTF-8") + "&email=" + URLEncoder.encode(email, "UTF-8")
                + "&password=" + URLEncoder.encode(password, "UTF-8");
        login.getOutputStream().write(form.getBytes("UTF-8"));
        assertEquals(302, login.getResponseCode());
        String cookie = login.getHeaderField("Set-Cookie").split(";")[0];
        login.disconnect();

        HttpURLConnection allow = (HttpURLConnection) new URL(base + "/oauth/authorize?oauth_token="
                + URLEncoder.encode(token, "UTF-8") + "&allow=1").openConnection();
        allow.setInstanceFollowRedirects(false);
        allow.setRequestProperty("Cookie", cookie);
        assertEquals(302, allow.getResponseCode());
        String location = allow.getHeaderField("Location");
        allow.disconnect();
        return location;
    }

    private static String readAll(InputStream in) throws Exception {
        try {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buffer = new byte[4096];
            int n;
            while ((n = in.read(buffer)) > 0) {
                out.write(buffer, 0, n);
            }
            return out.toString("UTF-8");
        } finally {
            in.close();
        }
    }
}
