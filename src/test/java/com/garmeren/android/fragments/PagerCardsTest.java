/*
 * Tests for PagerFragment cards. A page is loaded through a CardDeckTest instance, a card is found
 * by the text of one of its views, and its buttons are tapped. Each tap is checked by the activity
 * it starts or by the toast or share sheet it shows. The deck's host, once set, is paused, stopped
 * and destroyed after each test before the server stops. Share results are read from the share
 * intent's extras as text.
 */
package com.garmeren.android.fragments;

import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;

import com.garmeren.android.R;
import com.garmeren.android.TestBackend;
import com.garmeren.android.activities.EventTimelineActivity;
import com.garmeren.android.activities.HLSPlayerActivity;
import com.garmeren.android.activities.ItemActivity;
import com.garmeren.android.activities.RoomActivity;
import com.garmeren.android.widget.HVViewPager;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import stubserver.BackendServer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

/** The pager cards of fund campaigns, media chats and wepro profiles (PagerFragment pages). */
@RunWith(RobolectricTestRunner.class)
public class PagerCardsTest {
    private BackendServer server;
    /**
     * Used both for its paging helpers and for its host field, which tearDown shuts down when it
     * is set.
     */
    private final CardDeckTest deck = new CardDeckTest();

    @Before
    public void setUp() throws Exception {
        server = TestBackend.start();
        FragmentHost.logInAs("ann@example.com");
    }

    @After
    public void tearDown() {
        if (deck.host != null) {
            deck.host.pause().stop().destroy();
        }
        server.stop();
    }

    /** The shared text of the share sheet started last. */
    private static String shared(FragmentHost.HostActivity activity) throws Exception {
        // When the share intent wraps an inner one under EXTRA_INTENT, as a chooser does, the
        // inner intent's extras are read; otherwise its own are.
        Intent share = CardDeckTest.started(activity, null);
        Intent send = share.getParcelableExtra(Intent.EXTRA_INTENT);
        // The Bundle's string form includes the extras, so the tests can search it for the shared
        // text.
        return String.valueOf((send != null ? send : share).getExtras());
    }

    @Test
    public void aFundCardOpensItsCampaignAndAMediaCardPlaysSavesSharesAndOpens() throws Exception {
        // The fund page is expected to show two pager pages: the fund card and a media card.
        final FragmentHost.HostActivity activity = deck.page(9005, PagerFragment.class);
        HVViewPager pager = CardDeckTest.pages(activity, 2);
        View fund = CardDeckTest.cardOf(pager, R.id.fund_name_view, "Clean Water");
        assertEquals("Community", CardDeckTest.text(fund, R.id.channel_name_view));
        assertEquals("Wells for villages.", CardDeckTest.text(fund, R.id.fund_desc_view));
        fund.performClick();
        // The fund card opens its campaign's timeline with ID 9501.
        assertEquals(9501L, CardDeckTest.started(activity, EventTimelineActivity.class).getLongExtra("id", 0));

        View media = CardDeckTest.cardOf(pager, R.id.title_view, "Well opening");
        // The index text ends with " of 2", matching the two pages.
        assertTrue(CardDeckTest.text(media, R.id.index_text_view).endsWith(" of 2"));
        media.findViewById(R.id.video_view).performClick();
        assertEquals(9502L, CardDeckTest.started(activity, HLSPlayerActivity.class).getLongExtra("CHAT_ID", 0));

        media.findViewById(R.id.like_icon_btn).performClick();
        // Favoriting answers asynchronously, so the test waits for the success toast before
        // sharing.
        FragmentHost.waitFor(() -> "Add to favorite success".equals(ShadowToast.getTextOfLatestToast()));
        media.findViewById(R.id.share_icon_btn).performClick();
        assertTrue(shared(activity).contains("Well opening"));
        media.findViewById(R.id.more_icon_btn).performClick();
        // More opens ItemActivity; only that it was started is checked.
        assertNotNull(CardDeckTest.started(activity, ItemActivity.class));
    }

    @Test
    public void aWeproCardShowsTheProfileSectionsSharesAndOpensAChat() throws Exception {
        final FragmentHost.HostActivity activity = deck.page(9006, PagerFragment.class);
        // The wepro page is expected to hold a single page.
        HVViewPager pager = CardDeckTest.pages(activity, 1);
        final View card = CardDeckTest.cardOf(pager, R.id.user_name_view, "Ben Kim");
        assertTrue(CardDeckTest.text(card, R.id.user_id_view).endsWith(" ID:1002"));
        // The bio fills in after the card is shown, so the test polls for it.
        FragmentHost.waitFor(() -> "Builds quiz apps.".equals(CardDeckTest.text(card, R.id.tv_bio_message)));
        ViewGroup interests = card.findViewById(R.id.flow_interest_layout);
        // One child per interest; the first reads "#Java".
        assertEquals(2, interests.getChildCount());
        assertEquals("#Java", CardDeckTest.text(interests.getChildAt(0), R.id.tv_item_title));
        assertEquals(View.VISIBLE, card.findViewById(R.id.verified_button).getVisibility());

        card.findViewById(R.id.share_btn).performClick();
        // the share record's link, under "... is live on <app>"
        String sheet = shared(activity);
        // The shared text must carry the app phrase and a share link; the whole sheet is printed
        // if it fails.
        assertTrue(sheet, sheet.contains("is live on Garmeren") && sheet.contains("/share?i="));
        card.findViewById(R.id.add_content_float_btn).performClick();
        // Ann and Ben's room of the seed
        assertEquals(4201L, CardDeckTest.started(activity, RoomActivity.class).getLongExtra("roomid", 0));
    }
}
