/*
 * Static navigation and action dispatch for the app's screens. Given a profile id, chat, event or
 * action string, these methods pick a target activity, dialog or bus event by testing fields and
 * transfer info in a fixed order, and the first matching branch wins. Several paths first fetch an
 * Event, a command result or a member list through the singleton proxies, then post the UI work
 * with runOnUiThread from the proxy callback before starting an activity. Shared state comes from
 * AppConfiguration.get() (account, profile, action and post ids), CacheMap membership flags and
 * the EventBus. Request codes such as 15 for the scanner are reused across entry points.
 */
package com.garmeren.android.activities.helper;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Bundle;
import android.provider.Settings;
import android.support.v4.app.FragmentActivity;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.TextView;
import android.widget.Toast;

import com.garmeren.android.AppConfiguration;
import com.garmeren.android.EventBus;
import com.garmeren.android.R;
import com.garmeren.android.activities.AllAppsActivity;
import com.garmeren.android.activities.AutoPlayActivity;
import com.garmeren.android.activities.BrowserActivity;
import com.garmeren.android.activities.CaptureActivity;
import com.garmeren.android.activities.ChatFormActivity;
import com.garmeren.android.activities.ContainerActivity;
import com.garmeren.android.activities.CreateBotActivity;
import com.garmeren.android.activities.CustomFormActivity;
import com.garmeren.android.activities.EventTimelineActivity;
import com.garmeren.android.activities.HLSPlayerActivity;
import com.garmeren.android.activities.HLSRecorderActivity;
import com.garmeren.android.activities.ItemActivity;
import com.garmeren.android.activities.LoginActivity;
import com.garmeren.android.activities.MainActivity;
import com.garmeren.android.activities.MonsterAddActivity;
import com.garmeren.android.activities.PickPhotoActivity;
import com.garmeren.android.activities.PickVideoActivity;
import com.garmeren.android.activities.PollSubmitActivity;
import com.garmeren.android.activities.RoomActivity;
import com.garmeren.android.activities.ScreenRecordActivity;
import com.garmeren.android.activities.SelectRoomActivity;
import com.garmeren.android.activities.StoryActivity;
import com.garmeren.android.activities.UserInfoActivity;
import com.garmeren.android.common.push.PushProxy;
import com.garmeren.android.dao.CacheMap;
import com.garmeren.android.dao.DaoCore;
import com.garmeren.android.events.BackToHomePager;
import com.garmeren.android.events.LogoutEvent;
import com.garmeren.android.events.OpenDrawEvent;
import com.garmeren.android.httpproxy.ChatProxy;
import com.garmeren.android.httpproxy.CommentProxy;
import com.garmeren.android.httpproxy.CommonProxy;
import com.garmeren.android.httpproxy.EventProxy;
import com.garmeren.android.httpproxy.LikeProxy;
import com.garmeren.android.httpproxy.NameValue;
import com.garmeren.android.httpproxy.UserProxy;
import com.garmeren.android.httpproxy.callback.BaseCallback;
import com.garmeren.android.httpproxy.callback.ChatCallback;
import com.garmeren.android.httpproxy.callback.CommandCallback;
import com.garmeren.android.httpproxy.callback.CommentListCallback;
import com.garmeren.android.httpproxy.callback.EventCallback;
import com.garmeren.android.model.Chat;
import com.garmeren.android.model.Comment;
import com.garmeren.android.model.Event;
import com.garmeren.android.model.User;
import com.garmeren.android.transfer.TransferMgr;
import com.garmeren.android.utils.SystemUtil;
import com.garmeren.android.utils.Util;
import com.garmeren.android.view.AddContentDialog;
import com.garmeren.android.view.OptionListDialog;
import com.garmeren.module.forum.ForumFormActivity;
import com.garmeren.module.fund.activity.CreateFundActivity;
import com.garmeren.module.job.JobFormActivity;
import com.garmeren.module.market.MarketFormActivity;
import com.garmeren.module.market.MatchFormActivity;
import com.garmeren.module.poker.CreatePokerGameFragment;
import com.garmeren.module.sat.SatActivity;
import com.garmeren.module.sat.SatAmaSetPointActivity;
import com.garmeren.module.team.LeaveTeamEvent;
import com.garmeren.module.team.SelectProfileActivity;

import java.io.ByteArrayOutputStream;
import java.util.List;
import java.util.Map;

public class ActivityHelper {
    /**
     * Used both as the ContainerActivity page code for another user's cupid profile and as a
     * StartUp value that routes an event to that page in goEvent.
     */
    private static final int OTHERS_CUPID_PROFILE_DETAIL = 23;

    /**
     * Shorthand that opens the profile in normal mode, passing normal = true.
     */
    public static void goProfile(Context context, Long accountId) {
        goProfile(context, accountId, true);
    }

    /**
     * Delegates straight to UserInfoActivity and passes the normal flag through unchanged.
     */
    public static void goProfile(Context context, Long accountId, boolean normal) {
        UserInfoActivity.goActivity(context, accountId, normal);
    }

