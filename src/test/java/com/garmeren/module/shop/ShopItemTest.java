/*
 * Opens a shop item through EventTimelineActivity and checks its detail view, the cart entry a
 * purchase leaves on the backend, the chat button and survival across recreation. The first test
 * acts through the item's buttons and reads the cart back with list() on channel 3007. The second
 * starts the screen from a bare intent and recreates it. Each test signs in on its own.
 */
package com.garmeren.module.shop;

import android.app.Activity;
import android.view.ViewGroup;

import com.garmeren.android.R;
import com.garmeren.android.ScreenTestBase;
import com.garmeren.android.activities.EventTimelineActivity;
import com.garmeren.android.activities.RoomActivity;
import com.garmeren.android.model.Chat;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

import android.content.Intent;

import static com.garmeren.android.fragments.FragmentHost.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

/** A shop item (an event with StartUp 63, opened as a channel): images, price, quantity, cart, chat. */
@RunWith(RobolectricTestRunner.class)
public class ShopItemTest extends ScreenTestBase {

    @Test
    public void shopItemAddsToCartAndChatsWithTheSeller() throws Exception {
        logInAs("ann@example.com");
        Activity caller = caller();
        EventTimelineActivity.goActivity(caller, 3070L);
        final Activity item = started(caller, EventTimelineActivity.class);
        // tv_price_view is null until the item layout is in place, so the wait checks that it
        // exists.
        waitFor(() -> item.findViewById(R.id.tv_price_view) != null);
        assertEquals("$25", text(item, R.id.tv_price_view));
        assertEquals("Garden chair", text(item, R.id.msg_title_view));
        assertTrue(((ViewGroup) item.findViewById(R.id.image_container_view)).getChildCount() > 0);

        // One tap on add_quantity must show 2, and that quantity reaches the cart entry as
        // TimeCount.
        item.findViewById(R.id.add_quantity).performClick();
        assertEquals("2", text(item, R.id.edt_quantity));
        item.findViewById(R.id.add_cart_button).performClick();
        waitFor(() -> item.getString(R.string.add_success).equals(ShadowToast.getTextOfLatestToast()));
        // The cart entry must be a type-64 chat that refers back to item 3070, with quantity 2 in
        // TimeCount and the unit price 25 in CashPoints.
        Chat inCart = list(3007L).chats.get(0);
        assertEquals(64, inCart.Type.intValue());
        assertEquals(3070L, inCart.ReferenceID.longValue());
        assertEquals(2, inCart.TimeCount.intValue());
        assertEquals(25, inCart.CashPoints.intValue());

        // Chatting with the seller must start RoomActivity.
        item.findViewById(R.id.chat_button).performClick();
        Intent room = nextStarted(item);
        assertEquals(RoomActivity.class.getName(), room.getComponent().getClassName());
    }

    /** Recreated (e.g. on rotation), the shop item keeps its event and shows it again. */
    @Test
    public void shopItemSurvivesRecreation() throws Exception {
        logInAs("ann@example.com");
        // The id extra alone must be enough for the screen to load item 3070.
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), EventTimelineActivity.class).putExtra("id", 3070L);
        ActivityController<EventTimelineActivity> screen = Robolectric.buildActivity(EventTimelineActivity.class, intent).setup();
        waitFor(() -> screen.get().findViewById(R.id.tv_price_view) != null);
        // After recreate() the price view is looked up on the new instance and waited for again.
        screen.recreate();
        waitFor(() -> screen.get().findViewById(R.id.tv_price_view) != null);
        assertEquals("$25", text(screen.get(), R.id.tv_price_view));
    }
}
