/*
 * Checks that sendShare, given a type-5 ShareEntry, starts a system chooser that wraps a
 * plain-text ACTION_SEND whose text carries both the entry's description and its link.
 */
package com.garmeren.android.utils;

import android.app.Activity;
import android.content.Intent;

import com.garmeren.android.common.share.ShareEntry;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class ShareHelperTest {

    @Test
    public void typeFiveOpensSystemShareSheetWithTextAndLink() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        // as ChatMediaPageHolder builds it
        ShareEntry entry = new ShareEntry(5, "From Ann Lee (Garmeren)", "Sunset at the pier",
                "http://localhost:18765/share/chat/42", null, "Ann Lee", "");

        ShareHelper.sendShare(activity, entry);

        // getNextStartedActivity consumes the recorded intent; nothing is idled or awaited first,
        // so sendShare must start the chooser synchronously.
        Intent chooser = shadowOf(activity).getNextStartedActivity();
        assertNotNull(chooser);
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        // The chooser carries the actual send intent in EXTRA_INTENT, and the remaining checks
        // inspect that inner intent.
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertNotNull(send);
        assertEquals(Intent.ACTION_SEND, send.getAction());
        assertEquals("text/plain", send.getType());
        String text = send.getStringExtra(Intent.EXTRA_TEXT);
        assertTrue(text, text.contains("Sunset at the pier"));
        assertTrue(text, text.contains("http://localhost:18765/share/chat/42"));
    }
}
