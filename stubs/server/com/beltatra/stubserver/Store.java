// Part of the stand-in for the program's own server: the in-memory store, seeded from seed.json.
package com.beltatra.stubserver;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

/** All data the stand-in serves. Callers hold the store's lock while they read or change it. */
final class Store {

    static final class User {
        long uid;
        JSONObject profile;
        String pw;
        boolean disabled;
        String bg = "";
        final Map<String, String> data = new HashMap<>();
        JSONArray states = new JSONArray();
        long onlineMs, onlineSince;
    }

    static final class Team {
        long id, owner;
        JSONObject info;
        final Set<Long> members = new LinkedHashSet<>(), admins = new LinkedHashSet<>(), gagged = new LinkedHashSet<>();
        boolean discussion, openChat;
        JSONArray branches = new JSONArray(), posts = new JSONArray();
        String bg = "";
        long membersVer = 1, orgVer = 1, infoVer = 1;

        boolean isOrg() {
            int type = info.getIntValue("OrgType");
            return type == 99 || type == 1;
        }
    }

    /** kind 0 user (sender to target user), 1 team (target team), 2 app (sender is the user, target the app). */
    static final class Msg {
        long id, sender, target;
        int kind, type, client;
        boolean fromUser = true;
        String content, time, uuid, at = "[]", status = "";
    }

    static final class Status {
        long id, mid, target;
        int kind;
        String status;
    }

    final JSONObject config;
    final Map<Long, User> users = new LinkedHashMap<>();
    final Map<Long, Map<Long, Long>> friends = new HashMap<>();
    final Map<Long, JSONArray> friendGroups = new HashMap<>();
    final Map<Long, Set<Long>> blacklist = new HashMap<>();
    final Map<Long, Map<String, JSONObject>> remarks = new HashMap<>();
    final Map<Long, Team> teams = new LinkedHashMap<>();
    final JSONArray structure;
    final Map<Long, JSONObject> apps = new LinkedHashMap<>();
    final Map<Long, Set<Long>> subscriptions = new HashMap<>();
    final JSONArray mottos;
    /** The login screen's pages, and the places the reverse geocoding knows (see Geocoder). */
    final JSONObject pages;
    final JSONArray places;
    final Map<Long, Msg> messages = new LinkedHashMap<>();
    final List<Status> statuses = new ArrayList<>();
    final Map<String, Long> readUpTo = new HashMap<>();
    final Map<String, Long> versions = new HashMap<>();
    final List<JSONObject> events = new ArrayList<>();
    final Map<String, byte[]> files = new HashMap<>();
    /** Users whose version summary changed during the current request, and transfer frames to send after it. */
    final Set<Long> touched = new HashSet<>();
    final List<Object[]> outbox = new ArrayList<>();
    long seq = 1, nextId = 100000, msgSeq, statusSeq, eventSeq;

