// Stand-in for the app's backend (not the real service): the /api/ operations, run over the in-memory data.
package stubserver;

import com.google.gson.*;

import java.io.UnsupportedEncodingException;
import java.lang.reflect.*;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.*;
import java.util.function.*;
import java.util.regex.*;
import java.util.stream.Collectors;

import stubserver.Models.*;

/**
 * The operations of the client/server contract. Each call runs under this object's lock. A failed
 * call throws {@link ApiError}, which the front door sends as {"ret":0,"error":message}; an
 * unknown id gives the error "99".
 */
final class Api {
    static final long EVENT_CHAT = 1037556L, EVENT_SHARE = 1470426L, EVENT_FAVORITE = 138529L, EVENT_ADD_FRIEND = 1801946L;
    /** Special events whose chats each account sees only for itself (its own, or addressed "to" it). */
    static final Set<Long> PERSONAL = new HashSet<>(Arrays.asList(EVENT_SHARE, EVENT_FAVORITE, EVENT_ADD_FRIEND));
    static final int ONE_TO_ONE = 64, GROUP = 65, TYPE_SHARE = 11, TYPE_QUIZ = 50, STARTUP_TEAM = 35, PROFILE = 2;
    private static final Set<Integer> JOINABLE = new HashSet<>(Arrays.asList(64, 65, 68, 69));
    /** Request keys that never name a model field. */
    private static final Set<String> CONTROL = new HashSet<>(Arrays.asList("id", "eventid", "tid", "gid", "aid", "pid",
            "tmp", "force", "fields", "pf", "to", "room", "geocode", "lasttime", "page", "count", "cmd", "parent", "followingid"));
    private static final Pattern CONDITION = Pattern.compile("^([A-Za-z_][A-Za-z_0-9]*)\\s*(>=|<=|!=|=|>|<)\\s*(.*)$");
    private static final Pattern LINK = Pattern.compile("^(event|room|chat)://(\\d+).*", Pattern.CASE_INSENSITIVE);

    static final class ApiError extends RuntimeException {
        private static final long serialVersionUID = 1L;
        ApiError(String message) { super(message); }
    }

    /** Request fields from the query string and the form body; keys lower-cased, values URL-decoded. */
    static final class Params {
        private final Map<String, List<String>> map = new LinkedHashMap<>();

        static Params ofQuery(String rawQuery) {
            Params p = new Params();
            p.parse(rawQuery);
            return p;
        }

        void parse(String form) {
            if (form == null) return;
            for (String pair : form.split("&")) {
                int eq = pair.indexOf('=');
                String k = decode(eq < 0 ? pair : pair.substring(0, eq)).toLowerCase();
                if (!k.isEmpty()) map.computeIfAbsent(k, key -> new ArrayList<>()).add(eq < 0 ? "" : decode(pair.substring(eq + 1)));
            }
        }

        Set<String> keys() { return map.keySet(); }
        List<String> all(String key) { return map.getOrDefault(key, Collections.<String>emptyList()); }
        String get(String key) { return get(key, null); }
        String get(String key, String def) { return map.containsKey(key) ? map.get(key).get(0) : def; }

        Long getLong(String key) {
            String v = get(key);
            if (v == null || v.trim().isEmpty() || v.equals("null")) return null;
            try {
                return Long.parseLong(v.trim());
            } catch (NumberFormatException e) {
                throw new ApiError("Bad value for " + key + ": " + v);
            }
        }

        long reqLong(String key) {
            Long v = getLong(key);
            if (v == null) throw new ApiError("Missing " + key);
            return v;
        }

        Integer getInt(String key) {
            Long v = getLong(key);
            return v == null ? null : v.intValue();
        }

        static String decode(String s) {
            try {
                return URLDecoder.decode(s, "UTF-8");
            } catch (UnsupportedEncodingException | IllegalArgumentException e) {
                return s;
            }
        }
    }

    /** A reply body; put/tap add members to an object body and chain. */
    static final class Reply {
        final JsonElement body;

        Reply(JsonElement body) { this.body = body; }

        Reply put(String key, JsonElement value) {
            body.getAsJsonObject().add(key, value);
            return this;
        }

        Reply tap(String key, Object value) {
            if (value instanceof Number) body.getAsJsonObject().addProperty(key, (Number) value);
            else body.getAsJsonObject().addProperty(key, (String) value);
            return this;
        }
    }

    /** Writes records without their {@link Models.Internal} fields; reads the seed with them. */
    private final Gson gson = new GsonBuilder().addSerializationExclusionStrategy(new ExclusionStrategy() {
        @Override public boolean shouldSkipField(FieldAttributes f) { return f.getAnnotation(Models.Internal.class) != null; }
        @Override public boolean shouldSkipClass(Class<?> c) { return false; }
    }).create();

    private final Map<Long, Account> accounts = new LinkedHashMap<>();
    private final Map<Long, Event> events = new LinkedHashMap<>();
    private final Map<Long, Chat> chats = new LinkedHashMap<>();
    private final Map<Long, Comment> comments = new LinkedHashMap<>();
    private final Map<Long, Like> likes = new LinkedHashMap<>();
    /** Account id to the ids of the events it follows. */
    private final Map<Long, Set<Long>> follows = new HashMap<>();
    private final Map<String, Upload> uploads = new HashMap<>();
    private final List<JsonObject> purchases = new ArrayList<>();
    private final JsonObject consumers;
    private final JsonArray satSubjects, satStats;
    private long nextId = 10001;

