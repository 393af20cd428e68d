/*
 * Produces string identifiers, each formed at call time from the shared prefix, a dot and a fixed
 * suffix. Because nothing is cached, each result reflects whatever prefix holds at the moment of
 * the call. Code that creates a name and code that compares it must therefore see the same prefix,
 * or the strings will not match.
 */
package com.beltatra.model;

public final class BroadcastActions {

    /**
     * Shared first part of every name; it is public, so any code may assign it, and getPrefix
     * reads it on each call.
     */
    public static String prefix;

    private static void setPrefix(String str) {
        prefix = str;
    }

    /**
     * Appends the separating dot, so with prefix x every name starts with x followed by a dot.
     */
    public static String getPrefix() {
        return prefix + ".";
    }

    /**
     * The suffix is upper case with underscores; with prefix x this returns x.USER_PICK_RESULT_OK,
     * and string comparison is case-sensitive.
     */
    public static String userPickResultOk() {
        return getPrefix() + "USER_PICK_RESULT_OK";
    }

    public static String userPickResultFail() {
        return getPrefix() + "USER_PICK_RESULT_FAIL";
    }

    /**
     * Same upper-case style as the user-pick pair, giving x.CHANGE_HEAD_IMAGE_RESULT_OK.
     */
    public static String changeHeadImageResultOk() {
        return getPrefix() + "CHANGE_HEAD_IMAGE_RESULT_OK";
    }

    public static String changeHeadImageResultFail() {
        return getPrefix() + "CHANGE_HEAD_IMAGE_RESULT_FAIL";
    }

    /**
     * These three suffixes keep an ACTION_ part, e.g. x.ACTION_IM_CLIENT_SERVICE_ALARM, unlike the
     * camel-case names below.
     */
    public static String imClientServiceAlarm() {
        return getPrefix() + "ACTION_IM_CLIENT_SERVICE_ALARM";
    }

    public static String imClientNotifyClientAlarm() {
        return getPrefix() + "ACTION_IM_CLIENT_NOTIFY_CLIENT_ALARM";
    }

    public static String imClientCheckingClientAlarm() {
        return getPrefix() + "ACTION_IM_CLIENT_CHECKING_CLIENT_ALARM";
    }

    /**
     * From here most suffixes are lower camel case and match the method name, e.g.
     * x.popupWebViewReload.
     */
    public static String popupWebViewReload() {
        return getPrefix() + "popupWebViewReload";
    }

    public static String popupWebViewReady() {
        return getPrefix() + "popupWebViewReady";
    }

    public static String popupWebViewShow() {
        return getPrefix() + "popupWebViewShow";
    }

    public static String coreServiceReady() {
        return getPrefix() + "coreServiceReady";
    }

    public static String downloadingTeams() {
        return getPrefix() + "downloadingTeams";
    }

    public static String weexLogin() {
        return getPrefix() + "weexLogin";
    }

    public static String loginResult() {
        return getPrefix() + "loginResult";
    }

    public static String loginStart() {
        return getPrefix() + "loginStart";
    }

    public static String authorizeSuccess() {
        return getPrefix() + "authorizeSuccess";
    }

    public static String result() {
        return getPrefix() + "result";
    }

    public static String stateCode() {
        return getPrefix() + "stateCode";
    }

    private static String response() {
        return getPrefix() + "response";
    }

    public static String tabsReady() {
        return getPrefix() + "tabsReady";
    }

    public static String friendReady() {
        return getPrefix() + "friendReady";
    }

    public static String companyReady() {
        return getPrefix() + "companyReady";
    }

    public static String structureReady() {
        return getPrefix() + "structureReady";
    }

    public static String teamReady() {
        return getPrefix() + "teamReady";
    }

    public static String statusReady() {
        return getPrefix() + "statusReady";
    }

    public static String myInfoReady() {
        return getPrefix() + "myInfoReady";
    }

    public static String userBaseInfoReady() {
        return getPrefix() + "userBaseInfoReady";
    }

    public static String recentMessagesChanged() {
        return getPrefix() + "recentMessagesChanged";
    }

    public static String meMenusReady() {
        return getPrefix() + "meMenusReady";
    }

    public static String contactsMenusReady() {
        return getPrefix() + "contactsMenusReady";
    }

