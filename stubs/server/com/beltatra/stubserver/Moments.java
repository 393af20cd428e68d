// Part of the stand-in for the program's own server: the moments server (its token, API and files).
package com.beltatra.stubserver;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.sun.net.httpserver.HttpExchange;

import java.awt.Image;
import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import javax.imageio.ImageIO;

/**
 * The moments server under {@code <base>/moments}: /api/app/GetMomentsToken on the program's API
 * hands out its token and address; its API answers {ret, data} (ret -2 for a token it doesn't
 * know). Moments, comments, praises and alerts live in memory, shared between users; users are
 * named by open id (MD5 of the uid); tags and menus come from the seed's config.moments; no one is an admin.
 */
final class Moments {

    static final class News {
        long id, cursor, author, ver = 1, praiseVer, commentsVer, updateVer;
        String uniqueId, content, time, geo;
        int visible, attachmentType;
        JSONArray tags, attachment;
        boolean removed;
        final List<Long> praisers = new ArrayList<>();
    }

    static final class Comment {
        long id, news, author, parent;
        String uniqueId, content, time;
        boolean deleted;
    }

    static final class Config {
        long ver = 1, readNews, readMsg;
        String cover = "";
    }

    private final StubServer server;
    private final Store db;
    private final JSONObject seed;
    private final Map<String, Long> tokens = new HashMap<>();
    private final Map<Long, News> news = new LinkedHashMap<>();
    private final Map<Long, Comment> comments = new LinkedHashMap<>();
    private final Map<Long, JSONArray> alerts = new HashMap<>();
    private final Map<Long, Config> configs = new HashMap<>();
    private final Map<String, byte[]> files = new HashMap<>(), small = new HashMap<>();
    private final Map<String, String[]> uploads = new HashMap<>();
    private long seq;
    private long me;
    private Map<String, String> p;

    Moments(StubServer server) {
        this.server = server;
        this.db = server.store;
        JSONObject m = db.config.getJSONObject("moments");
        this.seed = m == null ? new JSONObject() : m;
    }

    /** /api/app/GetMomentsToken for the signed-in user: a new token and where the moments API is. */
    JSONObject token(long uid) {
        String token = Store.md5("moments:" + uid + ":" + System.nanoTime() + ":" + (++seq));
        tokens.put(token, uid);
        return new JSONObject().fluentPut("ret", 0).fluentPut("data", new JSONObject().fluentPut("access_token", token)
                .fluentPut("base_api_url", server.baseUrl() + "/moments").fluentPut("app_id", seed.getLongValue("appId")));
    }

    /** Everything under /moments/ (the caller holds the store's lock). */
    void handle(HttpExchange ex, String path, byte[] body) throws IOException {
        if (path.startsWith("/file/put/")) {
            String[] u = uploads.remove(path.substring("/file/put/".length()));
            if (u != null) store(u[0], body, "1".equals(u[1]));
            reply(ex, u == null ? 404 : 200, "application/json", u == null ? null : "{}".getBytes(StandardCharsets.UTF_8));
            return;
        }
        Map<String, String> q = StubServer.parseForm(ex.getRequestURI().getRawQuery());
        if (path.equals("/file/download") || path.equals("/file/download_image_small")) {
            byte[] file = path.endsWith("small") && small.containsKey(q.get("key")) ? small.get(q.get("key")) : files.get(q.get("key"));
            reply(ex, file == null ? 404 : 200, "application/octet-stream", file);
            return;
        }
        p = q;
        p.putAll(StubServer.parseForm(new String(body, StandardCharsets.UTF_8)));
        Long uid = tokens.get(p.get("access_token"));
        if (uid != null) me = uid;
        Object data = uid == null ? null : api(path);
        if (data == UNKNOWN) {
            reply(ex, 404, "application/json", null);
            return;
        }
        JSONObject out = uid == null ? new JSONObject().fluentPut("ret", -2)
                : data == null ? new JSONObject().fluentPut("ret", -1) : new JSONObject().fluentPut("ret", 0).fluentPut("data", data);
        reply(ex, 200, "application/json", JSON.toJSONString(out).getBytes(StandardCharsets.UTF_8));
    }

