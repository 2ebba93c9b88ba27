package com.garmeren.android.activities;

import android.app.Activity;
import android.view.ViewGroup;
import android.widget.CheckBox;

import com.garmeren.android.EventBus;
import com.garmeren.android.R;
import com.garmeren.android.model.Chat;
import com.garmeren.android.model.Comment;
import com.garmeren.module.wepro.event.WeprofileNeedRefreshEvent;
import com.squareup.otto.Subscribe;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;


import static org.junit.Assert.assertEquals;

/**
 * Each wepro section editor as ChangeItemActivity opens it for Ann's profile channel (2001): the
 * entry is saved as that section's chat (links: a comment on the links chat), the profile is told
 * to refresh, and the screen closes. Sections 3 to 5 save when back is pressed.
 */
@RunWith(RobolectricTestRunner.class)
public class ChangeItemActivityTest extends ScreenTest {
    private int refreshes;

    @Before
    public void listen() {
        EventBus.getBus().register(this);
    }

    @After
    public void stopListening() {
        EventBus.getBus().unregister(this);
    }

    @Subscribe
    public void whenRefresh(WeprofileNeedRefreshEvent ev) {
        refreshes++;
    }

    /** Opens the editor of section on Ann's profile channel, enters the text, saves it as that section does. */
    private void edit(int section, String value, boolean onBack) throws Exception {
        Activity host = host();
        ChangeItemActivity.newInstance(host, 2001L, 0L, section);
        ChangeItemActivity screen = opened(host, ChangeItemActivity.class);
        text(screen, R.id.item_about_edit, value);
        // Ways to meet (4) are check boxes: the value names the ones to tick.
        ViewGroup boxes = (ViewGroup) screen.findViewById(R.id.item_about_options);
        for (int i = 0; i < boxes.getChildCount(); i++) {
            CheckBox box = (CheckBox) boxes.getChildAt(i);
            box.setChecked(value.contains(box.getText()));
        }
        int before = refreshes;
        if (onBack) {
            screen.actionBackBtn.performClick();
        } else {
            screen.findViewById(R.id.item_about_save_btn).performClick();
        }
        waitFinished(screen);
        assertEquals(before + 1, refreshes);
    }

    /** The newest section chat of Ann's profile with that PhotoID. */
    private static Chat section(int photoId) throws Exception {
        for (Chat chat : chatsOf(2001L)) {
            if (chat.PhotoID == photoId) {
                return chat;
            }
        }
        return null;
    }

    @Test
    public void eachEditorSavesItsSectionAndTheProfileRefreshes() throws Exception {
        Object[][] sections = {{1, "golf, travel", "#golf#travel"}, {2, "I build bridges.", "I build bridges."},
                {6, "Example Inc", "Example Inc"}, {8, "Engineer", "Engineer"}};
        for (Object[] s : sections) {
            edit((Integer) s[0], (String) s[1], false);
            assertEquals(s[2], section((Integer) s[0]).Message);
        }

        // A link is a comment (PhotoID 10) on the links chat, which is made first.
        edit(10, "https://example.com/ann", false);
        Comment link = commentsOn(2001L, section(8).ID).get(0);
        assertEquals(Integer.valueOf(10), link.PhotoID);
        assertEquals("https://example.com/ann", link.getContent());
    }

    @Test
    public void sectionsThreeToFiveSaveOnBack() throws Exception {
        edit(3, "A co-founder", true);
        assertEquals("A co-founder", section(3).Message);
        edit(4, "Coffee, Lunch", true);
        assertEquals("Coffee, Lunch", section(4).Message);
        edit(5, "Software", true);
        assertEquals("Software", section(5).Message);
    }
}
