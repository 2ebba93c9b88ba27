/*
 * Drives the two payment screens under Robolectric and checks that a purchase attempt is answered
 * as unavailable without changing anything on the backend. The first test uses the diamond screen
 * opened by PaymentActivity.goPay. The second follows the card flow from a profile's pay button
 * through CreateDirectPayActivity. Each test reads backend state, clicks through the screen as a
 * user would, and then checks three things: the latest toast, that the activity is not finishing,
 * and that the balance or paid-event chats are unchanged.
 */
package com.garmeren.android.activities;

import android.app.Activity;
import android.os.Looper;
import android.view.View;
import android.widget.RadioButton;
import android.widget.TextView;

import com.garmeren.android.AppConfiguration;
import com.garmeren.android.R;
import com.garmeren.android.TestBackend;
import com.garmeren.android.httpproxy.UserProxy;
import com.garmeren.android.httpproxy.callback.EventCallback;
import com.garmeren.android.model.Event;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * Paying: the screens collect the choice and the card, and the billing stand-in (no pay plugin in
 * the build) answers unpaid, so the screen says so, stays open and nothing is granted.
 */
@RunWith(RobolectricTestRunner.class)
public class PaymentActivityTest extends ScreenTest {

    /**
     * Fetches user 1001's profile through UserProxy and returns its CashPoints. The test calls it
     * before and after the purchase attempt, so two equal results mean the attempt granted no
     * diamonds.
     */
    private static Integer cashPoints() throws Exception {
        final TestBackend.Result<Event> reply = new TestBackend.Result<>();
        UserProxy.getInstance().getProfile(1001L, true, new EventCallback() {
            @Override
            public void callback(Event event) {
                // Records the callback's ret and error together with the event in reply, whose
                // get() then yields the event read below.
                reply.set(ret, error, event);
            }
        });
        return reply.get().CashPoints;
    }

    /**
     * Polls instead of asserting once, so text filled in by a later callback still matches. The
     * comparison is exact: a label "Balance: 5 diamonds" does not match the text "Balance: 5".
     */
    private static void showsText(final Activity screen, final int id, final String text) throws Exception {
        waitFor(() -> text.equals(((TextView) screen.findViewById(id)).getText().toString()));
    }

    /**
     * Taps the action bar's next item, then idles the main looper so whatever the tap posted has
     * run before the caller asserts.
     */
    private static void next(Activity screen) {
        shadowOf(screen).clickMenuItem(R.id.action_next);
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void buyingDiamondsIsAnsweredUnpaidAndGrantsNothing() throws Exception {
        // The balance before anything happens. The title must show it, and it must still be the
        // same at the end.
        Integer before = cashPoints();
        Activity host = host();
        PaymentActivity.goPay(host);
        PaymentActivity screen = opened(host, PaymentActivity.class);
        // With before = 50, the title must read "Balance: 50 diamonds".
        showsText(screen, R.id.title_text_view, "Balance: " + before + " diamonds");

        // Chooses the WeChat option, then the second price tier, whose label must be "￥12", before
        // tapping pay.
        screen.findViewById(R.id.wechat_pay_btn).performClick();
        RadioButton tier = (RadioButton) screen.findViewById(R.id.pay_btn_2);
        assertEquals("￥12", tier.getText().toString());
        tier.performClick();
        screen.findViewById(R.id.pay_btn).performClick();

        // The refusal is checked three ways: the unavailable tip is the latest toast, the screen
        // did not finish, and a fresh profile read gives the same CashPoints.
        assertEquals(screen.getString(R.string.tip_pay_unavailable), ShadowToast.getTextOfLatestToast());
        assertFalse(screen.isFinishing());
        assertEquals(before, cashPoints());
    }

    @Test
    public void cardPaymentFromTheProfileIsAnsweredUnpaidAndNotRecorded() throws Exception {
        // Gives the shared AppConfiguration a Stripe account before the profile opens. The test
        // then waits for the profile's pay button to become visible.
        AppConfiguration.get().stripeAccount = "acct_stand_in";
        Activity host = host();
        UserInfoActivity.goActivity(host, 1002L, true);
        final UserInfoActivity profile = opened(host, UserInfoActivity.class);
        // Polls until the pay button is VISIBLE and only then clicks it.
        waitFor(() -> profile.findViewById(R.id.pay_button).getVisibility() == View.VISIBLE);
        profile.findViewById(R.id.pay_button).performClick();
        CreateDirectPayActivity pay = opened(profile, CreateDirectPayActivity.class);
        // The pay screen's title must show the receiving user's name, here that of user 1002.
        showsText(pay, R.id.actionbar_title, "Ben Kim");

        // Pressing next with no amount must raise the "Enter amount" toast. Each later next moves
        // on from the amount, then the description, then the card step.
        next(pay);
        assertEquals("Enter amount", ShadowToast.getTextOfLatestToast());
        text(pay, R.id.donate_amount_edit, "15");
        next(pay);
        text(pay, R.id.donate_description_edit, "For the hike photos");
        next(pay);
        // This card number is refused with donate_invalid_card_number. The same number with only
        // its last digit changed is accepted and leads to a summary showing "$15".
        text(pay, R.id.card_number_edit, "4242 4242 4242 4241");
        text(pay, R.id.card_month_edit, "12");
        text(pay, R.id.card_year_edit, "99");
        text(pay, R.id.card_cvc_edit, "123");
        next(pay);
        assertEquals(pay.getString(R.string.donate_invalid_card_number), ShadowToast.getTextOfLatestToast());
        text(pay, R.id.card_number_edit, "4242 4242 4242 4242");
        next(pay);
        showsText(pay, R.id.donate_amount_view, "$15");

        // Confirms, then idles the looper so the payment reply is handled before the toast is
        // read.
        pay.findViewById(R.id.donate_confirm_btn).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(pay.getString(R.string.tip_pay_unavailable), ShadowToast.getTextOfLatestToast());
        assertFalse(pay.isFinishing());
        // chatsOf(Event.EVENT_PAID) must be empty after the refused charge.
        assertTrue("no payment recorded", chatsOf(Event.EVENT_PAID).isEmpty());
    }
}
