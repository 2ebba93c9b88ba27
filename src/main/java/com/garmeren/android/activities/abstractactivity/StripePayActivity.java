/*
 * Drives a four-step donation wizard (amount, description, card, confirmation) inside one fragment
 * container and charges the card through PayProxy. Each step is added on top of the back stack.
 * Its fragment is kept in a field, and currentFragment records which step is showing so the next
 * action and the back key know where to move. Before the confirmation step appears, all collected
 * values are copied into it. submitDonate reads the fragments again, builds a PayEntry and leaves
 * success handling to the subclass's recordPayInformation.
 */
package com.garmeren.android.activities.abstractactivity;

import android.app.ProgressDialog;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTransaction;
import android.text.TextUtils;
import android.view.MenuItem;
import android.widget.Toast;

import com.garmeren.android.EventBus;
import com.garmeren.android.R;
import com.garmeren.android.activities.DefaultActivity;
import com.garmeren.android.common.pay.PayCallback;
import com.garmeren.android.common.pay.PayEntry;
import com.garmeren.android.common.pay.PayProxy;
import com.garmeren.android.model.Event;
import com.garmeren.module.fund.fragment.EditDonateAmountFragment;
import com.garmeren.module.fund.fragment.EditDonateConfirmFragment;
import com.garmeren.module.fund.fragment.EditDonateCreditFragment;
import com.garmeren.module.fund.fragment.EditDonateDescriptionFragment;

public abstract class StripePayActivity extends DefaultActivity {
    public static final String TAG = "CreateDonateActivity";

    /**
     * Tag texts passed to the amount and confirm fragments when they are first built; onCreate
     * reads them, so a subclass has to assign them before super.onCreate runs.
     */
    protected String amountTagText;
    protected String confirmTagText;

    public EditDonateAmountFragment amountFragment;
    public EditDonateDescriptionFragment descriptionFragment;
    public EditDonateCreditFragment creditFragment;
    public EditDonateConfirmFragment confirmFragment;
    /**
     * Event whose transfer info supplies the Stripe account id in submitDonate, so it must be set
     * before that method is called.
     */
    protected Event host;

    /**
     * Step currently on screen. It is set on each forward move, stepped back by onBackPressed, and
     * after recreation read back from the container, because the manager restores the fragments
     * itself.
     */
    private Fragment currentFragment;

