/*
 * Shows a bottom popup card with a user's profile and actions to chat, follow or unfollow, block
 * and report. A single static instance is kept. showCard builds it with config, fills it with
 * bindData and shows it; if an instance already exists, showCard retargets it to the new account
 * and refills it in place. config inflates the layout and wires each button, and every action does
 * nothing until bindData's asynchronous profile load has set mUser. Dismissing the window clears
 * the instance, so the next showCard builds a fresh card.
 */
package com.garmeren.android.view;

import android.app.ActionBar;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.graphics.drawable.BitmapDrawable;
import android.support.design.widget.Snackbar;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.garmeren.android.AppConfiguration;
import com.garmeren.android.R;
import com.garmeren.android.activities.RoomActivity;
import com.garmeren.android.activities.helper.ActivityHelper;
import com.garmeren.android.dao.CacheMap;
import com.garmeren.android.httpproxy.ChatProxy;
import com.garmeren.android.httpproxy.EventProxy;
import com.garmeren.android.httpproxy.UserProxy;
import com.garmeren.android.httpproxy.callback.BaseCallback;
import com.garmeren.android.httpproxy.callback.ChatCallback;
import com.garmeren.android.httpproxy.callback.CommandCallback;
import com.garmeren.android.httpproxy.callback.EventCallback;
import com.garmeren.android.model.Chat;
import com.garmeren.android.model.Comment;
import com.garmeren.android.model.Event;
import com.garmeren.android.model.Like;
import com.garmeren.android.utils.FaceLoader;
import com.garmeren.android.utils.Util;

import java.util.List;

public class PeopleInfoPopup {
    /**
     * The one card currently built, or null; it is cleared by dismissCard and by the window's
     * dismiss listener.
     */
    public static PeopleInfoPopup instance;
    private PopupWindow popupWindow;
    private View contentView;
    private View closeBtn;
    private View chatBtn;
    private ImageView userHeadView;
    private TextView userNameView;
    private TextView descriptionView;
    private TextView baseInfoView;
    private TextView coinCountView;
    private TextView diamondCountView;
    private TextView followBtn;
    private TextView blockBtn;
    private TextView reportBtn;

    private Activity mActivity;
    /**
     * Account whose profile bindData loads; showCard overwrites it when the card is reused.
     */
    private Long mAccountId;
    /**
     * Profile loaded by bindData; it stays null until the first successful load, and every click
     * handler checks it first. Its AccountID is used for the profile, chat and block actions,
     * while its ID is used for follow and report.
     */
    private Event mUser;

    public static void showCard(Activity ctx, Long AccountID) {
        if (instance == null) {
            // Order matters: config creates the window and views that bindData's UI update and
            // show depend on.
            instance = new PeopleInfoPopup(ctx, AccountID).config().bindData().show();
        } else {
            // Reuse keeps the existing window and its Activity. Only the account and the displayed
            // data change, and mUser keeps the previous profile until the new load succeeds.
            instance.mAccountId = AccountID;
            instance.bindData();
        }
    }

    public static void dismissCard() {
        if (instance != null) {
            // Dismissing also runs the dismiss listener, which clears instance; the assignment
            // below covers a window that is not showing.
            if (instance.popupWindow != null && instance.popupWindow.isShowing()) {
                instance.popupWindow.dismiss();
            }
            instance = null;
        }
    }

    public PeopleInfoPopup(Activity ctx, Long AccountID) {
        mActivity = ctx;
        mAccountId = AccountID;
    }

