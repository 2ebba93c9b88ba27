package com.garmeren.android.httpproxy.callback;

import android.text.TextUtils;

import com.garmeren.android.model.Chat;
import com.garmeren.android.model.Entry;
import com.garmeren.android.model.Event;
import com.garmeren.android.model.Like;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

/**
 * Result of EventProxy.command. The lists are never null and callers may change them; getAll()
 * is built from them on every call, and the sort methods sort them in place.
 */
public class CommandCallback extends BaseCallback {
    public List<Event> events = new ArrayList<>();
    public List<Chat> chats = new ArrayList<>();
    public List<Like> likes = new ArrayList<>();

    /**
     * Comments, photos, quizzes and geos of the reply; reachable through getAll() only.
     */
    private final List<Entry> others = new ArrayList<>();

    public void callback() {
    }

    public void addOtherEntries(List<? extends Entry> entries) {
        if (entries != null) {
            others.addAll(entries);
        }
    }

    /**
     * Events first, then rooms, chats and the other entries.
     */
    public List<Entry> getAll() {
        List<Entry> all = new ArrayList<>();
        if (events != null) {
            all.addAll(events);
        }
        if (likes != null) {
            all.addAll(likes);
        }
        if (chats != null) {
            all.addAll(chats);
        }
        all.addAll(others);
        return all;
    }

    /**
     * Sorts each list by title, case-insensitively, and gives entries without t_Spell their
     * title as the index letter source.
     */
    public void sortByTitle() {
        sortBy(false);
    }

    public void sortByAccountName() {
        sortBy(true);
    }

    private void sortBy(boolean byName) {
        sortList(events, byName);
        sortList(likes, byName);
        sortList(chats, byName);
    }

    private static void sortList(List<? extends Entry> list, final boolean byName) {
        if (list == null) {
            return;
        }
        for (Entry e : list) {
            if (TextUtils.isEmpty(e.t_Spell)) {
                String k = key(e, byName);
                e.t_Spell = TextUtils.isEmpty(k) ? "#" : k;
            }
        }
        Collections.sort(list, new Comparator<Entry>() {
            @Override
            public int compare(Entry lhs, Entry rhs) {
                return key(lhs, byName).compareToIgnoreCase(key(rhs, byName));
            }
        });
    }

    private static String key(Entry e, boolean byName) {
        String k = byName ? e.getAccountName() : e.getTitle();
        if (TextUtils.isEmpty(k)) {
            k = byName ? e.getTitle() : e.getAccountName();
        }
        return k == null ? "" : k.trim();
    }
}
