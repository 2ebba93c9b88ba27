/*
 * Base activity for the app's screens, which DropGiftActivity extends. In onCreate it sets the
 * language through SystemUtil, replaces the action bar content with a custom layout that has a
 * back button and a title, and, when a Kiip key is configured, keeps a headless Kiip fragment. A
 * Kiip session is opened in onStart and closed in onStop. onActivityResult handles three request
 * codes: a text result spliced into an event call, a scanned QR string routed to a browser, a
 * container screen or a chat command, and a list of picked users that becomes a new room before
 * RoomActivity opens.
 */
package com.garmeren.android.activities;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Color;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.view.ViewCompat;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.text.TextUtils;
import android.view.Menu;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.TextView;

import com.garmeren.android.AppConfiguration;
import com.garmeren.android.EventBus;
import com.garmeren.android.R;
import com.garmeren.android.events.NewRoomEvent;
import com.garmeren.android.httpproxy.EventProxy;
import com.garmeren.android.httpproxy.LikeProxy;
import com.garmeren.android.httpproxy.NameValue;
import com.garmeren.android.httpproxy.callback.CommandCallback;
import com.garmeren.android.httpproxy.callback.EventCallback;
import com.garmeren.android.httpproxy.callback.LikeCallback;
import com.garmeren.android.model.Event;
import com.garmeren.android.model.Like;
import com.garmeren.android.utils.CLog;
import com.garmeren.android.utils.SystemBarTintManager;
import com.garmeren.android.utils.SystemUtil;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.List;
import java.util.concurrent.atomic.AtomicLong;

import me.kiip.sdk.Kiip;
import me.kiip.sdk.KiipFragmentCompat;
import me.kiip.sdk.Poptart;

@SuppressLint("NewApi")
public class DefaultActivity extends AppCompatActivity {
    private static final String KIIP_TAG = "kiip_fragment_tag";
    /**
     * Public so subclasses can change the back and right buttons; both stay null when there is no
     * support action bar.
     */
    public ImageView actionBackBtn;
    public ImageView actionRightBtn;
    private TextView actionTitle;
    private ActionBar actionBar;
    private SystemBarTintManager mTintManager;
    private KiipFragmentCompat mKiipFragment;

    @SuppressLint("ResourceAsColor")
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        SystemUtil.setLanguage(this);
        // Kiip setup runs only when androidKiipKey is non-empty, and onStart and onStop check the
        // same condition, so mKiipFragment is only used when this branch has run.
        if (!TextUtils.isEmpty(AppConfiguration.get().androidKiipKey)) {
            // After recreation the fragment manager has already restored the tagged fragment, so
            // it is looked up by tag; adding a new one would leave two Kiip fragments attached.
            if (savedInstanceState != null) {
                mKiipFragment = (KiipFragmentCompat) getSupportFragmentManager().findFragmentByTag(KIIP_TAG);
            } else {
                mKiipFragment = new KiipFragmentCompat();
                getSupportFragmentManager().beginTransaction().add(mKiipFragment, KIIP_TAG).commit();
            }
        }
        if (SystemUtil.isDebuggable(this)) {
            getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        }

        actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar = getSupportActionBar();
            if (AppConfiguration.get().homeStyle.intValue() == 2) {
                actionBar.setCustomView(R.layout.myactionbar1_layout);
            } else {
                actionBar.setCustomView(R.layout.myactionbar_layout);
            }
            actionBar.setDisplayShowCustomEnabled(true);
            actionBar.setDisplayOptions(ActionBar.DISPLAY_SHOW_CUSTOM);
            // The cast relies on the custom view's parent being a Toolbar. Zeroing its content
            // insets lets the custom layout start at the left edge instead of after the default
            // inset.
            Toolbar toolbar = (Toolbar) actionBar.getCustomView().getParent();
            toolbar.setContentInsetsRelative(0, 0);

