package com.garmeren.android.model;

import com.garmeren.android.utils.SpellUtil;

/**
 * A room (group or 1:1 chat room, topic). FollowingID is the owning event; AccountID == -OriginalID
 * marks an owned call/reception room. AudioUrl holds the cover image URL. getItemType reports 4.
 */
public class Like extends Entry {
    public static final int TYPE_ONE_TO_ONE = 64;
    public static final int TYPE_GROUP = 65;

    public Long ID = 0L;
    public Long FollowingID = 0L;
    public Long AccountID = 0L;
    public Long OriginalID = 0L;
    public Long FromID = 0L;
    public Long ReferenceID = 0L;
    public Integer Type = 0;
    public Integer SubType = 0;
    public String Title;
    public String Message;
    public String Address;
    public String AudioUrl;
    public String m_FirstName;
    public String m_LastName;
    public Double Lat = 0.0d, Log = 0.0d;
    public Long TakenTime = 0L;
    public Long CreateTime = 0L;
    public Long ModifyTime = 0L;
    /**
     * Unread chats of the caller in this room; LikeProxy.resetLikeUnread clears it locally.
     */
    public Integer m_Unread = 0;

    @Override
    public int getItemType() {
        return 4;
    }

    @Override
    public Long getAccountId() {
        return AccountID;
    }

    @Override
    public Long getTime() {
        return ModifyTime;
    }

    @Override
    public Long getId() {
        return ID;
    }

    @Override
    public Long getTakenTime() {
        return TakenTime;
    }

    @Override
    public Long getFollowingId() {
        return FollowingID;
    }

    @Override
    public String getTitle() {
        return Title;
    }

    @Override
    public String getContent() {
        return Message;
    }

    @Override
    public String getAccountName() {
        if (SpellUtil.hasChinese(m_FirstName) || SpellUtil.hasChinese(m_LastName)) {
            return joinName(m_LastName, m_FirstName, "");
        } else {
            return joinName(m_FirstName, m_LastName, " ");
        }
    }

    @Override
    public Double getLat() {
        return Lat;
    }

    @Override
    public Double getLng() {
        return Log;
    }
}
