/*
 * Shows another user's profile by hosting one of three profile fragments, chosen from the app name
 * in AppConfiguration and the "profile_normal" intent extra, above a bottom bar of contact
 * buttons. The chosen fragment reports the loaded user through LoadUserCallback, and showBottomBar
 * stores it in mUser, which the button handlers read. Until that happens, the chat, video, audio
 * and card buttons do nothing. Chat, video and audio either send an EVENT_CHAT command and open
 * the room whose ID comes back in the first Like, or, when InviteFriend is 1, first pass through
 * makeSureIsFriend, which checks the contact list and offers a friend request instead. goActivity
 * is the entry point that fills in the extras onCreate reads.
 */
package com.garmeren.android.activities;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AlertDialog;
import android.text.TextUtils;
import android.view.MenuItem;
import android.view.View;
import android.widget.Toast;

import com.garmeren.android.AppConfiguration;
import com.garmeren.android.R;
import com.garmeren.android.fragments.UserInfoFragment;
import com.garmeren.android.httpproxy.ChatProxy;
import com.garmeren.android.httpproxy.EventProxy;
import com.garmeren.android.httpproxy.NameValue;
import com.garmeren.android.httpproxy.callback.ChatCallback;
import com.garmeren.android.httpproxy.callback.CommandCallback;
import com.garmeren.android.httpproxy.callback.EventCallback;
import com.garmeren.android.model.Chat;
import com.garmeren.android.model.Comment;
import com.garmeren.android.model.Entry;
import com.garmeren.android.model.Event;
import com.garmeren.android.model.Like;
import com.garmeren.android.utils.SystemUtil;
import com.garmeren.module.cupid.fragment.CupidProfileFragment;
import com.garmeren.module.wepro.fragment.WeproUserInfoFragment;

import java.util.List;

public class UserInfoActivity extends DefaultActivity {

