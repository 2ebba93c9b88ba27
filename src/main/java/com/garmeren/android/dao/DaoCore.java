/*
 * Stores the host user and cached profiles, events, chats and likes, both in a shared in-memory
 * map and as Gson JSON in SharedPreferences files named dao_host and dao_cache. Every getter goes
 * through read, which answers from memory; on a miss it parses the stored JSON and keeps the
 * result in memory. Every saver goes through write, which updates memory and then the file. Memory
 * keys join the file and the record key, as in cache/event_7, so clearCache can pick out one
 * file's entries.
 */
package com.garmeren.android.dao;

import android.content.Context;
import android.content.SharedPreferences;

import com.garmeren.android.ApplicationContext;
import com.garmeren.android.model.Chat;
import com.garmeren.android.model.Event;
import com.garmeren.android.model.Like;
import com.garmeren.android.model.User;
import com.garmeren.android.utils.CLog;
import com.google.gson.Gson;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * The local store: the host user, the cached profile events, events, chats and rooms. Records
 * are kept in memory and written as Gson JSON to SharedPreferences ("host" for the host user,
 * "cache" for the rest, keys "profile_<id>", "event_<id>", "chat_<id>", "like_<id>"). Without an
 * application context it works in memory only.
 */
public class DaoCore {
    private static final String TAG = "DaoCore";
    private static final String PREFS_HOST = "host";
    private static final String PREFS_CACHE = "cache";
    private static final String KEY_HOST = "host_user";

    private static final Gson gson = new Gson();
    /**
     * A ConcurrentHashMap, so the static methods can be called from several threads. It holds the
     * parsed objects themselves, so read returns the same instance each time, and a caller that
     * changes it changes what later reads see.
     */
    private static final Map<String, Object> memory = new ConcurrentHashMap<>();

    public static User getHostUser() {
        return read(PREFS_HOST, KEY_HOST, User.class);
    }

    public static void saveHostUser(User user) {
        write(PREFS_HOST, KEY_HOST, user);
    }

    public static Event getProfile(Long id) {
        return read(PREFS_CACHE, "profile_" + id, Event.class);
    }

    public static void saveProfile(Event profile) {
        if (profile != null) {
            write(PREFS_CACHE, "profile_" + profile.ID, profile);
            // A profile is also stored as an event, so getEvent finds it under the same id.
            saveEvent(profile);
        }
    }

    public static Event getEvent(Long id) {
        return read(PREFS_CACHE, "event_" + id, Event.class);
    }

    public static void saveEvent(Event event) {
        if (event != null) {
            write(PREFS_CACHE, "event_" + event.ID, event);
        }
    }

    public static Chat getChat(Long id) {
        return read(PREFS_CACHE, "chat_" + id, Chat.class);
    }

    public static void saveChat(Chat chat) {
        if (chat != null) {
            write(PREFS_CACHE, "chat_" + chat.ID, chat);
        }
    }

    public static Like getLike(Long id) {
        return read(PREFS_CACHE, "like_" + id, Like.class);
    }

    public static void saveLike(Like like) {
        if (like != null) {
            write(PREFS_CACHE, "like_" + like.ID, like);
        }
    }

    /**
     * Drops every cached profile, event, chat and room. The host user record stays (logout marks
     * it isCurrent 0 itself).
     */
    public static void clearCache() {
        // Removing while iterating is allowed on a ConcurrentHashMap key set. Only keys prefixed
        // cache/ are removed, so the host user stays in memory.
        for (String key : memory.keySet()) {
            if (key.startsWith(PREFS_CACHE + "/")) {
                memory.remove(key);
            }
        }
        SharedPreferences prefs = prefs(PREFS_CACHE);
        if (prefs != null) {
            prefs.edit().clear().apply();
        }
    }

    private static <T> T read(String file, String key, Class<T> type) {
        if (key == null) {
            return null;
        }
        Object value = memory.get(file + "/" + key);
        if (value == null) {
            SharedPreferences prefs = prefs(file);
            // Without an application context there is no file, so a memory miss then gives null.
            String json = prefs == null ? null : prefs.getString(key, null);
            if (json == null) {
                return null;
            }
            try {
                value = gson.fromJson(json, type);
            } catch (RuntimeException e) {
                CLog.e(TAG, "unreadable " + key + ": " + e.getMessage());
                return null;
            }
            memory.put(file + "/" + key, value);
        }
        return type.cast(value);
    }

    private static void write(String file, String key, Object value) {
        if (value == null) {
            return;
        }
        // Memory is updated first, so reads see the new value at once; apply writes the file
        // asynchronously.
        memory.put(file + "/" + key, value);
        SharedPreferences prefs = prefs(file);
        if (prefs != null) {
            prefs.edit().putString(key, gson.toJson(value)).apply();
        }
    }

    private static SharedPreferences prefs(String file) {
        Context context = ApplicationContext.getApplication();
        return context == null ? null : context.getSharedPreferences("dao_" + file, Context.MODE_PRIVATE);
    }
}
