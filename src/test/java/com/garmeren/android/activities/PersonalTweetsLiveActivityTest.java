/*
 * Starts a push stream from PersonalTweetsLiveActivity as a logged-in user and checks that the
 * RTMP address it shows ends with the new live chat's ID.
 */
package com.garmeren.android.activities;

import android.widget.EditText;

import com.garmeren.android.R;
import com.garmeren.android.ScreenTestBase;
import com.garmeren.android.fragments.FragmentHost;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import static org.junit.Assert.assertEquals;

/** A push stream (AddContentDialog's push action): the live chat and the RTMP address on the bundled rtmpDomain. */
@RunWith(RobolectricTestRunner.class)
public class PersonalTweetsLiveActivityTest extends ScreenTestBase {

    @Test
    public void startingAPushStreamShowsItsRtmpAddress() throws Exception {
        logInAs("ann@example.com");
        PersonalTweetsLiveActivity screen = Robolectric.buildActivity(PersonalTweetsLiveActivity.class).setup().get();
        ((EditText) screen.findViewById(R.id.push_live_title_edit)).setText("Evening stream");
        screen.findViewById(R.id.push_live_start_btn).performClick();
        // Polls until the URL text is non-empty, and only then reads the chat that the address is
        // built from.
        waitFor(() -> FragmentHost.text(screen, R.id.push_live_url).length() > 0);
        long live = FragmentHost.list(2001L).chats.get(0).ID;
        assertEquals("rtmp://localhost:1935/garmeren1000/" + live, FragmentHost.text(screen, R.id.push_live_url));
    }
}
