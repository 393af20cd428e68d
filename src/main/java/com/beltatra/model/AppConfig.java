/*
 * Static lookups of switches stored as meta-data in the application's own manifest entry, plus a
 * mapper from file extension to icon and a shortcut to the logged-in user's id. Each meta-data
 * reader asks the PackageManager for the app's ApplicationInfo with GET_META_DATA on every call,
 * so nothing is cached. When the package lookup throws NameNotFoundException, the trace is printed
 * and the method falls back to false for flags or an empty string for URLs. Boolean keys that are
 * absent read as false, since Bundle.getBoolean defaults to false.
 */
package com.beltatra.model;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;

import com.beltatra.app.IMClientApplication;
import com.beltatra.banbi.R;
import com.beltatra.utils.FileUtils;

public final class AppConfig {

    private static int getStatusBarMode() {
        return 2;
    }

    public static final int FULLSCREEN_MODE_SDK_VERSION = 21;

    /**
     * 根据文件扩展名获取小图标
     */
    public static int getMimeTypeIcon(String file) {
        // Starts as the unknown-type icon and stays that way for null input, a null extension, or
        // any extension not listed below, such as ".pptx" or ".mp4".
        int exticon = R.drawable.mime_type_unknow;

        if (file == null)
            return exticon;

        String ext = FileUtils.getFileExtension(file);
        if (ext == null) {
            return exticon;
        }

        // Lowercasing first makes the match case-insensitive. The entries are compared in dotted
        // form, so an extension returned as ".JPG" becomes ".jpg" and maps to the picture icon.
        // Related formats share one icon, e.g. ".doc" and ".docx", or ".xls" and ".xlsx".
        ext = ext.toLowerCase();
        if (ext.equals(".doc"))
            exticon = R.drawable.mime_type_doc;
        else if (ext.equals(".docx"))
            exticon = R.drawable.mime_type_doc;
        else if (ext.equals(".pdf"))
            exticon = R.drawable.mime_type_pdf;
        else if (ext.equals(".ppt"))
            exticon = R.drawable.mime_type_ppt;
        else if (ext.equals(".rar"))
            exticon = R.drawable.mime_type_rar;
        else if (ext.equals(".txt"))
            exticon = R.drawable.mime_type_txt;
        else if (ext.equals(".xls"))
            exticon = R.drawable.mime_type_xls;
        else if (ext.equals(".xlsx"))
            exticon = R.drawable.mime_type_xls;
        else if (ext.equals(".zip"))
            exticon = R.drawable.mime_type_zip;
        else if (ext.equals(".jpg"))
            exticon = R.drawable.mime_type_picture;
        else if (ext.equals(".jpeg"))
            exticon = R.drawable.mime_type_picture;
        else if (ext.equals(".gif"))
            exticon = R.drawable.mime_type_picture;
        else if (ext.equals(".bmp"))
            exticon = R.drawable.mime_type_picture;
        else if (ext.equals(".png"))
            exticon = R.drawable.mime_type_picture;
        else if (ext.equals(".ico"))
            exticon = R.drawable.mime_type_picture;

        return exticon;
    }

