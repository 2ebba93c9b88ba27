/*
 * Each test signs in as Ann, creates a broadcast channel through the stub backend, opens the
 * add-content dialog on a bare AppCompatActivity and reads its action rows by title in grid order.
 * The row sets are compared for a plain account, for an unexpired subscription on an account over
 * two days old, and for a newer account. A row click is checked by the activity it starts.
 * checkEventCanPost is driven through a callback whose answer is collected in a
 * TestBackend.Result.
 */
package com.garmeren.android.view;

import android.Manifest;
import android.content.Intent;
import android.support.v4.app.DialogFragment;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;

import com.garmeren.android.AppConfiguration;
import com.garmeren.android.R;
import com.garmeren.android.ScreenTestBase;
import com.garmeren.android.TestBackend;
import com.garmeren.android.activities.ChatFormActivity;
import com.garmeren.android.activities.PickPhotoActivity;
import com.garmeren.android.activities.helper.ActivityHelper;
import com.garmeren.android.dao.DaoCore;
import com.garmeren.android.httpproxy.EventProxy;
import com.garmeren.android.httpproxy.callback.EventCallback;
import com.garmeren.android.model.Event;
import com.garmeren.android.model.User;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * Posting into a broadcast channel (StartUp 14): ActivityHelper.goPost opens the add-content
 * dialog, whose actions depend on the account's age and EXPIRED_TIME; ActivityHelper's
 * checkEventCanPost keeps an iPremium channel from an expired account.
 */
@RunWith(RobolectricTestRunner.class)
public class AddContentDialogTest extends ScreenTestBase {

    @Before
    public void signIn() throws Exception {
        // Runs before every test, so each one starts signed in as Ann; the third test switches
        // accounts on its own.
        logInAs("ann@example.com");
    }

    /** A broadcast channel under Home, created by the signed-in account. */
    private static long broadcastChannel(String transferInfo) throws Exception {
        // saved.get() hands back the event once the callback has set it, and its ID becomes the
        // channel that the test posts to.
        TestBackend.Result<Event> saved = new TestBackend.Result<>();
        // The transferinfo value is percent-encoded because it is appended to the query string as
        // is.
        EventProxy.getInstance().eventApi("eventid=3001&startup=14&devicename=Live&transferinfo=" + transferInfo,
                new EventCallback() {
                    @Override
                    public void callback(Event event) {
                        saved.set(ret, error, event);
                    }
                });
        return saved.get().ID;
    }

    private static AppCompatActivity host() {
        // Both permissions are granted on the application before the activity is built, so they
        // already hold for anything started from it.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA, Manifest.permission.RECORD_AUDIO);
        return Robolectric.buildActivity(AppCompatActivity.class).setup().get();
    }

    private static DialogFragment dialog(AppCompatActivity host) throws Exception {
        // The dialog is added through the fragment manager under the tag "addchataction" and may
        // appear only after pending work runs, so the tag is polled instead of read once.
        waitFor(() -> host.getSupportFragmentManager().findFragmentByTag("addchataction") != null);
        return (DialogFragment) host.getSupportFragmentManager().findFragmentByTag("addchataction");
    }

