/*
 * Models one event record held in public fields and exposes it through Entry's accessors, so that
 * title maps to DeviceName, content to Description, time to ModifyTime and taken time to
 * CreateTime. Most type checks compare the StartUp code, or Type and Rank, with fixed numbers.
 * TransferInfo carries extra settings as "#key=value" pieces: hasTransferInfo and getTransferInfo
 * look them up by regex, and parseTransferInfo splits them into a map. Ad visibility and RTMP
 * streaming settings read those pieces first and fall back to the app-wide AppConfiguration when
 * the event does not carry the key.
 */
package com.garmeren.android.model;

import android.text.TextUtils;

import com.garmeren.android.AppConfiguration;
import com.garmeren.android.httpproxy.NameValue;
import com.garmeren.android.httpproxy.UserProxy;
import com.garmeren.android.utils.DateUtil;
import com.garmeren.android.utils.SpellUtil;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class Event extends Entry {
    public static final long EVENT_ADD_FRIEND = 1801946;
    public static final long EVENT_AMA = 16;
    public static final long EVENT_APPS = 1708263;
    public static final long EVENT_BALANCE = 19;
    public static final long EVENT_BRIEFCASE = 1470654;
    public static final long EVENT_CHANNEL = 1469432;
    public static final long EVENT_CHAT = 1037556;
    public static final long EVENT_CONTACT = 1464317;
    public static final long EVENT_FAVORITE = 138529;
    public static final long EVENT_FOLLOWER = 1655231;
    public static final long EVENT_FOLLOWING = 136444;
    public static final long EVENT_GROUP = 1469744;
    public static final long EVENT_INCOME = 18;
    public static final long EVENT_PAID = 13;
    public static final long EVENT_PLACES = 138561;
    public static final long EVENT_PRIVATE = 1470662;
    public static final long EVENT_QUESTION = 161;
    public static final long EVENT_SHARE = 1470426;
    public static final long EVENT_STICKER = 135853;
    public static final long EVENT_TRASH = 99;
    public static final int RANK_PROFILE = 31;
    public static final int STARTUP_ALLAPPS = 40;
    public static final int STARTUP_AMA = 16;
    public static final int STARTUP_APP = 40;
    private static final int STARTUP_APP_MUSIC = 43;
    public static final int STARTUP_BROADCAST = 14;
    private static final int STARTUP_CUPID_PROFILE = 70;
    public static final int STARTUP_FORUM = 29;
    public static final int STARTUP_FUND = 33;
    public static final int STARTUP_IBAA = 2;
    public static final int STARTUP_JOB = 28;
    public static final int STARTUP_MARKET = 30;
    public static final int STARTUP_MATCH = 34;
    public static final int STARTUP_MONSTER = 78;
    public static final int STARTUP_POKER = 38;
    public static final int STARTUP_QUIZ = 50;
    public static final int STARTUP_RESULT = 13;
    public static final int STARTUP_SAT = 75;
    private static final int STARTUP_SHOP_US = 63;
    public static final int STARTUP_STORY = 51;
    public static final int STARTUP_STUDY = 12;
    public static final int STARTUP_TEAM = 35;
    public static final int STARTUP_TEST = 11;
    public static final int STARTUP_VIRTUAL = 9;
    public static final int STARTUP_WEPRO = 36;
    public static final int WEEKFLAG_ANDROID = 65;
    public static final int WEEKFLAG_DAILY = 8;
    public static final int WEEKFLAG_FACEBOOK = 100;
    public static final int WEEKFLAG_FRIDAY = 5;
    public static final int WEEKFLAG_GOOGLEPLUS = 120;
    public static final int WEEKFLAG_IPHONE = 64;
    public static final int WEEKFLAG_MONDAY = 1;
    public static final int WEEKFLAG_PRIVATE = 0;
    public static final int WEEKFLAG_PUBLIC = 12;
    public static final int WEEKFLAG_SATURDAY = 6;
    public static final int WEEKFLAG_SOCIAL = 11;
    public static final int WEEKFLAG_STICKER = 1015;
    public static final int WEEKFLAG_SUNDAY = 7;
    public static final int WEEKFLAG_THURSDAY = 4;
    public static final int WEEKFLAG_TUESDAY = 2;
    public static final int WEEKFLAG_TWITTER = 110;
    public static final int WEEKFLAG_WEEKDAY = 9;
    public static final int WEEKFLAG_WEEKEND = 10;
    public static final int WEEKFLAG_WENDESDAY = 3;
    public static final int WEEKFLAG_WINDOWPHONE = 66;
    public String ActionUrl;
    public String Address;
    /**
     * The boxed number fields start at zero rather than null because the checks below unbox them
     * with intValue or comparisons, and a null there would throw.
     */
    public Integer CashPoints = 0;
    public String CoverUrl;
    public Long CreateTime = 0L;
    public String Description;
    public String DeviceName;
    public String ExpireDate;
    public String FirstName;
    public String HostPhotoUrl;
    public String Info;
    public String LastName;
    public Integer Points = 0;
    /**
     * Tagged settings string: each piece starts with "#", a value follows "=", and a "^" ends a
     * piece early, as the lookups below treat it.
     */
    public String TransferInfo;
    public Long AccountID = 0L;
    public Long FromID = 0L;
    public Long ID = 0L;
    public Integer InviteFlag = 0;
    public Long ModifyTime = 0L;
    public Long OriginalID = 0L;
    public String Phone;
    public String PhoneStr;
    public Integer PostPhotoFlag = 0;
    public Integer Rank = 0;
    public Double Lat = 0.0D;
    public Double Log = 0.0D;
    public Double Radius = 0.0D;
    /**
     * Code compared by the is* checks below, e.g. isVirtual is true when StartUp is 9, the same
     * number as STARTUP_VIRTUAL.
     */
    public Integer StartUp = 0;
    public Integer TotalChat = 0;
    public Integer TotalFollower = 0;
    public Integer TotalFollowing = 0;
    public Integer TotalLike = 0;
    public Integer TotalPhoto = 0;
    public Integer Type = 0;
    public Integer VoteNumber = 0;
    public Integer WeekendFlag = 0;
    public Integer m_CashPointsAMA = 0;
    public Integer m_ConfirmFlag = 0;
    public Integer m_Coins = 0;
    public Integer m_PointsAMA = 0;
    public Integer m_Sex = 0;
    public Integer m_TotalAMA = 0;

    public Integer getPostPhotoFlag() {
        return this.PostPhotoFlag;
    }

    /**
     * key must be non-null, since it is lower-cased first. It is also placed into the regex
     * unescaped, and matching ignores case. The value runs lazily up to the next "#" or the end
     * marker, except for "icmd", whose value stops at the first space or the end.
     */
    public String getTransferInfo(String key) {
        String regex = null;
        if ("icmd".equals(key.toLowerCase()))
            regex = "(#" + key + "=)(.*?)([ ^])";
        else
            regex = "(#" + key + "=)(.*?)([#^])";

        Pattern pat = Pattern.compile(regex, Pattern.CASE_INSENSITIVE);
        // The appended "^" gives a value at the very end of the string a closing character, so
        // that the final group can still match it.
        Matcher mat = pat.matcher(this.TransferInfo + "^");
        String str = null;
        if (mat.find()) {
            str = mat.group();
            // Drops everything up to the first "=" and the single closing delimiter. For example,
            // "#a=1#b=2" with key "b" matches "#b=2^" and yields "2". A key present without "="
            // does not match at all, and the method returns null.
            str = str.substring(str.indexOf("=") + 1, str.length() - 1);
            str = str.trim();
        }
        return str;
    }

    /**
     * The key must be followed by a space, "=", "#" or the end, so "#live" counts for key "live"
     * but "#lively" does not. Null or empty TransferInfo gives false.
     */
    public boolean hasTransferInfo(String key) {
        if (!TextUtils.isEmpty(this.TransferInfo)) {
            String regex = "(#" + key + ")([ =#^])";
            Pattern pat = Pattern.compile(regex, Pattern.CASE_INSENSITIVE);
            Matcher mat = pat.matcher(this.TransferInfo + "^");
            return mat.find();
        }
        return false;
    }

    /**
     * Splits on "#", cuts each piece at its first "^", and then splits on "=". For example, "#a= 1
     * #flag" gives {a="1", flag=null}. The empty piece before a leading "#" is skipped. A later
     * duplicate key overwrites an earlier one, and only the text between the first and second "="
     * is kept as the value.
     */
    public Map<String, String> parseTransferInfo() {
        Map<String, String> map = new HashMap();
        if (this.TransferInfo != null) {
            String[] trans = this.TransferInfo.split("#");
            String temp;
            int index;
            for (String tran : trans) {
                if (tran != null && tran.contains("^")) {
                    temp = tran;
                    index = tran.indexOf("^");
                    tran = temp.substring(0, index);
                }
                if (!TextUtils.isEmpty(tran)) {
                    String[] tranTemp = tran.split("=");
                    if (tranTemp.length > 1)
                        map.put(tranTemp[0].trim(), tranTemp[1].trim());
                    else
                        map.put(tranTemp[0].trim(), null);
                }
            }
        }
        return map;
    }

    @Override
    public int getItemType() {
        // Every Event reports item type 0.
        return 0;
    }

    public boolean isUserProfile() {
        // True for Type 2, or for Type 3 when Rank is also 2.
        return ((this.Type.intValue() == 3) && (this.Rank.intValue() == 2)) || (this.Type.intValue() == 2);
    }

    public boolean isVirtual() {
        return this.StartUp.intValue() == 9;
    }

    public boolean isShopUs() {
        return this.StartUp.intValue() == 63;
    }

    public boolean isCupidProfile() {
        return this.StartUp.intValue() == 70;
    }

    public boolean isEducation() {
        // Matches the StartUp values 11, 12 and 13, which are also the values of STARTUP_TEST,
        // STARTUP_STUDY and STARTUP_RESULT.
        return (this.StartUp.intValue() == 11) || (this.StartUp.intValue() == 12) || (this.StartUp.intValue() == 13);
    }

    public boolean isBroadcast() {
        return this.StartUp.intValue() == 14;
    }

    public boolean isAllApps() {
        return this.StartUp.intValue() == 40;
    }

    public boolean isIBAA() {
        return this.StartUp.intValue() == 2;
    }

    public boolean isJob() {
        return this.StartUp.intValue() == 28;
    }

    public boolean isFund() {
        return this.StartUp.intValue() == 33;
    }

    public boolean isWepro() {
        return this.StartUp.intValue() == 36;
    }

    public boolean isForum() {
        return this.StartUp.intValue() == 29;
    }

    public boolean isStory() {
        return this.StartUp.intValue() == 51;
    }

    public boolean isMatchPost() {
        return this.StartUp.intValue() == 34;
    }

    public boolean isMarket() {
        return this.StartUp.intValue() == 30;
    }

    public boolean isTeam() {
        return this.StartUp.intValue() == 35;
    }

    public boolean isAppMusic() {
        return this.StartUp.intValue() == 43;
    }

    public boolean isMonster() {
        return this.StartUp.intValue() == 78;
    }

    public boolean isPlace() {
        return this.Rank.intValue() == 1039;
    }

    /**
     * A null or empty ExpireDate never counts as expired. Otherwise the parsed time is compared
     * with the current clock.
     */
    public boolean isExpired() {
        boolean result = false;
        if (!TextUtils.isEmpty(ExpireDate)) {
            Long expire = DateUtil.getTimeZoneMillis(ExpireDate, "yyyy-MM-dd hh:mm:ss");
            result = expire < System.currentTimeMillis();
        }
        return result;
    }

    @Override
    public Long getTime() {
        return this.ModifyTime;
    }

    @Override
    public String getTitle() {
        return this.DeviceName;
    }

    @Override
    public String getContent() {
        return this.Description;
    }

    @Override
    public Long getId() {
        return this.ID;
    }

    @Override
    public Long getTakenTime() {
        return this.CreateTime;
    }

    @Override
    public Long getFollowingId() {
        // Uses the event's own ID, the same value that getId returns.
        return this.ID;
    }

    @Override
    public Long getAccountId() {
        return this.AccountID;
    }

    @Override
    public String getAccountName() {
        // Names without Chinese characters are joined first-then-last with a space. If either part
        // has Chinese characters, the order is last-then-first with no separator.
        if (!(SpellUtil.hasChinese(FirstName) || SpellUtil.hasChinese(LastName))) {
            return joinName(this.FirstName, this.LastName, " ");
        }
        return joinName(this.LastName, this.FirstName, "");
    }

    @Override
    public Double getLat() {
        return this.Lat;
    }

    @Override
    public Double getLng() {
        // Longitude is stored in the field named Log.
        return this.Log;
    }

    /**
     * Builds the request parameters for forwarding this event: its ID as referenceid, a fixed type
     * 11 and subtype 0, and the description, device name and cover URL as message, title and
     * fileurl.
     */
    public List<NameValue> generateForwardParams() {
        List<NameValue> nameValues = NameValue.list();
        nameValues.add(new NameValue("referenceid", this.ID));
        nameValues.add(new NameValue("type", 11));
        nameValues.add(new NameValue("subtype", 0));
        nameValues.add(new NameValue("message", this.Description));
        nameValues.add(new NameValue("title", this.DeviceName));
        nameValues.add(new NameValue("fileurl", this.CoverUrl));
        return nameValues;
    }

    public boolean isTopAdsVisible() {
        return isAdsVisible("topAds", AppConfiguration.get().topAds);
    }

    public boolean isMidAdsVisible() {
        return isAdsVisible("midAds", AppConfiguration.get().midAds);
    }

    public boolean isBottomAdsVisible() {
        return isAdsVisible("bottomAds", AppConfiguration.get().bottomAds);
    }


    /**
     * The event's own TransferInfo key overrides the app-wide value. In either case ads show only
     * when the setting is "1" (or 1) and the local profile was not created today. For example,
     * "#midAds=0" hides mid ads even when the configuration has midAds 1, and a bare "#topAds"
     * yields a null value and also hides them.
     */
    private boolean isAdsVisible(String key, int value) {
        // Needs a local profile for PROFILE_ID, because host.CreateTime is read in both branches
        // that can return true.
        Event host = UserProxy.getInstance().getLocalProfile(AppConfiguration.get().PROFILE_ID);
        boolean result = true;
        if(hasTransferInfo(key)){
            String tmp = getTransferInfo(key);
            if("1".equals(tmp)){
                result = DateUtil.isCreatToday(host.CreateTime) ? false : true;
            }else{
                result = false;
            }
        }else{
            if(value == 1){
                result = DateUtil.isCreatToday(host.CreateTime) ? false : true;
            }else{
                result = false;
            }
        }
        return result;
    }

    //check if is rtmp
    public boolean useRtmp(){
        // True when the event carries an rtmpDomain key, even an empty one, or when the
        // configuration has a non-empty rtmpDomain.
        return hasTransferInfo("rtmpDomain") || !TextUtils.isEmpty(AppConfiguration.get().rtmpDomain);
    }

    public String getRtmpDomain(){
        String rtmpDomain = null;
        if(hasTransferInfo("rtmpDomain")){
            rtmpDomain = getTransferInfo("rtmpDomain");
        }else if(!TextUtils.isEmpty(AppConfiguration.get().rtmpDomain)){
            rtmpDomain = AppConfiguration.get().rtmpDomain;
        }
        return rtmpDomain;
    }

    /**
     * The rtmpDomain key alone decides the source. If the event has it, the vhost comes only from
     * the event, and a missing rtmpVhost there yields null rather than the configured value.
     */
    public String getRtmpVhost(){
        String rtmpVhost = null;
        if(hasTransferInfo("rtmpDomain")){
            rtmpVhost = getTransferInfo("rtmpVhost");
        }else if(!TextUtils.isEmpty(AppConfiguration.get().rtmpDomain)){
            rtmpVhost = AppConfiguration.get().rtmpVhost;
        }
        return rtmpVhost;
    }

    /**
     * Chooses its source the same way as getRtmpVhost: the event's rtmpDomain key selects the
     * event's rtmpReplayDomain, otherwise the configured one is used if the configured domain is
     * set.
     */
    public String getRtmpReplayDomain(){
        String rtmpReplayDomain = null;
        if(hasTransferInfo("rtmpDomain")){
            rtmpReplayDomain = getTransferInfo("rtmpReplayDomain");
        }else if(!TextUtils.isEmpty(AppConfiguration.get().rtmpDomain)){
            rtmpReplayDomain = AppConfiguration.get().rtmpReplayDomain;
        }
        return rtmpReplayDomain;
    }

    /**
     * The initial true is overwritten on every path. "#live" forces live. An event rtmpDomain
     * means live unless the event also has rtmpReplayDomain. Without either key, the result is
     * live only when the configured domain is set and the configured replay domain is empty.
     */
    public boolean isLive(){
        boolean isLive = true;
        if(hasTransferInfo("live")){
            isLive = true;
        }else{
            if(hasTransferInfo("rtmpDomain")){
                isLive = hasTransferInfo("rtmpReplayDomain") ? false : true;
            }else{
                isLive = !TextUtils.isEmpty(AppConfiguration.get().rtmpDomain) ? (TextUtils.isEmpty(AppConfiguration.get().rtmpReplayDomain) ? true : false) : false;
            }
        }
        return isLive;
    }

    public boolean isHLSReplay(){
        // True only when the event has neither a "live" nor an "rtmpDomain" key; the configuration
        // is not consulted.
        return hasTransferInfo("live") ? false : (hasTransferInfo("rtmpDomain") ? false : true);
    }

    public boolean isBriefcase() {
        // Any non-zero FromID counts, after unboxing the Long for the comparison.
        return FromID != 0;
    }

}
