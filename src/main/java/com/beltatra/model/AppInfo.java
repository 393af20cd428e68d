/*
 * Describes one app entry: its id, name, icon version, type codes and a raw JSON config string,
 * from which it derives the icon, launch and package locations. getAppConfig parses the config
 * once into a transient AppConfig cache, and setConfig discards that cache. getDefaultURL,
 * getRootURL, getUnzipDirName, getZipUrl and isReady all read through this cache. For packaged
 * apps, downloadZip stores a zip named by a hash of the config url. isReady then unpacks it into a
 * per-account folder, rewriting html, htm and js files through the authorizer's address mapping.
 * The unpacked folder is reused until its modification time changes or five minutes pass, tracked
 * by lastModified and lastUnzipTime.
 */
package com.beltatra.model;

import android.os.SystemClock;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONException;
import com.alibaba.fastjson.JSONObject;
import com.beltatra.app.IMClientApplication;
import com.beltatra.session.AppManager;
import com.beltatra.session.LoginInformation;
import com.beltatra.util.PinyinUtils;
import com.beltatra.util.ZipUtils;
import com.beltatra.utils.AppStorage;
import com.beltatra.utils.DebugLog;
import com.beltatra.utils.FileDownloader;
import com.beltatra.utils.FileUtils;
import com.beltatra.utils.HashUtils;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

public final class AppInfo implements Serializable {
    private static final long serialVersionUID = 1L;

    /**
     * Where the app's start page lives; the int code comes from the config's UrlType key, and
     * getDefaultURL switches on the result.
     */
    public enum UrlType {
        NONE(-1), REMOTE(0), LOCAL(1);

        private int value = 0;

        private UrlType(int value) {
            this.value = value;
        }

        /**
         * Maps a config code to a constant; any code other than -1, 0 or 1 also yields NONE, e.g.
         * 5 gives NONE and getDefaultURL then returns an empty string.
         */
        public static UrlType valueOf(int value) {
            switch (value) {
                case -1:
                    return UrlType.NONE;
                case 0:
                    return UrlType.REMOTE;
                case 1:
                    return UrlType.LOCAL;
                default:
                    return UrlType.NONE;
            }
        }

        public int value() {
            return this.value;
        }
    }

    /**
     * Codes are not contiguous: 5, 6 and 8 have no constant.
     */
    public enum AppType {
        WEB(0), SOFT(1), SECTION(2), SCAN(3), MOMENTS(4), TOOL(7), WEEX(9);

        private int value = 0;

        private AppType(int value) {
            this.value = value;
        }

        /**
         * Unknown codes, such as 5, fall back to WEB rather than failing.
         */
        public static AppType valueOf(int value) {
            switch (value) {
                case 0:
                    return WEB;
                case 1:
                    return SOFT;
                case 2:
                    return SECTION;
                case 3:
                    return SCAN;
                case 4:
                    return MOMENTS;
                case 7:
                    return TOOL;
                case 9:
                    return WEEX;
            }

            return WEB;
        }

        public int value() {
            return this.value;
        }
    }

    public enum SystemType {
        NORMAL(0), INTERNAL(1), COMPANY(2);

        private int value = 0;

        private SystemType(int value) {
            this.value = value;
        }

        /**
         * Unknown codes, such as 3, fall back to NORMAL.
         */
        public static SystemType valueOf(int value) {
            switch (value) {
                case 0:
                    return NORMAL;
                case 1:
                    return INTERNAL;
                case 2:
                    return COMPANY;
            }

            return NORMAL;
        }

        public int value() {
            return this.value;
        }
    }

    private long id;

    private String name;

    /**
     * Cached initials form of name, filled on the first getNamePY call.
     */
    private String namePY;

    private String namePinYin;

    /**
     * Computes the full pinyin of name on first use and keeps it; an empty result is recomputed on
     * every call, and setName does not clear the cached value.
     */
    public String getNamePinYin() {
        if (namePinYin == null || namePinYin.length() == 0) {
            namePinYin = PinyinUtils.toPinyinFull(name);
        }
        return namePinYin;
    }

    public String getNamePY() {
        if (namePY == null || namePY.length() == 0) {
            namePY = PinyinUtils.toPinyinInitials(name);
        }
        return namePY;
    }