    /**
     * Null whenever no dialog is showing; showProgress and dismissProgress touch it only on the UI
     * thread.
     */
    private ProgressDialog progressDialog;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_container);
        EventBus.getBus().register(this);
        // setFragment tags each step with its class name. After recreation the restored instance
        // is reused and the freshly built one is dropped; on a first launch no tag matches and the
        // fresh one is kept.
        amountFragment = findRestored(EditDonateAmountFragment.newInstance(amountTagText));
        descriptionFragment = findRestored(EditDonateDescriptionFragment.newInstance());
        creditFragment = findRestored(EditDonateCreditFragment.newInstance());
        confirmFragment = findRestored(EditDonateConfirmFragment.newInstance(confirmTagText));
        // Only a first launch pushes the amount step, because on recreation the manager already
        // restores the back stack and pushing again would stack a second copy.
        if (savedInstanceState == null) {
            setFragment(amountFragment);
        } else {
            currentFragment = getSupportFragmentManager().findFragmentById(R.id.fragment_container);
        }
    }

    @SuppressWarnings("unchecked")
    private <T extends Fragment> T findRestored(T fresh) {
        Fragment restored = getSupportFragmentManager().findFragmentByTag(fresh.getClass().getName());
        return fresh.getClass().isInstance(restored) ? (T) restored : fresh;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            onBackPressed();
        } else if (item.getItemId() == R.id.action_next) {
            if (currentFragment instanceof EditDonateCreditFragment) {
                String errorMessage = creditFragment.validateCard();
                if (TextUtils.isEmpty(errorMessage)) {
                    // Values are copied only when validateCard returned null or empty text;
                    // otherwise its message is shown and the card step stays.
                    confirmFragment.bindData(amountFragment.getAmount(),
                            creditFragment.getName(),
                            descriptionFragment.getDescription(),
                            creditFragment.getNumber(),
                            creditFragment.getExpiredMonth(),
                            creditFragment.getExpiredYear(),
                            creditFragment.getCVC(),
                            creditFragment.getCountry(),
                            creditFragment.getZipcode());
                    setFragment(confirmFragment);
                } else {
                    Toast.makeText(this, errorMessage, Toast.LENGTH_SHORT).show();
                }
            } else if (currentFragment instanceof EditDonateAmountFragment) {
                // A zero or negative amount keeps the wizard on this step with a prompt.
                if (amountFragment.getAmount() > 0) {
                    setFragment(descriptionFragment);
                } else {
                    Toast.makeText(this, "Enter amount", Toast.LENGTH_SHORT).show();
                }
            } else if (currentFragment instanceof EditDonateDescriptionFragment) {
                setFragment(creditFragment);
            }
        }
        // The parent result is returned whatever was handled above, so home and next also reach
        // DefaultActivity.
        return super.onOptionsItemSelected(item);
    }

    public void submitDonate() {
        final String cardNo = creditFragment.getNumber();
        final Integer cardExpiredYear = creditFragment.getExpiredYear();
        final Integer cardExpiredMonth = creditFragment.getExpiredMonth();
        final String cardCVC = creditFragment.getCVC();
        final Integer amount = amountFragment.getAmount();
        final String description = descriptionFragment.getDescription();
        PayEntry payEntry = new PayEntry();
        // The entered amount is in whole units and the entry takes hundredths: an entered 25
        // becomes 2500.
        payEntry.amount = amount * 100;
        // 3 selects the Stripe pay plugin
        payEntry.plugin = 3;
        payEntry.currency = "USD";
        payEntry.extra = new Bundle();
        // The payee account comes from host's transfer info under the stripeAccountId key.
        payEntry.extra.putString("stripe_account_id",
                host.getTransferInfo("stripeAccountId"));
        payEntry.extra.putString("credit_card_number", cardNo);
        payEntry.extra.putString("credit_card_cvc", cardCVC);
        payEntry.extra.putInt("credit_card_expired_year", cardExpiredYear);
        payEntry.extra.putInt("credit_card_expired_month", cardExpiredMonth);
        // Name, zip and country are optional; empty values are left out of the bundle instead of
        // being sent as empty strings.
        if (!TextUtils.isEmpty(creditFragment.getName())) {
            payEntry.extra.putString("credit_card_name", creditFragment.getName());
        }
        if (!TextUtils.isEmpty(creditFragment.getZipcode())) {
            payEntry.extra.putString("credit_card_zip", creditFragment.getZipcode());
        }
        if (!TextUtils.isEmpty(creditFragment.getCountry())) {
            payEntry.extra.putString("credit_card_country", creditFragment.getCountry());
        }
        PayProxy proxy = new PayProxy();
        // A result of 1 counts as success; any other code hides the progress dialog and shows the
        // returned message.
        proxy.pay(3, this, payEntry, new PayCallback() {
            @Override
            public void payCallback(int ret, final String message, Bundle extra) {
                if (ret == 1) {
                    // Called straight from the callback, not through runOnUiThread, so the
                    // subclass runs on whichever thread PayProxy calls back on.
                    recordPayInformation(amount, description);
                } else {
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            dismissProgress();
                            Toast.makeText(StripePayActivity.this, message, Toast.LENGTH_SHORT).show();
                        }
                    });
                }
            }
        });
        // Runs as soon as pay() returns, on every path, whatever result later reaches the
        // callback.
        creditFragment.saveInfo();
    }


    protected void showProgress() {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // Creates a dialog only when none is showing, so repeated calls still give one
                // non-cancelable dialog that only dismissProgress closes.
                if (progressDialog == null) {
                    progressDialog = new ProgressDialog(StripePayActivity.this);
                    progressDialog.setCancelable(false);
                    progressDialog.show();
                }
            }
        });
    }

    protected void dismissProgress() {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (progressDialog != null) {
                    progressDialog.dismiss();
                    // Clearing the field lets the next showProgress create a fresh dialog.
                    progressDialog = null;
                }
            }
        });
    }

    /**
     * Record pay information
     */
    protected abstract void recordPayInformation(int amount, String description);

    /**
     * Adds instead of replacing, so earlier steps stay in the container under the new one. The
     * class-name tag is what findRestored looks up, and the back-stack entry is what
     * super.onBackPressed pops.
     */
    private void setFragment(Fragment fragment) {
        currentFragment = fragment;
        FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
        transaction.add(R.id.fragment_container, currentFragment, currentFragment.getClass().getName());
        transaction.addToBackStack(null);
        transaction.commit();
    }

    @Override
    public void onBackPressed() {
        // currentFragment moves one step back before super pops the back stack, keeping the field
        // in line with the visible step; on the amount step the activity finishes instead.
        if (currentFragment instanceof EditDonateDescriptionFragment) {
            currentFragment = amountFragment;
        } else if (currentFragment instanceof EditDonateAmountFragment) {
            finish();
        } else if (currentFragment instanceof EditDonateCreditFragment) {
            currentFragment = descriptionFragment;
        } else if (currentFragment instanceof EditDonateConfirmFragment) {
            currentFragment = creditFragment;
        }
        super.onBackPressed();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Pairs the registration made in onCreate.
        EventBus.getBus().unregister(this);
    }
}