    /**
     * Opens ContainerActivity page 21 with the related chat ids unboxed into a long array, so [4,
     * 9] becomes {4L, 9L}. An empty list opens nothing.
     */
    public static void goCardItem(Context context, Long channelId, List<Long> relationItems, String title, long accountId) {
        if (relationItems.size() > 0) {
            long[] chatIds = new long[relationItems.size()];
            for (int i = 0; i < relationItems.size(); i++) {
                chatIds[i] = relationItems.get(i);
            }
            ContainerActivity.go(context, 21, channelId, chatIds, title, accountId);
        }
    }

    /**
     * Routes a tapped chat to its viewer, and the first matching check wins. A negative FromID
     * names an event to fetch. A non-zero ReferenceID picks a screen by SubType. Types 28, 29 and
     * 30 open ItemActivity. Everything else is sorted by Type, related items and the file extra,
     * and finally reaches the player.
     */
    public static void goItem(final Activity mActivity, Event channel, final Chat chat) {
        // A negative FromID carries an event id, so -42 fetches event 42 and opens it through
        // goEvent once the fetch succeeds.
        if (chat.FromID < 0) {
            EventProxy.getInstance().getEvent(Math.abs(chat.FromID), new EventCallback() {
                @Override
                public void callback(final Event event) {
                    // ret is the fetch status on the callback, and only 1 navigates. goEvent
                    // starts activities, so it runs on the UI thread.
                    if (ret == 1) {
                        mActivity.runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                goEvent(mActivity, event);
                            }
                        });
                    }
                }
            });
        } else if (chat.ReferenceID != 0) {
            // SubType 1 is a timeline, 3 a room and 6 a stream. Any other SubType with a reference
            // does nothing.
            if (chat.SubType == 1) {
                EventTimelineActivity.goActivity(mActivity, Math.abs(chat.ReferenceID));
            } else if (chat.SubType == 3) {
                RoomActivity.goActivity(mActivity, Math.abs(chat.ReferenceID));
            } else if (chat.SubType == 6) {
                // channel may be null; in that case no channel id is passed to the player.
                HLSPlayerActivity.play(mActivity, channel != null ? channel.ID : null, Math.abs(chat.ReferenceID), null, null, chat.ID);
            }
        } else if (chat.Type != 28
            && chat.Type != 30
            && chat.Type != 29) {
            // Type 1 with SubType 104 is shown as an item instead of being played.
            if (chat.Type == 1 && chat.SubType == 104) {
                ItemActivity.goActivity(mActivity, chat.ID);
            } else if (chat.Type == 75) {
                // The chat is handed to SatActivity through showData before the activity starts
                // with request code 20.
                SatActivity.showData(chat);
                SatActivity.go(mActivity, 20, chat.FollowingID, chat.ID, chat.Title);
            } else if (chat.Type == 50) {
                goCardItem(mActivity, chat.getFollowingId(), chat.relationItems, chat.Title, chat.AccountID);
            } else if (chat.relationItems != null && chat.relationItems.size() > 1) {
                Long[] ids = new Long[chat.relationItems.size()];
                AutoPlayActivity.goPlay(mActivity, Util.toPrimitives(chat.relationItems.toArray(ids)));
            } else if (chat.hasExtraInfo("file")) {
                // Extensions are matched as plain suffixes without the dot. A URL ending in pdf
                // opens a hosted PDF viewer with the signed URL as its file parameter.
                if (chat.PageUrl != null && chat.PageUrl.endsWith("pdf")) {
                    BrowserActivity.goActivity(mActivity, mActivity.getString(R.string.document), "http://mozilla.github.io/pdf.js/web/viewer.html?file=" + TransferMgr.signUrl(chat.PageUrl));
                } else if (chat.PageUrl != null && (chat.PageUrl.endsWith("doc") || chat.PageUrl.endsWith("docx") || chat.PageUrl.endsWith("xlsx") || chat.PageUrl.endsWith("xls") || chat.PageUrl.endsWith("ppt") || chat.PageUrl.endsWith("pptx"))) {
                    BrowserActivity.goActivity(mActivity, mActivity.getString(R.string.document), "https://view.officeapps.live.com/op/view.aspx?src=" + TransferMgr.signUrl(chat.PageUrl));
                } else {
                    // Any other file opens its signed URL directly, titled with the back label.
                    BrowserActivity.goActivity(mActivity, mActivity.getString(R.string.back), TransferMgr.signUrl(chat.PageUrl));
                }

            } else {
                // Reached only with ReferenceID zero, because non-zero references were handled
                // above. So this plays chat.ID and passes 0 as the last argument.
                HLSPlayerActivity.play(mActivity, channel != null ? channel.ID : null, chat.ReferenceID != 0 ? Math.abs(chat.ReferenceID) : chat.ID, null, null, chat.ReferenceID != 0 ? chat.ID : 0);
            }
        } else {
            // Types 28, 29 and 30 always open ItemActivity, whatever their other fields hold.
            ItemActivity.goActivity(mActivity, chat.ID);
        }
    }

    /**
     * Opens page 22 with the whole list and the 1-based position of event, so the third element
     * gives 3. An event not in the list gives 0 because indexOf returns -1.
     */
    public static void goEvent(Activity context, List<Event> events, Event event) {
        int i = events.indexOf(event) + 1;
        ContainerActivity.go(context, events, i, 22);
    }

    /**
     * Chooses an event's screen by a fixed order of checks: id 0, user profile, education,
     * virtual, cupid profile, a valid URL address, a matching commentSource and Style pair, and
     * otherwise the timeline.
     */
    public static void goEvent(Activity context, Event event) {
        // ID 0 opens ContainerActivity page 2, the same page as virtual rank 36.
        if (event.ID == 0) {
            ContainerActivity.go(context, 2);
        } else if (event.isUserProfile()) {
            goProfile(context, event.AccountID);
        } else if (event.isEducation()) {
            User host = UserProxy.getInstance().getHostUser();
            // The browser title is DeviceName. The query string is built from the event ID and
            // fields of the host user.
            BrowserActivity.goActivity(context, event.DeviceName, "https://learning.example/index.php?key=" + event.ID + "&email=" + host.UserID + "&password=" + host.Password + "&top=0");
        } else if (event.isVirtual()) {
            // Virtual events act by Rank: 31 opens the user's own profile, 32 the scanner with
            // request code 15, 33 the profile's room and 36 page 2. Any other rank does nothing.
            if (event.Rank == 31) {
                goProfile(context, AppConfiguration.get().ACCOUNT_ID, true);
            } else if (event.Rank == 32) {
                Intent openCameraIntent = new Intent(context, CaptureActivity.class);
                context.startActivityForResult(openCameraIntent, 15);
            } else if (event.Rank == 33) {
                Event profileEvent = UserProxy.getInstance().getLocalProfile(AppConfiguration.get().PROFILE_ID);
                if (!TextUtils.isEmpty(profileEvent.Address) && profileEvent.Address.contains("room://")) {
                    String num = profileEvent.Address.substring(profileEvent.Address.lastIndexOf("/") + 1);
                    if (Util.isLong(num)) {
                        RoomActivity.goActivity(context, Long.parseLong(num));
                    }
                }
            } else if (event.Rank == 36) {
                ContainerActivity.go(context, 2);
            }
        } else if (event.isCupidProfile() || event.StartUp == OTHERS_CUPID_PROFILE_DETAIL) {
            ContainerActivity.go(context, OTHERS_CUPID_PROFILE_DETAIL, event.getId(), event.getAccountName());
        } else if (Util.validateUrl(event.Address)) {
            BrowserActivity.goActivity(context, event.DeviceName, event.Address);
        } else if (event.getTransferInfo("commentSource") != null && "1679757".equalsIgnoreCase(event.getTransferInfo("commentSource")) && event.getTransferInfo("Style") != null && "75".equalsIgnoreCase(event.getTransferInfo("Style"))) {
            ContainerActivity.go(context,19,event.getId(),event.DeviceName);
        } else if (event.StartUp == 63) {
            EventTimelineActivity.goActivity(context, event.ID);
        } else {
            EventTimelineActivity.goActivity(context, event.ID);
        }
    }

    /**
     * Same as goPost with no action id, so the broadcast branch falls back to the configured or
     * event action id.
     */
    public static void goPost(Activity activity, Long eventId) {
        goPost(activity, eventId, null);
    }

    /**
     * Fetches the event by id, then posts the real dispatch to the UI thread. Nothing happens when
     * the fetch fails, returns null or the activity is already finishing.
     */
    public static void goPost(final Activity activity, Long eventId, final String actionId) {
        EventProxy.getInstance().getEvent(eventId, new EventCallback() {
            @Override
            public void callback(final Event event) {
                if (ret == 1 && event != null && !activity.isFinishing()) {
                    activity.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            goPost(activity, event, actionId);
                        }
                    });
                }
            }
        });
    }

    public static void goPost(final Activity activity, Event event) {
        goPost(activity, event, null);
    }

    /**
     * Picks the composer for an event kind, tested in this order: market, cupid profile, story or
     * place, broadcast, forum, job, fund, all apps, match, music and monster. An event of none of
     * these kinds opens nothing.
     */
    private static void goPost(final Activity activity, final Event event, String actionId) {
        if (event.isMarket()) {
            // A market event with dynActurl and at least one of sField_1 to sField_5 uses the
            // generic custom form; otherwise it uses the market post form.
            if (event.hasTransferInfo("dynActurl") && (event.hasTransferInfo("sField_1")
                    || event.hasTransferInfo("sField_2")
                    || event.hasTransferInfo("sField_3")
                    || event.hasTransferInfo("sField_4")
                    || event.hasTransferInfo("sField_5"))) {
                CustomFormActivity.doCommonForm(activity, event);
            } else {
                MarketFormActivity.doMarketPostForm(activity, event.ID, event.DeviceName, event.isBriefcase());
            }
        } else if (event.isCupidProfile())  {
            ContainerActivity.go(activity, OTHERS_CUPID_PROFILE_DETAIL, event.getId(), event.getAccountName());
        } else if (event.isStory() || event.isPlace()) {
            StoryActivity.go(activity, event.getId());
        } else if (event.isBroadcast()) {
            // An explicit non-empty actionId wins. Otherwise the configured actionId is used, and
            // the event's actionID transfer info overrides that. With config 3 and actionID 5, the
            // result is "5".
            if (TextUtils.isEmpty(actionId)) {
                if (AppConfiguration.get().actionId != null) {
                    actionId = AppConfiguration.get().actionId.toString();
                } else {
                    actionId = null;
                }
                if (event.hasTransferInfo("actionID")) {
                    actionId = event.getTransferInfo("actionID");
                }
            }

            // Codes 0 to 7 each pick one way to publish. Anything else, including null, shows
            // AddContentDialog.
            if ("0".equals(actionId)) {
                StoryActivity.go(activity, AppConfiguration.get().postId);
            } else if ("1".equals(actionId)) {
                HLSRecorderActivity.goActivity(activity, event.getId(), null, 0);
            } else if ("2".equals(actionId)) {
                HLSRecorderActivity.goActivity(activity, event.getId(), null, 1);
            } else if ("3".equals(actionId)) {
                PickPhotoActivity.pickPhotoForBroadcast(activity, 1);
            } else if ("4".equals(actionId)) {
                PickVideoActivity.pickVideoForContent(activity);
            } else if ("5".equals(actionId)) {
                ChatFormActivity.doLinkForm(activity, event.getId());
            } else if ("6".equals(actionId)) {
                ChatFormActivity.doRemuxForm(activity, event.getId());
            } else if ("7".equals(actionId)) {
                // Screen recording needs the overlay permission. Without it, a dialog offers to
                // open the system overlay settings for this package, with result code 35.
                if (SystemUtil.canFloatWindow(activity)) {
                    ScreenRecordActivity.goBroadcast(activity, event.getId());
                } else {
                    new AlertDialog.Builder(activity, R.style.GarmerenDialog)
                            .setTitle(R.string.tips)
                            .setMessage(R.string.tip_allow_popup_float_window)
                            .setPositiveButton(R.string.yes, new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    Intent intent = new Intent(Settings.ACTION_MANAGE_OVERLAY_PERMISSION);
                                    intent.setData(Uri.parse("package:" + activity.getPackageName()));
                                    activity.startActivityForResult(intent,35);
                                }
                            })
                            .setNegativeButton(R.string.no, new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {

                                }
                            })
                            .show();
                }
            } else {
                // Falls back to the add-content chooser for the event's ID.
                AddContentDialog.show((FragmentActivity) activity, event.ID);
            }
        } else if (event.isForum()) {
            ForumFormActivity.doChatMsgForm(activity, event.ID, event.DeviceName, event.isBriefcase());
        } else if (event.isJob()) {
            JobFormActivity.doJobPostForm(activity, event.ID, event.DeviceName, event.isBriefcase());
        } else if (event.isFund()) {
            CreateFundActivity.createFund(activity, event.ID);
        } else if (event.isAllApps()) {
            AllAppsActivity.creatApp(activity, event);
        } else if (event.isMatchPost()) {
            MatchFormActivity.doMarchForm(activity, event.ID, event.DeviceName, event.isBriefcase());
        } else if (event.isAppMusic()) {
            // Music apps open ContainerActivity page 16.
            ContainerActivity.go(activity, 16, event.getId());
        } else if (event.isMonster()) {
            // Only the monster form receives actionId. It may be null here, since it is resolved
            // only in the broadcast branch.
            MonsterAddActivity.doCommonForm(activity, event, actionId);
        }
    }

    /**
     * Fetches the event and runs the posting rules on it. A failed fetch reports false, passing
     * whatever event came back, possibly null.
     */
    public static void checkEventCanPost(final Activity activity, long eventid, final AddContentDialog.AddCallback callback) {
        EventProxy.getInstance().getEvent(eventid, new EventCallback() {
            @Override
            public void callback(final Event event) {
                if (ret == 1 && event != null) {
                    checkEventCanPost(activity, event, callback);
                } else {
                    callback.callback(false, event);
                }
            }
        });
    }

    /**
     * Decides whether the current account may post to event and reports through callback, either
     * at once or after a membership lookup. Rules apply in order: global allows, ownership allows,
     * iHost denies, iPremium denies when the local profile is expired, a numeric iGroup defers to
     * isInGroup, and anything else allows.
     */
    public static void checkEventCanPost(final Activity activity, final Event event, final AddContentDialog.AddCallback callback) {
        if (event != null) {
            Event host = UserProxy.getInstance().getLocalProfile(AppConfiguration.get().PROFILE_ID);
            if (event.hasTransferInfo("global")) {
                callback.callback(true, event);
            } else if (event.AccountID.longValue() == AppConfiguration.get().ACCOUNT_ID.longValue()) {
                callback.callback(true, event);
            } else if (event.hasTransferInfo("iHost") && event.AccountID.longValue() != AppConfiguration.get().ACCOUNT_ID.longValue()) {
                callback.callback(false, event);
            } else if (event.hasTransferInfo("iPremium") && host.isExpired()) {
                callback.callback(false, event);
            } else {
                String iGroup = event.getTransferInfo("iGroup");
                // An empty or non-numeric iGroup is ignored and posting is allowed.
                if (!TextUtils.isEmpty(iGroup) && Util.isLong(iGroup)) {
                    Long groupId = Long.parseLong(iGroup);
                    isInGroup(activity, groupId, new BaseCallback() {
                        @Override
                        public void callback() {
                            // The result is forwarded on the UI thread because isInGroup may
                            // answer from a network callback.
                            activity.runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    // ret is the membership result set by isInGroup
                                    if (ret == 1) {
                                        callback.callback(true, event);
                                    } else {
                                        callback.callback(false, event);
                                    }
                                }
                            });
                        }
                    });
                } else {
                    callback.callback(true, event);
                }
            }
        } else {
            callback.callback(false, event);
        }
    }

    /**
     * Reports membership in callback.ret (1 for member, 0 for not) and then calls callback. A
     * cached value from CacheMap is used directly; -1 means unknown and triggers a member-list
     * fetch.
     */
    public static void isInGroup(final Context context, final long group, final BaseCallback callback) {
        int r = CacheMap.isInGroup(context, AppConfiguration.get().ACCOUNT_ID, group);
        if (r == -1) {
            LikeProxy.getInstance().getMembers(Event.EVENT_CHAT, group, false, new CommentListCallback() {
                @Override
                public void callback(List<Comment> comments) {
                    // Only a successful fetch updates the cache: 1 when the current account is
                    // among the members, 0 otherwise. A failed fetch reports 0 without caching, so
                    // the next call fetches again.
                    if (ret == 1 && comments != null) {
                        for (Comment cmt : comments) {
                            if (cmt.AccountID.longValue() == AppConfiguration.get().ACCOUNT_ID.longValue()) {
                                callback.ret = 1;
                                CacheMap.saveInGroup(context, AppConfiguration.get().ACCOUNT_ID, group, 1);
                                callback.callback();
                                return;
                            }
                        }
                        CacheMap.saveInGroup(context, AppConfiguration.get().ACCOUNT_ID, group, 0);
                    }
                    callback.ret = 0;
                    callback.callback();
                }
            });
        } else {
            // The cached value is passed through as is. ret is set before callback() so the
            // callback can read it.
            callback.ret = r;
            callback.callback();
        }
    }


    /**
     * Clears the local session in this order. The host user is saved with no password and not
     * current, push is unregistered, GID is cleared and saved, the DAO cache is dropped and the
     * token is reset. Only then does the login screen open and LogoutEvent get posted.
     */
    public static void logoutLocal(Activity mActivity) {
        User host = UserProxy.getInstance().getHostUser();
        host.Password = null;
        host.isCurrent = 0;
        host.save();
        new PushProxy().unregister(mActivity);
        AppConfiguration.get().GID = null;
        AppConfiguration.save();
        DaoCore.clearCache();
        CommonProxy.getInstance().setToken("", null);
        LoginActivity.goActivity(mActivity, -1);
        EventBus.getBus().post(new LogoutEvent());
    }

    public static void executeActionCommand(final FragmentActivity mActivity, final Event mEvent, String action) {
        if (action.startsWith("redirect://")) {
            final String num = action.substring(action.lastIndexOf("/") + 1);
            if (Util.isLong(num)) {
                EventProxy.getInstance().getEvent(Long.parseLong(num), new EventCallback() {
                    @Override
                    public void callback(final Event event) {
                        if (ret == 1 && mActivity != null) {
                            mActivity.runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    // A StartUp 50 event with addQuiz first loads the command
                                    // result and the event's comments, then chooses between the
                                    // quiz form and the event screen.
                                    if (event.StartUp == 50 && event.hasTransferInfo("addQuiz")) {
                                        EventProxy.getInstance().command(Long.parseLong(num), ":", null, null, true, new CommandCallback() {
                                            @Override
                                            public void callback() {
                                                if (ret == 1) {
                                                    mActivity.runOnUiThread(new Runnable() {
                                                        @Override
                                                        public void run() {
                                                            CommentProxy.getInstance().getList(event.ID, null, 6, null, true, null, null, new CommentListCallback() {
                                                                @Override
                                                                public void callback(final List<Comment> comments) {
                                                                    mActivity.runOnUiThread(new Runnable() {
                                                                        @Override
                                                                        public void run() {
                                                                            // chats are the entries returned by the command call
                                                                            if (chats.size() == comments.size()) {
                                                                                // Equal counts open the quiz form with request code
                                                                                // 18 on the channel named in addQuiz. parseLong
                                                                                // throws if that value is not numeric.
                                                                                Long channelId = Long.parseLong(event.getTransferInfo("addQuiz"));
                                                                                PollSubmitActivity.doMarchForm(mActivity, 18, channelId, 0, 4, 2);
                                                                            } else {
                                                                                goEvent(mActivity, event);
                                                                            }
                                                                        }
                                                                    });
                                                                }
                                                            });
                                                        }
                                                    });
                                                }
                                            }
                                        });
                                    } else {
                                        goEvent(mActivity, event);
                                    }
                                }
                            });
                        }
                    }
                });
            }
        } else if (action.startsWith("me://")) {
            goProfile(mActivity, AppConfiguration.get().ACCOUNT_ID, true);
        } else if (action.startsWith("post://")) {
            String num;
            String actionId = null;
            if (action.contains("?")) {
                num = action.substring(action.indexOf("/") + 2, action.indexOf("?"));
                Map<String, String> paras = Util.parseUrlParas(action.substring(action.indexOf("?") + 1));
                if (paras.containsKey("subtype")) {
                    actionId = paras.get("subtype");
                } else if (paras.containsKey("actionid")) {
                    actionId = paras.get("actionid");
                }
            } else {
                num = action.substring(action.indexOf("/") + 2);
            }

            // A missing or non-numeric id posts to the current event instead.
            if (Util.isLong(num)) {
                goPost(mActivity, Long.parseLong(num), actionId);
            } else {
                goPost(mActivity, mEvent.ID, actionId);
            }
        } else if (action.startsWith("chatAdd://")) {
            showAddDialog(mActivity);
        } else if (action.startsWith("groupAdd://")) {
            // Group creation opens page 9 for result 43, with the current event id as the last
            // argument.
            ContainerActivity.goForResult(mActivity, 9, 43, "Create Group", mActivity.getString(R.string.enter_the_title), "", mEvent.ID.toString());
        } else if (action.startsWith("addMember://")) {
            addTeamMember(mActivity, mEvent);
        } else if (action.startsWith("removeMember://")) {
            removeMemberFromTeam(mActivity, mEvent);
        } else if (action.startsWith("botAdd://")) {
            if (action.contains("?")) {
                int q = action.indexOf("?");
                String num = action.substring(action.lastIndexOf("/", q) + 1, q);
                Bundle bundle = new Bundle();
                bundle.putLong("eventid", Long.parseLong(num));
                bundle.putString("para_text", action.substring(q + 1));
                // ContainerActivity receives the poker game fragment by class name and hosts it,
                // with result code 44.
                bundle.putString("class_path", CreatePokerGameFragment.class.getName());
                ContainerActivity.reflectForResult(mActivity, bundle, 44);
            } else {
                showAddBotDialog(mActivity, mEvent);
            }
        } else if (action.startsWith("qrcode://")) {
            Intent openCameraIntent = new Intent(mActivity, CaptureActivity.class);
            mActivity.startActivityForResult(openCameraIntent, 15);
        } else if (action.startsWith("appqrcode://")) {
            // The launcher icon is compressed to PNG bytes and passed, with the download URL, to
            // page 3, which renders the app QR code.
            Bitmap bmp = BitmapFactory.decodeResource(mActivity.getResources(), R.mipmap.ic_launcher);
            ByteArrayOutputStream stream = new ByteArrayOutputStream();
            bmp.compress(Bitmap.CompressFormat.PNG, 100, stream);
            byte[] byteArray = stream.toByteArray();
            ContainerActivity.go(mActivity, 3, mActivity.getString(R.string.qr_code_for_app_downloads), AppConfiguration.get().downloadUrl, byteArray);
        } else if (action.endsWith("back")) {
            if (mActivity instanceof MainActivity) {
                EventBus.getBus().post(new BackToHomePager());
            } else {
                mActivity.finish();
            }
        } else if (action.startsWith("menu://")) {
            if (action.length() > 7) {
                String num = action.substring(action.lastIndexOf("/") + 1);
                if (Util.isLong(num)) {
                    EventBus.getBus().post(new OpenDrawEvent(0, mActivity.hashCode(), Long.parseLong(num)));
                } else {
                    EventBus.getBus().post(new OpenDrawEvent(0, mActivity.hashCode(), num));
                }
            } else {
                if (AppConfiguration.get().ltMenu > 0) {
                    EventBus.getBus().post(new OpenDrawEvent(0, mActivity.hashCode()));
                }
            }
        } else if (action.startsWith("leftmenu://") || action.startsWith("rightmenu://")) {
            String num = action.substring(action.lastIndexOf("/") + 1);
            // Side 0 is the left drawer and 1 the right. The event carries the activity's
            // hashCode, and the tail goes to extraLong when numeric or to extraText otherwise.
            OpenDrawEvent drawEvent = new OpenDrawEvent(action.startsWith("leftmenu://") ? 0 : 1, mActivity.hashCode());
            if (Util.isLong(num)) {
                drawEvent.extraLong = Long.parseLong(num);
            } else {
                drawEvent.extraText = num;
            }
            EventBus.getBus().post(drawEvent);
        } else if (action.startsWith("api://")) {
            ContainerActivity.goForResult(mActivity, 9, 36, mEvent.hasTransferInfo("rtform") ? mEvent.getTransferInfo("rtform").replaceAll("_", " ") : mActivity.getString(R.string.create), mActivity.getString(R.string.enter_the_title), "", action.substring(6));
        } else if (action.startsWith("invite://")) {
            Toast.makeText(mActivity, action, Toast.LENGTH_SHORT).show();
        } else if (action.startsWith("botAsk://")) {
            Toast.makeText(mActivity, action, Toast.LENGTH_SHORT).show();
        } else if (action.startsWith("addTeam")) {
            ContainerActivity.goForResult(mActivity, 9, 45, "Create Team", mActivity.getString(R.string.enter_the_title), "", mEvent.ID.toString());
        } else if (action.startsWith("addQuiz://")) {
            if (action.length() > 10) {
                if (getPhotoid(action) == 0) {
                    PollSubmitActivity.doMarchForm(mActivity, 17, mEvent.ID, getRadius(action), getSelection(action), getPhotoid(action));
                } else if (getPhotoid(action) > 0) {
                    PollSubmitActivity.doMarchForm(mActivity, 18, mEvent.ID, getRadius(action), getSelection(action), getPhotoid(action));
                }
            } else {
                showPullOrQuziDialog(mActivity, mEvent.ID);
            }
        } else if (action.startsWith("joinchat://")) {
            String num = action.substring(action.lastIndexOf("/") + 1);
            if (num != null && Util.isLong(num)) {
                RoomActivity.goActivity(mActivity, Long.parseLong(num));
            }
        } else if (action.startsWith("forward://")) {
            final String num = action.substring(action.lastIndexOf("/") + 1);
            if(num != null && Util.isLong(num)){
                // Forwards mEvent to the chat with that id. Only a successful result shows a
                // toast.
                ChatProxy.getInstance().chatApi(Long.parseLong(num), null, mEvent.generateForwardParams(), new ChatCallback() {
                    @Override
                    public void callback(Chat chat, List<Comment> comments) {
                        if(ret==1){
                            mActivity.runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    Toast.makeText(mActivity,R.string.tip_operation_success,Toast.LENGTH_SHORT).show();
                                 }
                            });
                        }
                    }
                });
            }
        } else if(action.startsWith("voice://")){
            // Voice recording uses the configured postId, not mEvent.
            HLSRecorderActivity.goActivity(mActivity, AppConfiguration.get().postId, null, 1);
        } else if(action.startsWith("setAMA://")){
            SatAmaSetPointActivity.setCash(mActivity, mEvent.ID, 1);
        }
    }


    /**
     * Shows a dialog offering quiz (form 18), poll (form 17) or cancel. Both forms receive 5, 5, 5
     * for their three numeric arguments.
     */
    private static void showPullOrQuziDialog(final Activity mActivity, final long channelId) {
        View view = LayoutInflater.from(mActivity).inflate(R.layout.zorro_pull_or_quzi_select, null);
        final Dialog dialog = new Dialog(mActivity, R.style.dialog_background);

        TextView quziBtn = (TextView) view.findViewById(R.id.select_quzi);
        TextView pullBtn = (TextView) view.findViewById(R.id.select_pull);
        TextView abolishBtn = (TextView) view.findViewById(R.id.select_abolish_poollive);

        dialog.setContentView(view, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        Window window = dialog.getWindow();
        window.setWindowAnimations(R.style.dialog_anim_style);
        WindowManager.LayoutParams wl = window.getAttributes();
        wl.x = 0;
        // Setting y to the display height, with width matching the parent, moves the dialog toward
        // the bottom edge of the screen.
        wl.y = mActivity.getWindowManager().getDefaultDisplay().getHeight();
        wl.width = ViewGroup.LayoutParams.MATCH_PARENT;
        wl.height = ViewGroup.LayoutParams.WRAP_CONTENT;

        dialog.onWindowAttributesChanged(wl);
        dialog.setCanceledOnTouchOutside(true);
        dialog.show();

        // Each choice starts its form and then dismisses the dialog; tapping outside also cancels
        // it.
        quziBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                PollSubmitActivity.doMarchForm(mActivity, 18, channelId, 5, 5, 5);
                dialog.dismiss();
            }
        });

        pullBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                PollSubmitActivity.doMarchForm(mActivity, 17, channelId, 5, 5, 5);
                dialog.dismiss();
            }
        });
        abolishBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
            }
        });
    }

    /**
     * Loads the team's current members with the : command. Profile search (request code 41) opens
     * only when adding a member is allowed.
     */
    public static void addTeamMember(final Activity activity, final Event event) {
        EventProxy.getInstance().command(event.ID, ":", null, null, new CommandCallback() {
            @Override
            public void callback() {
                if (ret == 1) {
                    activity.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            int teamFreeMax;
                            // Limits come from transfer info and default to 5 free members and 50
                            // in total. parseInt throws on non-numeric values.
                            if (event.hasTransferInfo("teamFreeMax")) {
                                teamFreeMax = Integer.parseInt(event.getTransferInfo("teamFreeMax"));
                            } else {
                                teamFreeMax = 5;
                            }
                            int teamMax;
                            if (event.hasTransferInfo("teamMax")) {
                                teamMax = Integer.parseInt(event.getTransferInfo("teamMax"));
                            } else {
                                teamMax = 50;
                            }
                            // events holds the current team members returned by the command call
                            if (events.size() < teamMax) {
                                // Below the total limit, adding needs either room under the free
                                // limit or a non-expired event. With the defaults, 7 members on an
                                // expired event do nothing, and no toast is shown.
                                if (events.size() < teamFreeMax || !event.isExpired()) {
                                    SelectProfileActivity.search(activity, 41);
                                }
                            } else {
                                Toast.makeText(activity, "You can't add more members.", Toast.LENGTH_SHORT).show();
                            }
                        }
                    });
                }
            }
        });
    }

    /**
     * Offers three bot kinds whose ids 11, 12 and 13 are passed to createBot for the event.
     */
    public static void showAddBotDialog(final FragmentActivity activity, final Event event) {
        List<NameValue> options = NameValue.list();

        options.add(new NameValue("Youtube", 11));
        options.add(new NameValue("AMA", 12));
        options.add(new NameValue("Translation", 13));
        OptionListDialog.show(activity, options, new OptionListDialog.OnOptionActionListener() {
            @Override
            public void onOptionSelected(int id) {
                CreateBotActivity.createBot(activity, event.ID, id);
            }
        });
    }

    /**
     * Options 0, 1 and 2 map to room picking (request 16), ContainerActivity page 2 and the
     * scanner (request 15).
     */
    public static void showAddDialog(final FragmentActivity mActivity) {
         List<NameValue> options = NameValue.list();

        options.add(new NameValue(mActivity.getString(R.string.create_group), 0));
        options.add(new NameValue(mActivity.getString(R.string.new_friends), 1));
        options.add(new NameValue(mActivity.getString(R.string.scan_qr_code), 2));
        OptionListDialog.show(mActivity, options, new OptionListDialog.OnOptionActionListener() {
            @Override
            public void onOptionSelected(int id) {
                switch (id) {
                    case 0:
                        SelectRoomActivity.pickRoom(mActivity, 16);
                        break;
                    case 1:
                        ContainerActivity.go(mActivity, 2);
                        break;
                    case 2:
                        Intent openCameraIntent = new Intent(mActivity, CaptureActivity.class);
                        mActivity.startActivityForResult(openCameraIntent, 15);
                        break;
                    default:
                        break;
                }
            }
        });
    }
    /**
     * After confirmation, sends the :- command with the current profile id to leave the team. Only
     * a successful result posts LeaveTeamEvent, checked on the UI thread.
     */
    private static void removeMemberFromTeam(final FragmentActivity mActivity, final Event mEvent) {
        new android.support.v7.app.AlertDialog.Builder(mActivity, R.style.GarmerenDialog)
                .setTitle("Warning")
                .setMessage("Do you want to leave this team ?")
                .setPositiveButton(R.string.confirm, new DialogInterface.OnClickListener() {

                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        EventProxy.getInstance().command(mEvent.ID, ":-" + AppConfiguration.get().PROFILE_ID, null, null, new CommandCallback() {
                            @Override
                            public void callback() {
                                mActivity.runOnUiThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        if (ret == 1) {
                                            EventBus.getBus().post(new LeaveTeamEvent());
                                        }
                                    }
                                });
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
    public static int getRadius(String action) {
        return Integer.parseInt("" + action.charAt(action.indexOf("=") + 1));
    }

    public static int getPhotoid(String action) {
        return Integer.parseInt("" + action.charAt(action.length() - 1));
    }

    public static int getSelection(String action) {
        return Integer.parseInt("" + action.charAt(action.lastIndexOf("&") - 1));
    }

    /**
     * Returns 0 when there is no =. Otherwise it parses everything after the first = except the
     * final character, so x=123; gives 123.
     */
    public static long getChannelId(String action) {
        long channelid = 0;
        if (action.contains("=")) {
            channelid = Long.parseLong(action.substring(action.indexOf("=") + 1, action.length() - 1));
        }
        return channelid;

    }

}