    /** Loads the seed (JSON with a leading comment line, read leniently). */
    Api(String seedJson) {
        JsonObject seed = gson.fromJson(seedJson, JsonObject.class);
        for (Account a : gson.fromJson(seed.get("accounts"), Account[].class)) accounts.put(a.ID, a);
        for (Event e : gson.fromJson(seed.get("events"), Event[].class)) events.put(e.ID, e);
        for (Chat c : gson.fromJson(seed.get("chats"), Chat[].class)) chats.put(c.ID, c);
        for (Comment c : gson.fromJson(seed.get("comments"), Comment[].class)) comments.put(c.ID, c);
        for (Like l : gson.fromJson(seed.get("likes"), Like[].class)) likes.put(l.ID, l);
        seed.getAsJsonObject("follows").entrySet().forEach(f -> follows.put(Long.valueOf(f.getKey()),
                new HashSet<>(Arrays.asList(gson.fromJson(f.getValue(), Long[].class)))));
        events.values().stream().filter(e -> e.ModifyTime == 0).forEach(e -> e.ModifyTime = e.CreateTime);
        chats.values().stream().filter(c -> c.ModifyTime == 0).forEach(c -> c.ModifyTime = c.TakenTime = c.CreateTime);
        seed.getAsJsonObject("uploads").entrySet().forEach(u -> uploads.put(u.getKey(),
                new Upload(u.getValue().getAsString().getBytes(StandardCharsets.UTF_8), "application/octet-stream")));
        consumers = seed.getAsJsonObject("oauthConsumers");
        satSubjects = seed.getAsJsonArray("satSubjects");
        satStats = seed.getAsJsonArray("satStats");
    }

    /** Runs one operation; null means there is no such operation. */
    synchronized Reply handle(String op, Params p, String host) {
        long me = caller(p);
        switch (op) {
            case "ping": return ok().tap("time", System.currentTimeMillis());
            case "user/login": return login(p);
            case "user/profile": return userProfile(p, me);
            case "user/follow": return follow(p, me);
            case "user/password": return password(p, need(me));
            case "event/get": return ok().put("event", eventJson(event(p.reqLong("id")), me));
            case "event/list": return ok().put("events", toJson(eventList(p, me), e -> eventJson(e, me)));
            case "event/command": return withLists(command(p, me));
            case "event/save": return eventSave(p, me);
            case "event/forward": return chatReply(share(need(me), event(p.reqLong("target")).ID, 0, p.reqLong("id"), p.getInt("type"), true));
            case "event/share": return shareToFriend(p, need(me));
            case "item/delete": return deleteItem(p, need(me));
            case "chat/get": return chatReply(readable(find(chats, p.reqLong("id")), me));
            case "chat/save": return chatSave(p, need(me));
            case "chat/list": // chats of "eventid" (an event or a room), paged
            case "like/serverchats": return ok().put("chats", chatsJson(slice(contentChats(p.getLong("eventid") != null
                    ? p.reqLong("eventid") : p.reqLong("followid"), me), p)));
            case "chat/share": return chatShare(p, need(me));
            case "comment/list": return commentList(p);
            case "comment/send": return commentSend(p, need(me));
            case "comment/delete": return commentDelete(p, need(me));
            case "like/get": return likeGet(p, me);
            case "like/save": return likeSave(p, need(me));
            case "like/members": return likeMembers(p);
            case "like/chats": return likeChats(p, me);
            case "push/token": return pushToken(p, need(me));
            case "purchase": return purchase(p, need(me));
            case "profile/analyze": return analyze(need(me), host);
            case "sat/search": return satSearch(p);
            case "sat/stats": return satStats(p);
            default: return null;
        }
    }

    /** The caller is the account in "aid" (0: anonymous); when two are sent, the one equal to "gid". */
    private long caller(Params p) {
        String pick = null;
        for (String a : p.all("aid")) { if (pick == null || a.equals(p.get("gid"))) pick = a; }
        long id = pick != null && pick.trim().matches("\\d+") ? Long.parseLong(pick.trim()) : 0;
        return accounts.containsKey(id) ? id : 0;
    }

    // ---------------------------------------------------------------- accounts

    private Reply login(Params p) {
        String openid = p.get("openid", "").trim();
        Account a;
        if (!openid.isEmpty()) { // a login plugin's identity: find or create, no password
            a = byEmail(openid);
            if (a == null) a = createAccount(openid, p.get("nickname", ""), p.getInt("type"));
        } else {
            String email = p.get("email", "").trim(), password = p.get("password", "");
            a = email.isEmpty() ? null : byEmail(email);
            if (a == null || password.isEmpty() || !password.equals(a.Password)) throw new ApiError("Wrong e-mail or password");
        }
        return ok().put("user", gson.toJsonTree(a)).tap("gid", a.ID).tap("aid", a.ID).tap("pid", a.ProfileID)
                .put("event", eventJson(events.get(a.ProfileID), a.ID));
    }

    /** user/password: the caller's new "password", given the current one as "oldpassword". */
    private Reply password(Params p, long me) {
        Account a = accounts.get(me);
        String password = p.get("password", "");
        if (!p.get("oldpassword", "").equals(a.Password)) throw new ApiError("Wrong password");
        if (password.isEmpty()) throw new ApiError("Empty password");
        a.Password = password;
        return ok();
    }

    private Account createAccount(String email, String nickname, Integer type) {
        String[] parts = nickname.trim().split("\\s+", 2);
        boolean lastFirst = type != null && type == 11; // Toolots sends "lastname firstname"
        Account a = new Account();
        a.ID = nextId++;
        a.UserID = email;
        a.FirstName = lastFirst ? (parts.length > 1 ? parts[1] : "") : parts[0];
        a.LastName = lastFirst ? parts[0] : (parts.length > 1 ? parts[1] : "");
        a.CreateTime = System.currentTimeMillis();
        Event profile = new Event();
        profile.ID = a.ProfileID = nextId++;
        profile.Type = PROFILE;
        profile.AccountID = a.ID;
        profile.CreateTime = profile.ModifyTime = a.CreateTime;
        syncNames(profile, a);
        accounts.put(a.ID, a);
        events.put(profile.ID, profile);
        return a;
    }

    private Account byEmail(String email) {
        return accounts.values().stream().filter(a -> email.equalsIgnoreCase(a.UserID)).findFirst().orElse(null);
    }

    private static void syncNames(Event profile, Account a) {
        profile.FirstName = a.FirstName;
        profile.LastName = a.LastName;
        profile.DeviceName = (a.FirstName + " " + a.LastName).trim();
    }