    /** The action rows, laid out, by title in grid order. */
    private static Map<String, View> rows(DialogFragment dialog) {
        RecyclerView list = (RecyclerView) dialog.getDialog().findViewById(R.id.add_action_list_view);
        // Measuring and laying out the list at 720x1280 makes the RecyclerView bind its view
        // holders; without that, findViewHolderForAdapterPosition returns null. For the same
        // reason every row must fit in that area.
        list.measure(View.MeasureSpec.makeMeasureSpec(720, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(1280, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 720, 1280);
        // LinkedHashMap keeps adapter order, which titles relies on; two rows with the same title
        // would collapse into one entry.
        Map<String, View> rows = new LinkedHashMap<>();
        for (int i = 0; i < list.getAdapter().getItemCount(); i++) {
            View row = list.findViewHolderForAdapterPosition(i).itemView;
            rows.put(((TextView) row.findViewById(R.id.text)).getText().toString(), row);
        }
        return rows;
    }

    private static List<String> titles(DialogFragment dialog) {
        return new ArrayList<>(rows(dialog).keySet());
    }

    @Test
    public void goPostOffersTheActionsAndOpensThePictureComposer() throws Exception {
        long channel = broadcastChannel("%23Style%3D0");
        AppCompatActivity host = host();
        // The bundled actionId (3003) names none of the direct actions 0..7, so the dialog opens.
        ActivityHelper.goPost(host, channel);
        DialogFragment dialog = dialog(host);
        assertEquals(Arrays.asList("Live video", "Live audio", "Record screen", "Short video", "Picture"), titles(dialog));

        // The Picture row must start PickPhotoActivity for a result with request code 25 and then
        // remove the dialog.
        rows(dialog).get("Picture").performClick();
        ShadowActivity.IntentForResult[] picker = new ShadowActivity.IntentForResult[1];
        // The array slot lets the lambda keep the intent it found, because a local captured by a
        // lambda must be effectively final.
        waitFor(() -> (picker[0] = shadowOf(host).getNextStartedActivityForResult()) != null);
        assertEquals(PickPhotoActivity.class.getName(), picker[0].intent.getComponent().getClassName());
        assertEquals(25, picker[0].requestCode);
        waitFor(() -> !dialog.isAdded());
    }

    @Test
    public void anUnexpiredSubscriptionAddsLinkAndRemuxForAccountsOverTwoDaysOld() throws Exception {
        long channel = broadcastChannel("%23Style%3D0");
        // 3600000 ms is one hour, so the subscription expires an hour after this line and counts
        // as unexpired for the whole test.
        AppConfiguration.get().EXPIRED_TIME = System.currentTimeMillis() + 3600000L;
        AppCompatActivity host = host();
        AddContentDialog.show(host, channel);
        DialogFragment dialog = dialog(host);
        assertEquals(Arrays.asList("Live video", "Live audio", "Record screen", "Short video", "Picture", "Link", "Remux"),
                titles(dialog));

        // Link opens ChatFormActivity for the same channel, passed as the eventId extra; 0 is only
        // the default used when the extra is missing.
        rows(dialog).get("Link").performClick();
        Intent form = nextStarted(host);
        assertEquals(ChatFormActivity.class.getName(), form.getComponent().getClassName());
        assertEquals(channel, form.getLongExtra("eventId", 0));

        // An account two days old or less gets only the live actions.
        User user = DaoCore.getHostUser();
        // A CreateTime one hour ago makes the account about an hour old, well inside the two-day
        // limit.
        user.CreateTime = System.currentTimeMillis() - 3600000L;
        DaoCore.saveHostUser(user);
        // A fresh activity is built so that dialog(other) finds the dialog from this second show,
        // not the first one still on host.
        AppCompatActivity other = host();
        AddContentDialog.show(other, channel);
        assertEquals(Arrays.asList("Live video", "Live audio", "Record screen"), titles(dialog(other)));
    }

    private static boolean canPost(AppCompatActivity activity, long eventId) throws Exception {
        TestBackend.Result<Boolean> answer = new TestBackend.Result<>();
        // The callback's first argument is the answer; it is stored as the result value alongside
        // 1 and null, and answer.get() returns it.
        ActivityHelper.checkEventCanPost(activity, eventId, (ret, val) -> answer.set(1, null, ret));
        return answer.get();
    }

    @Test
    public void anIPremiumChannelRefusesAnExpiredAccount() throws Exception {
        // Ben creates the premium channel, so once Ann signs in again the channel belongs to
        // another account.
        logInAs("ben@example.com");
        long premium = broadcastChannel("%23iPremium%3D1");
        Event ann = logInAs("ann@example.com");
        AppCompatActivity host = host();
        // With Ann's profile as her sign-in left it, posting is allowed.
        assertTrue(canPost(host, premium));

        // Ann's subscription ran out (her stored profile, as the last profile fetch left it).
        Event profile = DaoCore.getProfile(ann.ID);
        // Any expiry in the past would do; only the stored profile changes, and no new profile
        // fetch happens.
        profile.ExpireDate = "2020-01-01 00:00:00";
        DaoCore.saveProfile(profile);
        assertFalse(canPost(host, premium));
    }
}
