package com.garmeren.android.common.pay;

import android.os.Bundle;

/**
 * One payment as handed to PayProxy.pay. The pay plugin reads the fields it needs; extra carries
 * plugin-specific values (the card details for Stripe).
 */
public class PayEntry {
    public String currency;
    public String description;
    public String orderID;
    public String productID;
    public float amount;
    /** The PluginManager.PLUGIN_PAY_* type that handles the payment; PayProxy.pay sets it. */
    public int plugin;
    public Bundle extra;
}