    /** The profile of account "uid", else of "aid" (of the other "aid" when the caller's is sent too). */
    private Reply userProfile(Params p, long me) {
        Long target = p.getLong("uid");
        for (String a : p.all("aid")) {
            if (target == null && a.trim().matches("\\d+") && Long.parseLong(a.trim()) != me) target = Long.valueOf(a.trim());
        }
        Account a = accounts.get(target == null ? me : target);
        if (a == null) throw new ApiError("99");
        return ok().put("event", eventJson(event(a.ProfileID), me));
    }

    private Reply follow(Params p, long me) {
        Event e = event(p.reqLong("id"));
        String f = p.get("follow", "1");
        if (f.equals("1") || f.equalsIgnoreCase("true")) followsOf(need(me)).add(e.ID);
        else followsOf(need(me)).remove(e.ID);
        return ok().put("event", eventJson(e, me));
    }

    private Set<Long> followsOf(long account) { return follows.computeIfAbsent(account, k -> new HashSet<>()); }

    private Reply pushToken(Params p, long me) {
        String token = p.get("token", "");
        accounts.get(me).PushToken = token.isEmpty() ? null : token;
        return ok();
    }

    /** Records a purchase once per transaction id. */
    private Reply purchase(Params p, long me) {
        String product = p.get("productid", ""), trans = p.get("transid", "");
        if (product.isEmpty()) throw new ApiError("Missing productid");
        for (JsonObject old : purchases) {
            if (!trans.isEmpty() && old.get("transid").getAsString().equals(trans)) return ok().put("purchase", old);
        }
        JsonObject rec = new Reply(new JsonObject()).tap("ID", nextId++).tap("AccountID", me).tap("productid", product)
                .tap("qty", p.getInt("qty") == null ? 1 : p.getInt("qty")).tap("transid", trans)
                .tap("agent", p.getInt("agent") == null ? 0 : p.getInt("agent")).tap("CreateTime", System.currentTimeMillis()).body.getAsJsonObject();
        purchases.add(rec);
        return ok().put("purchase", rec);
    }

    /** Takes the uploaded avatar "profile/<account>" as the profile's photo. */
    private Reply analyze(long me, String host) {
        String key = "profile/" + me;
        if (!uploads.containsKey(key)) throw new ApiError("No profile photo uploaded");
        Event profile = event(accounts.get(me).ProfileID);
        profile.HostPhotoUrl = "http://" + host + "/upload/" + key;
        profile.ModifyTime = System.currentTimeMillis();
        return ok().put("event", eventJson(profile, me));
    }

    synchronized Account checkPassword(String email, String password) {
        Account a = email == null ? null : byEmail(email.trim());
        return a != null && password != null && !password.isEmpty() && password.equals(a.Password) ? a : null;
    }

    synchronized JsonElement oauthMe(long account) {
        Account a = accounts.get(account);
        return new Reply(new JsonObject()).tap("email", a.UserID).tap("firstname", a.FirstName).tap("lastname", a.LastName).body;
    }

    synchronized boolean isConsumer(String key) { return key != null && consumers.has(key); }
    synchronized void putUpload(String key, Upload upload) { uploads.put(key, upload); }
    synchronized Upload getUpload(String key) { return uploads.get(key); }

    // ---------------------------------------------------------------- events

    /**
     * "&lt;menu&gt;.&lt;n&gt;": the menu's first n children; "lat,lng@map": placed events, nearest first;
     * "@domain": the teams of that e-mail domain (a signed-in caller joins them); "&lt;profile id&gt;": the
     * teams of that profile, with type 8 also the teams of its account's e-mail domain.
     */
    private List<Event> eventList(Params p, long me) {
        String key = p.get("key", "").trim();
        Matcher menu = Pattern.compile("^(\\d+)\\.(\\d+)$").matcher(key);
        if (menu.matches()) {
            long id = event(Long.parseLong(menu.group(1))).ID;
            return events.values().stream().filter(e -> e.Parent == id).limit(Long.parseLong(menu.group(2))).collect(Collectors.toList());
        } else if (key.endsWith("@map")) {
            double[] at = geo(key.substring(0, key.length() - 4));
            if (at == null) throw new ApiError("Bad location " + key);
            return events.values().stream().filter(e -> (e.Lat != 0 || e.Log != 0) && e.Type != PROFILE)
                    .sorted((a, b) -> Double.compare(distance(a, at), distance(b, at))).limit(20).collect(Collectors.toList());
        } else if (key.startsWith("@")) {
            List<Event> teams = domainTeams(key.substring(1));
            if (me != 0) teams.forEach(t -> addMember(t, accounts.get(me).ProfileID));
            return teams;
        } else if (key.matches("\\d+")) {
            Event profile = event(Long.parseLong(key));
            List<Event> teams = where(events.values(), e -> e.Members.contains(profile.ID));
            Account a = accounts.get(profile.AccountID);
            if (p.getInt("type") != null && p.getInt("type") == 8 && a != null && a.UserID != null && a.UserID.contains("@")) {
                domainTeams(a.UserID.substring(a.UserID.indexOf('@') + 1)).stream().filter(t -> !teams.contains(t)).forEach(teams::add);
            }
            return teams;
        }
        throw new ApiError("Unknown list key " + key);
    }

    private List<Event> domainTeams(String domain) {
        return where(events.values(), e -> e.StartUp == STARTUP_TEAM && domain.equalsIgnoreCase(transferInfo(e, "domain")));
    }

    /** With "id": update that event (a profile only by its owner); without: create one under "eventid". */
    private Reply eventSave(Params p, long me) {
        need(me);
        Long id = p.getLong("id");
        Event e;
        if (id != null) {
            e = event(id);
            if (e.Type == PROFILE && e.AccountID != me) throw new ApiError("Not allowed");
        } else {
            e = new Event();
            e.ID = nextId++;
            e.AccountID = me;
            e.CreateTime = System.currentTimeMillis();
            Long parent = p.getLong("eventid") != null ? p.getLong("eventid") : p.getLong("parent");
            e.Parent = parent == null ? 0 : event(parent).ID;
        }
        apply(e, p, "ID", "AccountID", "CreateTime");
        place(e, p);
        events.put(e.ID, e);
        if (id == null && e.StartUp == STARTUP_TEAM) addMember(e, accounts.get(me).ProfileID);
        Account owner = accounts.get(e.AccountID);
        if (e.Type == PROFILE && owner != null && owner.ProfileID.equals(e.ID)) {
            owner.FirstName = e.FirstName == null ? "" : e.FirstName;
            owner.LastName = e.LastName == null ? "" : e.LastName;
            if (p.get("devicename") == null) syncNames(e, owner);
        }
        e.ModifyTime = System.currentTimeMillis();
        return ok().put("event", eventJson(e, me));
    }

