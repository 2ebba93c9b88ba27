/*
 * Exercises the start-up paths: the launcher with and without a saved session or API domain, the
 * login screen in password mode and names mode, and view links through RedirectActivity. Each test
 * starts its own backend server, or none at all. launch builds whichever activity class an intent
 * names. nextStarted polls that activity's shadow while advancing the main looper clock, so server
 * replies and timers get to run. Where a test calls TestBackend.restartProcess between signing in
 * and launching, it is checking that the session and config survive a new process.
 */
package com.garmeren.android.activities;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.net.Uri;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.garmeren.android.AppConfiguration;
import com.garmeren.android.R;
import com.garmeren.android.TestBackend;
import com.garmeren.android.httpproxy.UserProxy;
import com.garmeren.android.httpproxy.callback.EventCallback;
import com.garmeren.android.model.Event;
import com.garmeren.android.model.User;
import com.garmeren.android.service.LocationService;
import com.garmeren.android.utils.FileUtil;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

import java.time.Duration;

import stubserver.BackendServer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The start: the launcher splash, the login screen in its two modes, and links opened through
 * RedirectActivity, each driven as the program starts them, against the backend stand-in.
 */
@RunWith(RobolectricTestRunner.class)
public class StartTest {
    /**
     * This is the upper bound for every polling loop here, long enough for server round trips and
     * splash delays.
     */
    private static final long WAIT_MS = 15000;

    /**
     * This is the Robolectric application, whose package manager, assets and shadow the tests use.
     */
    private final Application app = RuntimeEnvironment.getApplication();
    private BackendServer server;

    /**
     * The empty-domain test never starts a server, so server can still be null here.
     */
    @After
    public void stopBackend() {
        if (server != null) {
            server.stop();
        }
    }

    @Test
    public void coldStartWithoutSessionReadsBundledConfigAndOpensLogin() throws Exception {
        // The API domain is read from the bundled asset, and the server listens on the port after
        // its last colon; a domain ending in ":8080" gives port 8080, which is where the splash
        // will then connect.
        String domain = bundledApiDomain();
        server = BackendServer.start(Integer.parseInt(domain.substring(domain.lastIndexOf(':') + 1)));
        // Before the splash runs, the config has no domain; the later check shows that the splash
        // loaded it from the asset.
        assertEquals("", AppConfiguration.get().getApiDomain());

        Activity splash = launch(launchIntent());
        Intent next = nextStarted(splash);

        assertEquals(LoginActivity.class.getName(), next.getComponent().getClassName());
        // The test expects mode -1 for a cold start without a session. The default 0 makes a
        // missing extra fail the check.
        assertEquals(-1, next.getIntExtra("mode", 0));
        assertEquals(domain, AppConfiguration.get().getApiDomain());
        // The splash finishes itself once it has handed off to the login screen.
        assertTrue(splash.isFinishing());
    }

    @Test
    public void coldStartWithEmptyApiDomainShowsErrorAndClosesOnConfirm() throws Exception {
        // No bundled config under the app's name: nothing gives an API domain.
        shadowOf(app.getPackageManager()).getInternalMutablePackageInfo(app.getPackageName())
                .applicationInfo.metaData.putString("appname", "missing");

        Activity splash = launch(launchIntent());
        // This polls until the error dialog appears or WAIT_MS runs out. Each idle advances the
        // looper clock by 100 ms, so delayed work can run.
        long end = System.currentTimeMillis() + WAIT_MS;
        while (ShadowAlertDialog.getLatestAlertDialog() == null && System.currentTimeMillis() < end) {
            idle(100);
        }
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertNotNull("no error dialog", dialog);
        assertTrue(dialog.isShowing());
        assertEquals(app.getString(R.string.initial_failed), shadowOf(dialog).getMessage().toString());
        // The splash stays open while the dialog is showing.
        assertFalse(splash.isFinishing());

        // Confirming the dialog closes the splash without starting any other screen.
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle(100);
        assertTrue(splash.isFinishing());
        assertNull(shadowOf(splash).getNextStartedActivity());
    }

    @Test
    public void passwordLoginKeepsSessionAndOpensMain() throws Exception {
        server = TestBackend.start();
        // Mode -1 is the same mode the cold start without a session uses.
        Activity login = openLogin(-1);

        logInOnScreen(login, "ann@example.com", "secret");
        Intent next = nextStarted(login);

        assertEquals(MainActivity.class.getName(), next.getComponent().getClassName());
        assertTrue(login.isFinishing());
        // The session outlives the process.
        TestBackend.restartProcess();
        // These values are read back after the process restart, so they can only come from the
        // saved configuration, not from memory.
        assertEquals(Long.valueOf(1001), AppConfiguration.get().GID);
        assertEquals(Long.valueOf(1001), AppConfiguration.get().ACCOUNT_ID);
        assertEquals(Long.valueOf(2001), AppConfiguration.get().PROFILE_ID);
        User host = UserProxy.getInstance().getHostUser();
        assertEquals("ann@example.com", host.UserID);
        // The saved host user keeps the password as well as the profile names.
        assertEquals("secret", host.Password);
        assertEquals("Ann", host.FirstName);
    }