    private static void reply(HttpExchange ex, int code, String type, byte[] body) throws IOException {
        ex.getResponseHeaders().set("Content-Type", type);
        StubServer.reply(ex, code, body);
    }

    private static final Object UNKNOWN = new Object();

    /** The reply's data, null for a refused call (ret -1), or UNKNOWN for a path the server lacks. */
    private Object api(String path) {
        switch (path) {
            case "/news/timeline": return timeline(null);
            case "/news/timeline_by_user": return timeline(uidOf(p.get("author_open_id")));
            case "/news/get_status": return status();
            case "/news/get_by_id": return visible(l("news_id")) ? new JSONObject().fluentPut("news", json(news.get(l("news_id")))) : null;
            case "/news/get_praise_users": return praiseUsers();
            case "/news/praise": return praise();
            case "/news/put": return put();
            case "/news/remove": return remove();
            case "/news/get_messages": return messages();
            case "/comment/get": return commentList();
            case "/comment/put": return comment();
            case "/comment/remove": return removeComment();
            case "/user/get_config": return config();
            case "/user/set_config": return setConfig();
            case "/user/get_info_by_open_id": return info();
            case "/file/get_upload_url": return uploadUrl();
            default: return UNKNOWN;
        }
    }

    private long l(String key) {
        String v = p.get(key);
        return v == null || v.isEmpty() ? 0 : Long.parseLong(v);
    }

    private int count() {
        return l("count") > 0 ? (int) l("count") : 50;
    }

    static String openId(long uid) {
        return Store.md5(String.valueOf(uid));
    }

    private Long uidOf(String openId) {
        for (long uid : db.users.keySet()) {
            if (openId(uid).equals(openId)) return uid;
        }
        return null;
    }

    private JSONObject user(long uid) {
        JSONObject profile = db.profile(uid);
        return new JSONObject().fluentPut("open_id", openId(uid)).fluentPut("name", profile.getString("DisplayName"))
                .fluentPut("photo", profile.getString("Photo"));
    }

    private Config config(long uid) {
        return configs.computeIfAbsent(uid, k -> new Config());
    }

    private boolean visible(long id) {
        News n = news.get(id);
        return n != null && !n.removed;
    }

    private JSONObject json(News n) {
        JSONObject o = new JSONObject().fluentPut("unique_id", n.uniqueId).fluentPut("cursor_id", n.cursor).fluentPut("news_id", n.id)
                .fluentPut("content", n.content).fluentPut("create_time", n.time).fluentPut("user", user(n.author))
                .fluentPut("visible", n.visible).fluentPut("attachment_type", n.attachmentType);
        if (n.geo != null) o.put("geo", n.geo);
        if (n.tags != null) o.put("tag_list", n.tags);
        if (n.attachment != null) o.put("attachment", n.attachment);
        return o;
    }

    private JSONObject json(Comment c) {
        JSONObject o = new JSONObject().fluentPut("id", c.id).fluentPut("unique_id", c.uniqueId).fluentPut("content", c.content)
                .fluentPut("create_time", c.time).fluentPut("user", user(c.author)).fluentPut("cursor_id", c.id);
        Comment parent = comments.get(c.parent);
        if (parent != null) o.fluentPut("reply_to_id", parent.id).fluentPut("reply_to_user", user(parent.author));
        return o;
    }

    /** Moments newer than max_cursor_id, newest first, at most count. */
    private JSONObject timeline(Long author) {
        List<News> list = new ArrayList<>(news.values());
        JSONArray out = new JSONArray();
        for (int i = list.size() - 1; i >= 0 && out.size() < count(); i--) {
            News n = list.get(i);
            if (!n.removed && n.cursor > l("max_cursor_id") && (author == null || author == n.author)) out.add(json(n));
        }
        return new JSONObject().fluentPut("news_list", out);
    }

    private JSONObject status() {
        JSONArray out = new JSONArray();
        JSONObject asked = JSON.parseObject(p.getOrDefault("news_ver_list", "{}"));
        for (String key : asked.keySet()) {
            News n = news.get(Long.parseLong(key));
            JSONObject s = new JSONObject().fluentPut("news_id", Long.parseLong(key));
            if (n == null || n.removed) {
                s.put("removed", 1);
            } else {
                long count = 0;
                for (Comment c : comments.values()) {
                    if (c.news == n.id && !c.deleted) count++;
                }
                s.fluentPut("removed", 0).fluentPut("ver", n.ver).fluentPut("praise_count", n.praisers.size()).fluentPut("comment_count", count)
                        .fluentPut("comments_ver", n.commentsVer).fluentPut("praise_ver", n.praiseVer).fluentPut("update_ver", n.updateVer);
            }
            out.add(s);
        }
        return new JSONObject().fluentPut("status", out);
    }