            // These views come from the custom action bar layout, so both myactionbar layouts must
            // contain these ids.
            actionBackBtn = (ImageView) findViewById(R.id.actionbar_back_btn);
            actionRightBtn = (ImageView) findViewById(R.id.actionbar_recommond_btn);
            actionBackBtn.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    finish();
                }
            });

            actionTitle = (TextView) findViewById(R.id.actionbar_title);
        }
        // Applies only when APP is "poollive" and the API level is 21 or higher, where
        // setStatusBarColor exists; the translucent flag has to be cleared and
        // FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS added for the color to be drawn.
        if ("poollive".equals(AppConfiguration.get().APP) && Build.VERSION.SDK_INT >= 21) {
            Window window = getWindow();
            window.clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
            window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
            window.setStatusBarColor(Color.parseColor("#cccccc"));
            window.getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_VISIBLE);

            // The content frame has no child until setContentView runs, which happens after
            // super.onCreate in subclasses such as DropGiftActivity. The null check covers that
            // case.
            ViewGroup mContentView = (ViewGroup) window.findViewById(Window.ID_ANDROID_CONTENT);
            View mChildView = mContentView.getChildAt(0);
            if (mChildView != null) {
                ViewCompat.setFitsSystemWindows(mChildView, false);
                ViewCompat.requestApplyInsets(mChildView);
            }
        }
    }

    @Override
    protected void onStart() {
        super.onStart();
        if (!TextUtils.isEmpty(AppConfiguration.get().androidKiipKey)) {
            // The session callback may hand back a Poptart, which is shown through the Kiip
            // fragment; failures are ignored.
            Kiip.getInstance().startSession(new Kiip.Callback() {
                @Override
                public void onFinished(Kiip kiip, Poptart poptart) {
                    onPoptart(poptart);
                }

                @Override
                public void onFailed(Kiip kiip, Exception exception) {

                }
            });
        }
    }

    /**
     * Requires mKiipFragment to be set, which holds only when a Kiip key is configured.
     */
    public void onPoptart(Poptart poptart) {
        mKiipFragment.showPoptart(poptart);
    }

    @Override
    protected void onStop() {
        super.onStop();
        if (!TextUtils.isEmpty(AppConfiguration.get().androidKiipKey)) {
            // Ending the session in onStop pairs with startSession in onStart, so each visible
            // period of the activity is one session.
            Kiip.getInstance().endSession(new Kiip.Callback() {

                @Override
                public void onFinished(Kiip kiip, Poptart poptart) {
                    onPoptart(poptart);
                }

                @Override
                public void onFailed(Kiip kiip, Exception exception) {

                }
            });
        }
    }

    /**
     * Has no effect when the action bar was not set up, because actionTitle is then null.
     */
    public void setActionBarTitle(String title) {
        if (actionTitle != null) {
            actionTitle.setText(title);
        }
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        // When the menu has no items, the title gets right padding equal to the back button's
        // layout width; once items exist the padding is removed.
        if (actionBackBtn != null) {
            if (menu.size() == 0) {
                actionTitle.setPadding(0, 0, actionBackBtn.getLayoutParams().width, 0);
            } else {
                actionTitle.setPadding(0, 0, 0, 0);
            }
        }
        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * Empty hook that subclasses override. It is called on the UI thread after a successful
     * request-36 event call.
     */
    public void onRefresh() {

    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent intent) {
        super.onActivityResult(requestCode, resultCode, intent);
        if (resultCode == RESULT_OK) {
            if (requestCode == 36) {
                try {
                    // The "text" extra is URL-encoded before it replaces every "$t" in the "extra"
                    // field string. For example, text "a b" and extra "title=$t" give "title=a+b".
                    String title = URLEncoder.encode(intent.getStringExtra("text"), "UTF-8");
                    String fields = intent.getStringExtra("extra");
                    fields = fields.replace("$t", title);
                    EventProxy.getInstance().eventApi(fields, new EventCallback() {
                        @Override
                        public void callback(Event event) {
                            // The callback is not assumed to run on the main thread, so onRefresh
                            // is posted with runOnUiThread, and only when ret is 1.
                            if (ret == 1) {
                                runOnUiThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        onRefresh();
                                    }
                                });
                            }
                        }
                    });
                } catch (UnsupportedEncodingException uee) {
                    uee.printStackTrace();
                }
            } else if (requestCode == 15) {
                // QR results are tested in order: any "http" prefix, which also matches "https",
                // goes to the browser; then the caccount, croom and APP schemes. Any other string
                // sets no command and does nothing.
                String result = intent.getExtras().getString("result");
                CLog.i(getClass().getSimpleName(), "Qr Code : " + result);
                if (result != null) {
                    if (result.startsWith("http")) {
                        BrowserActivity.goActivity(this, null, result);
                    } else {
                        String command = null;
                        if (result.startsWith("caccount://")) {
                            String keyword = result.substring(result.lastIndexOf("/") + 1);
                            command = ":?@" + keyword;
                        } else if (result.startsWith("croom://")) {
                            String keyword = result.substring(result.lastIndexOf("/") + 1);
                            // The keyword and ACCOUNT_ID use the same form as the request-16
                            // command. For example, keyword "r1" and account 42 give ":+r1+@42|".
                            command = ":+" + keyword + "+@" + AppConfiguration.get().ACCOUNT_ID + "|";
                        } else if (result.startsWith(AppConfiguration.get().APP + "://")) {
                            String url = "http" + result.substring(result.indexOf(":"));
                            ContainerActivity.go(this, 13, url);
                        }
                        if (!TextUtils.isEmpty(command)) {
                            EventProxy.getInstance().command(Event.EVENT_CHAT, command, null, null, new CommandCallback() {
                                @Override
                                public void callback() {
                                    // Opens the first entry of likes as the room, and only when
                                    // ret is 1 and at least one like came back. NewRoomEvent is
                                    // posted before the room screen starts.
                                    if (ret == 1 && likes.size() > 0) {
                                        runOnUiThread(new Runnable() {
                                            @Override
                                            public void run() {
                                                Like room = likes.get(0);
                                                EventBus.getBus().post(new NewRoomEvent(Event.EVENT_CHAT));
                                                RoomActivity.goActivity(DefaultActivity.this, room.ID);
                                            }
                                        });
                                    }
                                }
                            });
                        }
                    }
                }
            } else if (requestCode == 16) {
                // Builds a room in two network steps: likeApi creates it under targetId, then a
                // chat command adds each picked user to it.
                long[] ids = intent.getLongArrayExtra("ids");
                final long[] userids = intent.getLongArrayExtra("userids");
                // An AtomicLong serves as a final holder, so the nested callbacks can read the
                // target id chosen here. Event.EVENT_CHAT is the default when no "targetId" extra
                // is present.
                final AtomicLong targetId = new AtomicLong();
                if (intent.hasExtra("targetId")) {
                    targetId.set(intent.getLongExtra("targetId", 0));
                } else {
                    targetId.set(Event.EVENT_CHAT);
                }
                String[] names = intent.getStringArrayExtra("names");
                List<NameValue> params = NameValue.list();
                // The room title is the picked names joined by commas; for example {"Ann","Bo"}
                // gives "Ann,Bo".
                params.add(new NameValue("title", TextUtils.join(",", names)));
                params.add(new NameValue("type", "65"));
                params.add(new NameValue("takentime", System.currentTimeMillis()));
                LikeProxy.getInstance().likeApi(targetId.get(), null, params, new LikeCallback() {
                    @Override
                    public void callback(final Like newRoom) {
                        if (ret == 1 && newRoom != null) {
                            // The command lists the new room id once, then adds "@id|" for each
                            // user. For example, room 7 and users {3,5} give ":+7+@3|@5|".
                            String command = ":+" + newRoom.ID + "+";
                            for (int i = 0; i < userids.length; i++) {
                                command += "@" + userids[i] + "|";
                            }
                            EventProxy.getInstance().command(targetId.get(), command, null, null, new CommandCallback() {
                                @Override
                                public void callback() {
                                    if (ret == 1) {
                                        runOnUiThread(new Runnable() {
                                            @Override
                                            public void run() {
                                                EventBus.getBus().post(new NewRoomEvent(targetId.get()));
                                                RoomActivity.goActivity(DefaultActivity.this, newRoom.ID);
                                            }
                                        });
                                    }
                                }
                            });
                        }
                    }
                });
            }
        }
    }
}