    /**
     * 登录地址
     */
    public static String getLoginServerUrl(Context context) {
        // Stays empty only when the package lookup fails. If the LOGIN_SERVER_URL key is missing,
        // Bundle.getString yields null, so this can return null, unlike getGeocodeUrl, which turns
        // null into "".
        String loginUrl = "";
        try {
            ApplicationInfo appInfo = context.getPackageManager().getApplicationInfo(context.getPackageName(), PackageManager.GET_META_DATA);
            loginUrl = appInfo.metaData.getString("LOGIN_SERVER_URL");
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
        return loginUrl;
    }

    /**
     * The reverse geocoding service (meta-data GEOCODE_URL), "{location}" standing for "lat,lng";
     * empty when the key is missing.
     */
    public static String getGeocodeUrl(Context context) {
        try {
            ApplicationInfo appInfo = context.getPackageManager().getApplicationInfo(context.getPackageName(), PackageManager.GET_META_DATA);
            String url = appInfo.metaData.getString("GEOCODE_URL");
            return url == null ? "" : url;
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
            return "";
        }
    }

    /**
     * 获取用户的ID
     */
    public static long getCurrentUserId(Context context) {
        context.getApplicationContext();
        // The id comes from the login information held by IMClientApplication, not from the
        // context argument, so it reflects the session that is logged in at call time.
        return IMClientApplication.getLoginInformation().userId;
    }

    /**
     * 是否隐藏手机号码
     */
    public static boolean isTelephoneHidden(Context context) {
        // Reads HIDE_TELEPHONE; stays false when the key is missing or the package lookup fails,
        // so the default is not to hide.
        boolean hideTelephone = false;
        try {
            ApplicationInfo appInfo = context.getPackageManager().getApplicationInfo(context.getPackageName(), PackageManager.GET_META_DATA);
            hideTelephone = appInfo.metaData.getBoolean("HIDE_TELEPHONE");
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
        return hideTelephone;
    }

    /**
     * 是否展示Powered By
     */
    public static boolean isShowPoweredBy(Context context) {
        // Same pattern for SHOW_POWERED_BY: off unless the manifest sets it to true.
        boolean showPowered = false;
        try {
            ApplicationInfo appInfo = context.getPackageManager().getApplicationInfo(context.getPackageName(), PackageManager.GET_META_DATA);
            showPowered = appInfo.metaData.getBoolean("SHOW_POWERED_BY");
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
        return showPowered;
    }

    public static boolean isShowComputerDevice(Context context){
        // SHOW_COMPUTER_DEVICE flag; false unless the manifest sets it to true.
        boolean showComputer = false;
        try {
            ApplicationInfo appInfo = context.getPackageManager().getApplicationInfo(context.getPackageName(),PackageManager.GET_META_DATA);
            showComputer = appInfo.metaData.getBoolean("SHOW_COMPUTER_DEVICE");
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
        return showComputer;
    }

    public static boolean isValidSecureCertificate(Context context){
        // Reads VALID_SECURE_CERTIFICATE as a plain boolean; when absent it is false.
        boolean validCertificate = false;
        try {
            ApplicationInfo applicationInfo = context.getPackageManager().getApplicationInfo(context.getPackageName(),PackageManager.GET_META_DATA);
            validCertificate = applicationInfo.metaData.getBoolean("VALID_SECURE_CERTIFICATE");
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
        return validCertificate;
    }

    public static boolean isShowMomentsApp(Context context){
        // SHOW_MOMENTS_APP flag, defaulting to false.
        boolean show = false;
        try {
            ApplicationInfo app = context.getPackageManager().getApplicationInfo(context.getPackageName(),PackageManager.GET_META_DATA);
            show = app.metaData.getBoolean("SHOW_MOMENTS_APP");
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
        return show;
    }

    public static boolean hasBaiduApiKey(Context context) {
        try {
            ApplicationInfo applicationInfo = context.getPackageManager().getApplicationInfo(context.getPackageName(),PackageManager.GET_META_DATA);
            String value = applicationInfo.metaData.getString("com.baidu.lbsapi.API_KEY");
            // True only for a non-null, non-empty string under com.baidu.lbsapi.API_KEY. A key
            // declared with an empty value counts as absent, and a non-string value also gives
            // false, because getString returns null for it.
            return value != null && value.length() > 0;
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
            return false;
        }
    }

    public static boolean isAllowTransmitVoice(Context context) {
        // ALLOW_TRANSMIT_VOICE flag; false when absent.
        boolean allowTransmit = false;
        try {
            ApplicationInfo applicationInfo = context.getPackageManager().getApplicationInfo(context.getPackageName(),PackageManager.GET_META_DATA);
            allowTransmit = applicationInfo.metaData.getBoolean("ALLOW_TRANSMIT_VOICE");
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
        return allowTransmit;
    }

    public static boolean isEnterpriseMode(Context context) {
        // ENTERPRISE_MODE flag; false when absent or when the lookup fails.
        boolean enterpriseMode = false;
        try {
            ApplicationInfo applicationInfo = context.getPackageManager().getApplicationInfo(context.getPackageName(),PackageManager.GET_META_DATA);
            enterpriseMode = applicationInfo.metaData.getBoolean("ENTERPRISE_MODE");
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
        return enterpriseMode;
    }

    public static boolean isLightNavigationBarStyle(Context context) {
        // LIGHT_NAVIGATION_BAR_STYLE flag; false when absent, so the non-light style is the
        // default.
        boolean lightStyle = false;
        try {
            ApplicationInfo applicationInfo = context.getPackageManager().getApplicationInfo(context.getPackageName(),PackageManager.GET_META_DATA);
            lightStyle = applicationInfo.metaData.getBoolean("LIGHT_NAVIGATION_BAR_STYLE");
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
        return lightStyle;
    }

    public static boolean isShowSecretTip(Context context) {
        // SHOW_SECRET_TIP flag; false when absent.
        boolean isShowSecretTip = false;
        try {
            ApplicationInfo applicationInfo = context.getPackageManager().getApplicationInfo(context.getPackageName(),PackageManager.GET_META_DATA);
            isShowSecretTip = applicationInfo.metaData.getBoolean("SHOW_SECRET_TIP");
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
        return isShowSecretTip;
    }

}
