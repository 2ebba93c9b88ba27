/*
 * Wraps the event endpoints around CommonProxy.request: each public method packs its arguments
 * into NameValue fields, reads with GET and writes with POST, and passes a Reply that parses the
 * envelope for a typed callback. Each event read from a reply goes through cache(), which saves it
 * to DaoCore and also stores the signed-in profile's event as the profile. command additionally
 * saves its chats, and its likes after LikeProxy.prepare. Replies run on OkHttp's thread after
 * CommonProxy has set ret and error; with a null callback CommonProxy delivers nothing, so nothing
 * is cached either.
 */
package com.garmeren.android.httpproxy;

import com.garmeren.android.AppConfiguration;
import com.garmeren.android.dao.DaoCore;
import com.garmeren.android.httpproxy.callback.BaseCallback;
import com.garmeren.android.httpproxy.callback.CommandCallback;
import com.garmeren.android.httpproxy.callback.EventCallback;
import com.garmeren.android.model.Chat;
import com.garmeren.android.model.Comment;
import com.garmeren.android.model.Event;
import com.garmeren.android.model.Geo;
import com.garmeren.android.model.Like;
import com.garmeren.android.model.Photo;
import com.garmeren.android.model.Quiz;

import org.json.JSONObject;

import java.util.List;

import okhttp3.Call;

import static com.garmeren.android.httpproxy.CommonProxy.list;
import static com.garmeren.android.httpproxy.CommonProxy.nv;
import static com.garmeren.android.httpproxy.CommonProxy.obj;
import static com.garmeren.android.httpproxy.CommonProxy.plus;

/**
 * Events (channels, sections, teams, profiles): get, keyed lists, the channel commands
 * (event/command), save, forward, share and delete. Network reads fill DaoCore's cache.
 */
public class EventProxy {
    private static final String TAG = "EventProxy";
    private static EventProxy instance;

    /**
     * Lazy singleton; synchronized so that two first calls racing on different threads still share
     * one instance.
     */
    public static synchronized EventProxy getInstance() {
        if (instance == null) {
            instance = new EventProxy();
        }
        return instance;
    }

    public void getEvent(Long id, EventCallback callback) {
        getEvent(id, false, callback);
    }

    /**
     * An unknown id gives ret 0 with error "99".
     */
    public void getEvent(Long id, boolean force, final EventCallback callback) {
        // force is sent as 1 or 0, not true or false; a null id is left out of the query by
        // CommonProxy.build, which also appends gid, aid and pid.
        send("event/get", false, nv("id", id, "force", force ? 1 : 0), callback, new CommonProxy.Reply() {
            @Override
            public void deliver(JSONObject json) {
                // obj gives null when "event" is absent or unreadable (the latter also sets ret
                // 0), and after a network failure json is an empty object, so event is null; cache
                // ignores null and the callback still fires with it.
                Event event = obj(callback, json, "event", Event.class);
                cache(event);
                callback.callback(event);
            }
        });
    }

    /**
     * Cached event, or null.
     */
    public Event getEventInCache(Long id) {
        return DaoCore.getEvent(id);
    }

    /**
     * A keyed list ("<menuId>.20" type 3, "@domain" type 8, "lat,lng@map" type 8, ...), given to
     * callback(List<Event>).
     */
    public void getList(String key, int type, boolean force, final EventCallback callback) {
        send("event/list", false, nv("key", key, "type", type, "force", force ? 1 : 0), callback, new CommonProxy.Reply() {
            @Override
            public void deliver(JSONObject json) {
                // list never returns null, so the loop is safe on failure; if one element fails to
                // parse, the loop stops there, the earlier events are kept and ret becomes 0.
                List<Event> events = list(callback, json, "events", Event.class);
                for (Event e : events) {
                    cache(e);
                }
                callback.callback(events);
            }
        });
    }

    /**
     * The shorter overloads fill the defaults: page, count and extra null, which build drops from
     * the request, and force false.
     */
    public void command(Long id, String cmd, String geocode, Long lastTime, CommandCallback callback) {
        command(id, cmd, geocode, lastTime, null, null, false, null, callback);
    }

    public void command(Long id, String cmd, String geocode, Long lastTime, Integer page, CommandCallback callback) {
        command(id, cmd, geocode, lastTime, page, null, false, null, callback);
    }

    public void command(Long id, String cmd, String geocode, Long lastTime, boolean force, CommandCallback callback) {
        command(id, cmd, geocode, lastTime, null, null, force, null, callback);
    }

    public void command(Long id, String cmd, String geocode, Long lastTime, Integer page, List<NameValue> extra,
                        CommandCallback callback) {
        command(id, cmd, geocode, lastTime, page, null, false, extra, callback);
    }

