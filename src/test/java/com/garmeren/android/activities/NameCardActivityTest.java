package com.garmeren.android.activities;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.support.v4.app.Fragment;
import android.view.View;
import android.widget.TextView;

import com.garmeren.android.R;
import com.garmeren.android.TestBackend;
import com.garmeren.android.fragments.UserInfoFragment;
import com.garmeren.android.httpproxy.EventProxy;
import com.garmeren.android.httpproxy.NameValue;
import com.garmeren.android.httpproxy.callback.EventCallback;
import com.garmeren.android.model.Event;
import com.garmeren.module.ama.AmaActivity;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.List;
import java.util.concurrent.Callable;

import stubserver.BackendServer;

import static com.garmeren.android.activities.UserInfoActivityTest.logInAs;
import static com.garmeren.android.activities.UserInfoActivityTest.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Ben's name card as UserInfoActivity's card button opens it, and Ann's own page. */
@RunWith(RobolectricTestRunner.class)
public class NameCardActivityTest {
    private BackendServer server;

    @Before
    public void startBackend() throws Exception {
        server = TestBackend.start();
    }

    @After
    public void stopBackend() {
        server.stop();
    }

    private static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    private static Intent next(final Activity activity) throws Exception {
        final Intent[] started = new Intent[1];
        waitFor(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                started[0] = shadowOf(activity).getNextStartedActivity();
                return started[0] != null;
            }
        });
        return started[0];
    }

    @Test
    public void showsTheCardAndItsActions() throws Exception {
        // Ben fills in his card (keys as the card reads them).
        logInAs("ben@example.com");
        final TestBackend.Result<Event> saved = new TestBackend.Result<>();
        List<NameValue> fields = NameValue.list();
        fields.add(new NameValue("transferinfo",
                "#city=Seoul#skill1=Java#company1=Example Inc#position1=Developer#workstart1=2019#workend1=2023#phone=5551234"));
        EventProxy.getInstance().eventApi(2002L, fields, new EventCallback() {
            @Override
            public void callback(Event event) {
                saved.set(ret, error, event);
            }
        });
        saved.get();
        assertEquals(1, saved.ret);

        logInAs("ann@example.com");
        Activity host = Robolectric.buildActivity(Activity.class).setup().get();
        NameCardActivity.goActivity(host, 1002L);
        final NameCardActivity card = Robolectric.buildActivity(NameCardActivity.class,
                shadowOf(host).getNextStartedActivity()).setup().get();
        waitFor(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return text(card, R.id.user_name_view).length() > 0;
            }
        });
        assertEquals("Ben Kim", text(card, R.id.user_name_view));
        assertEquals("Developer and quiz host.", text(card, R.id.description_view));
        assertEquals("Seoul", text(card, R.id.city_view));
        assertEquals("Java", text(card, R.id.skill1_view));
        assertEquals("Example Inc Developer", text(card, R.id.company_job_view));
        assertEquals("2019-2023", text(card, R.id.workdate1_view));
        assertEquals(View.VISIBLE, card.findViewById(R.id.workdate1_view).getVisibility());
        assertEquals(View.VISIBLE, card.findViewById(R.id.phone_button).getVisibility());

        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CALL_PHONE);
        card.findViewById(R.id.phone_button).performClick();
        Intent call = next(card);
        assertEquals(Intent.ACTION_CALL, call.getAction());
        assertEquals("tel:5551234", call.getDataString());

        card.findViewById(R.id.chat_button).performClick();
        Intent room = next(card);
        assertEquals(RoomActivity.class.getName(), room.getComponent().getClassName());
        assertEquals(4201L, room.getLongExtra("roomid", 0));

        card.findViewById(R.id.ask_button).performClick();
        Intent ask = next(card);
        assertEquals(AmaActivity.class.getName(), ask.getComponent().getClassName());
        assertEquals(1002L, ask.getLongExtra("accountId", 0));
    }

    @Test
    public void anUnknownAccountClosesTheCard() throws Exception {
        logInAs("ann@example.com");
        Activity host = Robolectric.buildActivity(Activity.class).setup().get();
        NameCardActivity.goActivity(host, 9999L);
        final NameCardActivity card = Robolectric.buildActivity(NameCardActivity.class,
                shadowOf(host).getNextStartedActivity()).setup().get();
        waitFor(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return card.isFinishing();
            }
        });
    }

    @Test
    public void myPageShowsTheSignedInAccount() throws Exception {
        logInAs("ann@example.com");
        final PerMyPageActivity page = Robolectric.buildActivity(PerMyPageActivity.class).setup().get();
        Fragment fragment = page.getSupportFragmentManager().findFragmentById(R.id.my_container);
        assertTrue(fragment instanceof UserInfoFragment);
        waitFor(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return text(page, R.id.user_name_view).length() > 0;
            }
        });
        assertEquals("Ann Lee", text(page, R.id.user_name_view));
        assertEquals(View.VISIBLE, page.findViewById(R.id.edit_button).getVisibility());
    }
}
