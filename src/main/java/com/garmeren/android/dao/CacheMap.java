/*
 * Keeps small per-user flags and values in SharedPreferences files whose names end with the
 * current AppConfiguration GID, so each GID sees its own data. Every writer opens its file in
 * private mode (0), edits it and calls commit, which writes synchronously; its boolean result is
 * ignored. Getters read with a default, and several checks test only key presence or compare a
 * stored timestamp with the clock.
 */
package com.garmeren.android.dao;

import android.content.Context;
import android.content.SharedPreferences;

import com.garmeren.android.AppConfiguration;
import com.garmeren.android.utils.Constant;

public class CacheMap {
    public static void setPreTeamId(Context context, long id) {
        SharedPreferences settings = context.getSharedPreferences("team" + AppConfiguration.get().GID, 0);
        SharedPreferences.Editor editor = settings.edit();
        editor.putLong("pre_team_id", id);
        editor.commit();
    }

    public static long getPreTeamId(Context context) {
        SharedPreferences settings = context.getSharedPreferences("team" + AppConfiguration.get().GID, 0);
        // Returns 0 when no team id has been saved for this GID.
        long id = settings.getLong("pre_team_id", 0);
        return id;
    }

    public static void setWaitSendMessage(Context context, Long roomId, String content) {
        SharedPreferences settings = context.getSharedPreferences("config" + AppConfiguration.get().GID, 0);
        SharedPreferences.Editor editor = settings.edit();
        // Key is "room_" plus the room id, so a null roomId gives the key "room_null"; a null
        // content removes the entry.
        editor.putString("room_" + roomId, content);
        editor.commit();
    }

    public static String getWaitSendMessage(Context context, Long roomId) {
        SharedPreferences settings = context.getSharedPreferences("config" + AppConfiguration.get().GID, 0);
        // Returns null when nothing is pending for the room.
        String content = settings.getString("room_" + roomId, null);
        return content;
    }

    public static void saveFavItemId(Context context, long itemId) {
        SharedPreferences settings = context.getSharedPreferences("favorites" + AppConfiguration.get().GID, 0);
        SharedPreferences.Editor editor = settings.edit();
        // The id is both key and value, so the check can read it back as a number.
        editor.putLong(itemId + "", itemId);
        editor.commit();
    }

    public static boolean hasFavItemId(Context context, long itemId) {
        SharedPreferences settings = context.getSharedPreferences("favorites" + AppConfiguration.get().GID, 0);
        // Only positive stored ids count, so an id of 0 or below always reads as not saved; for
        // example, saving 0 and then checking 0 returns false.
        long num = settings.getLong(itemId + "", 0);
        return num > 0;
    }

    public static void saveLikeItemId(Context context, long itemId) {
        SharedPreferences settings = context.getSharedPreferences("likes" + AppConfiguration.get().GID, 0);
        SharedPreferences.Editor editor = settings.edit();
        editor.putLong(itemId + "", itemId);
        editor.commit();
    }

    public static boolean hasLikeItemId(Context context, long itemId) {
        SharedPreferences settings = context.getSharedPreferences("likes" + AppConfiguration.get().GID, 0);
        // Same rule as favorites: absent keys and ids of 0 or below give false.
        long num = settings.getLong(itemId + "", 0);
        return num > 0;
    }

    public static void dislikeItemId(Context context, long itemId) {
        SharedPreferences settings = context.getSharedPreferences("likes" + AppConfiguration.get().GID, 0);
        SharedPreferences.Editor editor = settings.edit();
        // Removing the key makes hasLikeItemId return false for this id again.
        editor.remove(itemId + "");
        editor.commit();
    }

    public static boolean hasMonster(Context context, long broadcastId) {
        SharedPreferences settings = context.getSharedPreferences("monsters" + AppConfiguration.get().GID, 0);
        long time = settings.getLong(broadcastId + "", 0);
        // True when the saved time is less than five minutes (300000 ms) before now. With no entry
        // the time is 0 and the result is false. Saved at t and checked at t + 299999 ms gives
        // true; at t + 300000 ms it gives false. A saved time later than now also gives true.
        return System.currentTimeMillis() - time < 5 * 60 * 1000;
    }

