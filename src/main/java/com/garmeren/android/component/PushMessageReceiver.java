/*
 * Receives push broadcasts, parses the push_message extra into a NotificationItem and routes it by
 * item type. Event and chat items always raise a system notification, while room items either
 * drive a call through RoomActivity and RTCController or raise a notification. Nothing happens
 * while AppConfiguration has no GID or when parsing returns null. popupNotification builds the
 * notification, numbers it from the per-instance itemNo counter and, for non-chat items, posts a
 * RefreshChatItemListEvent on the EventBus.
 */
package com.garmeren.android.component;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.graphics.BitmapFactory;

import com.garmeren.android.AppConfiguration;
import com.garmeren.android.EventBus;
import com.garmeren.android.R;
import com.garmeren.android.activities.MainActivity;
import com.garmeren.android.activities.RoomActivity;
import com.garmeren.android.common.push.NotificationItem;
import com.garmeren.android.events.ChatChangedEvent;
import com.garmeren.android.events.RefreshChatItemListEvent;
import com.garmeren.android.model.Chat;
import com.garmeren.android.utils.CLog;
import com.garmeren.android.utils.SystemUtil;
import com.garmeren.android.view.room.rtc.RTCController;

public class PushMessageReceiver extends BroadcastReceiver {
    private static final String TAG = "PushMessageReceiver";

    /**
     * Set by the constructor, so it refers to the most recently constructed receiver.
     */
    public static PushMessageReceiver instance;

    /**
     * Notification id for the next popup; it rises by one after each notify, so successive
     * notifications get distinct ids and do not replace one another, starting again from 10 for
     * each new receiver instance.
     */
    private int itemNo = 10;

    public PushMessageReceiver(){
        instance = this;
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        if (AppConfiguration.get().GID != null){
            String pushMessage = intent.getStringExtra("push_message");
            NotificationItem item = NotificationItem.parseItem(pushMessage);
            if (item != null){
                CLog.i(TAG, item.toString());
                if (item.getItemType() == NotificationItem.ITEM_TYPE_EVENT){
                    popupNotification(context, item);
                } else if (item.getItemType() == NotificationItem.ITEM_TYPE_CHAT) {
                    popupNotification(context, item);
                } else if (item.getItemType() == NotificationItem.ITEM_TYPE_ROOM){
                    // mty 22/23 are call signals: mst 1 = incoming, 2 = accepted, 3 = hung up
                    if (item.getMty() == 22 || item.getMty() == 23){
                        if (item.getMst() == 1){
                            // mty 22 is passed as 0 and mty 23 as 1, together with the item id.
                            RoomActivity.receive(context, item.getMty() == 22 ? 0 : 1, item.getItemId());
                        } else if (item.getMst() == 2){
                            RTCController.remoteAccept();
                        } else if (item.getMst() == 3){
                            RTCController.remoteHangup();
                        }
                    } else {
                        // Other room messages raise a notification only when RoomActivity.isSame
                        // returns false for the item id.
                        if (!RoomActivity.isSame(item.getItemId())){
                            popupNotification(context, item);
                        }
                    }
                }
            }
        }
    }

    /**
     * Posts a ChatChangedEvent with code 3 and a newly created Chat; neither argument is read.
     */
    private void notifyApp(Context context, NotificationItem item) {
        EventBus.getBus().post(new ChatChangedEvent(3, new Chat()));
    }

    private void popupNotification(Context context, NotificationItem item) {
        long when = System.currentTimeMillis();
        int iconRes;
        // The type picks only the large icon; the small icon set below is always the launcher
        // icon.
        if (item.getItemType() == NotificationItem.ITEM_TYPE_EVENT) {
            iconRes = R.mipmap.ic_launcher;
        } else if (item.getItemType() == NotificationItem.ITEM_TYPE_CHAT){
            iconRes = R.mipmap.mode_video;
        } else if (item.getItemType() == NotificationItem.ITEM_TYPE_ROOM){
            iconRes = R.mipmap.chat;
        } else {
            iconRes = R.mipmap.ic_launcher;
        }
        Intent notificationIntent = new Intent(context, MainActivity.class);
        notificationIntent.putExtra("notification", true);
        notificationIntent.putExtra("eventId", item.getEventId());
        notificationIntent.putExtra("itemId", item.getItemId());
        notificationIntent.putExtra("itemType", item.getItemType());
        notificationIntent.putExtra("itemAction", item.getItemType());
        notificationIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP
                | Intent.FLAG_ACTIVITY_SINGLE_TOP);
        // With request code 0 and the same target each time, the system treats every call as the
        // same PendingIntent, and FLAG_UPDATE_CURRENT replaces its extras with this item's.
        PendingIntent pendingIntent = PendingIntent.getActivity(context, 0, notificationIntent, PendingIntent.FLAG_UPDATE_CURRENT);
        NotificationManager notificationManager = (NotificationManager)context.getSystemService(Context.NOTIFICATION_SERVICE);
        Notification notification = new Notification.Builder(context)
                .setSmallIcon(R.mipmap.ic_launcher)
                .setLargeIcon(BitmapFactory.decodeResource(context.getResources(), iconRes))
                .setTicker(item.getMessage())
                .setWhen(when)
                .setContentTitle(context.getString(R.string.app_name))
                .setContentText(item.getMessage())
                .setContentIntent(pendingIntent)
                .build();
        // Dismisses the notification when the user taps it.
        notification.flags |= Notification.FLAG_AUTO_CANCEL;

        // When SystemUtil reports the screen on and the app in the foreground, only vibration is
        // used. Otherwise a sound value of "default" gets all defaults, and any other value, such
        // as "off" or none, gets lights and vibration.
        if (SystemUtil.isScreenOpen(context) && SystemUtil.isAppOnForeground(context)){
            notification.defaults = Notification.DEFAULT_VIBRATE;
        } else {
            if (item.getSound() == NotificationItem.SOUND_ON) {
                notification.defaults = Notification.DEFAULT_ALL;
            } else {
                notification.defaults = Notification.DEFAULT_LIGHTS | Notification.DEFAULT_VIBRATE;
            }
        }
        notificationManager.notify(itemNo, notification);
        if (item.getItemType() != NotificationItem.ITEM_TYPE_CHAT){
            EventBus.getBus().post(new RefreshChatItemListEvent());
        }
        itemNo++;
    }
}
