// Part of the stand-in for the program's own server: the web pages the login screen opens (/web/password, /web/privacy, /web/protocol), plain HTML without script.
package com.beltatra.stubserver;

import com.alibaba.fastjson.JSONObject;
import com.beltatra.stubserver.Store.User;

import java.util.Map;

/** The caller holds the store's lock. */
final class WebPages {

    private WebPages() {
    }

    /** The page at /web/name (a form posted to it when post), or null when there is none. */
    static String page(Store store, String name, boolean post, Map<String, String> form) {
        if (name.equals("password")) return post ? resetPassword(store, form) : passwordForm("");
        JSONObject page = store.pages.getJSONObject(name);
        return page == null ? null : html(page.getString("Title"), "<p>" + escape(page.getString("Text")) + "</p>");
    }

    /** The account given by its number (or id, mobile, e-mail) and its mobile number gets the new password. */
    private static String resetPassword(Store store, Map<String, String> form) {
        User u = store.findUser(form.getOrDefault("id", ""));
        String pass = form.getOrDefault("pass", "");
        if (u == null || !form.getOrDefault("mobile", "").equals(u.profile.getString("Mobile"))) return passwordForm("账号或手机号不正确");
        if (pass.isEmpty()) return passwordForm("请输入新密码");
        u.pw = Store.md5(pass);
        return html("忘记密码", "<p>账号 " + escape(u.profile.getString("Number")) + " 的密码已重置，请返回用新密码登录。</p>");
    }

    private static String passwordForm(String error) {
        return html("忘记密码", (error.isEmpty() ? "" : "<p>" + error + "</p>")
                + "<form method=\"post\" action=\"/web/password\"><p>账号 <input name=\"id\"></p><p>手机号 <input name=\"mobile\"></p>"
                + "<p>新密码 <input name=\"pass\" type=\"password\"></p><p><button type=\"submit\">重置密码</button></p></form>");
    }

    private static String html(String title, String body) {
        return "<!DOCTYPE html><html><head><meta charset=\"utf-8\"><meta name=\"viewport\" content=\"width=device-width\"><title>"
                + title + "</title></head><body><h1>" + title + "</h1>" + body + "</body></html>";
    }

    private static String escape(String text) {
        return text.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;");
    }
}