    @Test
    public void wrongPasswordOrEmptyFieldKeepsLoginWithMessage() throws Exception {
        server = TestBackend.start();
        Activity login = openLogin(-1);
        TextView message = (TextView) login.findViewById(R.id.login_message);

        // The server's refusal arrives on another thread, so the loop waits until the message view
        // becomes visible.
        logInOnScreen(login, "ann@example.com", "wrong");
        long end = System.currentTimeMillis() + WAIT_MS;
        while (message.getVisibility() != View.VISIBLE && System.currentTimeMillis() < end) {
            idle(100);
        }
        // The text shown is the server's own message, not a string resource.
        assertEquals("Wrong e-mail or password", message.getText().toString());

        // An empty password is answered with the login_empty_field resource after a single idle,
        // with no polling.
        logInOnScreen(login, "ann@example.com", "");
        idle(100);
        assertEquals(app.getString(R.string.login_empty_field), message.getText().toString());

        // Neither failed attempt starts a screen, closes login, or stores a session: GID and the
        // host user stay null.
        assertNull(shadowOf(login).getNextStartedActivity());
        assertFalse(login.isFinishing());
        assertNull(AppConfiguration.get().GID);
        assertNull(UserProxy.getInstance().getHostUser());
    }

    @Test
    public void coldStartWithHostOpensMainAndStartsLocationService() throws Exception {
        server = TestBackend.start();
        // The test signs in first and then restarts the process, so the splash sees only the
        // session that was persisted.
        logIn("ann@example.com");
        TestBackend.restartProcess();

        Activity splash = launch(launchIntent());
        Intent next = nextStarted(splash);

        assertEquals(MainActivity.class.getName(), next.getComponent().getClassName());
        // Besides opening main, the splash starts LocationService.
        Intent service = shadowOf(splash).getNextStartedService();
        assertNotNull("LocationService not started", service);
        assertEquals(LocationService.class.getName(), service.getComponent().getClassName());
        // Run as the system would, it stores the device's known location.
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        // A GPS fix at fixed coordinates, stamped with the current time, is fed to the shadow
        // location manager before the service runs.
        Location fix = new Location(LocationManager.GPS_PROVIDER);
        fix.setLatitude(25.03);
        fix.setLongitude(121.56);
        fix.setTime(System.currentTimeMillis());
        shadowOf((LocationManager) app.getSystemService(Context.LOCATION_SERVICE)).simulateLocation(fix);
        // The service is built from the intent the splash started, with flags 0 and start id 1.
        // The checks that follow have no wait, so the coordinates must already be in
        // AppConfiguration when startCommand returns.
        Robolectric.buildService(LocationService.class, service).create().startCommand(0, 1);
        assertEquals(25.03, AppConfiguration.get().lat, 1e-9);
        assertEquals(121.56, AppConfiguration.get().lng, 1e-9);
        // Main is opened with the intent the splash produced, and its title is the app_name
        // string.
        Activity main = launch(next);
        assertFalse(main.isFinishing());
        assertEquals(app.getString(R.string.app_name), main.getTitle().toString());
    }

    @Test
    public void hostWithoutNamesGivesThemAtLoginAndTheyReachTheProfile() throws Exception {
        server = TestBackend.start();
        // The seed account signed in here has no first or last name, so the splash opens login in
        // mode -2 instead of main.
        logIn("cy@example.com");
        TestBackend.restartProcess();

        Activity splash = launch(launchIntent());
        Intent next = nextStarted(splash);
        assertEquals(LoginActivity.class.getName(), next.getComponent().getClassName());
        assertEquals(-2, next.getIntExtra("mode", 0));

        Activity names = launch(next);
        // In mode -2 the names form is visible.
        assertEquals(View.VISIBLE, names.findViewById(R.id.login_names_form).getVisibility());
        ((EditText) names.findViewById(R.id.login_firstname)).setText("Cy");
        ((EditText) names.findViewById(R.id.login_lastname)).setText("Park");
        // Saving the names goes straight on to main.
        names.findViewById(R.id.login_save_names).performClick();
        assertEquals(MainActivity.class.getName(), nextStarted(names).getComponent().getClassName());

        User host = UserProxy.getInstance().getHostUser();
        assertEquals("Cy", host.FirstName);
        assertEquals("Park", host.LastName);
        // The backend holds them too: a new sign-in brings them back.
        Event profile = logIn("cy@example.com");
        // A fresh login returns the names from the server, which shows the save reached the
        // backend and not only the local host user.
        assertEquals("Cy", profile.FirstName);
        assertEquals("Park", profile.LastName);
    }

    @Test
    public void viewLinkHandsActionUrlToMain() throws Exception {
        server = TestBackend.start();
        logIn("ann@example.com");

        // The link is opened while a session and a domain are both present.
        Activity redirect = launch(view("redirect://3001"));
        Intent next = nextStarted(redirect);

        assertEquals(MainActivity.class.getName(), next.getComponent().getClassName());
        // The whole link URL is passed to main as the actionUrl extra.
        assertEquals("redirect://3001", next.getStringExtra("actionUrl"));
        assertTrue(redirect.isFinishing());
        // The main screen follows the link: it opens event 3001.
        Activity main = launch(next);
        // Given actionUrl, main opens EventTimelineActivity with the id 3001 taken from the link.
        Intent opened = nextStarted(main);
        assertEquals(EventTimelineActivity.class.getName(), opened.getComponent().getClassName());
        assertEquals(3001, opened.getLongExtra("id", 0));
    }