    private JSONObject praiseUsers() {
        if (!visible(l("news_id"))) return null;
        News n = news.get(l("news_id"));
        JSONArray users = new JSONArray();
        for (int i = n.praisers.size() - 1; i >= 0 && users.size() < count(); i--) users.add(user(n.praisers.get(i)));
        return new JSONObject().fluentPut("ver", n.praiseVer).fluentPut("me_praise", n.praisers.contains(me)).fluentPut("users", users);
    }

    private JSONObject praise() {
        if (!visible(l("news_id"))) return null;
        News n = news.get(l("news_id"));
        boolean on = l("praise") == 1;
        if (on != n.praisers.contains(me)) {
            if (on) n.praisers.add(me);
            else n.praisers.remove(me);
            n.praiseVer++;
            n.ver++;
            alert(n.author, n, on ? 1 : 2, "");
        }
        return new JSONObject();
    }

    /** Publishing is idempotent by unique_id, so a retried upload keeps one moment. */
    private JSONObject put() {
        News n = null;
        for (News o : news.values()) {
            if (o.author == me && o.uniqueId.equals(p.get("unique_id"))) n = o;
        }
        if (n == null) {
            n = new News();
            n.id = ++seq;
            n.cursor = n.id;
            n.author = me;
            n.uniqueId = p.getOrDefault("unique_id", "");
            n.content = p.getOrDefault("content", "");
            n.time = Store.now();
            n.geo = p.get("geo");
            n.visible = (int) l("visible");
            n.attachmentType = (int) l("attachment_type");
            n.tags = p.containsKey("tag_list") ? JSON.parseArray(p.get("tag_list")) : null;
            n.attachment = p.containsKey("attachment") ? JSON.parseArray(p.get("attachment")) : null;
            news.put(n.id, n);
        }
        return new JSONObject().fluentPut("cursor_id", n.cursor).fluentPut("id", n.id);
    }

    /** The writer removes a moment, by news_id or, with news_id 0, by unique_id. */
    private JSONObject remove() {
        for (News n : news.values()) {
            boolean match = l("news_id") > 0 ? n.id == l("news_id") : n.author == me && n.uniqueId.equals(p.get("unique_id"));
            if (match && n.author == me) {
                n.removed = true;
                n.ver++;
                return new JSONObject();
            }
        }
        return l("news_id") > 0 ? null : new JSONObject();
    }

    private void alert(long to, News n, int type, String content) {
        if (to == me) return;
        alerts.computeIfAbsent(to, k -> new JSONArray()).add(new JSONObject().fluentPut("cursor_id", ++seq).fluentPut("news_id", n.id)
                .fluentPut("news_unique_id", n.uniqueId).fluentPut("type", type).fluentPut("user", user(me))
                .fluentPut("content", content).fluentPut("create_time", Store.now()));
    }

    private JSONObject messages() {
        JSONArray out = new JSONArray();
        for (Object o : alerts.getOrDefault(me, new JSONArray())) {
            if (((JSONObject) o).getLongValue("cursor_id") > l("max_cursor_id")) out.add(o);
        }
        return new JSONObject().fluentPut("messages", out);
    }

    /** A moment's comments in order, after next_cursor_id, at most count. */
    private JSONObject commentList() {
        if (!visible(l("target_id"))) return null;
        JSONArray out = new JSONArray();
        for (Comment c : comments.values()) {
            if (c.news == l("target_id") && !c.deleted && c.id > l("next_cursor_id") && out.size() < count()) out.add(json(c));
        }
        return new JSONObject().fluentPut("comments", out);
    }