    /** type 6: a chat (its author or the channel owner); type 0/1: an event (its owner, not a profile). */
    private Reply deleteItem(Params p, long me) {
        long id = p.reqLong("id");
        int type = p.getInt("type") == null ? 6 : p.getInt("type");
        if (type == 6) {
            Chat c = find(chats, id);
            Event in = events.get(c.FollowingID);
            if (c.AccountID != me && (in == null || in.AccountID != me)) throw new ApiError("Not allowed");
            chats.remove(id);
            comments.values().removeIf(m -> m.Type == 6 && m.TargetID == id);
        } else if (type == 0 || type == 1) {
            Event e = event(id);
            if (e.AccountID != me || e.Type == PROFILE) throw new ApiError("Not allowed");
            events.remove(id);
        } else {
            throw new ApiError("Unsupported item type " + type);
        }
        return ok();
    }

    // ---------------------------------------------------------------- commands

    private Reply command(Params p, long me) {
        long id = p.reqLong("id");
        String cmd = p.get("cmd", ":").trim();
        if (cmd.matches(":\\s+\\d.*")) cmd = ":+" + cmd.substring(1).trim().replaceAll("\\s+", "+"); // "+" sent unencoded
        if (!cmd.startsWith(":")) throw new ApiError("Bad command " + cmd);
        String arg = cmd.substring(1);
        if (arg.equals("!")) {
            return ok();
        } else if (arg.startsWith("?@")) {
            return ok().put("likes", likesJson(Collections.singletonList(oneToOne(id, need(me), parseId(arg.substring(2)))), me));
        } else if (arg.startsWith("@@")) {
            return filtered(id, arg.substring(2), p, me);
        } else if (arg.equals("@")) {
            Long profile = me == 0 ? -1L : accounts.get(me).ProfileID;
            return page(p, me, where(events.values(), e -> (me != 0 && e.AccountID == me) || e.Members.contains(profile)), none(), none());
        } else if (arg.startsWith("@")) {
            long account = parseId(arg.substring(1));
            return page(p, me, none(), where(chats.values(), c -> c.AccountID == account && canRead(c, me)), none());
        } else if (arg.startsWith("+")) {
            return join(id, arg.substring(1), need(me));
        } else if (arg.startsWith("-")) {
            return leave(id, parseId(arg.substring(1)), need(me));
        }
        return list(id, arg, p, me);
    }

    /**
     * ":" (and ":&lt;keyword&gt;"): child events (a team's member profiles), chats and rooms of event id;
     * on 1037556 the caller's rooms; on a room id its chats.
     */
    private Reply list(long id, String keyword, Params p, long me) {
        List<Event> evs = none();
        List<Like> lks = none();
        if (!likes.containsKey(id)) {
            Event e = event(id);
            evs = e.StartUp == STARTUP_TEAM ? members(e) : where(events.values(), child -> child.Parent == id);
            lks = where(likes.values(), l -> id == EVENT_CHAT ? me != 0 && l.Members.contains(me) : l.FollowingID == id);
        }
        List<Chat> chs = contentChats(id, me);
        if (!keyword.isEmpty()) {
            evs.removeIf(e -> !contains(keyword, e.DeviceName, e.Description, e.FirstName, e.LastName));
            chs.removeIf(c -> !contains(keyword, c.Title, c.Message, c.ExtraInfo));
            lks.removeIf(l -> !contains(keyword, l.Title));
        }
        return page(p, me, evs, chs, lks);
    }

    /** The chats the caller may see in event id (channel chats only) or in room id. */
    private List<Chat> contentChats(long id, long me) {
        Like room = likes.get(id);
        if (room != null && room.Type == ONE_TO_ONE && !room.Members.contains(me)) throw new ApiError("Not a member");
        if (room == null) event(id);
        return where(chats.values(), c -> room != null ? c.Room == id : c.FollowingID == id && c.Room == 0 && canRead(c, me));
    }

    /** ":@@chat://ID?q=F=v AND F&gt;=v[&amp;r=..]" or ":@@event://ID?q=..." (ID 0: everywhere; no scheme: events of id). */
    private Reply filtered(long id, String query, Params p, long me) {
        query = query.replaceFirst("(&\\w+=[^&\\s]*)+$", ""); // the URL's own parameters after the conditions ("&r=1")
        Matcher m = Pattern.compile("^(chat|event)://(\\d*)(?:\\?q=)?(.*)$", Pattern.CASE_INSENSITIVE).matcher(query.trim());
        boolean chat = m.matches() && m.group(1).equalsIgnoreCase("chat");
        long scope = !m.matches() ? id : m.group(2).isEmpty() ? 0 : Long.parseLong(m.group(2));
        List<String[]> conds = new ArrayList<>();
        for (String c : (m.matches() ? m.group(3) : query).split("(?i)\\s+AND\\s+")) {
            Matcher cm = CONDITION.matcher(c.trim());
            if (c.trim().isEmpty()) continue;
            if (!cm.matches()) throw new ApiError("Bad condition " + c);
            conds.add(new String[]{cm.group(1), cm.group(2), cm.group(3).trim().replaceAll("^'(.*)'$", "$1")});
        }
        if (chat) {
            return page(p, me, none(), where(chats.values(), c -> (scope == 0 || c.FollowingID == scope) && c.Room == 0
                    && canRead(c, me) && matches(c, conds)), none());
        }
        return page(p, me, where(events.values(), e -> (scope == 0 || e.Parent == scope) && matches(e, conds)), none(), none());
    }