    /**
     * One of WeproUserInfoFragment, CupidProfileFragment or UserInfoFragment; kept so
     * onActivityResult can forward request code 30 to it.
     */
    private Fragment userInfoFragment;
    /**
     * Null until the hosted fragment delivers the user through LoadUserCallback; set only in
     * showBottomBar.
     */
    private Event mUser;
    private View bottomBar;
    private View chatBtn;
    private View videoBtn;
    private View audioBtn;
    private View cardBtn;
    private View payBtn;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_user_info);
        bottomBar = findViewById(R.id.action_bottom_bar);
        chatBtn = findViewById(R.id.chat_button);
        videoBtn = findViewById(R.id.video_button);
        audioBtn = findViewById(R.id.audio_button);
        cardBtn = findViewById(R.id.card_button);
        payBtn = findViewById(R.id.pay_button);
        ActionBar actionBar = getSupportActionBar();

        // Defaults to true, so an intent without the extra gets UserInfoFragment unless the app is
        // "wepro".
        boolean profile_normal = getIntent().getBooleanExtra("profile_normal", true);
        // The "wepro" app check wins over the extra; the action bar is shown only for the
        // CupidProfileFragment branch and hidden for the other two.
        if (AppConfiguration.get().APP.equals("wepro")) {
            if (actionBar != null) {
                actionBar.hide();
            }
            // A missing "account_id" extra is read as 0. showBottomBar posts its view work with
            // runOnUiThread, so the fragment may invoke this callback from any thread.
            userInfoFragment = WeproUserInfoFragment.newInstance(getIntent().getLongExtra("account_id", 0), new LoadUserCallback() {
                @Override
                public void callback(Event user) {
                    showBottomBar(user);
                }
            });
        } else if (!profile_normal) {
            if (actionBar != null) {
                actionBar.show();
            }
            userInfoFragment = CupidProfileFragment.newInstance(getIntent().getLongExtra("account_id", 0), new LoadUserCallback() {
                @Override
                public void callback(Event user) {
                    showBottomBar(user);
                }
            });
        } else {
            if (actionBar != null) {
                actionBar.hide();
            }
            userInfoFragment = UserInfoFragment.newInstance(getIntent().getLongExtra("account_id", 0), new LoadUserCallback() {
                @Override
                public void callback(Event user) {
                    showBottomBar(user);
                }
            });
        }

        // Added only in onCreate. replace drops the fragment the system restored, so a recreated
        // activity holds only the new one in fragment_layout.
        getSupportFragmentManager().beginTransaction().replace(R.id.fragment_layout, userInfoFragment).show(userInfoFragment).commit();

        // When InviteFriend is 1 the contact check runs first with index 1. Otherwise the reply
        // must have ret 1 and at least one Like, or no room is opened.
        chatBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (mUser != null) {
                    if (AppConfiguration.get().InviteFriend.intValue() == 1) {
                        makeSureIsFriend(1);
                    } else {
                        // The reply is handled through runOnUiThread, so RoomActivity starts on
                        // the UI thread whichever thread delivers the callback.
                        EventProxy.getInstance().command(Event.EVENT_CHAT, ":?@" + mUser.AccountID, null, null, new CommandCallback() {
                            @Override
                            public void callback() {
                                if (ret == 1) {
                                    if (likes != null && likes.size() > 0) {
                                        final Like room = likes.get(0);
                                        runOnUiThread(new Runnable() {
                                            @Override
                                            public void run() {
                                                RoomActivity.goActivity(UserInfoActivity.this, room.ID);
                                            }
                                        });
                                    }

                                }
                            }
                        });
                    }
                }
            }
        });

        // Video uses friend-check index 2 and passes position 0 to callToFriend.
        videoBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (mUser != null) {
                    if (AppConfiguration.get().InviteFriend.intValue() == 1) {
                        makeSureIsFriend(2);
                    } else {
                        callToFriend(0);
                    }
                }
            }
        });

        // Audio uses friend-check index 3 and passes position 1 to callToFriend.
        audioBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (mUser != null) {
                    if (AppConfiguration.get().InviteFriend.intValue() == 1) {
                        makeSureIsFriend(3);
                    } else {
                        callToFriend(1);
                    }
                }
            }
        });

        cardBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (mUser != null) {
                    NameCardActivity.goActivity(UserInfoActivity.this, mUser.AccountID);
                }
            }
        });

        // Shown only when stripeAccount is non-empty, and only after showBottomBar has set mUser
        // and made the bar visible.
        payBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                CreateDirectPayActivity.createDirectPay(UserInfoActivity.this, mUser.AccountID);
            }
        });

        // A null or non-positive verifyId hides the name card button.
        if (AppConfiguration.get().verifyId != null && AppConfiguration.get().verifyId > 0) {
            cardBtn.setVisibility(View.VISIBLE);
        } else {
            cardBtn.setVisibility(View.GONE);
        }

        // For the "poollive" app the chat, video and audio buttons are hidden at creation.
        if ("poollive".equals(AppConfiguration.get().APP)) {
            chatBtn.setVisibility(View.GONE);
            videoBtn.setVisibility(View.GONE);
            audioBtn.setVisibility(View.GONE);
        }
    }

    /**
     * Sends nothing unless both permission requests return true, evaluated left to right, so the
     * record permission is requested only if the float window request returned true. The account
     * id is sent as its absolute value, and position goes to RoomActivity.call, where video passes
     * 0 and audio passes 1.
     */
    private void callToFriend(final int position) {
        final Long id = mUser.AccountID;
        if (SystemUtil.requestFloatWindowPermission(this) && SystemUtil.requestRecordPermission(this))
            EventProxy.getInstance().command(Event.EVENT_CHAT, ":?@" + Math.abs(id), null, null, new CommandCallback() {
                @Override
                public void callback() {
                    if (ret == 1) {
                        if (likes != null && likes.size() > 0) {
                            final Like room = likes.get(0);
                            runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    RoomActivity.call(UserInfoActivity.this, position, room.ID);
                                }
                            });
                        }

                    }
                }
            });
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    /**
     * Runs from the fragment's callback; the view changes are posted to the UI thread.
     */
    private void showBottomBar(Event user) {
        mUser = user;
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // Own-profile test on the absolute id: an AccountID of -42 with ACCOUNT_ID 42
                // counts as the signed-in user and hides the whole bar.
                if (Math.abs(mUser.AccountID) == AppConfiguration.get().ACCOUNT_ID) {
                    bottomBar.setVisibility(View.GONE);
                } else {
                    bottomBar.setVisibility(View.VISIBLE);
                    // The pay button takes the audio button's place whenever a stripeAccount is
                    // configured.
                    if (!TextUtils.isEmpty(AppConfiguration.get().stripeAccount)) {
                        payBtn.setVisibility(View.VISIBLE);
                        audioBtn.setVisibility(View.GONE);
                    } else {
                        payBtn.setVisibility(View.GONE);
                        audioBtn.setVisibility(View.VISIBLE);
                    }

                }
            }
        });
    }

    /**
     * First fetches the EVENT_CONTACT event. On ret 1 it runs a contact command and reads the
     * resulting entries with getAll. If mUser's account is not among them, it shows a friend
     * request dialog. Otherwise it carries out the original action: index 1 opens chat, 2 starts a
     * video call and 3 starts an audio call. Any other ret from getEvent ends the flow silently.
     */
    private void makeSureIsFriend(final int index) {
        EventProxy.getInstance().getEvent(Event.EVENT_CONTACT, true, new EventCallback() {
            @Override
            public void callback(Event event) {
                if (ret == 1) {
                    // The command string comes from the event's transfer info when present,
                    // otherwise ":"; the trailing true is passed through to EventProxy.command as
                    // given.
                    EventProxy.getInstance().command(Event.EVENT_CONTACT, event.hasTransferInfo("iCMD") ? event.getTransferInfo("icmd") : ":", null, null, true, new CommandCallback() {
                        @Override
                        public void callback() {
                            final List<Entry> all = getAll();
                            runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    boolean isFriend = false;
                                    // Linear scan comparing int values of the account ids,
                                    // stopping at the first match; an empty list means not a
                                    // friend, so the dialog is shown.
                                    for (int i = 0; i < all.size(); i++) {
                                        if (all.get(i).getAccountId().intValue() == mUser.getAccountId().intValue()) {
                                            isFriend = true;
                                            break;
                                        }
                                    }
                                    if (!isFriend) {
                                        final AlertDialog dialog = new AlertDialog.Builder(UserInfoActivity.this, R.style.GarmerenDialog)
                                                .setTitle(R.string.add_friend)
                                                .setMessage(R.string.send_verfication)
                                                .setNegativeButton(R.string.no, new DialogInterface.OnClickListener() {
                                                    @Override
                                                    public void onClick(DialogInterface dialog, int which) {
                                                        dialog.dismiss();
                                                    }
                                                })
                                                .setPositiveButton(R.string.yes, new DialogInterface.OnClickListener() {
                                                    @Override
                                                    public void onClick(final DialogInterface dialog, int which) {
                                                        // The request goes to mUser.AccountID with fixed
                                                        // message and title text; the numeric type and
                                                        // chatApi id are passed through as given.
                                                        List<NameValue> params = NameValue.list();
                                                        params.add(new NameValue("type", 62));
                                                        params.add(new NameValue("message", "Add Friend Request"));
                                                        params.add(new NameValue("title", "Add Friend Request"));
                                                        params.add(new NameValue("to", mUser.AccountID));
                                                        ChatProxy.getInstance().chatApi(1801946L, null, params, new ChatCallback() {
                                                            @Override
                                                            public void callback(Chat chat, List<Comment> comments) {
                                                                // The toast and dismissal happen only on ret 1; on
                                                                // any other ret the dialog stays open.
                                                                if (ret == 1) {
                                                                    runOnUiThread(new Runnable() {
                                                                        @Override
                                                                        public void run() {
                                                                            Toast.makeText(UserInfoActivity.this, R.string.buddy_success, Toast.LENGTH_SHORT).show();
                                                                            dialog.dismiss();
                                                                        }
                                                                    });
                                                                }
                                                            }
                                                        });
                                                    }
                                                }).create();
                                        // Only the buttons close the dialog; a touch outside it
                                        // does not.
                                        dialog.setCanceledOnTouchOutside(false);
                                        dialog.show();

                                    } else {
                                        // The index values match the button handlers: 1 chat, 2
                                        // video, 3 audio; any other index does nothing.
                                        if (index == 1) {
                                            EventProxy.getInstance().command(Event.EVENT_CHAT, ":?@" + mUser.AccountID, null, null, new CommandCallback() {
                                                @Override
                                                public void callback() {
                                                    if (ret == 1) {
                                                        if (likes != null && likes.size() > 0) {
                                                            final Like room = likes.get(0);
                                                            runOnUiThread(new Runnable() {
                                                                @Override
                                                                public void run() {
                                                                    RoomActivity.goActivity(UserInfoActivity.this, room.ID);
                                                                }
                                                            });
                                                        }
                                                    }
                                                }
                                            });
                                        } else if (index == 2) {
                                            callToFriend(0);
                                        } else if (index == 3) {
                                            callToFriend(1);
                                        }

                                    }
                                }
                            });
                        }
                    });
                }

            }
        });
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Home finishes the activity, and the item is still passed on to the base implementation.
        switch (item.getItemId()) {
            case android.R.id.home:
                this.finish();
                break;
            default:
                break;
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * Passing normal as false selects CupidProfileFragment, except in the "wepro" app, which
     * always uses WeproUserInfoFragment.
     */
    public static void goActivity(Context context, Long id, boolean normal) {
        Intent intent = new Intent(context, com.garmeren.android.activities.UserInfoActivity.class);
        intent.putExtra("account_id", id);
        intent.putExtra("profile_normal", normal);
        context.startActivity(intent);
    }

    /**
     * Left empty without calling the base implementation, so nothing is written to outState.
     */
    @Override
    protected void onSaveInstanceState(Bundle outState) {
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Only an OK result for request code 30 is forwarded to the hosted fragment; other results
        // stop here after the base call.
        if (resultCode == RESULT_OK) {
            if (requestCode == 30) {
                userInfoFragment.onActivityResult(30, resultCode, data);
            }
        }
    }

    /**
     * Handed to each fragment's newInstance so the fragment can report the user it loaded back to
     * this activity.
     */
    public interface LoadUserCallback {
        void callback(Event user);
    }
}
