/*
 * Sells diamond tiers. The header shows the current balance, a channel button picks PayPal, WeChat
 * or Google, and one of three radio buttons picks the tier. Pressing pay builds a PayEntry, hands
 * it to a fresh PayProxy, and on success submits the purchase and refreshes the profile before
 * closing. The payProxy field is shared: onActivityResult forwards results into it, and the pay
 * callback and onDestroy both release it. The chosen channel lives in the buttons' selected state,
 * not in a field.
 */
package com.garmeren.android.activities;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.style.ForegroundColorSpan;
import android.view.MenuItem;
import android.view.View;
import android.widget.RadioButton;
import android.widget.TextView;
import android.widget.Toast;

import com.garmeren.android.AppConfiguration;
import com.garmeren.android.R;
import com.garmeren.android.common.pay.PayCallback;
import com.garmeren.android.common.pay.PayEntry;
import com.garmeren.android.common.pay.PayProxy;
import com.garmeren.android.httpproxy.CommonProxy;
import com.garmeren.android.httpproxy.UserProxy;
import com.garmeren.android.httpproxy.callback.BaseCallback;
import com.garmeren.android.httpproxy.callback.EventCallback;
import com.garmeren.android.model.Event;
import com.garmeren.android.utils.SystemUtil;

public class PaymentActivity extends DefaultActivity implements View.OnClickListener {
    private ActionBar actionBar;
    private View paypalBtn;
    private View wechatBtn;
    private View googleBtn;
    /**
     * Tier choices; the shared click listener in onCreate keeps them mutually exclusive.
     */
    private RadioButton[] payBtns = new RadioButton[3];
    private View payBtn;
    private TextView titleView;
    private TextView supportView;
    /**
     * Proxy for the payment in progress, created on each pay click and cleared after its callback.
     */
    private PayProxy payProxy;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_payment);

        actionBar = getSupportActionBar();
        setActionBarTitle(getString(R.string.charge));

        supportView = (TextView) findViewById(R.id.support_view);
        // Falls back to a fixed address if reading the string resource throws.
        try {
            supportView.append(getString(R.string.customer_support_email));
        } catch (Exception e) {
            supportView.append("service@support.example");
        }
        titleView = (TextView) findViewById(R.id.title_text_view);
        paypalBtn = findViewById(R.id.paypal_pay_btn);
        paypalBtn.setOnClickListener(this);
        // PayPal starts as the selected channel.
        paypalBtn.setSelected(true);
        googleBtn = findViewById(R.id.google_pay_btn);
        googleBtn.setOnClickListener(this);
        wechatBtn = findViewById(R.id.wechat_pay_btn);
        wechatBtn.setOnClickListener(this);

        View.OnClickListener onClickListener = new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Unchecks every tier, then checks the one clicked; if none has been clicked yet,
                // none is checked.
                for (RadioButton btn : payBtns)
                    btn.setChecked(false);
                RadioButton rb = (RadioButton) view;
                rb.setChecked(true);
            }
        };
        payBtns[0] = (RadioButton) findViewById(R.id.pay_btn_1);
        payBtns[0].setOnClickListener(onClickListener);
        payBtns[1] = (RadioButton) findViewById(R.id.pay_btn_2);
        payBtns[1].setOnClickListener(onClickListener);
        payBtns[2] = (RadioButton) findViewById(R.id.pay_btn_3);
        payBtns[2].setOnClickListener(onClickListener);

        UserProxy.getInstance().getProfile(AppConfiguration.get().ACCOUNT_ID, new EventCallback() {
            @Override
            public void callback(final Event event) {
                if (ret == 1 && event != null) {
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            String point = "" + event.CashPoints;
                            String title = getString(R.string.balance_diamonds);
                            // The index of "%s" is found before the replace, so it marks where the
                            // number lands; with a title "Balance: %s" and 120 points, i is 9 and
                            // the red span covers 9 to 12.
                            int i = title.indexOf("%s");
                            title = title.replace("%s", point);
                            SpannableString spanStr = new SpannableString(title);
                            spanStr.setSpan(new ForegroundColorSpan(0xffff0000), i, i + point.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
                            titleView.setText(spanStr);
                        }
                    });
                }
            }
        });

        payBtn = findViewById(R.id.pay_btn);
        payBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                final String appname = SystemUtil.getApplicationMetaData(PaymentActivity.this, "appname");
                final PayEntry entry = new PayEntry();
                entry.currency = "USD";
                entry.description = "CashPoint";
                // Account id, an underscore and the current milliseconds, e.g. "42_" followed by
                // the clock value, so each click gets a fresh order id.
                entry.orderID = AppConfiguration.get().ACCOUNT_ID + "_" + System.currentTimeMillis();
                // The product id is "com.garmeren.<appname>" plus a tier suffix: .T1, .T2 or .T8.
                entry.productID = "com.garmeren." + appname;
                // Price depends only on whether PayPal is selected: PayPal gets the dollar
                // amounts, any other channel the larger ones, e.g. the second tier under WeChat is
                // 12 with a ".T2" product id.
                if (payBtns[0].isChecked()) {
                    entry.amount = paypalBtn.isSelected() ? 0.99f : 6f;
                    entry.productID+=".T1";
                } else if (payBtns[1].isChecked()) {
                    entry.amount = paypalBtn.isSelected() ? 1.99f : 12f;
                    entry.productID+=".T2";
                } else {
                    entry.amount = paypalBtn.isSelected() ? 7.99f : 48f;
                    entry.productID+=".T8";
                }
                // Stored in the field so onActivityResult can forward results to it while the
                // payment runs.
                payProxy = new PayProxy();
                // plugin ids: 0 PayPal, 1 WeChat, 4 Google
                int plugin = -1;
                if (paypalBtn.isSelected()) {
                    plugin = 0;
                } else if (wechatBtn.isSelected()) {
                    plugin = 1;
                }else if (googleBtn.isSelected()){
                    plugin = 4;
                }
                // Payment starts only when one of the three channel buttons is selected.
                if (plugin >= 0) {
                    payProxy.pay(plugin, PaymentActivity.this, entry, new PayCallback() {
                        @Override
                        public void payCallback(int ret, String message, Bundle extra) {
                            if (ret == 1) {
                                String transID = null;
                                Integer agent = 0;
                                // The channel is read back from entry.plugin to choose which extra
                                // key holds the transaction id and which agent code goes with it.
                                if (entry.plugin == 0){
                                    transID = extra.getString("paypal_order_id");
                                    agent = 5;
                                }else if (entry.plugin == 1){
                                    transID = extra.getString("out_trade_id");
                                    agent = 3;
                                }else if (entry.plugin == 4){
                                    transID = extra.getString("google_order_id");
                                    agent = 2;
                                }
                                // Reports the product, the value 1, the transaction id and the
                                // agent code; its result is not used here.
                                CommonProxy.getInstance().submitPurchase(entry.productID, 1, transID, agent, new BaseCallback() {
                                    @Override
                                    public void callback() {

                                    }
                                });

                                // Re-fetches the profile with the true flag, then shows the
                                // success toast and closes whatever the fetch returns.
                                UserProxy.getInstance().getProfile(AppConfiguration.get().ACCOUNT_ID, true, new EventCallback() {
                                    @Override
                                    public void callback(Event event) {
                                        runOnUiThread(new Runnable() {
                                            @Override
                                            public void run() {
                                                Toast.makeText(PaymentActivity.this, R.string.tip_pay_success, Toast.LENGTH_SHORT).show();
                                                finish();
                                            }
                                        });

                                    }
                                });
                            } else {
                                // On failure the message from the payment plugin is shown and the
                                // screen stays open.
                                Toast.makeText(PaymentActivity.this, message, Toast.LENGTH_SHORT).show();
                            }
                            // Releases the proxy after either outcome and clears the field, so
                            // onDestroy and later results do not reach a released proxy.
                            if (payProxy!=null){
                                payProxy.destroy();
                                payProxy = null;
                            }
                        }
                    });
                }

            }
        });
        PayProxy payProxy = new PayProxy();
        if (!payProxy.beInstalled(1, this)) {
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int itemId = item.getItemId();

        switch (itemId) {
            case android.R.id.home:
                finish();
                break;

            default:
                break;
        }

        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onClick(View v) {
        // WeChat selects itself and relabels the tiers in yuan; any other click, the Google button
        // included, selects PayPal and restores the dollar labels.
        if (v.getId() == R.id.wechat_pay_btn) {
            wechatBtn.setSelected(true);
            paypalBtn.setSelected(false);
            payBtns[0].setText("￥ 6");
            payBtns[1].setText("￥12");
            payBtns[2].setText("￥48");
        } else {
            wechatBtn.setSelected(false);
            paypalBtn.setSelected(true);
            payBtns[0].setText("$0.99");
            payBtns[1].setText("$1.99");
            payBtns[2].setText("$7.99");
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Passes results from activities the payment plugin launched back to the proxy that is
        // waiting for them.
        if (payProxy!=null)
            payProxy.onActivityResult(requestCode,resultCode,data);
    }

    public static void goPay(Context context) {
        Intent intent = new Intent(context, PaymentActivity.class);
        context.startActivity(intent);
    }

    @Override
    public void onDestroy() {
        // Releases a proxy still held when the screen closes mid-payment.
        if (payProxy!=null)
            payProxy.destroy();
        super.onDestroy();
    }

}