    /** Conditions [field, operator, value] on the record's model fields, numbers compared as numbers. */
    private static boolean matches(Object item, List<String[]> conds) {
        for (String[] c : conds) {
            Field f = field(item.getClass(), c[0]);
            if (f == null) throw new ApiError("Unknown field " + c[0]);
            Object v = access(f, item);
            int cmp;
            try {
                cmp = v instanceof Number ? Double.compare(((Number) v).doubleValue(), Double.parseDouble(c[2]))
                        : String.valueOf(v == null ? "" : v).compareToIgnoreCase(c[2]);
            } catch (NumberFormatException e) {
                throw new ApiError("Bad value for " + c[0] + ": " + c[2]);
            }
            boolean ok = c[1].equals("=") ? cmp == 0 : c[1].equals("!=") ? cmp != 0 : c[1].equals(">=") ? cmp >= 0
                    : c[1].equals("<=") ? cmp <= 0 : c[1].equals(">") ? cmp > 0 : cmp < 0;
            if (!ok) return false;
        }
        return true;
    }

    /**
     * ":+&lt;room&gt;[+@uid|@uid|]": the caller (and those accounts) join the room -&gt; likes;
     * ":+&lt;profile&gt;": that profile joins team id -&gt; events = members; ":+&lt;event&gt;": the caller joins it.
     */
    private Reply join(long id, String arg, long me) {
        Matcher m = Pattern.compile("^(\\d+)(?:\\+(.*))?$").matcher(arg);
        if (!m.matches()) throw new ApiError("Bad command :+" + arg);
        long target = Long.parseLong(m.group(1));
        Like room = likes.get(target);
        if (room != null) {
            if (room.Type == ONE_TO_ONE && !room.Members.contains(me)) throw new ApiError("Not a member");
            List<Long> add = new ArrayList<>(Collections.singletonList(me));
            for (String u : (m.group(2) == null ? "" : m.group(2)).split("\\|")) {
                if (u.trim().isEmpty()) continue;
                long account = parseId(u.trim().replaceFirst("^@", ""));
                if (!accounts.containsKey(account)) throw new ApiError("Unknown account " + account);
                add.add(account);
            }
            add.stream().filter(a -> !room.Members.contains(a)).forEach(room.Members::add);
            return ok().put("likes", likesJson(Collections.singletonList(room), me));
        }
        Event e = event(target);
        if (e.Type == PROFILE) {
            Event team = event(id);
            addMember(team, e.ID);
            return ok().put("events", toJson(members(team), ev -> eventJson(ev, me)));
        }
        addMember(e, accounts.get(me).ProfileID);
        return ok().put("events", toJson(Collections.singletonList(e), ev -> eventJson(ev, me)));
    }

    /** ":-&lt;profile or account&gt;": that member leaves room or event id (oneself, or anyone by the owner). */
    private Reply leave(long id, long who, long me) {
        Event profile = events.get(who);
        Account a = accounts.get(profile != null && profile.Type == PROFILE ? profile.AccountID : who);
        if (a == null) throw new ApiError("99");
        Like room = likes.get(id);
        long owner = room != null ? room.AccountID : event(id).AccountID;
        if (a.ID != me && owner != me) throw new ApiError("Not allowed");
        if (room != null) {
            room.Members.remove(a.ID);
            return ok().put("likes", likesJson(Collections.singletonList(room), me));
        }
        Event e = event(id);
        e.Members.remove(a.ProfileID);
        followsOf(a.ID).remove(id);
        return ok().put("events", toJson(members(e), ev -> eventJson(ev, me)));
    }

    private static void addMember(Event team, Long profileId) {
        if (!team.Members.contains(profileId)) team.Members.add(profileId);
    }

    private List<Event> members(Event team) {
        return team.Members.stream().filter(events::containsKey).map(events::get).collect(Collectors.toList());
    }

    // ---------------------------------------------------------------- rooms

    /** ":?@&lt;acct&gt;": the 1:1 room (Type 64) of the caller and acct under event id, made on first use. */
    private Like oneToOne(long id, long me, long other) {
        if (!accounts.containsKey(other) || other == me) throw new ApiError("Unknown account " + other);
        for (Like l : likes.values()) {
            if (l.Type == ONE_TO_ONE && l.FollowingID == id && l.Members.size() == 2 && l.Members.contains(me) && l.Members.contains(other)) {
                return l;
            }
        }
        Like l = newRoom(id, me, ONE_TO_ONE);
        l.Title = name(me) + ", " + name(other);
        l.Members.add(other);
        return l;
    }

    private Like newRoom(long following, long owner, int type) {
        Like l = new Like();
        l.ID = nextId++;
        l.FollowingID = event(following).ID;
        l.AccountID = owner;
        l.Type = type;
        l.CreateTime = System.currentTimeMillis();
        l.Members.add(owner);
        likes.put(l.ID, l);
        return l;
    }

    /** A room; cmd ":+" joins it first. */
    private Reply likeGet(Params p, long me) {
        Like l = find(likes, p.reqLong("id"));
        if (":+".equals(p.get("cmd"))) join(l.FollowingID, String.valueOf(l.ID), need(me));
        if (l.Type == ONE_TO_ONE && !l.Members.contains(me)) throw new ApiError("Not a member");
        return ok().put("like", likeJson(l, me));
    }

    /** With "id": update the room (members or owner); without: a new room (Type 65 unless given) under "eventid". */
    private Reply likeSave(Params p, long me) {
        Long id = p.getLong("id");
        Like l;
        if (id != null) {
            l = find(likes, id);
            if (!l.Members.contains(me) && l.AccountID != me) throw new ApiError("Not allowed");
        } else {
            l = newRoom(p.getLong("eventid") == null ? EVENT_CHAT : p.getLong("eventid"), me, GROUP);
        }
        apply(l, p, "ID", "FollowingID", "AccountID", "OriginalID");
        Matcher link = LINK.matcher(p.get("address", ""));
        if (p.getLong("referenceid") != null) l.FromID = p.getLong("referenceid");
        if (link.matches()) l.FromID = Long.parseLong(link.group(2));
        return ok().put("like", likeJson(l, me));
    }