    Store(InputStream seedStream) throws Exception {
        JSONObject seed = JSON.parseObject(new String(seedStream.readAllBytes(), StandardCharsets.UTF_8));
        config = seed.getJSONObject("config");
        for (JSONObject o : objects(seed.getJSONArray("users"))) {
            User u = new User();
            u.uid = o.getLongValue("UID");
            u.pw = md5(o.getString("Password"));
            u.disabled = o.getBooleanValue("Disabled");
            o.remove("Password");
            o.remove("Disabled");
            u.profile = o;
            users.put(u.uid, u);
        }
        for (JSONObject o : objects(seed.getJSONArray("friendGroups"))) {
            group(friendGroups, o.getLongValue("Owner")).add(new JSONObject().fluentPut("ID", o.getLong("ID")).fluentPut("Name", o.getString("Name")));
        }
        for (JSONObject o : objects(seed.getJSONArray("friends"))) {
            friendsOf(o.getLongValue("A")).put(o.getLongValue("B"), o.getLongValue("GroupA"));
            friendsOf(o.getLongValue("B")).put(o.getLongValue("A"), o.getLongValue("GroupB"));
        }
        for (JSONObject o : objects(seed.getJSONArray("blacklist"))) {
            blacklistOf(o.getLongValue("U")).add(o.getLong("Target"));
        }
        for (JSONObject o : objects(seed.getJSONArray("remarks"))) {
            long owner = o.getLongValue("U");
            o.remove("U");
            remarksOf(owner).put(o.getIntValue("T") + ":" + o.getLongValue("TG"), o);
        }
        for (JSONObject o : objects(seed.getJSONArray("teams"))) {
            Team t = new Team();
            t.id = o.getLongValue("ID");
            t.owner = o.getLongValue("Owner");
            t.members.addAll(o.getJSONArray("Members").toJavaList(Long.class));
            if (o.containsKey("Admins")) t.admins.addAll(o.getJSONArray("Admins").toJavaList(Long.class));
            t.discussion = o.getBooleanValue("Discussion");
            t.openChat = o.getBooleanValue("OpenChat");
            if (o.containsKey("Branches")) t.branches = o.getJSONArray("Branches");
            if (o.containsKey("Posts")) t.posts = o.getJSONArray("Posts");
            for (String k : new String[] {"Owner", "Members", "Admins", "Discussion", "OpenChat", "Branches", "Posts"}) {
                o.remove(k);
            }
            t.info = o;
            teams.put(t.id, t);
        }
        structure = seed.getJSONArray("structure");
        for (JSONObject o : objects(seed.getJSONArray("apps"))) {
            apps.put(o.getLong("ID"), o);
        }
        // a local app's package: its files zipped, served under the app drive's path
        for (Map.Entry<String, Object> e : seed.getJSONObject("appPackages").entrySet()) {
            ByteArrayOutputStream zip = new ByteArrayOutputStream();
            try (ZipOutputStream out = new ZipOutputStream(zip)) {
                for (Map.Entry<String, Object> f : ((JSONObject) e.getValue()).entrySet()) {
                    out.putNextEntry(new ZipEntry(f.getKey()));
                    out.write(f.getValue().toString().getBytes(StandardCharsets.UTF_8));
                }
            }
            files.put(e.getKey(), zip.toByteArray());
        }
        for (Map.Entry<String, Object> e : seed.getJSONObject("subscriptions").entrySet()) {
            subscriptions.put(Long.parseLong(e.getKey()), new LinkedHashSet<>(((JSONArray) e.getValue()).toJavaList(Long.class)));
        }
        mottos = seed.getJSONArray("mottos");
        pages = seed.getJSONObject("pages");
        places = seed.getJSONArray("places");
        for (Map.Entry<String, Object> e : seed.getJSONObject("files").entrySet()) {
            files.put(e.getKey(), e.getValue().toString().getBytes(StandardCharsets.UTF_8));
        }
        for (JSONObject o : objects(seed.getJSONArray("appMessages"))) {
            addMessage(2, o.getLongValue("User"), o.getLongValue("AppID"), o.getIntValue("Type"), o.getString("Content"), "", 0, false);
        }
        outbox.clear();
        touched.clear();
    }

    static List<JSONObject> objects(JSONArray array) {
        List<JSONObject> list = new ArrayList<>();
        for (int i = 0; array != null && i < array.size(); i++) {
            list.add(array.getJSONObject(i));
        }
        return list;
    }

