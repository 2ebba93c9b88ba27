/*
 * Wraps the room endpoints around CommonProxy.request: each method packs its arguments into
 * fields, reads with GET and writes with POST, and hands the parsed reply to a typed callback.
 * Replies carrying one room go through likeReply, which runs prepare and saves the room to
 * DaoCore; member and chat lists are passed on uncached, with chats parsed by ChatProxy.chats.
 * resetLikeUnread works only on the local cache and sends nothing.
 */
package com.garmeren.android.httpproxy;

import android.text.TextUtils;

import com.garmeren.android.dao.DaoCore;
import com.garmeren.android.httpproxy.callback.BaseCallback;
import com.garmeren.android.httpproxy.callback.ChatCallback;
import com.garmeren.android.httpproxy.callback.ChatListCallback;
import com.garmeren.android.httpproxy.callback.CommentListCallback;
import com.garmeren.android.httpproxy.callback.LikeCallback;
import com.garmeren.android.model.Comment;
import com.garmeren.android.model.Like;

import org.json.JSONObject;

import java.util.List;

import okhttp3.Call;

import static com.garmeren.android.httpproxy.CommonProxy.list;
import static com.garmeren.android.httpproxy.CommonProxy.nv;
import static com.garmeren.android.httpproxy.CommonProxy.obj;
import static com.garmeren.android.httpproxy.CommonProxy.plus;

/**
 * Rooms ("likes"): get/join, create/update, members, the chats of a room. Network reads fill
 * DaoCore's room cache.
 */
public class LikeProxy {
    private static final String TAG = "LikeProxy";
    private static LikeProxy instance;

    public static synchronized LikeProxy getInstance() {
        if (instance == null) {
            instance = new LikeProxy();
        }
        return instance;
    }

    public void getLike(Long likeId, LikeCallback callback) {
        // A null channelId leaves eventid out of the request.
        getLike(null, likeId, null, false, callback);
    }

    public void getLike(Long channelId, Long likeId, LikeCallback callback) {
        getLike(channelId, likeId, null, false, callback);
    }

    /**
     * cmd ":+" joins the room first, then returns it.
     */
    public void getLike(Long channelId, Long likeId, String cmd, boolean force, LikeCallback callback) {
        // A null cmd is omitted, so a plain fetch sends only id, eventid and force.
        send("like/get", false, nv("id", likeId, "eventid", channelId, "cmd", cmd, "force", force ? 1 : 0),
                callback, likeReply(callback));
    }

    /**
     * Cached room, or null.
     */
    public Like getLikeInCache(Long likeId) {
        return DaoCore.getLike(likeId);
    }

    public void resetLikeUnread(Long likeId) {
        // Does nothing when the room is not cached; only the local unread count changes, and the
        // server is not told.
        Like like = DaoCore.getLike(likeId);
        if (like != null) {
            like.m_Unread = 0;
            DaoCore.saveLike(like);
        }
    }

    /**
     * likeId null: create a room under eventId (title, type 65/69, referenceid, takentime).
     * Otherwise update that room (e.g. address "event://<id>").
     */
    public void likeApi(Long eventId, Long likeId, List<NameValue> params, LikeCallback callback) {
        // A null likeId is dropped from the form, so the request carries no id; that absence is
        // what makes the call a create rather than an update.
        send("like/save", true, plus(nv("eventid", eventId, "id", likeId), params), callback, likeReply(callback));
    }

    /**
     * Members of room likeId, as comments (AccountID and names).
     */
    public void getMembers(Long followingId, Long likeId, boolean force, final CommentListCallback callback) {
        send("like/members", false, nv("eventid", followingId, "id", likeId, "force", force ? 1 : 0), callback,
                new CommonProxy.Reply() {
                    @Override
                    public void deliver(JSONObject json) {
                        callback.callback(list(callback, json, "comments", Comment.class));
                    }
                });
    }

    /**
     * Chats of room likeId, given to callback(List<Chat>).
     */
    public void getSpecialChats(Long likeId, int a, int b, final ChatCallback callback) {
        // a and b are passed through unchanged as query fields.
        send("like/chats", false, nv("id", likeId, "a", a, "b", b), callback, new CommonProxy.Reply() {
            @Override
            public void deliver(JSONObject json) {
                callback.callback(ChatProxy.chats(callback, json));
            }
        });
    }

    public void getChatsFromServer(Long followingId, Long eventId, Long lastTime, final ChatListCallback callback) {
        send("like/serverchats", false, nv("followid", followingId, "eventid", eventId, "lasttime", lastTime), callback,
                new CommonProxy.Reply() {
                    @Override
                    public void deliver(JSONObject json) {
                        callback.callback(ChatProxy.chats(callback, json));
                    }
                });
    }

    private static CommonProxy.Reply likeReply(final LikeCallback callback) {
        return new CommonProxy.Reply() {
            @Override
            public void deliver(JSONObject json) {
                Like like = obj(callback, json, "like", Like.class);
                // like is null when the reply lacks it, cannot be parsed or the request failed;
                // nothing is saved then, but the callback still receives null.
                if (like != null) {
                    prepare(like);
                    DaoCore.saveLike(like);
                }
                callback.callback(like);
            }
        };
    }

    /**
     * Gives a room its index letter source (the list's letter bar reads t_Spell unchecked).
     */
    static void prepare(Like like) {
        // Falls back to the trimmed title; for example Title "  Chess " gives "Chess", and a null
        // or empty Title gives "#".
        if (TextUtils.isEmpty(like.t_Spell)) {
            like.t_Spell = TextUtils.isEmpty(like.Title) ? "#" : like.Title.trim();
        }
        // Catches a title of only spaces, which trims to "" and so becomes "#".
        if (TextUtils.isEmpty(like.t_Spell)) {
            like.t_Spell = "#";
        }
    }

    /**
     * Same routing as the other proxies, tagged for this class's log lines.
     */
    private Call send(String op, boolean post, List<NameValue> params, BaseCallback callback, CommonProxy.Reply reply) {
        return CommonProxy.request(TAG, op, post, params, null, callback, reply);
    }
}