    public static void saveMonster(Context context, long broadcastId, long time) {
        SharedPreferences settings = context.getSharedPreferences("monsters" + AppConfiguration.get().GID, 0);
        SharedPreferences.Editor editor = settings.edit();
        editor.putLong(broadcastId + "", time);
        editor.commit();
    }

    public static void clearMonster(Context context) {
        SharedPreferences settings = context.getSharedPreferences("monsters" + AppConfiguration.get().GID, 0);
        SharedPreferences.Editor editor = settings.edit();
        // Clears every monster entry for the current GID only.
        editor.clear();
        editor.commit();
    }

    public static void saveInGroup(Context context, long member, long group, int isOrNot) {
        SharedPreferences settings = context.getSharedPreferences("ingroup" + AppConfiguration.get().GID, 0);
        SharedPreferences.Editor editor = settings.edit();
        // Stores the flag under "member-group" and its save time under "t-member-group", with both
        // written in one commit.
        editor.putInt(member + "-" + group, isOrNot);
        editor.putLong("t-" + member + "-" + group, System.currentTimeMillis());
        editor.commit();
    }

    public static int isInGroup(Context context, long member, long group) {
        SharedPreferences settings = context.getSharedPreferences("ingroup" + AppConfiguration.get().GID, 0);
        int ret = settings.getInt(member + "-" + group, -1);
        long time = settings.getLong("t-" + member + "-" + group, 0);
        // Entries older than Constant.TIME_ONE_DAY, or with no saved time (time 0), report -1 like
        // an unknown pair; stale entries stay in the file.
        if (System.currentTimeMillis() - time > Constant.TIME_ONE_DAY){
            ret = -1;
        }
        return ret;
    }

    public static void blockUser(Context context, Long member, Long group, String memberName) {
        SharedPreferences settings = context.getSharedPreferences("block" + AppConfiguration.get().GID, 0);
        SharedPreferences.Editor editor = settings.edit();
        // Only the key matters to isBlocked, and the name is stored as the value. Null ids appear
        // as "null" in the key.
        editor.putString(member + "-" + group, memberName);
        editor.commit();
    }

    public static boolean isBlocked(Context context, Long member, Long group){
        SharedPreferences settings = context.getSharedPreferences("block" + AppConfiguration.get().GID, 0);
        return settings.contains(member + "-" + group);
    }

    public static void savePaid(Context context, Long member, Long chatId){
        SharedPreferences settings = context.getSharedPreferences("paid" + AppConfiguration.get().GID, 0);
        SharedPreferences.Editor editor = settings.edit();
        // Presence of the "member-chatId" key is the paid flag; the value repeats the chat id.
        editor.putString(member + "-" + chatId, "" + chatId);
        editor.commit();
    }

    public static boolean hasPaid(Context context, Long member, Long chatId){
        SharedPreferences settings = context.getSharedPreferences("paid" + AppConfiguration.get().GID, 0);
        return settings.contains(member + "-" + chatId);
    }

    public static void clearPaid(Context context){
        SharedPreferences settings = context.getSharedPreferences("paid" + AppConfiguration.get().GID, 0);
        SharedPreferences.Editor editor = settings.edit();
        // Wipes paid flags for every member and chat under the current GID.
        editor.clear();
        editor.commit();
    }

    public static void savePasscode(Context context, Long member, Long chatId){
        SharedPreferences settings = context.getSharedPreferences("passcode" + AppConfiguration.get().GID, 0);
        SharedPreferences.Editor editor = settings.edit();
        editor.putString(member + "-" + chatId, "" + chatId);
        editor.commit();
    }

    public static boolean hasPasscode(Context context, Long member, Long chatId){
        SharedPreferences settings = context.getSharedPreferences("passcode" + AppConfiguration.get().GID, 0);
        // Presence-only check, like hasPaid, against the separate passcode file.
        return settings.contains(member + "-" + chatId);
    }
}
