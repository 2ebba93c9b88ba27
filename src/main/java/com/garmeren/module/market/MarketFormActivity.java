package com.garmeren.module.market;

import android.app.Activity;
import android.content.Intent;
import android.text.TextUtils;
import android.widget.EditText;
import android.widget.Toast;

import com.garmeren.android.R;
import com.garmeren.android.httpproxy.NameValue;
import com.garmeren.android.model.Chat;
import com.garmeren.module.forum.ForumFormActivity;

import java.util.List;

/**
 * Posts an item for sale (type 30: title, description, price as cashpoints, optional link) into a
 * market channel, with the forum form; the form for a market channel without dynamic fields
 * (CustomFormActivity has those). A briefcase channel gets a child event instead.
 */
public class MarketFormActivity extends ForumFormActivity {

    public static void doMarketPostForm(Activity activity, Long eventId, String name, boolean briefcase) {
        Intent intent = new Intent(activity, MarketFormActivity.class);
        intent.putExtra("eventId", eventId.longValue());
        intent.putExtra("name", name);
        intent.putExtra("briefcase", briefcase);
        activity.startActivity(intent);
    }

    @Override
    protected int layoutId() {
        return R.layout.activity_market_form;
    }

    @Override
    protected int chatType() {
        return Chat.TYPE_MARKET;
    }

    @Override
    protected boolean addFields(List<NameValue> params) {
        String price = ((EditText) findViewById(R.id.market_price_edit)).getText().toString().trim();
        if (TextUtils.isEmpty(price)) {
            Toast.makeText(this, R.string.form_enter_price, Toast.LENGTH_SHORT).show();
            return false;
        }
        params.add(new NameValue("cashpoints", price));
        addLink(params, R.id.market_web_edit);
        return true;
    }
}