    /** Members of room id (or of team event id) as comments: AccountID and names. */
    private Reply likeMembers(Params p) {
        long id = p.reqLong("id");
        Like room = likes.get(id);
        List<Long> ids = room != null ? room.Members : members(event(id)).stream().map(e -> e.AccountID).collect(Collectors.toList());
        return ok().put("comments", toJson(ids, a -> {
            Comment c = new Comment();
            c.ID = c.AccountID = a;
            c.FollowingID = room != null ? room.FollowingID : id;
            c.TargetID = id;
            return commentJson(c);
        }));
    }

    /** The chats of room id; "a" is the page size, "b" the offset. */
    private Reply likeChats(Params p, long me) {
        long id = find(likes, p.reqLong("id")).ID;
        int count = p.getInt("a") == null ? 20 : p.getInt("a"), from = p.getInt("b") == null ? 0 : p.getInt("b");
        return ok().put("chats", chatsJson(slice(contentChats(id, me), c -> c.CreateTime, null, from + 1, count)));
    }

    // ---------------------------------------------------------------- chats

    /**
     * A quiz vote (id, eventid, type 50, pf n) counts option n; with "id" the chat is updated; else a
     * new chat goes to "eventid" (or room "room", or eventid naming a room).
     */
    private Reply chatSave(Params p, long me) {
        Long id = p.getLong("id"), eventId = p.getLong("eventid");
        Chat c;
        if (id != null && eventId != null && p.getInt("type") != null && p.getInt("type") == TYPE_QUIZ && p.get("pf") != null) {
            c = find(chats, id);
            switch (p.getInt("pf")) {
                case 1: c.VoteNumber++; break;
                case 2: c.ShareCount++; break;
                case 3: c.LiveCount++; break;
                case 4: c.TimeCount++; break;
                default: throw new ApiError("Bad option " + p.get("pf"));
            }
            return chatReply(c);
        }
        if (id != null) {
            c = find(chats, id);
            if (c.AccountID != me) throw new ApiError("Not allowed");
        } else {
            if (eventId == null) throw new ApiError("Missing eventid");
            c = new Chat();
            c.ID = nextId++;
            c.AccountID = me;
            c.Type = 1;
            Like room = likes.get(p.getLong("room") != null ? p.getLong("room") : eventId);
            if (room != null && !room.Members.contains(me)) throw new ApiError("Not a member");
            c.Room = room != null ? room.ID : 0;
            c.FollowingID = room != null ? room.FollowingID : event(eventId).ID;
            c.To = p.getLong("to") == null ? 0 : p.getLong("to");
            c.CreateTime = System.currentTimeMillis();
        }
        apply(c, p, "ID", "AccountID", "CreateTime", "FollowingID");
        // A new quiz names its channel as ReferenceID (the pair screen's channel), as the seed's do.
        if (id == null && c.Type == TYPE_QUIZ && p.get("referenceid") == null) c.ReferenceID = c.FollowingID;
        place(c, p);
        chats.put(c.ID, c);
        c.TakenTime = c.TakenTime == 0 ? c.CreateTime : c.TakenTime;
        c.ModifyTime = System.currentTimeMillis();
        return chatReply(c);
    }

    /** chat/share: a share item (Type 11) in "eventid" linking event or chat "referenceid" (type 6: a chat). */
    private Reply chatShare(Params p, long me) {
        Chat c = share(me, event(p.reqLong("eventid")).ID, 0, p.reqLong("referenceid"), p.getInt("type"), false);
        c.Title = p.get("title", c.Title);
        c.Message = p.get("message", c.Message);
        return chatReply(c);
    }

    /** event/share: event "id" to event |to| when to is negative, else into the 1:1 room with account "to". */
    private Reply shareToFriend(Params p, long me) {
        long to = p.reqLong("to");
        if (to < 0) return chatReply(share(me, event(-to).ID, 0, p.reqLong("id"), 0, true));
        Like room = oneToOne(EVENT_CHAT, me, to);
        return chatReply(share(me, room.FollowingID, room.ID, p.reqLong("id"), 0, false));
    }

    /** A share item (Type 11, SubType 0 event link / 6 chat link) in target; with once, one per account. */
    private Chat share(long me, long target, long room, long ref, Integer refType, boolean once) {
        Chat refChat = chats.get(ref);
        Event refEvent = events.get(ref);
        if (refChat == null && refEvent == null) throw new ApiError("99");
        boolean isChat = refChat != null && (refEvent == null || (refType != null && refType == 6));
        int subType = isChat ? 6 : 0;
        for (Chat old : chats.values()) {
            if (once && old.FollowingID == target && old.Room == room && old.AccountID == me && old.Type == TYPE_SHARE
                    && old.ReferenceID == ref && old.SubType == subType) {
                return old;
            }
        }
        Chat c = new Chat();
        c.ID = nextId++;
        c.FollowingID = target;
        c.Room = room;
        c.AccountID = me;
        c.Type = TYPE_SHARE;
        c.SubType = subType;
        c.ReferenceID = ref;
        c.Title = isChat ? refChat.Title : refEvent.DeviceName;
        c.Message = isChat ? refChat.Message : refEvent.Description;
        c.FileUrl = isChat ? refChat.FileUrl : refEvent.CoverUrl;
        c.CreateTime = c.ModifyTime = c.TakenTime = System.currentTimeMillis();
        chats.put(c.ID, c);
        return c;
    }

    private boolean canRead(Chat c, long me) {
        Like room = likes.get(c.Room);
        if (c.Room != 0) return room == null || room.Type != ONE_TO_ONE || room.Members.contains(me);
        return !PERSONAL.contains(c.FollowingID) || (me != 0 && (c.AccountID == me || c.To == me));
    }

    private Chat readable(Chat c, long me) {
        if (!canRead(c, me)) throw new ApiError("Not a member");
        return c;
    }

    private Reply chatReply(Chat c) {
        List<Comment> list = where(comments.values(), m -> m.Type == 6 && m.TargetID.equals(c.ID));
        return ok().put("chat", chatJson(c)).put("comments", toJson(slice(list, m -> m.CreateTime, null, null, 1000), this::commentJson));
    }

    // ---------------------------------------------------------------- comments