    public PeopleInfoPopup config() {
        LayoutInflater layoutInflater = LayoutInflater.from(mActivity);
        contentView = layoutInflater.inflate(R.layout.people_info_card, null, false);
        // The window fills the full width and is only as tall as its content.
        popupWindow = new PopupWindow(contentView, ActionBar.LayoutParams.MATCH_PARENT, ActionBar.LayoutParams.WRAP_CONTENT);

        closeBtn = contentView.findViewById(R.id.close_button);
        closeBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                popupWindow.dismiss();
            }
        });

        chatBtn = contentView.findViewById(R.id.chat_button);
        chatBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (mUser == null) {
                    return;
                }
                // The command string is built from the loaded user's AccountID. A successful reply
                // with at least one Like opens the first one's room, switching to the UI thread
                // because the callback may not run on it.
                EventProxy.getInstance().command(Event.EVENT_CHAT, ":?@" + mUser.AccountID, null, null, new CommandCallback() {
                    @Override
                    public void callback() {
                        if (ret == 1 && likes != null && likes.size() > 0) {
                            final Like room = likes.get(0);
                            mActivity.runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    RoomActivity.goActivity(mActivity, room.ID);
                                }
                            });
                        }
                    }
                });
            }
        });

        userHeadView = (ImageView) contentView.findViewById(R.id.user_head_view);
        userHeadView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (mUser != null) {
                    ActivityHelper.goProfile(mActivity, mUser.AccountID);
                }
            }
        });
        userNameView = (TextView) contentView.findViewById(R.id.user_name_view);
        descriptionView = (TextView) contentView.findViewById(R.id.description_view);
        baseInfoView = (TextView) contentView.findViewById(R.id.base_info_view);
        coinCountView = (TextView) contentView.findViewById(R.id.coins_count_view);
        diamondCountView = (TextView) contentView.findViewById(R.id.diamond_count_view);

        followBtn = (TextView) contentView.findViewById(R.id.follow_button);
        followBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (mUser != null) {
                    // z is true when the flag is 2, the state in which the button reads cancel
                    // plus follow. It picks the dialog message and is inverted for the request.
                    final boolean z = mUser.m_ConfirmFlag == 2;
                    new AlertDialog.Builder(followBtn.getContext(), R.style.GarmerenDialog).setMessage((z ? followBtn.getContext().getResources().getString(R
                            .string.unfollow) : followBtn.getContext().getResources().getString(R.string.follow)) + " " + mUser.getAccountName())
                            .setPositiveButton(R.string.confirm, new DialogInterface.OnClickListener() {

                                @Override
                                public void onClick(final DialogInterface dialog, int which) {
                                    // Sends !z, so a flag of 2 sends false and any other value
                                    // sends true.
                                    UserProxy.getInstance().confirmFollow(mUser.ID, !z, new BaseCallback() {

                                        @Override
                                        public void callback() {
                                            if (ret == 1) {
                                                dialog.dismiss();
                                                mActivity.runOnUiThread(new Runnable() {
                                                    @Override
                                                    public void run() {
                                                        // On success the flag is flipped locally between 2
                                                        // and 0 without reloading the profile, and the
                                                        // button is relabelled using the same rule as
                                                        // bindData.
                                                        mUser.m_ConfirmFlag = z ? 0 : 2;
                                                        if (mUser.m_ConfirmFlag == 2) {
                                                            followBtn.setText(mActivity.getString(R.string.cancel) + " " + mActivity.getString(R
                                                                    .string.follow));
                                                        } else {
                                                            followBtn.setText(mActivity.getString(R.string.follow));
                                                        }
                                                    }
                                                });
                                            }
                                        }
                                    });

                                }
                            })
                            .setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {

                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    dialog.dismiss();
                                }
                            }).show();
                }
            }
        });

        blockBtn = (TextView) contentView.findViewById(R.id.block_button);
        blockBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (mUser != null) {
                    new AlertDialog.Builder(mActivity, R.style.GarmerenDialog).setMessage(R.string.tip_block_this_item).setPositiveButton(R.string.confirm,
                            new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialogInterface, int i) {
                                    // The block is recorded through CacheMap for the current
                                    // account, with no server request in this handler, and the
                                    // snackbar confirms it straight away.
                                    CacheMap.blockUser(mActivity, AppConfiguration.get().ACCOUNT_ID, mUser.AccountID, mUser.getAccountName());
                                    Snackbar.make(blockBtn, R.string.tip_block_user, Snackbar.LENGTH_SHORT).show();
                                }
                            }).setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {

                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            dialog.dismiss();
                        }
                    }).show();
                }
            }
        });
        reportBtn = (TextView) contentView.findViewById(R.id.report_button);
        reportBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (mUser != null) {
                    new AlertDialog.Builder(mActivity, R.style.GarmerenDialog).setMessage(R.string.tip_report_this_item).setPositiveButton(R.string
                            .confirm, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialogInterface, int i) {
                            // Files the report as a new share item under the configured report
                            // event, putting the user's ID and account name in its text. The
                            // snackbar appears only when ret is 1.
                            ChatProxy.getInstance().newShareItem(AppConfiguration.get().reportEventId, mUser.ID, "Report item ID:(" + mUser
                                            .ID + ")", "Title:(User : " + mUser.getAccountName() + ")", 0, new
                                            ChatCallback() {
                                                @Override
                                                public void callback(Chat chat, List<Comment> comments) {
                                                    if (ret == 1) {
                                                        Snackbar.make(blockBtn, R.string.tip_reported, Snackbar.LENGTH_SHORT).show();
                                                    }
                                                }
                                            }
                                    );
                        }
                    }).setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {

                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            dialog.dismiss();
                        }
                    }).show();
                }
            }
        });

        // Clears instance on any dismissal, so a card the user has closed is rebuilt by the next
        // showCard rather than reused.
        popupWindow.setOnDismissListener(new PopupWindow.OnDismissListener() {
            @Override
            public void onDismiss() {
                instance = null;
            }
        });

        return this;
    }

    public PeopleInfoPopup bindData() {
        // Loads the profile for mAccountId asynchronously and returns at once, so show can display
        // the card before the data arrives. A failed load or a null user leaves both the views and
        // mUser unchanged.
        UserProxy.getInstance().getProfile(mAccountId, true, new EventCallback() {
            @Override
            public void callback(Event user) {
                if (ret == 1 && user != null) {
                    mUser = user;
                    // Views are updated on the UI thread because the callback may arrive on
                    // another thread.
                    mActivity.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            FaceLoader.load(userHeadView.getContext(), mUser.AccountID, Util.getShortName(mUser.FirstName, mUser.LastName), Util
                                    .getBackgroundColor(mUser.AccountID), userHeadView
                                    .getLayoutParams().width, userHeadView);
                            userNameView.setText(mUser.getAccountName());
                            // An empty or null description shows as empty text.
                            descriptionView.setText(TextUtils.isEmpty(mUser.Description) ? "" : mUser.Description);
                            baseInfoView.setText(mActivity.getString(R.string.app_name) + " ID:" + mUser.AccountID);
                            // Concatenating with an empty string turns the counts into text for
                            // setText.
                            coinCountView.setText("" + mUser.m_Coins);
                            diamondCountView.setText("" + mUser.CashPoints);
                            // Same label rule as the follow handler: flag 2 shows cancel plus
                            // follow, and any other value shows follow.
                            if (mUser.m_ConfirmFlag == 2) {
                                followBtn.setText(mActivity.getString(R.string.cancel) + " " + mActivity.getString(R.string.follow));
                            } else {
                                followBtn.setText(mActivity.getString(R.string.follow));
                            }
                        }
                    });

                }
            }
        });
        return this;
    }

    public PeopleInfoPopup show() {
        // Focusable lets the card take input. With outside touches enabled and a background set, a
        // touch outside the card dismisses it.
        popupWindow.setFocusable(true);
        popupWindow.setOutsideTouchable(true);
        popupWindow.setBackgroundDrawable(new BitmapDrawable());
        // Anchored to the decor view at the bottom with no offset, so the card sits along the
        // bottom edge of the Activity's window.
        popupWindow.showAtLocation(mActivity.getWindow().getDecorView(), Gravity.BOTTOM, 0, 0);
        return this;
    }
}
