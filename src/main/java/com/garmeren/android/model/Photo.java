/*
 * Holds one photo and hands its fields out through the Entry accessors, so lists can sort, title
 * and place it beside the other entry kinds.
 */
package com.garmeren.android.model;

import com.garmeren.android.utils.SpellUtil;

/**
 * A photo item. A negative FromID means: open event abs(FromID). getItemType reports 1.
 */
public class Photo extends Entry {
    public Long ID = 0L;
    public Long FollowingID = 0L;
    public Long AccountID = 0L;
    public Long FromID = 0L;
    public Integer Type = 0;
    public String Title;
    public String Message;
    public String PageUrl;
    public String FileUrl;
    public String m_FirstName;
    public String m_LastName;
    public Double Lat = 0.0d, Log = 0.0d, Radius = 0.0d;
    public Long TakenTime = 0L;
    public Long CreateTime = 0L;
    public Long ModifyTime = 0L;

    @Override
    public int getItemType() {
        return 1;
    }

    @Override
    public Long getAccountId() {
        return AccountID;
    }

    /**
     * A photo's time is when it was created; TakenTime is reported separately through
     * getTakenTime.
     */
    @Override
    public Long getTime() {
        return CreateTime;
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

    /**
     * Family name comes first with no gap when either part has Chinese characters; otherwise given
     * name, a space, then family name, as joinName("Ann", "Lee", " ").
     */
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

    /**
     * Longitude lives in the field named Log, which getLng returns.
     */
    @Override
    public Double getLng() {
        return Log;
    }
}
