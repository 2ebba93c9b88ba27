package com.garmeren.android.httpproxy;

import com.garmeren.android.httpproxy.callback.BaseCallback;
import com.garmeren.android.httpproxy.callback.CommentCallback;
import com.garmeren.android.httpproxy.callback.CommentListCallback;
import com.garmeren.android.model.Comment;

import org.json.JSONObject;

import java.util.List;

import okhttp3.Call;

import static com.garmeren.android.httpproxy.CommonProxy.list;
import static com.garmeren.android.httpproxy.CommonProxy.nv;
import static com.garmeren.android.httpproxy.CommonProxy.obj;
import static com.garmeren.android.httpproxy.CommonProxy.plus;

/**
 * Comments: list (by target, or by free fields), send, delete. The lists return the okhttp3.Call
 * so a caller can cancel it.
 */
public class CommentProxy {
    private static final String TAG = "CommentProxy";
    private static CommentProxy instance;

    public static synchronized CommentProxy getInstance() {
        if (instance == null) {
            instance = new CommentProxy();
        }
        return instance;
    }

    /**
     * Comments on target targetId (type 6 chat, 1 event) of event followingId; a null targetId
     * means the event itself.
     */
    public Call getList(Long followingId, Long targetId, Integer type, Long lastTime, boolean force, Integer count,
                        Integer page, CommentListCallback callback) {
        return getList(nv("id", followingId, "tid", targetId, "type", type), lastTime, force, count, page, callback);
    }

    /**
     * The same, only comments of CommentType commentType.
     */
    public Call getList(Long followingId, Long targetId, int type, int commentType, Long lastTime, boolean force,
                        int count, Integer page, CommentListCallback callback) {
        return getList(nv("id", followingId, "tid", targetId, "type", type, "commenttype", commentType),
                lastTime, force, count, page, callback);
    }

    /**
     * Free-form query: params (id, tid, referenceid, type, commenttype, any key) are sent as given.
     */
    public Call getList(List<NameValue> params, Long lastTime, boolean force, Integer count, Integer page,
                        final CommentListCallback callback) {
        List<NameValue> fields = plus(NameValue.list(), params);
        plus(fields, nv("lasttime", lastTime, "count", count, "page", page, "force", force ? 1 : 0));
        return send("comment/list", false, fields, callback, new CommonProxy.Reply() {
            @Override
            public void deliver(JSONObject json) {
                callback.callback(list(callback, json, "comments", Comment.class));
            }
        });
    }

    /**
     * Posts a comment of commentType on target targetId (type 6 chat, 1 event) of event
     * followingId; params carry message, pageurl, photoid, referenceid.
     */
    public void sendComment(Long followingId, Long targetId, int type, int commentType, List<NameValue> params,
                            final CommentCallback callback) {
        List<NameValue> fields = nv("id", followingId, "tid", targetId, "type", type, "commenttype", commentType);
        send("comment/send", true, plus(fields, params), callback, new CommonProxy.Reply() {
            @Override
            public void deliver(JSONObject json) {
                callback.callback(obj(callback, json, "comment", Comment.class));
            }
        });
    }

    public void deleteComment(Long followingId, Long commentId, BaseCallback callback) {
        send("comment/delete", true, nv("id", followingId, "cid", commentId), callback, null);
    }

    private Call send(String op, boolean post, List<NameValue> params, BaseCallback callback, CommonProxy.Reply reply) {
        return CommonProxy.request(TAG, op, post, params, null, callback, reply);
    }
}