    public static String appsReady() {
        return getPrefix() + "appsReady";
    }

    public static String appsBadgesReady() {
        return getPrefix() + "appsBadgesReady";
    }

    public static String appBadgeChange() {
        return getPrefix() + "appBadgeChange";
    }

    private static String appId() {
        return getPrefix() + "appId";
    }

    public static String checkUpdate() {
        return getPrefix() + "checkUpdate";
    }

    public static String messageCanceled() {
        return getPrefix() + "messageCanceled";
    }

    public static String messageSend() {
        return getPrefix() + "messageSend";
    }

    /**
     * The suffix ends in UUID in upper case, so this returns x.messageSendUUID; writing the method
     * name as the suffix would not match.
     */
    public static String messageSendUuid() {
        return getPrefix() + "messageSendUUID";
    }

    private static String sessionFail() {
        return getPrefix() + "sessionFail";
    }

    private static String sessionDropped() {
        return getPrefix() + "sessionDropped";
    }

    private static String sessionQuited() {
        return getPrefix() + "sessionQuited";
    }

    public static String httpClientUnauthorized() {
        return getPrefix() + "httpClientUnauthorized";
    }

    public static String notifyClientStateChanged() {
        return getPrefix() + "notifyClientStateChanged";
    }

    public static String fileUploadProgressChanged() {
        return getPrefix() + "fileUploadProgressChanged";
    }

    /**
     * The suffix keeps ID in upper case: x.fileUploadMissionID.
     */
    public static String fileUploadMissionId() {
        return getPrefix() + "fileUploadMissionID";
    }

    public static String messageStateChanged() {
        return getPrefix() + "messageStateChanged";
    }

    /**
     * Returns x.messageUUID, again with UUID in upper case.
     */
    public static String messageUuid() {
        return getPrefix() + "messageUUID";
    }

    public static String voicePlayStopped() {
        return getPrefix() + "voicePlayStopped";
    }

    /**
     * Returns x.voicePlayUUID.
     */
    public static String voicePlayUuid() {
        return getPrefix() + "voicePlayUUID";
    }

    public static String voicePlayFileName() {
        return getPrefix() + "voicePlayFileName";
    }

    public static String voicePlayComplete() {
        return getPrefix() + "voicePlayComplete";
    }

    private static String loginIm() {
        return getPrefix() + "loginIM";
    }

    /**
     * The suffix is loginIMID, with IM and ID in upper case.
     */
    public static String loginImId() {
        return getPrefix() + "loginIMID";
    }

    /**
     * The suffix is loginIMPass.
     */
    public static String loginImPass() {
        return getPrefix() + "loginIMPass";
    }

    public static String userOnlineTime() {
        return getPrefix() + "userOnlineTime";
    }

    public static String userCardInfo() {
        return getPrefix() + "userCardInfo";
    }

    public static String userOtherInfo() {
        return getPrefix() + "userOtherInfo";
    }

    public static String userBlocInfo() {
        return getPrefix() + "userBlocInfo";
    }

    public static String userId() {
        return getPrefix() + "userId";
    }

    public static String cardVer() {
        return getPrefix() + "cardVer";
    }

    public static String orgAuthInfo() {
        return getPrefix() + "orgAuthInfo";
    }

    public static String teamCardInfo() {
        return getPrefix() + "teamCardInfo";
    }

    public static String teamMemberReady() {
        return getPrefix() + "teamMemberReady";
    }

    public static String teamMemberFail() {
        return getPrefix() + "teamMemberFail";
    }

    public static String teamId() {
        return getPrefix() + "teamId";
    }

    public static String foundNewVersion() {
        return getPrefix() + "foundNewVersion";
    }

    public static String callHangup() {
        return getPrefix() + "callHangup";
    }

    public static String callCalling() {
        return getPrefix() + "callCalling";
    }

    public static String callError() {
        return getPrefix() + "callError";
    }

    /**
     * The suffix is callErrorID.
     */
    public static String callErrorId() {
        return getPrefix() + "callErrorID";
    }

    /**
     * Returns x.success; like result, the suffix is a single common word, so the prefix is what
     * sets it apart from names built elsewhere.
     */
    public static String success() {
        return getPrefix() + "success";
    }
}
