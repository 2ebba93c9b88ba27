/*
 * Opens a card payment to one account. recordPayInformation stores a given amount and description
 * as a chat message of type EVENT_PAID, addressed to that account. onCreate sets the screen's
 * labels, reads the account id and fetches that account's profile, which becomes host and supplies
 * the title. The screen closes only after the record has been saved.
 */
package com.garmeren.android.activities;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.widget.Toast;

import com.garmeren.android.R;
import com.garmeren.android.activities.abstractactivity.StripePayActivity;
import com.garmeren.android.httpproxy.ChatProxy;
import com.garmeren.android.httpproxy.NameValue;
import com.garmeren.android.httpproxy.UserProxy;
import com.garmeren.android.httpproxy.callback.ChatCallback;
import com.garmeren.android.httpproxy.callback.EventCallback;
import com.garmeren.android.model.Chat;
import com.garmeren.android.model.Comment;
import com.garmeren.android.model.Event;

import java.util.List;

/**
 * Pays an account directly by card, through StripePayActivity's steps. The receiver's profile is
 * the host whose Stripe account the payment goes to; a paid amount is recorded in EVENT_PAID.
 */
public class CreateDirectPayActivity extends StripePayActivity {
    private static final String EXTRA_ACCOUNT_ID = "accountId";

    public static void createDirectPay(Activity activity, Long accountId) {
        Intent intent = new Intent(activity, CreateDirectPayActivity.class);
        intent.putExtra(EXTRA_ACCOUNT_ID, accountId);
        activity.startActivity(intent);
    }

    private Long accountId;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Both labels are set before super.onCreate, so they are already in place while the base
        // class's onCreate runs.
        amountTagText = getString(R.string.direct_pay_amount);
        confirmTagText = getString(R.string.direct_pay_confirm);
        super.onCreate(savedInstanceState);
        // Becomes 0 when the extra is missing, and the profile request then goes out with id 0.
        accountId = getIntent().getLongExtra(EXTRA_ACCOUNT_ID, 0);
        UserProxy.getInstance().getProfile(accountId, true, new EventCallback() {
            @Override
            public void callback(final Event event) {
                // On failure host is not assigned here and the action bar keeps its previous
                // title.
                if (ret == 1) {
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            host = event;
                            setActionBarTitle(event.getAccountName());
                        }
                    });
                }
            }
        });
    }

    @Override
    protected void recordPayInformation(int amount, String description) {
        // The amount goes as cashpoints and the description as the message text, sent to the paid
        // account through the to field.
        List<NameValue> params = NameValue.list();
        params.add(new NameValue("type", Chat.TYPE_CHAT));
        params.add(new NameValue("to", accountId));
        params.add(new NameValue("cashpoints", amount));
        params.add(new NameValue("message", description));
        ChatProxy.getInstance().chatApi(Event.EVENT_PAID, null, params, new ChatCallback() {
            @Override
            public void callback(Chat chat, List<Comment> comments) {
                final boolean saved = ret == 1;
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        // The progress is dismissed on both outcomes; on failure no toast shows
                        // and the screen stays open.
                        dismissProgress();
                        if (saved) {
                            Toast.makeText(CreateDirectPayActivity.this, R.string.direct_pay_done, Toast.LENGTH_SHORT).show();
                            finish();
                        }
                    }
                });
            }
        });
    }
}