    static String md5(String text) {
        try {
            StringBuilder sb = new StringBuilder();
            for (byte b : MessageDigest.getInstance("MD5").digest(text.getBytes(StandardCharsets.UTF_8))) {
                sb.append(String.format("%02x", b));
            }
            return sb.toString();
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    static String now() {
        return new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date());
    }

    /** A password matches when it is the plain text or its MD5 hex. */
    static boolean passwordMatches(User u, String given) {
        return given != null && (given.equalsIgnoreCase(u.pw) || md5(given).equalsIgnoreCase(u.pw));
    }

    private static <K> JSONArray group(Map<K, JSONArray> map, K key) {
        return map.computeIfAbsent(key, k -> new JSONArray());
    }

    Map<Long, Long> friendsOf(long uid) {
        return friends.computeIfAbsent(uid, k -> new LinkedHashMap<>());
    }

    Set<Long> blacklistOf(long uid) {
        return blacklist.computeIfAbsent(uid, k -> new LinkedHashSet<>());
    }

    Map<String, JSONObject> remarksOf(long uid) {
        return remarks.computeIfAbsent(uid, k -> new LinkedHashMap<>());
    }

    // ---- versions: one counter; each area of each user remembers the value of its last change

    long ver(String area, long uid) {
        return versions.getOrDefault(area + ":" + uid, 1L);
    }

    void bump(String area, long uid) {
        versions.put(area + ":" + uid, ++seq);
        if (uid > 0) touched.add(uid);
    }

    void bumpAll(String area, Iterable<Long> uids) {
        for (long uid : uids) bump(area, uid);
    }

    /** The member list or org tree of a team changed: new team versions, and new join-team / structure versions for its members. */
    void teamChanged(Team t, boolean orgTree) {
        t.membersVer = ++seq;
        if (orgTree) t.orgVer = ++seq;
        t.infoVer = ++seq;
        bumpAll(t.isOrg() ? "st" : "jt", t.members);
    }

    /** A new head image: the user's profile shows it in friend lists, team member lists and the card. */
    void photoChanged(long uid, String photo) {
        users.get(uid).profile.put("Photo", photo);
        profileChanged(uid);
    }

    /** A changed profile (name, sex, signature, birthday or photo) reaches the same readers. */
    void profileChanged(long uid) {
        bump("info", uid);
        for (Map.Entry<Long, Map<Long, Long>> e : friends.entrySet()) {
            if (e.getValue().containsKey(uid)) bump("fr", e.getKey());
        }
        for (Map.Entry<Long, Set<Long>> e : blacklist.entrySet()) {
            if (e.getValue().contains(uid)) bump("fr", e.getKey());
        }
        for (Team t : teamsOf(uid)) {
            teamChanged(t, false);
        }
    }

    void push(long uid, int child, JSONObject json) {
        outbox.add(new Object[] {uid, child, json});
    }

    // ---- lookups

    /** By uid, number, mobile, mail or open id (the client's Contact.getDisplayId: MD5 of the uid). */
    User findUser(String id) {
        for (User u : users.values()) {
            JSONObject p = u.profile;
            if (id.equals(String.valueOf(u.uid)) || id.equals(p.getString("Number")) || id.equals(p.getString("Mobile"))
                    || id.equals(p.getString("EMail")) || id.equals(p.getString("OpenID")) || id.equals(md5(String.valueOf(u.uid)))) {
                return u;
            }
        }
        return null;
    }

    JSONObject profile(long uid) {
        User u = users.get(uid);
        return u == null ? new JSONObject().fluentPut("UID", uid).fluentPut("Number", 0).fluentPut("DisplayName", "")
                : (JSONObject) u.profile.clone();
    }

    String name(long uid) {
        return profile(uid).getString("DisplayName");
    }

    JSONObject status(long uid) {
        User u = users.get(uid);
        return new JSONObject().fluentPut("U", uid).fluentPut("S", u == null ? new JSONArray() : u.states);
    }

    List<Team> teamsOf(long uid) {
        List<Team> list = new ArrayList<>();
        for (Team t : teams.values()) {
            if (t.members.contains(uid)) list.add(t);
        }
        return list;
    }

    /** Teams whose chat the user takes part in: joined teams, discussions, and orgs with open chat. */
    List<Team> chatTeamsOf(long uid) {
        List<Team> list = new ArrayList<>();
        for (Team t : teamsOf(uid)) {
            if (!t.isOrg() || t.openChat) list.add(t);
        }
        return list;
    }

    JSONObject branch(Team t, long id) {
        for (JSONObject b : objects(t.branches)) {
            if (b.getLongValue("ID") == id) return b;
        }
        return null;
    }

    String branchName(Team t, long id) {
        JSONObject b = branch(t, id);
        return b == null ? t.info.getString("Name") : b.getString("Name");
    }

    List<JSONObject> postsOf(Team t, long uid) {
        List<JSONObject> list = new ArrayList<>();
        for (JSONObject p : objects(t.posts)) {
            if (p.getLongValue("U") == uid) list.add(p);
        }
        return list;
    }

    // ---- messages and their statuses

    Msg addMessage(int kind, long sender, long target, int type, String content, String at, int client, boolean fromUser) {
        Msg m = new Msg();
        m.id = ++msgSeq;
        m.kind = kind;
        m.sender = sender;
        m.target = target;
        m.type = type;
        m.content = content;
        m.at = at == null || at.isEmpty() ? "[]" : at;
        m.client = client;
        m.fromUser = fromUser;
        m.time = now();
        messages.put(m.id, m);
        return m;
    }

    JSONObject messageJson(Msg m) {
        JSONObject o = new JSONObject().fluentPut("ID", m.id).fluentPut("SID", m.id).fluentPut("Type", m.type).fluentPut("Content", m.content)
                .fluentPut("SendTime", m.time).fluentPut("Client", m.client);
        if (m.kind == 0) {
            o.put("Sender", m.sender);
            o.put("Receiver", m.target);
        } else if (m.kind == 1) {
            o.put("Sender", m.sender);
            o.put("TeamID", m.target);
            o.put("At", m.at);
        } else {
            o.put("AppID", m.target);
            o.put("IsSender", m.fromUser ? 1 : 0);
        }
        return o;
    }

    /** Users who see a message and its statuses. */
    Set<Long> parties(Msg m) {
        Set<Long> set = new LinkedHashSet<>();
        if (m.kind == 1) {
            Team t = teams.get(m.target);
            if (t != null) set.addAll(t.members);
        } else {
            set.add(m.sender);
            if (m.kind == 0) set.add(m.target);
        }
        return set;
    }

    boolean sees(long uid, Msg m) {
        return parties(m).contains(uid);
    }

    long read(String kind, long uid, long of) {
        return readUpTo.getOrDefault(kind + ":" + uid + ":" + of, 0L);
    }

    void setRead(String kind, long uid, long of, long id) {
        readUpTo.put(kind + ":" + uid + ":" + of, Math.max(id, read(kind, uid, of)));
    }

    boolean unreadFor(long uid, Msg m) {
        if (m.kind == 0) return m.target == uid && m.sender != uid && m.id > read("u", uid, m.sender);
        if (m.kind == 1) return m.sender != uid && m.id > read("t", uid, m.target);
        return m.sender == uid && !m.fromUser && m.id > read("a", uid, m.target);
    }

    Status addStatus(Msg m, String json) {
        Status s = new Status();
        s.id = ++statusSeq;
        s.kind = m.kind;
        s.mid = m.id;
        s.target = m.target;
        s.status = json;
        m.status = json;
        statuses.add(s);
        return s;
    }

    long maxMessageId(long uid, int kind) {
        long max = 0;
        for (Msg m : messages.values()) {
            if (m.kind == kind && sees(uid, m)) max = Math.max(max, m.id);
        }
        return max;
    }

    long maxStatusId(long uid, int kind) {
        long max = 0;
        for (Status s : statuses) {
            Msg m = messages.get(s.mid);
            if (s.kind == kind && m != null && sees(uid, m)) max = Math.max(max, s.id);
        }
        return max;
    }

    /** The version summary of one user: the arguments of the client's sync entry points. */
    JSONObject versions(long uid) {
        String friendsVer = String.valueOf(ver("fr", uid));
        return new JSONObject()
                .fluentPut("UserLastID", maxMessageId(uid, 0)).fluentPut("UserLastStatusID", maxStatusId(uid, 0))
                .fluentPut("UnreadUsersVer", ver("um", uid)).fluentPut("TMV", ver("tm", uid))
                .fluentPut("TeamLastStatusID", maxStatusId(uid, 1)).fluentPut("AppLastID", maxMessageId(uid, 2))
                .fluentPut("AppLastStatusID", maxStatusId(uid, 2)).fluentPut("UnreadAppsVer", ver("am", uid))
                .fluentPut("FriendsVer", friendsVer).fluentPut("FGV", friendsVer)
                .fluentPut("RelevancysVer", ver("st", uid)).fluentPut("JoinTeamsVer", ver("jt", uid))
                .fluentPut("StatusVer", ver("status", 0)).fluentPut("RemarksVer", ver("rm", uid))
                .fluentPut("StructureVer", ver("st", uid)).fluentPut("TeamStatusVer", ver("status", 0))
                .fluentPut("AppsVer", ver("apps", 0)).fluentPut("AppBadgesVer", ver("am", uid))
                .fluentPut("SubscriptionsVer", ver("sub", uid));
    }

    /** A user's online state changed: new status version, and the status goes to every other online user. */
    void statusChanged(long uid, Iterable<Long> online) {
        bump("status", 0);
        for (long other : online) {
            if (other != uid) push(other, 0, status(uid));
        }
    }
}
