/*
 * Comment is a reaction or notification record attached to an item, exposed through Entry's
 * getters like Chat. It keeps CommentType (what kind of reaction) separate from Type (what it is
 * attached to), each with its own constant table. Media URLs are built from AccountID and ID under
 * the TransferConfig storage domain, not read from stored fields. Unlike Chat it is Serializable.
 */
package com.garmeren.android.model;

import com.garmeren.android.transfer.TransferConfig;
import com.garmeren.android.utils.SpellUtil;

import java.io.Serializable;

public class Comment extends Entry implements Serializable {
	/**
	 * Some codes match Chat's type codes: 75 and 76 equal Chat.TYPE_SAT and
	 * Chat.TYPE_TEXT_PRACTICE.
	 */
	public static final int COMMENTTYPE_NOTIFICATION = 80;
	public static final int COMMENTTYPE_SAT = 75;
	public static final int COMMENTTYPE_TEXT_PRACTICE = 76;
	public static final int COMMENTTYPE_CCDN_LOG = 92;
	public static final int COMMENTTYPE_CCDN_POINT = 90;
	public static final int COMMENTTYPE_CCDN_REWARD = 100;
	public static final int COMMENTTYPE_GENERIC = 1;
	public static final int COMMENTTYPE_LIKE = 2;
	public static final int COMMENTTYPE_MARKER = 3;
	public static final int COMMENTTYPE_MOVE = 4;
	public static final int COMMENTTYPE_ARRIVE = 5;
	public static final int COMMENTTYPE_LEAVE = 6;
	public static final int COMMENTTYPE_WHEREARETHEY = 7;
	public static final int COMMENTTYPE_STAY = 8;
	public static final int COMMENTTYPE_CHECKIN = 9;
	public static final int COMMENTTYPE_CHECKOUT = 10;
	public static final int COMMENTTYPE_LOCATIONSYNC = 11;
	public static final int COMMENTTYPE_INACTIVE = 12;
	public static final int COMMENTTYPE_DISLIKE = 13;
	public static final int COMMENTTYPE_VIDEO = 14;
	public static final int COMMENTTYPE_LOVE = 15;
	public static final int COMMENTTYPE_GIFT = 17;
	public static final int COMMENTTYPE_EMOJI = 18;
    public static final int COMMENTTYPE_MONSTER = 23;
	public static final int COMMENTTYPE_PAY_COINS = 19;
	public static final int COMMENTTYPE_PAY_DIAMONDS = 20;
    public static final int COMMENTTYPE_COMMENT_MATCH = 58;
    public static final int COMMENTTYPE_JOB_OVRER_COMMENT = 60;
    public static final int COMMENTTYPE_JOB_DISAPPROVE = 59;
    public static final int COMMENTTYPE_COMMENT_MATCH_OFFER = 34;
    public static final int COMMENTTYPE_FORUM = 29;
    public static final int COMMENTTYPE_OFFER = 30;
    public static final int COMMENTTYPE_HOST_POST = 48;
    public static final int COMMENTTYPE_FUND = 33;
    public static final int COMMENTTYPE_COMMENT_IRC_CALL_ALLOW = 53;
    public static final int COMMENTTYPE_COMMENT_IRC_CANCEL = 54;
    public static final int COMMENTTYPE_COMMENT_IRC_ACCEPT = 55;
    public static final int COMMENTTYPE_COMMENT_IRC_CALL = 56;
    public static final int COMMENTTYPE_COMMENT_LINK_ENTER = 57;
	public static final int COMMENTTYPE_VERIFY_YES = 25;
	public static final int COMMENTTYPE_VERIFY_NO = 26;
	public static final int COMMENTTYPE_AMA_REPLY = 22;
	public static final int COMMENTTYPE_AMA_REFUSE = 21;
	public static final int COMMENTTYPE_BOT_INOUT = 62;
	public static final int COMMENTTYPE_CASH = 24;
	public static final int COMMENTTYPE_CUPID_COMMENT = 61;
	/**
	 * These are bytes, but they widen to int, so comparing them with the Integer CommentType still
	 * works.
	 */
	public static final byte COMMENTTYPE_NEWPOST = 66;
	public static final byte COMMENTTYPE_NEWFOLLOW = 67;
	public static final byte COMMENTTYPE_SHARED = 65;
	public static final byte COMMENTTYPE_JOIN_ORoom = 68;
	public static final byte COMMENTTYPE_LEAVE_ORoom = 69;
	public static final int COMMENTTYPE_ZOMBIE = 63;
	public static final int COMMENTTYPE_VIEWED = 64;
	/**
	 * These codes are for Type, the kind of item commented on, not for CommentType.
	 */
	public static final int TYPE_CHAT = 6;
	public static final int TYPE_EVENT = 1;
	public static final int TYPE_PHOTO = 2;
	public static final int TYPE_LIKE = 3;
	public static final int TYPE_QUIZ = 4;
	public static final int TYPE_MAP = 5;
	public static final int TYPE_MEMBER = 7;
	public static final int TYPE_FLASHCHAT = 9;

	public Long ID = 0L;
	public Long FollowingID = 0L;
	public Long AccountID = 0L;
	public String m_FirstName;
	public String m_LastName;
	public Integer PhotoID = 0;
	public Integer CommentType = 0;
	public Integer Type = 0;
	public Long ReferenceID = 0L;
	public Long TargetID = 0L;
	public String Message;
	public Long CreateTime = 0L;
	public Integer m_ItemType = 0;
	public String AudioUrl;
	public String PageUrl;
	public Double Lat = 0.0d, Log = 0.0d;

    @Override
    public int getItemType() {
        // This fixed tag tells Comment apart from Chat, which returns 2.
        return 6;
    }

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
        // There is no separate taken time, so this returns CreateTime, the same value as getTime.
        return CreateTime;
    }

    @Override
    public Long getFollowingId() {
        return FollowingID;
    }

    @Override
    public Long getAccountId() {
        return AccountID;
    }

    public String getAudioUrl() {
        return AudioUrl;
    }

    @Override
    public String getTitle() {
        // Always null, since comments carry no title.
        return null;
    }

    @Override
    public String getContent() {
        return Message;
    }

    public String getFileUrl() {
        return "http://" + TransferConfig.get().getS3Domain() + "/" + "flash" + "/" + AccountID + "-" + ID + ".jpg";
    }

    public String getPageUrl() {
        // ReferenceID is unboxed here, so it must not be null. For AccountID 7 and ID 42, a
        // ReferenceID above 0 gives "7-42-vod.m3u8", and otherwise "7-42.m3u8".
        return "http://" + TransferConfig.get().getS3Domain() + "/" + "flash" + "/" + AccountID + "-" + ID + (ReferenceID > 0 ? "-vod.m3u8" : ".m3u8");
    }

    @Override
    public String getAccountName() {
        // Uses the same ordering rule as Chat: last-first with no separator if either part is
        // Chinese, otherwise first, a space, then last.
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


	public Integer t_CashPoint = 0;
}