    public void command(Long id, String cmd, String geocode, Long lastTime, Integer page, Integer count, boolean force,
                        CommandCallback callback) {
        command(id, cmd, geocode, lastTime, page, count, force, null, callback);
    }

    /**
     * Sends command cmd to event id. page is an offset + 1, count the page size. The reply's
     * events, chats and likes fill the callback's lists; comments, photos, quizzes and geos go to
     * getAll() only.
     */
    public void command(Long id, String cmd, String geocode, Long lastTime, Integer page, Integer count, boolean force,
                        List<NameValue> extra, final CommandCallback callback) {
        // Null arguments such as geocode, lastTime or page are skipped when the form is built, so
        // the server only sees fields that were given.
        List<NameValue> params = nv("id", id, "cmd", cmd, "geocode", geocode, "lasttime", lastTime,
                "page", page, "count", count, "force", force ? 1 : 0);
        // extra is appended after the fixed fields, so a name present in both is sent twice; only
        // gid, aid and pid are skipped when already present.
        send("event/command", true, plus(params, extra), callback, new CommonProxy.Reply() {
            @Override
            public void deliver(JSONObject json) {
                // Each list replaces the callback's field and is never null, so the loops below
                // run even when the reply was empty or a parse failed.
                callback.events = list(callback, json, "events", Event.class);
                callback.chats = list(callback, json, "chats", Chat.class);
                callback.likes = list(callback, json, "likes", Like.class);
                callback.addOtherEntries(list(callback, json, "comments", Comment.class));
                callback.addOtherEntries(list(callback, json, "photos", Photo.class));
                callback.addOtherEntries(list(callback, json, "quizzes", Quiz.class));
                callback.addOtherEntries(list(callback, json, "geos", Geo.class));
                // Saving happens after all parsing, so a partly unreadable reply (ret 0) still
                // caches whatever did parse.
                for (Event e : callback.events) {
                    cache(e);
                }
                for (Chat c : callback.chats) {
                    DaoCore.saveChat(c);
                }
                for (Like l : callback.likes) {
                    // prepare runs before the save, so the stored room already has its t_Spell
                    // set.
                    LikeProxy.prepare(l);
                    DaoCore.saveLike(l);
                }
                // The no-argument callback carries no payload; the receiver reads events, chats
                // and likes from its own fields.
                callback.callback();
            }
        });
    }

    /**
     * Creates an event from a pre-encoded form ("name=value&..."); callers read ret.
     */
    public void eventApi(String fields, final EventCallback callback) {
        // params is null, so the body is the raw form followed by the gid, aid and pid fields,
        // joined with '&'.
        CommonProxy.request(TAG, "event/save", true, null, fields, callback, eventReply(callback));
    }

    /**
     * Updates event eventId with params (e.g. address "event://<id>").
     */
    public void eventApi(Long eventId, List<NameValue> params, final EventCallback callback) {
        // id comes first, then params; a null eventId drops the id field entirely.
        send("event/save", true, plus(nv("id", eventId), params), callback, eventReply(callback));
    }

    /**
     * Adds item itemId to event targetEventId (e.g. favourites 138529).
     */
    public void forwardItem(Long targetEventId, Long itemId, int type, BaseCallback callback) {
        send("event/forward", true, nv("target", targetEventId, "id", itemId, "type", type), callback, null);
    }

    public void shareToFriend(Long eventId, Long targetId, Integer flag, BaseCallback callback) {
        send("event/share", true, nv("id", eventId, "to", targetId, "flag", flag), callback, null);
    }

    public void deleteItem(Long itemId, int type, BaseCallback callback) {
        send("item/delete", true, nv("id", itemId, "type", type), callback, null);
    }

    /**
     * Shared by both eventApi forms and handled the same way as getEvent: parse, cache, then call
     * back, possibly with null.
     */
    private CommonProxy.Reply eventReply(final EventCallback callback) {
        return new CommonProxy.Reply() {
            @Override
            public void deliver(JSONObject json) {
                Event event = obj(callback, json, "event", Event.class);
                cache(event);
                callback.callback(event);
            }
        };
    }

    /**
     * Caches an event, and the host's profile event as the local profile too.
     */
    static void cache(Event event) {
        // Guards the null that obj returns for a missing or unreadable event.
        if (event == null) {
            return;
        }
        DaoCore.saveEvent(event);
        // equals matches only when PROFILE_ID holds an equal Long value; an event without an ID is
        // saved as an event but never as the profile.
        if (event.ID != null && event.ID.equals(AppConfiguration.get().PROFILE_ID)) {
            DaoCore.saveProfile(event);
        }
    }

    /**
     * Routes every call through CommonProxy with this TAG for logging and without a raw form.
     */
    private Call send(String op, boolean post, List<NameValue> params, BaseCallback callback, CommonProxy.Reply reply) {
        return CommonProxy.request(TAG, op, post, params, null, callback, reply);
    }
}
