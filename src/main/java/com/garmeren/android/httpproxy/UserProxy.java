package com.garmeren.android.httpproxy;

import com.garmeren.android.AppConfiguration;
import com.garmeren.android.dao.DaoCore;
import com.garmeren.android.httpproxy.callback.BaseCallback;
import com.garmeren.android.httpproxy.callback.EventCallback;
import com.garmeren.android.model.Event;
import com.garmeren.android.model.User;

import org.json.JSONObject;

import java.util.List;

import okhttp3.Call;

import static com.garmeren.android.httpproxy.CommonProxy.nv;
import static com.garmeren.android.httpproxy.CommonProxy.obj;

/**
 * The host user (local), profiles (events of Type 2), following, and sign-in.
 */
public class UserProxy {
    private static final String TAG = "UserProxy";
    /**
     * An account younger than this is "fresh" and may not post yet.
     */
    private static final long FRESH_TIME = 2L * 24 * 60 * 60 * 1000;
    private static UserProxy instance;

    public static synchronized UserProxy getInstance() {
        if (instance == null) {
            instance = new UserProxy();
        }
        return instance;
    }

    /**
     * The signed-in host user, or null when nobody is signed in.
     */
    public User getHostUser() {
        User user = DaoCore.getHostUser();
        return user != null && user.isCurrent == 1 ? user : null;
    }

    /**
     * The cached profile event profileId. Never null: before the profile is fetched it is built
     * from the host user (ID profileId, the host's account, names and CreateTime).
     */
    public Event getLocalProfile(Long profileId) {
        Event profile = DaoCore.getProfile(profileId);
        if (profile == null) {
            profile = DaoCore.getEvent(profileId);
        }
        if (profile == null) {
            profile = new Event();
            profile.ID = profileId != null ? profileId : 0L;
            profile.Type = 2;
            Object account = AppConfiguration.get().ACCOUNT_ID;
            profile.AccountID = account instanceof Long ? (Long) account : 0L;
            User host = getHostUser();
            if (host != null) {
                profile.FirstName = host.FirstName;
                profile.LastName = host.LastName;
                profile.CreateTime = host.CreateTime;
            }
        }
        return profile;
    }

    public void getProfile(Long accountId, EventCallback callback) {
        getProfile(accountId, false, callback);
    }

    /**
     * The profile event of account accountId (sent as "uid"; "aid" stays the caller). The host's
     * own profile becomes the local profile.
     */
    public void getProfile(final Long accountId, boolean force, final EventCallback callback) {
        send("user/profile", false, nv("uid", accountId, "force", force ? 1 : 0), callback, new CommonProxy.Reply() {
            @Override
            public void deliver(JSONObject json) {
                Event profile = obj(callback, json, "event", Event.class);
                if (profile != null) {
                    EventProxy.cache(profile);
                    if (accountId != null && accountId.equals(AppConfiguration.get().ACCOUNT_ID)) {
                        DaoCore.saveProfile(profile);
                    }
                }
                callback.callback(profile);
            }
        });
    }

    /**
     * Follows (or unfollows) event eventId; a followed event reports m_ConfirmFlag 2.
     */
    public void confirmFollow(Long eventId, boolean follow, BaseCallback callback) {
        send("user/follow", true, nv("id", eventId, "follow", follow ? 1 : 0), callback, null);
    }

    /**
     * True while the host account is under two days old, or nobody is signed in.
     */
    public boolean isHostFresh() {
        User host = getHostUser();
        return host == null || host.CreateTime == null
                || System.currentTimeMillis() - host.CreateTime < FRESH_TIME;
    }

    /**
     * Signs in with e-mail and password. On ret 1 the host user, GID/ACCOUNT_ID/PROFILE_ID and the
     * profile are stored, then callback(profile); otherwise callback(null) with the error.
     */
    public void login(String email, String password, EventCallback callback) {
        login(nv("email", email, "password", password), password, callback);
    }

    /**
     * Signs in through a login plugin's identity (e.g. type 11 Toolots, openid = e-mail).
     */
    public void loginWithOpenId(int type, String openid, String nickname, EventCallback callback) {
        login(nv("type", type, "openid", openid, "nickname", nickname), null, callback);
    }

    private void login(List<NameValue> params, final String password, final EventCallback callback) {
        send("user/login", true, params, callback, new CommonProxy.Reply() {
            @Override
            public void deliver(JSONObject json) {
                Event profile = null;
                if (callback.ret == 1) {
                    User user = obj(callback, json, "user", User.class);
                    profile = obj(callback, json, "event", Event.class);
                    if (user != null && callback.ret == 1) {
                        signIn(user, password, json, profile);
                    } else if (callback.ret == 1) {
                        callback.ret = 0;
                        callback.error = "no user in reply";
                        profile = null;
                    }
                }
                callback.callback(callback.ret == 1 ? profile : null);
            }
        });
    }

    private void signIn(User user, String password, JSONObject json, Event profile) {
        User host = new User();
        host.ID = user.ID;
        host.UserID = user.UserID;
        host.FirstName = user.FirstName;
        host.LastName = user.LastName;
        host.CreateTime = user.CreateTime != null ? user.CreateTime : 0L;
        host.Password = password;
        host.isCurrent = 1;
        host.save();

        long aid = json.optLong("aid", host.ID != null ? host.ID : 0L);
        long gid = json.optLong("gid", aid);
        long pid = json.optLong("pid", profile != null && profile.ID != null ? profile.ID : 0L);
        AppConfiguration.get().GID = Long.valueOf(gid);
        AppConfiguration.get().ACCOUNT_ID = Long.valueOf(aid);
        AppConfiguration.get().PROFILE_ID = Long.valueOf(pid);
        AppConfiguration.save();

        if (profile != null) {
            DaoCore.saveProfile(profile);
        }
    }

    private Call send(String op, boolean post, List<NameValue> params, BaseCallback callback, CommonProxy.Reply reply) {
        return CommonProxy.request(TAG, op, post, params, null, callback, reply);
    }
}
