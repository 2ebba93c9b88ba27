package com.garmeren.android.httpproxy;

import com.garmeren.android.dao.DaoCore;
import com.garmeren.android.httpproxy.callback.BaseCallback;
import com.garmeren.android.httpproxy.callback.ChatCallback;
import com.garmeren.android.httpproxy.callback.ChatListCallback;
import com.garmeren.android.model.Chat;
import com.garmeren.android.model.Comment;

import org.json.JSONObject;

import java.util.List;

import okhttp3.Call;

import static com.garmeren.android.httpproxy.CommonProxy.list;
import static com.garmeren.android.httpproxy.CommonProxy.nv;
import static com.garmeren.android.httpproxy.CommonProxy.obj;
import static com.garmeren.android.httpproxy.CommonProxy.plus;

/**
 * Chats (posts): create/update/vote, get, list of an event, share items. Network reads fill
 * DaoCore's chat cache.
 */
public class ChatProxy {
    private static final String TAG = "ChatProxy";
    private static ChatProxy instance;

    public static synchronized ChatProxy getInstance() {
        if (instance == null) {
            instance = new ChatProxy();
        }
        return instance;
    }

    /**
     * eventId only: create a chat in that event. chatId only: update that chat. Both: act on that
     * chat of the event (a quiz vote {type 50, pf n} increments option n and returns the chat).
     */
    public void chatApi(Long eventId, Long chatId, List<NameValue> params, ChatCallback callback) {
        send("chat/save", true, plus(nv("eventid", eventId, "id", chatId), params), callback, chatReply(callback));
    }

    public void getChat(Long chatId, ChatCallback callback) {
        getChat(chatId, false, callback);
    }

    public void getChat(Long chatId, boolean force, ChatCallback callback) {
        send("chat/get", false, nv("id", chatId, "force", force ? 1 : 0), callback, chatReply(callback));
    }

    /**
     * The chats of event eventId, newest first; lastTime keeps older ones, page is an offset + 1.
     */
    public void getList(Long eventId, Long lastTime, Integer page, boolean force, final ChatListCallback callback) {
        send("chat/list", false, nv("eventid", eventId, "lasttime", lastTime, "page", page, "force", force ? 1 : 0),
                callback, new CommonProxy.Reply() {
                    @Override
                    public void deliver(JSONObject json) {
                        callback.callback(chats(callback, json));
                    }
                });
    }

    /**
     * Creates a share item in targetEventId referring to refId (refType 0 event, 6 chat).
     */
    public void newShareItem(Long targetEventId, Long refId, String title, String message, int refType,
                             ChatCallback callback) {
        send("chat/share", true, nv("eventid", targetEventId, "referenceid", refId, "title", title,
                "message", message, "type", refType), callback, chatReply(callback));
    }

    /**
     * Cached chat, or null.
     */
    public Chat getLocalChat(Long chatId) {
        return DaoCore.getChat(chatId);
    }

    private static CommonProxy.Reply chatReply(final ChatCallback callback) {
        return new CommonProxy.Reply() {
            @Override
            public void deliver(JSONObject json) {
                Chat chat = obj(callback, json, "chat", Chat.class);
                List<Comment> comments = list(callback, json, "comments", Comment.class);
                DaoCore.saveChat(chat);
                callback.callback(chat, comments);
            }
        };
    }

    /**
     * The reply's "chats", cached.
     */
    static List<Chat> chats(BaseCallback callback, JSONObject json) {
        List<Chat> chats = list(callback, json, "chats", Chat.class);
        for (Chat c : chats) {
            DaoCore.saveChat(c);
        }
        return chats;
    }

    private Call send(String op, boolean post, List<NameValue> params, BaseCallback callback, CommonProxy.Reply reply) {
        return CommonProxy.request(TAG, op, post, params, null, callback, reply);
    }
}
