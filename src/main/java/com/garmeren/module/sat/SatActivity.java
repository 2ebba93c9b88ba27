package com.garmeren.module.sat;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;

import com.garmeren.android.R;
import com.garmeren.android.activities.DefaultActivity;
import com.garmeren.android.httpproxy.CommonProxy;
import com.garmeren.android.model.Chat;
import com.google.gson.Gson;

import org.json.JSONArray;
import org.json.JSONException;

/**
 * One SAT question chat (Type 75): its statistics (SatStatsFragment) above the question and its
 * answers (SatSubjectFragment2). The question is found by the chat's title; the menu shares it.
 */
public class SatActivity extends DefaultActivity {
    private static final int MENU_SHARE = 1;
    /**
     * Handed over by showData before go, like CustomFormActivity's event; the last call wins.
     */
    private static Chat mChat;
    private SatStatsFragment statsFragment;

    public static void showData(Chat chat) {
        mChat = chat;
    }

    public static void go(Activity activity, int type, Long channelId, Long chatId, String title) {
        Intent intent = new Intent(activity, SatActivity.class);
        intent.putExtra("type", type);
        intent.putExtra("channelId", channelId.longValue());
        intent.putExtra("chatId", chatId.longValue());
        intent.putExtra("title", title);
        activity.startActivity(intent);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_sat);
        final String title = getIntent().getStringExtra("title");
        Long channelId = getIntent().getLongExtra("channelId", 0);
        Long chatId = getIntent().getLongExtra("chatId", 0);
        setActionBarTitle(title);
        // On recreation the restored panes have lost their field-only values, so they are replaced,
        // not added to.
        statsFragment = SatStatsFragment.newInstance(chatId, mChat);
        getSupportFragmentManager().beginTransaction()
                .replace(R.id.sat_stats_container, statsFragment)
                .replace(R.id.sat_subject_container, SatSubjectFragment2.newInstance(channelId, chatId, title,
                        getIntent().getIntExtra("type", 20)))
                .commit();

        CommonProxy.getInstance().searchSat(title, new CommonProxy.OKCallback() {
            @Override
            public void callback(int ret, String response) {
                if (ret != 1) {
                    return;
                }
                try {
                    JSONArray array = new JSONArray(response);
                    if (array.length() > 0) {
                        final SatSubject subject = new Gson().fromJson(array.getString(0), SatSubject.class);
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                if (!isFinishing()) {
                                    statsFragment.upData(subject);
                                }
                            }
                        });
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        });
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        if (mChat != null) {
            menu.add(0, MENU_SHARE, 0, R.string.sat_share).setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
        }
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == MENU_SHARE) {
            statsFragment.shareAction();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }
}