    /** Filters: id FollowingID (when no tid), tid TargetID, type, commenttype, and any other Comment field by name. */
    private Reply commentList(Params p) {
        Long fid = p.getLong("id"), tid = p.getLong("tid");
        List<String[]> conds = new ArrayList<>();
        for (String k : p.keys()) {
            if (!CONTROL.contains(k) && field(Comment.class, k) != null) conds.add(new String[]{k, "=", p.get(k)});
        }
        List<Comment> list = where(comments.values(), c -> (tid == null || c.TargetID.equals(tid))
                && (tid != null || fid == null || c.FollowingID.equals(fid)) && matches(c, conds));
        return ok().put("comments", toJson(slice(list, c -> c.CreateTime, p.getLong("lasttime"), p.getInt("page"), p.getInt("count")),
                this::commentJson));
    }

    /** A comment on "tid" (default: id) of type 6 (chat) or 1 (event). */
    private Reply commentSend(Params p, long me) {
        long fid = p.reqLong("id"), tid = p.getLong("tid") == null ? fid : p.getLong("tid");
        int type = p.getInt("type") != null ? p.getInt("type") : chats.containsKey(tid) ? 6 : 1;
        if (type == 6) find(chats, tid);
        else if (type == 1) event(tid);
        else if (!events.containsKey(tid) && !chats.containsKey(tid) && !likes.containsKey(tid)) throw new ApiError("99");
        Comment c = new Comment();
        apply(c, p, "ID", "AccountID", "CreateTime", "FollowingID", "TargetID", "Type");
        c.ID = nextId++;
        c.FollowingID = fid;
        c.TargetID = tid;
        c.Type = type;
        c.AccountID = me;
        c.CreateTime = System.currentTimeMillis();
        place(c, p);
        comments.put(c.ID, c);
        return ok().put("comment", commentJson(c));
    }

    /** Deletes comment "cid" (its author, or the owner of the chat or event it is on). */
    private Reply commentDelete(Params p, long me) {
        Comment c = comments.get(p.reqLong("cid"));
        if (c == null) throw new ApiError("99");
        Chat chat = c.Type == 6 ? chats.get(c.TargetID) : null;
        Event event = events.get(c.Type == 6 ? c.FollowingID : c.TargetID);
        if (c.AccountID != me && (chat == null || chat.AccountID != me) && (event == null || event.AccountID != me)) {
            throw new ApiError("Not allowed");
        }
        comments.remove(c.ID);
        return ok();
    }

    // ---------------------------------------------------------------- SAT (raw bodies, no envelope)

    private Reply satSearch(Params p) {
        String title = p.get("title", "").trim().toLowerCase();
        JsonArray out = new JsonArray();
        satSubjects.forEach(s -> {
            if (title.isEmpty() || s.getAsJsonObject().get("item_id").getAsString().equals(title) || s.toString().toLowerCase().contains(title)) out.add(s);
        });
        return new Reply(out);
    }

    private Reply satStats(Params p) {
        String item = p.get("itemid", "").trim();
        for (JsonElement s : satStats) { if (s.getAsJsonObject().get("itemId").getAsString().equals(item)) return new Reply(s); }
        return new Reply(new JsonObject()).tap("error", "No statistics for item " + item);
    }

    // ---------------------------------------------------------------- replies

    static Reply ok() { return new Reply(new JsonObject()).tap("ret", 1).put("error", JsonNull.INSTANCE); }

    /** A command reply always carries the three lists. */
    private static Reply withLists(Reply r) {
        for (String key : new String[]{"events", "chats", "likes"}) {
            if (!r.body.getAsJsonObject().has(key)) r.put(key, new JsonArray());
        }
        return r;
    }

    /** events, chats and likes together, newest first by the time the app pages by (ModifyTime), then paged by {@link #slice}. */
    private Reply page(Params p, long me, List<Event> evs, List<Chat> chs, List<Like> lks) {
        List<Object> all = new ArrayList<>(evs);
        all.addAll(chs);
        all.addAll(lks);
        List<Object> items = slice(all, o -> o instanceof Event ? ((Event) o).ModifyTime
                : o instanceof Chat ? ((Chat) o).ModifyTime : ((Like) o).CreateTime, p.getLong("lasttime"), p.getInt("page"), p.getInt("count"));
        return ok().put("events", toJson(where(items, o -> o instanceof Event), o -> eventJson((Event) o, me)))
                .put("chats", toJson(where(items, o -> o instanceof Chat), o -> chatJson((Chat) o)))
                .put("likes", toJson(where(items, o -> o instanceof Like), o -> likeJson((Like) o, me)));
    }

    private static List<Chat> slice(List<Chat> items, Params p) {
        return slice(items, c -> c.ModifyTime, p.getLong("lasttime"), p.getInt("page"), p.getInt("count"));
    }

    /** Newest first; "lasttime" keeps items older than it, otherwise "page" is an offset + 1; "count" (20) items. */
    private static <T> List<T> slice(List<T> items, ToLongFunction<T> time, Long lastTime, Integer page, Integer count) {
        List<T> sorted = new ArrayList<>(items);
        sorted.sort((a, b) -> Long.compare(time.applyAsLong(b), time.applyAsLong(a)));
        if (lastTime != null && lastTime > 0) sorted.removeIf(t -> time.applyAsLong(t) >= lastTime);
        int from = lastTime == null || lastTime <= 0 ? Math.max(0, page == null ? 0 : page - 1) : 0;
        int n = count == null || count <= 0 ? 20 : count;
        return new ArrayList<>(sorted.subList(Math.min(from, sorted.size()), Math.min(from + n, sorted.size())));
    }

    /** The event as the caller sees it: follow flag and counts come from the data. */
    private JsonObject eventJson(Event e, long me) {
        JsonObject o = gson.toJsonTree(e).getAsJsonObject();
        o.addProperty("m_ConfirmFlag", me != 0 && followsOf(me).contains(e.ID) ? 2 : 0);
        o.addProperty("TotalFollower", follows.values().stream().filter(f -> f.contains(e.ID)).count());
        o.addProperty("TotalChat", chats.values().stream().filter(c -> c.FollowingID.equals(e.ID) && c.Room == 0).count());
        if (e.Type == PROFILE) o.addProperty("TotalFollowing", followsOf(e.AccountID).size());
        return o;
    }

