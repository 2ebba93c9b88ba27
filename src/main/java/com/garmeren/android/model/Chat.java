/*
 * Chat is one message or post record, with public fields filled from outside and read through
 * Entry's getters. It declares Type and SubType code tables. getAccountName and getAccountName2
 * join two name pairs with a Chinese-aware order. ExtraInfo holds "#key=value" tokens, which
 * getExtraInfo, hasExtraInfo and parseExtraInfo read with regexes. getClone gives a shallow copy.
 */
package com.garmeren.android.model;

import android.text.TextUtils;

import com.garmeren.android.AppConfiguration;
import com.garmeren.android.utils.SpellUtil;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class Chat extends Entry implements Cloneable{
	public static final int TYPE_CHAT = 1;
	public static final int TYPE_STICKER = 2;
	public static final int TYPE_DELETEDCHAT = 3;
	public static final int TYPE_FILECHAT = 4;
	public static final int TYPE_EXAMCHAT = 5;
	public static final int TYPE_PHOTOCHAT = 6;
	public static final int TYPE_CALLSTATUS = 7;
	public static final int TYPE_MAPCHAT = 8;
	public static final int TYPE_DATACMD = 9;
	public static final int TYPE_MAPCHAT_TRACK = 10;
	public static final int TYPE_SHARE = 11;
	public static final int TYPE_EMAIL = 12;
	public static final int TYPE_SMARTSHARE = 13;
	public static final int TYPE_BROADCAST = 14;
	public static final int TYPE_AMA = 16;
    public static final int TYPE_MONITOR = 18;
    public static final int TYPE_WIFI = 19;
    public static final int TYPE_VERIFY = 20;
    public static final int TYPE_VIDEO_CALL = 22;
    public static final int TYPE_AUDIO_CALL = 23;
    public static final int TYPE_ADDPANIC = 24;
    public static final int TYPE_JOB = 28;
    public static final int TYPE_FORUM = 29;
    public static final int TYPE_MARKET = 30;
    public static final int TYPE_FUND = 33;
    public static final int TYPE_MATCH = 34;
    public static final int TYPE_ADD_FRIEND = 62;
    public static final int TYPE_SAT = 75;
    public static final int TYPE_TEXT_PRACTICE = 76;

	public static final int TYPE_APP = 40;
	public static final int TYPE_MUSIC = 43;
	public static final int TYPE_CUPID_STORY = 70;
	public static final int TYPE_CUPID_LIKE = 71;
	public static final int TYPE_CUPID = 72;
	public static final int TYPE_MONSTER = 78; // 捉妖
	public static final int TYPE_WEPRO = 82;
	public static final int TYPE_POKER = 101;
	public static final int TYPE_YOUTUBE = -2;
	public static final int TYPE_YOUTUBE_CCDN = 90;
	
    public static final long GIFT_ID_CASH = -1;

	public static final int TYPE_STORY = 51;
	public static final int TYPE_QUIZ = 50;

	/**
	 * Subtype values repeat across groups (3 is job finish, link room and RTC hangup), so a
	 * SubType number only has meaning together with Type.
	 */
	public static final int SUBTYPE_JOB_FINISH = 3;
	public static final int SUBTYPE_STICK_TOP = 100;
	public static final int SUBTYPE_LINK_EVENT = 0;
	public static final int SUBTYPE_LINK_EV = 1;
	public static final int SUBTYPE_LINK_ROOM = 3;
	public static final int SUBTYPE_LINK_CHAT = 6;
	public static final int SUBTYPE_LINK_COMMENT = 7;
	public static final int SUBTYPE_RTC_CALL = 1;
	public static final int SUBTYPE_RTC_ACCEPT = 2;
	public static final int SUBTYPE_RTC_HANGUP = 3;

	public static final int TYPE_AMA_EXPERT = 96;
	public static final int SUBTYPE_AMA_ASK = 101;
	public static final int SUBTYPE_AMA_ASK_CONTINUE = 102;
	public static final int SUBTYPE_AMA_CONVERSATION = 103;
	public static final int SUBTYPE_AMA_END = 104;
	public static final int SUBTYPE_AMA_REJECT = 105;


	public Long t_RoomId;
	/**
	 * Boxed fields start at 0, so getters return non-null values unless a field is later set to
	 * null. String fields and t_RoomId start as null.
	 */
	public Long ID = 0L;
	public Long ReferenceID = 0L;
	public String Title;
	public Integer PhotoID = 0;
	public Integer SubType = 0;
	public Integer LiveCount = 0;
	public Integer TimeCount = 0;
	public Integer ShareCount = 0;
	public Integer ViewerCount = 0;
	public Integer m_PinTotal = 0;
	public String m_FirstName;
	public String m_LastName;
	public String m_FirstName2;
	public String m_LastName2;
	/**
	 * getLng returns Log, so Log is the longitude.
	 */
	public Double Lat = 0.0d, Log = 0.0d, Radius = 0.0d;
	public Long FollowingID = 0L;
	public Long AccountID = 0L;
	public String Address;
	public Long OriginalID = 0L;
	public Long FromID = 0L;
	public Long Points = 0L;
	public Integer CashPoints = 0;
	public Integer Type = 0;
	public Integer DeviceFrom = 0;
	public Long TakenTime = 0L;
	public String Message;
	public Integer CommentCount = 0;
	public Integer VoteNumber = 0;
	public Long ModifyTime = 0L;
	public Long CreateTime = 0L;
	public Long deleteTime = 0L;
	public Long editTime = 0L;
	public Integer m_Like = 0;
	public Integer m_ItemType = 0;
	public String ExtraInfo;
    public String FileUrl;
    public String PageUrl;
    public String AudioUrl;

    @Override
    public int getItemType() {
        // This fixed tag tells Chat apart from Comment, which returns 6.
        return 2;
    }

    @Override
    public Long getTime() {
        // The list time is the modify time, not CreateTime or TakenTime.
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
    public Long getAccountId() {
        return AccountID;
    }

    @Override
    public String getTitle() {
        return this.Title;
    }

    @Override
    public String getContent() {
        return Message;
    }

	/**
	 * Serializers that honour the transient modifier skip this list.
	 */
	public transient List<Long> relationItems;

	public String getShareUrl() {
		return "http://" + AppConfiguration.get().webDomain + "/share?i=" + ID + "&u=" + AccountID + "&a=" + AppConfiguration.get().APP;
	}

    @Override
    public String getAccountName() {
        // If either part contains Chinese, the order is last name then first name with no
        // separator. Otherwise it is first name, a space, then last name: "Ming","Li" gives "Ming
        // Li".
        if (SpellUtil.hasChinese(m_FirstName) || SpellUtil.hasChinese(m_LastName)) {
            return joinName(m_LastName, m_FirstName, "");
        } else {
            return joinName(m_FirstName, m_LastName, " ");
        }
    }

    public String getAccountName2() {
        if (SpellUtil.hasChinese(m_FirstName2) || SpellUtil.hasChinese(m_LastName2)) {
            return joinName(m_LastName2, m_FirstName2, "");
        } else {
            return joinName(m_FirstName2, m_LastName2, " ");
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

    public String getExtraInfo(String key) {
		String value = null;
		if (!TextUtils.isEmpty(ExtraInfo)) {
			// This writes back to ExtraInfo, so calling it strips the field's newlines for good.
			ExtraInfo = ExtraInfo.replaceAll("\n", "");
			// [#^] ends the value at the next '#' or at the '^' appended below, so the last token
			// also matches. Matching ignores case and takes the first hit.
			Pattern pattern = Pattern.compile("(#" + key + "=)(.*?)([#^])", Pattern.CASE_INSENSITIVE);
			Matcher matcher = pattern.matcher(ExtraInfo + "^");
            if (matcher.find()) {
				String info = matcher.group();
				// Cuts between the first '=' and the trailing delimiter. For "#a=1 #b=2^", key "a"
				// matches "#a=1 #" and gives "1", and key "b" gives "2". It returns null when the
				// key is absent or ExtraInfo is empty.
				value = info.substring(info.indexOf("=") + 1, info.length() - 1).trim();
			}
		}
		return value;
	}

	public boolean hasExtraInfo(String key) {
		boolean contain = false;
		if (!TextUtils.isEmpty(ExtraInfo)) {
			// The key must be followed by a space, '=', '#' or the appended '^'. So "#vip" matches
			// key "vip", but "#vipx" does not match "vip".
			Pattern pattern = Pattern.compile("(#" + key + ")([ =#^])", Pattern.CASE_INSENSITIVE);
			Matcher matcher = pattern.matcher(ExtraInfo + "^");
			if (matcher.find()) {
				contain = true;
			}
		}
		return contain;
	}

	public Map<String, String> parseExtraInfo() {
		Map<String, String> map = new HashMap<>();
		if(ExtraInfo != null){
			// Each token runs from '#' to the next space, and the appended space ends the last
			// one. Unlike getExtraInfo, a value here stops at a space.
			Pattern pattern = Pattern.compile("(#)(.*?)( )", Pattern.CASE_INSENSITIVE);
			Matcher matcher = pattern.matcher(ExtraInfo + " ");
			while (matcher.find()) {
				String content = matcher.group().replace("#", "");
				// Keys are lowercased and trimmed, and a later duplicate overwrites an earlier
				// one. Only the text before a second '=' is kept. "#A=1 #flag" gives {a=1,
				// flag=null}, and "#a=" also maps to null because split drops the empty trailing
				// part.
				String[] kv = content.split("=");
				if (kv.length > 1){
					map.put(kv[0].toLowerCase().trim(), kv[1].trim());
				} else {
					map.put(kv[0].toLowerCase().trim(), null);
				}
			}
		}
		return map;
	}

	public Chat getClone() {
		Chat chat = null;
		try {
			// Object.clone copies fields shallowly, so the clone shares relationItems and the
			// other referenced objects. The result is null only if clone throws.
			chat = (Chat) this.clone();
		} catch (CloneNotSupportedException ce) {
			ce.printStackTrace();
		}
		
		return chat;	
	}
}