    /** A comment or, with parent_comment_id, a reply; idempotent by unique_id. Alerts the writer and the one replied to. */
    private JSONObject comment() {
        if (!visible(l("target_id"))) return null;
        News n = news.get(l("target_id"));
        for (Comment c : comments.values()) {
            if (c.author == me && c.uniqueId.equals(p.get("unique_id"))) return new JSONObject().fluentPut("id", c.id);
        }
        Comment c = new Comment();
        c.id = ++seq;
        c.news = n.id;
        c.author = me;
        c.parent = l("parent_comment_id");
        c.uniqueId = p.getOrDefault("unique_id", "");
        c.content = p.getOrDefault("content", "");
        c.time = Store.now();
        comments.put(c.id, c);
        n.commentsVer++;
        n.ver++;
        alert(n.author, n, 0, c.content);
        Comment parent = comments.get(c.parent);
        if (parent != null && parent.author != n.author) alert(parent.author, n, 0, c.content);
        return new JSONObject().fluentPut("id", c.id);
    }

    /** The comment's writer or the moment's writer removes it, by comment_id or, with 0, by unique_id. */
    private JSONObject removeComment() {
        for (Comment c : comments.values()) {
            boolean match = l("comment_id") > 0 ? c.id == l("comment_id") : c.author == me && c.uniqueId.equals(p.get("unique_id"));
            News n = news.get(c.news);
            if (match && !c.deleted && (c.author == me || n.author == me)) {
                c.deleted = true;
                n.commentsVer++;
                n.ver++;
                return new JSONObject();
            }
        }
        return l("comment_id") > 0 ? null : new JSONObject();
    }

    private JSONObject config() {
        Config c = config(me);
        return new JSONObject().fluentPut("ver", c.ver).fluentPut("more_comment_url", seed.getString("moreCommentUrl"))
                .fluentPut("file_front_cover", c.cover).fluentPut("read_news_max_cursor_id", c.readNews).fluentPut("read_msg_max_cursor_id", c.readMsg)
                .fluentPut("menus", seed.getJSONArray("menus")).fluentPut("tags", seed.getJSONArray("tags")).fluentPut("admin_open_ids", new JSONArray());
    }

    private JSONObject setConfig() {
        Config c = config(me);
        c.readNews = Math.max(c.readNews, l("read_news_max_cursor_id"));
        c.readMsg = Math.max(c.readMsg, l("read_msg_max_cursor_id"));
        if (p.containsKey("file_front_cover")) c.cover = p.get("file_front_cover");
        c.ver++;
        return new JSONObject();
    }

    private JSONObject info() {
        Long uid = uidOf(p.get("open_id"));
        if (uid == null) return null;
        Config c = config(uid);
        return new JSONObject().fluentPut("ver", c.ver).fluentPut("is_follower", false).fluentPut("file_front_cover", c.cover)
                .fluentPut("user", user(uid));
    }

    /** exist 1 when the key is stored already, else a one-time PUT URL on this server. */
    private JSONObject uploadUrl() {
        String key = p.getOrDefault("key", "");
        if (files.containsKey(key)) return new JSONObject().fluentPut("exist", 1);
        String token = Store.md5("upload:" + key + ":" + System.nanoTime() + ":" + (++seq));
        uploads.put(token, new String[] {key, p.getOrDefault("is_image_create_small", "0")});
        return new JSONObject().fluentPut("exist", 0).fluentPut("url", server.baseUrl() + "/moments/file/put/" + token)
                .fluentPut("method", "PUT").fluentPut("form_data", new JSONObject().fluentPut("Content-Type", "application/octet-stream"));
    }

    /** Keeps an upload, and for an image asked with is_image_create_small a JPEG at most 200 pixels wide. */
    private void store(String key, byte[] body, boolean makeSmall) {
        files.put(key, body);
        try {
            BufferedImage image = makeSmall ? ImageIO.read(new ByteArrayInputStream(body)) : null;
            if (image == null || image.getWidth() <= 200) return;
            int h = Math.max(1, image.getHeight() * 200 / image.getWidth());
            BufferedImage scaled = new BufferedImage(200, h, BufferedImage.TYPE_INT_RGB);
            scaled.getGraphics().drawImage(image.getScaledInstance(200, h, Image.SCALE_SMOOTH), 0, 0, null);
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            ImageIO.write(scaled, "jpg", out);
            small.put(key, out.toByteArray());
        } catch (IOException e) {
            // not an image the JDK reads: the small one is the file itself
        }
    }
}