    @Test
    public void viewLinkWhenNotConfiguredGoesThroughLauncher() throws Exception {
        server = TestBackend.start();
        logIn("ann@example.com");
        // Clearing and saving the domain, then restarting the process, leaves a saved session but
        // no API domain.
        AppConfiguration.get().apiDomain = "";
        AppConfiguration.save();
        TestBackend.restartProcess();

        Activity redirect = launch(view("redirect://3001"));
        Intent relaunch = nextStarted(redirect);
        // Without a domain, the redirect restarts the launcher with the link and
        // FLAG_ACTIVITY_CLEAR_TOP.
        assertEquals(launchIntent().getComponent(), relaunch.getComponent());
        assertEquals("redirect://3001", relaunch.getStringExtra("actionUrl"));
        assertTrue((relaunch.getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TOP) != 0);

        // The launcher loads the config and hands the link on.
        Intent next = nextStarted(launch(relaunch));
        // The relaunched launcher loads the config and forwards the same link to main.
        assertEquals(MainActivity.class.getName(), next.getComponent().getClassName());
        assertEquals("redirect://3001", next.getStringExtra("actionUrl"));
    }

    @Test
    public void viewLinkWithoutSessionRestartsLauncherAndDropsIt() throws Exception {
        server = TestBackend.start();

        // There is no sign-in here, so no session exists.
        Activity redirect = launch(view("redirect://3001"));
        Intent relaunch = nextStarted(redirect);

        assertEquals(launchIntent().getComponent(), relaunch.getComponent());
        // Without a session, the launcher is restarted without actionUrl, so the link is dropped.
        assertFalse(relaunch.hasExtra("actionUrl"));
    }

    private Intent launchIntent() {
        // This is the intent the system uses to open the app; its component is the launcher
        // splash.
        return app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
    }

    private Intent view(String url) {
        // setClass sends the intent to RedirectActivity directly, so intent-filter matching plays
        // no part.
        return new Intent(Intent.ACTION_VIEW, Uri.parse(url)).setClass(app, RedirectActivity.class);
    }

    /** The login screen as LoginActivity.goActivity starts it. */
    private Activity openLogin(int mode) throws Exception {
        // goActivity starts the screen from the application context, so the application's shadow
        // records the intent.
        LoginActivity.goActivity(app, mode);
        return launch(shadowOf(app).getNextStartedActivity());
    }

    private static void logInOnScreen(Activity login, String email, String password) {
        ((EditText) login.findViewById(R.id.login_email)).setText(email);
        ((EditText) login.findViewById(R.id.login_password)).setText(password);
        // The click starts the login; callers wait for its outcome themselves.
        login.findViewById(R.id.login_button).performClick();
    }

    /** Signs in as the login screen does (ProxyTestBase); returns the profile. */
    private static Event logIn(String email) throws Exception {
        // Result.get blocks until the callback has called set. The assertion message is the error
        // text, so a failed sign-in reports its reason.
        final TestBackend.Result<Event> reply = new TestBackend.Result<>();
        UserProxy.getInstance().login(email, "secret", new EventCallback() {
            @Override
            public void callback(Event event) {
                reply.set(ret, error, event);
            }
        });
        reply.get();
        assertEquals(reply.error, 1, reply.ret);
        // The returned event carries the profile, names included.
        return reply.value;
    }

    private String bundledApiDomain() throws Exception {
        // The asset at TestBackend.ASSET is JSON, and apiDomain is read from it.
        String json = FileUtil.convertStreamToString(app.getAssets().open(TestBackend.ASSET));
        return new JSONObject(json).getString("apiDomain");
    }

    private static Activity launch(Intent intent) throws Exception {
        // The class comes from the intent's component name. asSubclass fails if it is not an
        // Activity, and setup runs it through create, start and resume.
        Class<? extends Activity> type = Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class);
        return Robolectric.buildActivity(type, intent).setup().get();
    }

    /** The next activity the given one starts, waiting for its callbacks and timers. */
    private static Intent nextStarted(Activity activity) throws Exception {
        // Each round advances the main looper by 100 ms, then checks for a started intent, then
        // sleeps 20 ms so background threads can deliver, until WAIT_MS runs out.
        long end = System.currentTimeMillis() + WAIT_MS;
        while (System.currentTimeMillis() < end) {
            idle(100);
            Intent next = shadowOf(activity).getNextStartedActivity();
            if (next != null) {
                return next;
            }
            Thread.sleep(20);
        }
        // The failure names the activity that started nothing.
        throw new AssertionError("nothing started by " + activity.getClass().getSimpleName());
    }

    private static void idle(long ms) {
        // idleFor moves the looper clock forward, so messages due within ms run now rather than
        // being skipped.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
    }
}