    private JsonObject chatJson(Chat c) {
        JsonObject o = names(gson.toJsonTree(c).getAsJsonObject(), c.AccountID);
        o.addProperty("CommentCount", comments.values().stream().filter(m -> m.Type == 6 && m.TargetID.equals(c.ID)).count());
        return o;
    }

    private JsonObject commentJson(Comment c) { return names(gson.toJsonTree(c).getAsJsonObject(), c.AccountID); }

    /**
     * The room as the caller sees it. A 1:1 room shows the other member: AccountID -caller,
     * OriginalID the other account, Title the other's name. A joinable room the caller is not in
     * carries the join marker AccountID == -OriginalID.
     */
    private JsonObject likeJson(Like l, long me) {
        JsonObject o = gson.toJsonTree(l).getAsJsonObject();
        boolean member = me != 0 && l.Members.contains(me);
        if (l.Type == ONE_TO_ONE && member) {
            long other = l.Members.stream().filter(m -> m != me).findFirst().orElse(me);
            o.addProperty("AccountID", -me);
            o.addProperty("OriginalID", other);
            o.addProperty("Title", name(other));
        } else if (!member && JOINABLE.contains(l.Type)) {
            o.addProperty("OriginalID", -l.AccountID);
        }
        return o;
    }

    /** The author's current names into m_FirstName, m_LastName. */
    private JsonObject names(JsonObject o, Long account) {
        Account a = accounts.get(account);
        if (a != null) o.addProperty("m_FirstName", a.FirstName);
        if (a != null) o.addProperty("m_LastName", a.LastName);
        return o;
    }

    private JsonArray chatsJson(List<Chat> list) { return toJson(list, this::chatJson); }
    private JsonArray likesJson(List<Like> list, long me) { return toJson(list, l -> likeJson(l, me)); }

    private static <T> JsonArray toJson(List<T> list, Function<T, JsonElement> f) {
        JsonArray a = new JsonArray();
        list.forEach(t -> a.add(f.apply(t)));
        return a;
    }

    // ---------------------------------------------------------------- helpers

    private static long need(long me) {
        if (me == 0) throw new ApiError("Not signed in");
        return me;
    }

    private Event event(long id) { return find(events, id); }
    private static <T> List<T> none() { return new ArrayList<>(); }

    private static <T> T find(Map<Long, T> map, long id) {
        if (!map.containsKey(id)) throw new ApiError("99");
        return map.get(id);
    }

    private static <T> List<T> where(Collection<T> items, Predicate<T> test) {
        return items.stream().filter(test).collect(Collectors.toList());
    }

    private String name(long account) {
        Account a = accounts.get(account);
        return a == null ? "" : (a.FirstName + " " + a.LastName).trim();
    }

    private static long parseId(String s) {
        if (!s.trim().matches("-?\\d+")) throw new ApiError("Bad id " + s);
        return Long.parseLong(s.trim());
    }

    private static boolean contains(String needle, String... hay) {
        return Arrays.stream(hay).anyMatch(h -> h != null && h.toLowerCase().contains(needle.toLowerCase()));
    }

    /** "lat,lng[,radius]" as numbers; null when it does not parse. */
    private static double[] geo(String s) {
        try {
            double[] out = Arrays.stream(s.split(",")).limit(3).mapToDouble(v -> Double.parseDouble(v.trim())).toArray();
            return out.length >= 2 ? out : null;
        } catch (NumberFormatException e) {
            return null;
        }
    }

    /** "geocode" into the record's Lat, Log (and Radius, when it has one). */
    private static void place(Object record, Params p) {
        double[] at = geo(p.get("geocode", ""));
        String[] names = {"Lat", "Log", "Radius"};
        for (int i = 0; at != null && i < at.length; i++) {
            Field f = field(record.getClass(), names[i]);
            if (f != null) access(f, record, at[i]);
        }
    }

    private static double distance(Event e, double[] at) {
        double dLat = e.Lat - at[0], dLng = (e.Log - at[1]) * Math.cos(Math.toRadians(at[0]));
        return dLat * dLat + dLng * dLng;
    }

    private static String transferInfo(Event e, String key) {
        Matcher m = Pattern.compile("#" + key + "=([^#]*)", Pattern.CASE_INSENSITIVE).matcher(e.TransferInfo == null ? "" : e.TransferInfo);
        return m.find() ? m.group(1).trim() : null;
    }

    /** The model field of c named key, ignoring case (never an internal one). */
    private static Field field(Class<?> c, String key) {
        for (Field f : c.getDeclaredFields()) {
            if (f.getName().equalsIgnoreCase(key) && !Modifier.isStatic(f.getModifiers()) && f.getAnnotation(Models.Internal.class) == null) {
                f.setAccessible(true);
                return f;
            }
        }
        return null;
    }

    /** Reads the field, or writes it when a value is given. */
    private static Object access(Field f, Object record, Object... value) {
        try {
            if (value.length > 0) f.set(record, value[0]);
            return f.get(record);
        } catch (IllegalAccessException e) {
            throw new IllegalStateException(e);
        }
    }

    /** Copies each request field that names a model field (ignoring case), except the fixed ones, into the record. */
    private static void apply(Object record, Params p, String... fixed) {
        Set<String> skip = Arrays.stream(fixed).map(String::toLowerCase).collect(Collectors.toSet());
        for (String k : p.keys()) {
            Field f = field(record.getClass(), k);
            if (CONTROL.contains(k) || skip.contains(k) || f == null) continue;
            String v = p.get(k).trim();
            Class<?> t = f.getType();
            double d;
            try {
                d = t == String.class || v.isEmpty() ? 0 : Double.parseDouble(v);
            } catch (NumberFormatException e) {
                throw new ApiError("Bad value for " + k + ": " + v);
            }
            access(f, record, t == String.class ? p.get(k) : t == Long.class ? (Object) (long) d : t == Integer.class ? (Object) (int) d : (Object) d);
        }
    }
}