    private String title;

    private long iconVersion;

    public long getId() {
        return id;
    }

    public void setId(long id) {
        this.id = id;
    }

    public String getName() {
        if (name == null) {
            return "";
        }
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public long getIconVersion() {
        return iconVersion;
    }

    public void setIconVersion(long iconVersion) {
        this.iconVersion = iconVersion;
    }

    private String config; // app配置，是一个JSON

    public String getConfig() {
        return config;
    }

    public void setConfig(String config) {
        this.config = config;
        // Drops the parsed cache so the next getAppConfig reparses the new JSON; without this the
        // old settings would keep being returned.
        this.appConfig = null;
    }

    private AppType appType;

    public AppType getAppType() {
        return appType;
    }

    public void setAppType(AppType appType) {
        this.appType = appType;
    }

    private SystemType systemType;

    public SystemType getSystemType() {
        return systemType;
    }

    public void setSystemType(SystemType systemType) {
        this.systemType = systemType;
    }

    private boolean encrypted;

    public boolean isEncrypted() {
        return encrypted;
    }

    public void setEncrypted(boolean encrypted) {
        this.encrypted = encrypted;
    }

    /**
     * Builds base/id/icon.png from the login's app drive base, adding a slash only when one is
     * missing; for id 7 and a base ending in apps this gives apps/7/icon.png, and appendGuidParams
     * then adds its parameters for icon.png.
     */
    public String getPhotoURL() {
        String baseURL = LoginInformation.getInstance().appDriveUrl;
        if (!baseURL.endsWith("/")) {
            baseURL += "/";
        }
        String url = baseURL + id + "/icon.png";
        // Id -2 borrows the icon of the app whose id is momentPushAppId, but only when that id is
        // positive; e.g. momentPushAppId 12 gives base/12/icon.png.
        if (id == -2 && AppManager.getInstance().momentPushAppId > 0) {
            url = baseURL + AppManager.getInstance().momentPushAppId + "/icon.png";
        }
        return LoginInformation.appendGuidParams(url, "icon.png");
    }

    /**
     * Returns an md5 of app_, id, _ and iconVersion, so id 7 at version 3 hashes app_7_3, and
     * bumping iconVersion yields a new key.
     */
    public String getPhoto() {
        return HashUtils.md5("app_" + id + "_" + iconVersion);
    }

    /**
     * A null config leaves urlType null, while JSON without UrlType gives NONE; both end in an
     * empty string. LOCAL points at index.html inside the folder isReady unpacks into.
     */
    public String getDefaultURL() {
        if (getAppConfig().urlType == null) {
            return "";
        }
        switch (getAppConfig().urlType) {
            case NONE:
                return "";
            case REMOTE:
                return getAppConfig().url;
            case LOCAL:
                return "file:///" + getUnzipDirName() + "/index.html";
        }
        return "";
    }

    /**
     * Returns the directory of the config url: a trailing slash is cut off, otherwise everything
     * from the last slash on, so a url ending a/b/index.html yields a prefix ending a/b. Urls that
     * are null or lack an http, https, weex or weexs scheme, matched case-sensitively, map to the
     * local unpack folder instead.
     */
    public String getRootURL() {
        if (getAppConfig().url == null || !(getAppConfig().url.startsWith("http://")
                || getAppConfig().url.startsWith("https://")
                || getAppConfig().url.startsWith("weex://")
                || getAppConfig().url.startsWith("weexs://"))) {
            return "file:///" + getUnzipDirName();
        }

        if (getAppConfig().url.endsWith("/")) {
            return getAppConfig().url.substring(0, getAppConfig().url.length() - 1);
        }

        return getAppConfig().url.substring(0, getAppConfig().url.lastIndexOf("/"));
    }

    /**
     * <pre>
     * Url
     * UrlType 0:远程 1:本地
     * Radius 是否有圆角
     * Show 是否显示
     * BgColor 背景色 如：#F0F0F0
     * Message {
     *  HideBottom
     *  Menus [{
     *      Name
     *      Key
     *      Url
     *  }]
     * }
     * </pre>
     */
    public AppConfig getAppConfig() {
        // Parses config only while the cache is empty; with a null config the returned object
        // keeps its field defaults and urlType stays null. If a JSONException occurs midway, the
        // fields set so far remain, the cache is kept, and parsing is not retried until setConfig.
        if (appConfig == null) {
            appConfig = new AppConfig();
            if (config == null) {
                return appConfig;
            }
            try {
                JSONObject obj = JSON.parseObject(config);
                if (obj == null)
                    return appConfig;

                // Missing keys get defaults: url empty, urlType NONE through code -1, round icon
                // and visibility true, background white.
                appConfig.url = obj.containsKey("Url") ? obj.getString("Url") : "";
                appConfig.urlType =
                        UrlType.valueOf(obj.containsKey("UrlType") ? obj.getIntValue("UrlType") : -1);
                appConfig.setRadius(obj.containsKey("Radius") ? obj.getBoolean("Radius") : true);
                appConfig.setShow(obj.containsKey("Show") ? obj.getBoolean("Show") : true);
                appConfig.setBgColor(obj.containsKey("BgColor") ? obj.getString("BgColor") : "#FFFFFF");
                // HideBottom defaults to false. Menus builds a two-level tree: each top entry may
                // carry its own Menus, but deeper Menus keys are ignored because getAppMenu reads
                // only Name, Key and Url.
                if (obj.containsKey("Message")) {
                    appConfig.hideInputMode =
                            obj.getJSONObject("Message").containsKey("HideBottom")
                                    ? obj.getJSONObject("Message").getBoolean("HideBottom")
                                    : false;

                    if (obj.getJSONObject("Message").containsKey("Menus")) {
                        JSONArray menuAry = obj.getJSONObject("Message").getJSONArray("Menus");
                        appConfig.appMenus = new ArrayList<AppMenu>();
                        for (int i = 0; i < menuAry.size(); i++) {
                            JSONObject menu = menuAry.getJSONObject(i);
                            AppMenu appMenu = getAppMenu(menu);
                            appConfig.appMenus.add(appMenu);
                            if (menu.containsKey("Menus")) {
                                appMenu.menus = new ArrayList<AppMenu>();
                                JSONArray subMenuAry = menu.getJSONArray("Menus");
                                for (int j = 0; j < subMenuAry.size(); j++) {
                                    AppMenu subAppMenu = getAppMenu(subMenuAry.getJSONObject(j));
                                    appMenu.menus.add(subAppMenu);
                                }
                            }
                        }
                    }
                } else {
                    // Without Message there are no menus; appMenus is also left null when Message
                    // exists but has no Menus.
                    appConfig.hideInputMode = false;
                    appConfig.appMenus = null;
                }
                // menu stays null when the JSON has no TopMenu key; Text and Url default to "".
                if (obj.containsKey("TopMenu")) {
                    appConfig.menu = new TopMenu();
                    appConfig.menu.title = obj.getJSONObject("TopMenu").containsKey("Text")
                            ? obj.getJSONObject("TopMenu").getString("Text")
                            : "";
                    appConfig.menu.url = obj.getJSONObject("TopMenu").containsKey("Url")
                            ? obj.getJSONObject("TopMenu").getString("Url")
                            : "";
                }

            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        return appConfig;
    }

    /**
     * Parsed form of config, built only by getAppConfig; callers read its public fields directly,
     * and the initializers below are the values kept when config is null or a key is absent. As an
     * inner class, each instance refers to its AppInfo.
     */
    public final class AppConfig {
        /**
         * Raw Url value; AppInfo reads it to derive the start, root, zip and folder names.
         */
        String url;

        public UrlType urlType;

        public boolean hideInputMode;

        public List<AppMenu> appMenus;

        public TopMenu menu;

        /**
         * Set from Radius.
         */
        public boolean circleIcon = true;

        /**
         * Set from Show.
         */
        public boolean visible = true;

        /** No config key sets these two; every app is searchable and may show moments. */
        public boolean searchable = true;

        public boolean momentsEnabled = true;

        /**
         * Set from BgColor.
         */
        public String backgroundColor = "#FFFFFF";

        private String getUrl() {
            return url;
        }

        private UrlType getUrlType() {
            return urlType;
        }

        private boolean isHideBottom() {
            return hideInputMode;
        }

        private TopMenu getTopMenu() {
            return menu;
        }

        private List<AppMenu> getMenus() {
            return appMenus;
        }

        private boolean isRadius() {
            return circleIcon;
        }

        private void setRadius(boolean radius) {
            this.circleIcon = radius;
        }

        private boolean isShow() {
            return visible;
        }

        private void setShow(boolean show) {
            this.visible = show;
        }

        private String getBgColor() {
            return backgroundColor;
        }

        private void setBgColor(String bgColor) {
            this.backgroundColor = bgColor;
        }
    }

    /**
     * Filled from the TopMenu object: title from Text, url from Url.
     */
    public final class TopMenu {
        public String url;

        public String title;

        private String getUrl() {
            return url;
        }

        private String getText() {
            return title;
        }
    }

    /**
     * One entry from Message.Menus; menus is set only for top-level entries that have a Menus
     * array and stays null otherwise.
     */
    public final class AppMenu {
        public String name;

        public String key;

        private String getName() {
            return name;
        }

        private String getUrl() {
            return url;
        }

        private String getKey() {
            return key;
        }

        public String url;

        public List<AppMenu> menus;

        private List<AppMenu> getMenus() {
            return menus;
        }

    }

    /**
     * Not serialized: after deserialization it is null, and getAppConfig rebuilds it from config
     * on first use.
     */
    private transient AppConfig appConfig;

    /**
     * Missing Name, Key or Url become empty strings; sub-menus are attached by the caller.
     */
    private AppMenu getAppMenu(JSONObject obj) throws JSONException {
        AppMenu appMenu = new AppMenu();
        appMenu.name = obj.containsKey("Name") ? obj.getString("Name") : "";
        appMenu.key = obj.containsKey("Key") ? obj.getString("Key") : "";
        appMenu.url = obj.containsKey("Url") ? obj.getString("Url") : "";
        return appMenu;
    }

    /**
     * Folder modification time recorded right after the last unpack; isReady unpacks again when it
     * differs. Starting at -1 forces an unpack on the first check, since File.lastModified returns
     * 0 or a positive time.
     */
    private long lastModified = -1;

    /**
     * SystemClock.elapsedRealtime of the last unpack, in milliseconds; -1 until the first unpack.
     */
    private long lastUnzipTime = -1;

    /**
     * Names the package after the md5 of the config url, so a changed url looks for, and downloads
     * to, a different zip.
     */
    private String zipFileName() {
        return HashUtils.md5(getAppConfig().url) + ".zip";
    }

    // app directory + hash of the url and the current user key
    public String getUnzipDirName() {
        // Because the account id is part of the hash, another account or a new url leads isReady
        // to unpack into a fresh folder.
        return AppStorage.getInstance().getAppDir(getId()) + "/"
                + HashUtils.md5(getAppConfig().url + ":"
                        + HashUtils.md5(IMClientApplication.getAuthorizer().accountId));
    }

    /**
     * REMOTE apps, and URLs that start with http(s) in any case, need no local files. Otherwise
     * the zip must exist as a file. Returns false only when the URL is null, the zip is missing or
     * an IOException occurs.
     */
    public boolean isReady() {
        // REMOTE apps are ready regardless of url or files.
        if (getAppConfig().urlType == UrlType.REMOTE) {
            return true;
        } else {
            if (getAppConfig().url == null) {
                return false;
            }
            if (getAppConfig().url.toLowerCase().startsWith("http://")
                    || getAppConfig().url.toLowerCase().startsWith("https://")) {
                return true;
            }

            // The zip sits in the app's own storage at the path downloadZip writes to.
            File zip = new File(
                    AppStorage.getInstance().getAppPath(getId(), zipFileName()));
            if (!zip.exists()) {
                return false;
            }
            zip = new File(AppStorage.getInstance().getAppPath(getId(), zipFileName()));
            if (!zip.isFile() || !zip.exists()) {
                return false;
            }

            try {
                // Besides age, the folder is unpacked again when it is missing or its modification
                // time no longer equals the one recorded after the last unpack; e.g. if it was
                // unpacked at elapsed 1000000 ms, a check at 1250000 reuses it and one at 1300000
                // unpacks again.
                File folder = new File(getUnzipDirName());
                // an unpacked folder is reused for up to five minutes
                if (!folder.isDirectory() || !folder.exists()
                        || folder.lastModified() != lastModified
                        || SystemClock.elapsedRealtime() - lastUnzipTime >= 300000) {
                    // Emptied first so files left by an earlier package or url do not mix with the
                    // new contents.
                    FileUtils.clearDirectory(folder);
                    new StringBuilder().append(getName()).append(" id=").append(getId()).append(" ")
                            .append(lastUnzipTime).append(" ").append(lastModified).append(" ")
                            .append(folder.lastModified());
                    DebugLog.d();
                    // The listener is called with each extracted file's path; html, htm and js
                    // files, matched case-insensitively, are read as UTF-8 in 1024-char chunks,
                    // passed through applyAddressMapping and written back over the same file.
                    ZipUtils.unzip(zip.getAbsolutePath(), folder.getAbsolutePath() + "/",
                            new ZipUtils.UnzipListener() {
                                @Override
                                public final void onFileUnzipped(String file) {
                                    // 1、加载文件
                                    String fileName = file.toLowerCase();
                                    if (fileName.endsWith(".html")
                                            || fileName.endsWith(".htm")
                                            || fileName.endsWith(".js")) {
                                        try {
                                            InputStreamReader is = new InputStreamReader(
                                                    new FileInputStream(new File(file)),
                                                    "UTF-8");

                                            char[] buf = new char[1024];
                                            int numRead = 0;
                                            StringBuffer sb = new StringBuffer();
                                            try {
                                                while ((numRead = is.read(buf)) != -1) {
                                                    sb.append(new String(buf, 0, numRead));
                                                }
                                            } finally {
                                                // The reader is closed before the writer below opens
                                                // the same file, which truncates it.
                                                is.close();
                                            }

                                            // 2、处理
                                            String fileBody = sb.toString();
                                            fileBody = IMClientApplication
                                                    .getAuthorizer().applyAddressMapping(fileBody);

                                            // 3、替换文件
                                            OutputStreamWriter os = new OutputStreamWriter(
                                                    new FileOutputStream(file), "utf-8");
                                            try {
                                                os.append(fileBody);
                                            } finally {
                                                os.close();
                                            }
                                        } catch (FileNotFoundException e) {
                                            // A failed rewrite is printed and skipped for that
                                            // file only; the listener does not throw, so unpacking
                                            // goes on.
                                            e.printStackTrace();
                                        } catch (IOException e) {
                                            e.printStackTrace();
                                        }
                                    }
                                }
                            });
                    // Recorded after all rewrites, so the stored folder time reflects the finished
                    // contents and the next check compares against it.
                    lastUnzipTime = SystemClock.elapsedRealtime();
                    lastModified = folder.lastModified();
                    return true;
                } else {
                    return true;
                }
            } catch (IOException e1) {
                // An IOException while clearing or unpacking makes isReady report false.
                e1.printStackTrace();
            }
            return false;
        }
    }

    /**
     * Builds appDriveUrl, a slash, the id, /mobile/ and the file-name part of the config url; e.g.
     * id 7 and a url ending pkg.zip give base/7/mobile/pkg.zip, and appendGuidParams is then
     * applied for pkg.zip.
     */
    public String getZipUrl() {
        String file = FileUtils.getFileName(getAppConfig().url);

        LoginInformation loginInfo = LoginInformation.getInstance();
        String url = loginInfo.appDriveUrl + "/" + getId();

        url += "/mobile/" + file;

        return LoginInformation.appendGuidParams(url, file);
    }

    /**
     * Writes to the same zipFileName path that isReady checks, so once the download finishes the
     * next isReady call can unpack it.
     */
    public void downloadZip(FileDownloader.DownloadCallback downloadCallback) {
        FileDownloader.getInstance().downloadWithBase(String.valueOf(getId()),
                AppStorage.getInstance()
                        .getAppPath(getId(), zipFileName()),
                FileDownloader.FileType.APP, downloadCallback);
    }

}
