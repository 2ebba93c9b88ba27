/*
 * Entry is the common base of Chat and Comment, so lists can sort and show both through one set of
 * abstract getters. It also carries a per-item send state and a static name joiner that the
 * subclasses use for display names.
 */
package com.garmeren.android.model;

import android.text.TextUtils;

public abstract class Entry {

    public static final String COMMAND_JOIN_ROOM = ":+";
    public static final String COMMAND_BELONG_2_SOMEONE = ":@";
    public static final String COMMAND_CREATE_CHAT_ROOM = ":?@";
    public static final String COMMAND_MAYBE_FRIENDS = ":??";
    public static final String COMMAND_NEARBY_FRIENDS = ":%5E";

    public static final int STATE_NORMAL = 0;
    public static final int STATE_SENDING = 1;
    public static final int STATE_FAILURE = 2;
    public static final int STATE_SPECIAL = -1;

    /**
     * The send state is one of the STATE_ constants and starts as STATE_NORMAL.
     */
    public int state = STATE_NORMAL;

    public abstract int getItemType();

    public abstract Long getAccountId();

    public abstract Long getTime();

    public abstract Long getId();

    public abstract Long getTakenTime();

    public abstract Long getFollowingId();

    public abstract String getTitle();

    public abstract String getContent();

    public abstract String getAccountName();

    public abstract Double getLat();

    public abstract Double getLng();

    /**
     * Empty or null parts are skipped, and the separator is added only when both are present.
     * ("Li", null, " ") gives "Li", and both empty give "".
     */
    public static String joinName(String fn, String ln, String seperator) {
        StringBuilder sb = new StringBuilder();
        if (!TextUtils.isEmpty(fn)) {
            sb.append(fn);
        }
        if (!TextUtils.isEmpty(ln)) {
            if (!TextUtils.isEmpty(sb)) {
                sb.append(seperator);
            }
            sb.append(ln);
        }
        return sb.toString();
    }

    public String t_Spell;
}
