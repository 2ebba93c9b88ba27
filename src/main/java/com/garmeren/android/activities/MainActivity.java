package com.garmeren.android.activities;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.FragmentManager;
import android.support.v4.view.GravityCompat;
import android.support.v4.widget.DrawerLayout;
import android.text.TextUtils;

import com.garmeren.android.AppConfiguration;
import com.garmeren.android.EventBus;
import com.garmeren.android.R;
import com.garmeren.android.activities.helper.ActivityHelper;
import com.garmeren.android.common.push.NotificationItem;
import com.garmeren.android.events.BackToHomePager;
import com.garmeren.android.events.DrawerMenuItemSelectedEvent;
import com.garmeren.android.events.LogoutEvent;
import com.garmeren.android.events.OpenDrawEvent;
import com.garmeren.android.fragments.DrawerMenuFragment;
import com.garmeren.android.httpproxy.ChatProxy;
import com.garmeren.android.httpproxy.callback.ChatCallback;
import com.garmeren.android.model.Chat;
import com.garmeren.android.utils.CLog;
import com.garmeren.module.cupid.fragment.MainCupidFragment;
import com.garmeren.module.team.MainTeamFragment;
import com.squareup.otto.Subscribe;

/**
 * The program's main screen: the home content in main_container (MainCupidFragment for home
 * style 301, whose layout is fragment_main_style_301, otherwise MainTeamFragment), the team drawer
 * on the left and the right drawer that rightmenu:// opens. It opens the link
 * ("actionUrl") and the notification item it was started with, also when an existing instance is
 * brought back by a notification.
 */
public class MainActivity extends DefaultActivity {
    private static final String TAG = "MainActivity";
    private DrawerLayout drawerLayout;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);
        drawerLayout = (DrawerLayout) findViewById(R.id.main_drawer_layout);
        // The right drawer (nothing in the program fills it) opens only where rightmenu:// asks.
        drawerLayout.setDrawerLockMode(DrawerLayout.LOCK_MODE_LOCKED_CLOSED, GravityCompat.END);
        setActionBarTitle(getString(R.string.app_name));
        if (savedInstanceState == null) {
            getSupportFragmentManager().beginTransaction().add(R.id.main_left_drawer, DrawerMenuFragment.newInstance())
                    .add(R.id.main_container, AppConfiguration.get().homeStyle == 301 ? MainCupidFragment.newInstance() : MainTeamFragment.newInstance())
                    .commit();
        }
        EventBus.getBus().register(this);
        if (savedInstanceState == null) {
            handleIntent(getIntent());
        }
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        setIntent(intent);
        handleIntent(intent);
    }

    /**
     * Results of screens the home content started through this activity (team members 41, new
     * rooms 40/43, slot 0's request 1; the cupid profile's 30 and 4) go on to it.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == 41 || requestCode == 40 || requestCode == 43 || requestCode == 1 || requestCode == 30 || requestCode == 4) {
            getSupportFragmentManager().findFragmentById(R.id.main_container).onActivityResult(requestCode, resultCode, data);
        }
    }

    @Override
    protected void onDestroy() {
        EventBus.getBus().unregister(this);
        super.onDestroy();
    }

    private void handleIntent(Intent intent) {
        String actionUrl = intent.getStringExtra("actionUrl");
        if (!TextUtils.isEmpty(actionUrl)) {
            CLog.i(TAG, "actionUrl " + actionUrl);
            ActivityHelper.executeActionCommand(this, null, actionUrl);
        }
        if (intent.getBooleanExtra("notification", false)) {
            openNotification(intent.getIntExtra("itemType", 0), intent.getLongExtra("itemId", 0));
        }
    }

    /**
     * The notification's item: an event (1), a room (3) or a chat (6), each by its item id.
     */
    private void openNotification(int itemType, long itemId) {
        CLog.i(TAG, "notification item " + itemType + "/" + itemId);
        if (itemType == NotificationItem.ITEM_TYPE_EVENT) {
            ActivityHelper.executeActionCommand(this, null, "redirect://" + itemId);
        } else if (itemType == NotificationItem.ITEM_TYPE_ROOM) {
            ActivityHelper.executeActionCommand(this, null, "joinchat://" + itemId);
        } else if (itemType == NotificationItem.ITEM_TYPE_CHAT) {
            ChatProxy.getInstance().getChat(itemId, new ChatCallback() {
                @Override
                public void callback(final Chat chat) {
                    if (ret == 1 && chat != null) {
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                ActivityHelper.goItem(MainActivity.this, null, chat);
                            }
                        });
                    }
                }
            });
        }
    }

    @Subscribe
    public void onLogout(LogoutEvent event) {
        finish();
    }

    /**
     * A "back" action inside the main screen returns to its home content.
     */
    @Subscribe
    public void onBackToHome(BackToHomePager event) {
        drawerLayout.closeDrawers();
        getSupportFragmentManager().popBackStack(null, FragmentManager.POP_BACK_STACK_INCLUSIVE);
    }

    /**
     * Only the drawer actions of this activity (menu:// passes the activity's hashCode).
     */
    @Subscribe
    public void onOpenDraw(OpenDrawEvent event) {
        if (event.hashId == hashCode()) {
            drawerLayout.openDrawer(event.drawer == 0 ? GravityCompat.START : GravityCompat.END);
        }
    }

    @Subscribe
    public void onDrawerMenuItemSelected(DrawerMenuItemSelectedEvent event) {
        drawerLayout.closeDrawers();
    }
}
