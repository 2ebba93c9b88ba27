package com.garmeren.android.common.pay;

import android.os.Bundle;

/**
 * Result of one payment: ret 1 when paid, anything else when not, with a message for the user.
 * On success extra holds the plugin's transaction id ("paypal_order_id", "out_trade_id" or
 * "google_order_id").
 */
public interface PayCallback {
    void payCallback(int ret, String message, Bundle extra);
}
