/*
 * Runs one command that page script sent over the bridge. The JSON text is parsed into a "name"
 * that picks the command and a "data" payload that goes to a JsBridge method or is acted on
 * directly against the bridge's fragment. Commands whose answer comes later, such as a picker,
 * dialog, permission or playback, store callbackId in a fragment field so the later result can
 * reach the right script callback. Nothing runs once the bridge is closed. Every exception from
 * parsing or from a branch is caught and printed, so a bad command never escapes run().
 */
package com.beltatra.fragment;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.graphics.Color;
import android.media.AudioManager;
import android.os.Bundle;
import android.view.Gravity;
import android.widget.Toast;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONException;
import com.alibaba.fastjson.JSONObject;
import com.beltatra.activity.FileActivity;
import com.beltatra.activity.UserPickerActivity;
import com.beltatra.app.IMClientApplication;
import com.beltatra.banbi.R;
import com.beltatra.model.BroadcastActions;
import com.beltatra.model.Message2;
import com.beltatra.session.VoicePlaybackManager;
import com.beltatra.zxing.activity.ScanQrActivityCapture;
import com.dalvinor.jinweexlib.container.activity.WeexActivity;

/**
 * JS命令执行任务
 */
final class JsCommandRunnable implements Runnable {
    /**
     * Gives access to the hosting fragment and to the helper methods that most commands delegate
     * to.
     */
    private final WebViewBaseFragment.JsBridge bridge;
    private final String json;
    /**
     * Id of the script callback that answers this command; several branches store it in the
     * fragment instead of answering at once.
     */
    private final int   callbackId;

    JsCommandRunnable(WebViewBaseFragment.JsBridge bridge, String json, int callbackId) {
        this.bridge     = bridge;
        this.json       = json;
        this.callbackId = callbackId;
    }

    @Override
    public void run() {
        // A command still queued when the bridge closes is dropped here, before any parsing or UI
        // work.
        if (bridge.closed.get()) return;
        JSONObject object;
        try {
            object = JSON.parseObject(json);
            // Text that parses to no JSON object ends the run without a reply.
            if (object == null) return;

            String cmd  = object.getString("name");
            // The payload's type depends on the command: several branches cast it to JSONObject,
            // others pass it on untouched or ignore it.
            Object data = object.get("data");

            // Each command has its own if rather than an else-if chain. Because the names differ,
            // at most one branch matches per message.
            if (cmd.equals("tryLogin")) {
                bridge.checkAppAvailable(data, callbackId);
            }

            if (cmd.equals("showLoading")) {
                bridge.showLoading(data);
            }

            if (cmd.equals("hideLoading")) {
                bridge.hideLoading();
            }

            if (cmd.equals("openMobileWindow")) {
                bridge.openUrl(data, callbackId);
            }

            if (cmd.equals("closeMobileWindow")) {
                // Only acts when no mobile window is open. Then the stored jsCallback receives the
                // payload once and is cleared, a pushed screen returns the payload as its activity
                // result, and the web view finishes.
                if (bridge.fragment.mobileWindow == null) {
                    if (bridge.fragment.jsCallback != null) {
                        bridge.fragment.jsCallback.invoke(data);
                        WebViewBaseFragment.clearJsCallback(bridge.fragment);
                    }
                    if (bridge.fragment.pushing) {
                        Intent intent = new Intent();
                        // When pushing, data that is not a string is passed on as its text form.
                        intent.putExtra("webViewResultData", data == null ? null : data.toString());
                        bridge.fragment.getActivity().setResult(Activity.RESULT_OK, intent);
                    }
                    // Drops any handler id stored by customGoBack before the view finishes.
                    bridge.fragment.customGoBackId = -1;
                    WebViewBaseFragment.finishWebView(bridge.fragment);
                }
            }

            if (cmd.equals("addMobileWindowButton")) {
                bridge.setTitleBarAction(data, callbackId);
            }

            if (cmd.equals("setMobileWindowTitle")) { //设置标题
                try {
                    // A payload that is not an object throws ClassCastException here. The inner
                    // catch only handles JSONException, so the outer catch logs it instead.
                    JSONObject jo = (JSONObject) data;
                    bridge.fragment.titleFragment.setTitle(jo.getString("title"));
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }

            if (cmd.equals("showUserInfo")) {
                bridge.openUserInfo(data, callbackId);
            }

            if (cmd.equals("getStorage")) {
                bridge.getStorage(data, callbackId);
            }

            if (cmd.equals("setStorage")) {
                bridge.setStorage(data, callbackId);
            }

            // Hands the id and password back to the calling activity as result extras, under keys
            // from BroadcastActions, then finishes that activity.
            if (cmd.equals("loginIM")) { //Intent方式
                try {
                    JSONObject jo = (JSONObject) data;
                    Intent intent = new Intent();
                    intent.putExtra(BroadcastActions.loginImId(), jo.getString("id"));
                    intent.putExtra(BroadcastActions.loginImPass(), jo.getString("pass"));
                    bridge.fragment.getActivity().setResult(Activity.RESULT_OK, intent);
                    bridge.fragment.finishActivity();
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }

            if (cmd.equals("createQR")) {
                bridge.getImageBase64(data, callbackId);
            }

            if (cmd.equals("addMobileMenu")) {
                bridge.addMobileMenu(callbackId);
            }

            if (cmd.equals("openMobileMenu")) {
                // Opening calls returnFalse and then showMenu, while closing only calls
                // returnFalse.
                WebViewBaseFragment.returnFalse();
                WebViewBaseFragment.showMenu();
            }

            if (cmd.equals("closeMobileMenu")) {
                WebViewBaseFragment.returnFalse();
            }

            // Example: {"id":"m1","number":3,"color":"#FF0000"} sets badge 3 in red on menu m1.
            // Without "number" the badge is 0, and without "color" the resource badge colour is
            // used. A colour string that Color.parseColor rejects throws IllegalArgumentException,
            // which only the outer catch handles.
            if (cmd.equals("setMobileMenuNumber")) {
                try {
                    JSONObject jo         = (JSONObject) data;
                    String     id         = jo.getString("id");
                    int        intNum     = 0;
                    if (jo.containsKey("number")) intNum = jo.getIntValue("number");
                    int intColor;
                    if (jo.containsKey("color"))
                        intColor = Color.parseColor(jo.getString("color"));
                    else
                        intColor = bridge.fragment.getResources().getColor(R.color.sliding_menu_badge_color);
                    // The lookup starts at the root menu. If the slide menu is not built yet or
                    // the id is not found, nothing changes.
                    if (bridge.fragment.slideMenu != null && bridge.fragment.slideMenu.rootMenu != null) {
                        SlideMenuFragment.MenuGroup menu = bridge.fragment.slideMenu.rootMenu.getMenu(bridge.fragment.slideMenu.rootMenu, id);
                        if (menu != null) {
                            menu.setBadge(intNum);
                            menu.setBadgeColor(intColor);
                            // The adapter is told about the change so the list redraws the new
                            // badge.
                            if (bridge.fragment.slideMenu.adapter != null)
                                bridge.fragment.slideMenu.adapter.notifyDataSetChanged();
                        }
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }

            if (cmd.equals("bindMobileMenuCallback")) {
                // The field is overwritten, so only the latest binding is kept.
                bridge.menuCallbackId = callbackId;
            }

            if (cmd.equals("selectUsers")) {
                try {
                    // Stored before launch so the picker's result can be matched to this script
                    // call.
                    bridge.fragment.pickUsersCallbackId = callbackId;
                    JSONObject jo = (JSONObject) data;
                    bridge.fragment.getActivity().getApplication();
                    String title = jo.containsKey("title") ? jo.getString("title") : "";
                    boolean importStructure = false;
                    // "structure" is honoured only when lastSyncTime is above 0; otherwise it
                    // stays false even when the payload asks for it.
                    if (jo.containsKey("structure") && IMClientApplication.getLoginInformation().lastSyncTime > 0L) {
                        importStructure = jo.getBoolean("structure");
                    }
                    boolean importTeam = false;
                    if (jo.containsKey("allowPickTeam")) {
                        importTeam = jo.getBoolean("allowPickTeam");
                    }
                    boolean showDevice = false;
                    if (jo.containsKey("includeDeviceGroup")) {
                        showDevice = jo.getBoolean("includeDeviceGroup");
                    }
                    // Example: {"title":"Pick","limit":5} gives title "Pick", limit 5 and all
                    // three flags false. A missing key keeps its default: an empty title, false,
                    // or 0.
                    int selectLimit = 0;
                    if (jo.containsKey("limit")) {
                        selectLimit = jo.getIntValue("limit");
                    }
                    // Launched with request code 1000 and the options gathered above.
                    UserPickerActivity.launch(bridge.fragment.getActivity(), 1000, title, importStructure, importTeam, showDevice, false, 0, selectLimit, null);
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }

            if (cmd.equals("closeAllMobileWindow")) {
                bridge.closeAllWindows();
            }

            if (cmd.equals("scanQR")) {
                Intent intent = new Intent();
                intent.setClass(bridge.fragment.getActivity(), ScanQrActivityCapture.class);
                // With CLEAR_TOP, a scanner already in the task comes to the front and the
                // activities above it are closed, instead of a second scanner being stacked.
                intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                bridge.fragment.startActivity(intent);
            }

            if (cmd.equals("getFontSize")) {
                bridge.getFontSize(callbackId);
            }

            if (cmd.equals("setBadge")) {
                bridge.updateAppBadge(data);
            }

            if (cmd.equals("getWebViewVersion")) {
                bridge.sendOkResult(callbackId);
            }

            if (cmd.equals("getVersion")) {
                bridge.getAppInfo(callbackId);
            }

            // Works as a toggle. Example: while "a.amr" plays, a request for "a.amr" (compared
            // ignoring case) only handles the current message and starts nothing; a request for
            // "b.amr" handles the current message, clears it and starts "b.amr".
            if (cmd.equals("playAudio")) {
                if (data != null) {
                    try {
                        JSONObject jo    = (JSONObject) data;
                        String     fName = jo.getString("file");
                        boolean    shouldPlay = true;
                        if (bridge.fragment.playingMessage != null && bridge.fragment.playingFile != null) { //正在播放
                            shouldPlay = !bridge.fragment.playingFile.equalsIgnoreCase(fName);
                            // Reports state 0 and calls playMessage on the current message before
                            // the playing fields are cleared.
                            WebViewBaseFragment.updateVoiceState(bridge.fragment, 0);
                            bridge.fragment.playingMessage.playMessage(bridge.fragment.getActivity(), true, AudioManager.STREAM_MUSIC);
                            bridge.fragment.playingMessage = null;
                            bridge.fragment.playingFile = null;
                        }
                        if (shouldPlay) {
                            // The callback id and the new message are set before playback starts,
                            // so the download callback can check that its message is still the
                            // current one.
                            bridge.fragment.playCallbackId = callbackId;
                            bridge.fragment.playingMessage = new Message2();
                            bridge.fragment.playingFile = fName;
                            bridge.fragment.playingMessage.voiceInfo = bridge.fragment.playingMessage.new VoiceInfo(fName);
                            // A cached file plays at once. Otherwise any playback in the shared
                            // manager is stopped and the file is fetched, and
                            // VoiceDownloadCallback decides what to do when the download ends.
                            if (bridge.fragment.playingMessage.isVoiceCached()) {
                                bridge.fragment.playingMessage.playMessage(bridge.fragment.getActivity(), true, AudioManager.STREAM_MUSIC);
                            } else {
                                VoicePlaybackManager.getInstance().stopPlayback();
                                bridge.fragment.playingMessage.playVoice(new VoiceDownloadCallback(bridge,
                                        bridge.fragment.playingMessage));
                            }
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }
            }

            if (cmd.equals("addAudio")) {
                // The id is kept until the permission request finishes. The permission request
                // itself goes through MediaPermissionHelper.
                bridge.fragment.audioCallbackId = callbackId;
                MediaPermissionHelper.requestRecordAudioPermission(bridge.fragment);
            }

            if (cmd.equals("addPhoto")) {
                bridge.fragment.photoCallbackId = callbackId;
                // A null payload casts to null, and the listener then skips the maxCount option.
                JSONObject jo    = (JSONObject) data;
                // The item order matters: PhotoSourceDialogListener treats index 0 as the library
                // and index 1 as the camera.
                String[] items = new String[]{
                        bridge.fragment.getString(R.string.change_image_from_lib),
                        bridge.fragment.getString(R.string.change_image_from_camera)};
                AlertDialog d = (new AlertDialog.Builder(bridge.fragment.getActivity()))
                        .setTitle(bridge.fragment.getResources().getString(R.string.add_photo_title))
                        .setItems(items, new PhotoSourceDialogListener(bridge, jo))
                        .create();
                // The gravity is set on the created dialog's window before show(), so it opens at
                // the bottom of the screen.
                d.getWindow().setGravity(Gravity.BOTTOM);
                d.show();
            }

            if (cmd.equals("addFile")) {
                bridge.fragment.fileCallbackId = callbackId;
                // Offers any openable content type through a system chooser.
                Intent intent = new Intent(Intent.ACTION_GET_CONTENT);
                intent.setType("*/*");
                intent.addCategory(Intent.CATEGORY_OPENABLE);
                try {
                    // Started from the activity with request code 1005, so the result goes to the
                    // activity's onActivityResult.
                    bridge.fragment.getActivity().startActivityForResult(
                            Intent.createChooser(intent, bridge.fragment.getString(R.string.choose_file_to_send)),
                            1005
                    );
                } catch (ActivityNotFoundException ex) {
                    // When no app can handle the chooser, only a toast appears; fileCallbackId
                    // stays set.
                    Toast.makeText(bridge.fragment.getActivity(), bridge.fragment.getString(R.string.choose_file_fail), Toast.LENGTH_SHORT).show();
                }
            }

            if (cmd.equals("getCloudFileUrl")) {
                bridge.getFileInfo(data, callbackId);
            }

            if (cmd.equals("showCloudFile")) {
                // Payloads that are not objects are ignored. The file name, size and checksum are
                // handed to FileActivity.
                if (data instanceof JSONObject) {
                    JSONObject jo = (JSONObject) data;
                    try {
                        Intent intent = new Intent(bridge.fragment.getActivity(), FileActivity.class);
                        Bundle b      = new Bundle();
                        b.putString("fileName", jo.getString("file"));
                        b.putLong("fileSize", jo.getLong("size"));
                        b.putString("fileMD5", jo.getString("md5"));
                        intent.putExtras(b);
                        bridge.fragment.startActivity(intent);
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }
            }

            if (cmd.equals("showDownloadFile")) {
                if (data instanceof JSONObject) {
                    JSONObject jo = (JSONObject) data;
                    // Needs a "url". The size defaults to 0 when absent, and the url goes through
                    // applyAddressMapping before it reaches FileActivity.
                    if (jo.containsKey("url")) {
                        bridge.fragment.getActivity().getApplication();
                        try {
                            Intent intent = new Intent(bridge.fragment.getActivity(), FileActivity.class);
                            Bundle b      = new Bundle();
                            b.putString("fileName", jo.getString("name"));
                            b.putLong("fileSize", jo.containsKey("size") ? jo.getLong("size") : 0);
                            b.putString("fileUrl", IMClientApplication.getAuthorizer().applyAddressMapping(jo.getString("url")));
                            intent.putExtras(b);
                            bridge.fragment.startActivity(intent);
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                    }
                }
            }

            if (cmd.equals("customGoBack")) {
                // Only records the id. The closeMobileWindow command resets it to -1.
                bridge.fragment.customGoBackId = callbackId;
            }

            if (cmd.equals("addAppearCallback")) {
                bridge.fragment.appearCallbackId = callbackId;
            }

            // Like most delegating branches, this hands callbackId to the bridge, which answers
            // the script.
            if (cmd.equals("getParam")) {//获取参数
                bridge.getParam(callbackId);
            }

            if (cmd.equals("openShare")) {
                bridge.openShare(callbackId);
            }

            if (cmd.equals("supportShare")) {
                // Missing "image", "url", "title" or "summary" keys become empty strings. The link
                // is passed through applyAddressMapping after it is read.
                if (data instanceof JSONObject) {
                    JSONObject jo = (JSONObject) data;
                    try {
                        bridge.fragment.getActivity().getApplication();
                        bridge.fragment.shareAllowed = jo.getBoolean("allowShare");
                        WebViewBaseFragment.refreshShareInfo(bridge.fragment);
                        bridge.fragment.shareImage = jo.containsKey("image") ? jo.getString("image") : "";
                        bridge.fragment.shareLink = jo.containsKey("url") ? jo.getString("url") : "";
                        bridge.fragment.shareLink = IMClientApplication.getAuthorizer().applyAddressMapping(bridge.fragment.shareLink);
                        bridge.fragment.shareTitle = jo.containsKey("title") ? jo.getString("title") : "";
                        bridge.fragment.shareSummary = jo.containsKey("summary") ? jo.getString("summary") : "";
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }
            }

            if (cmd.equals("getSubscriptionConfig")) { //接收频道设置
                bridge.getChatSettings(data, callbackId);
            }

            if (cmd.equals("setSubscriptionConfig")) { //修改频道设置
                bridge.setChatSettings(data, callbackId);
            }

            if (cmd.equals("openSubscription")) {
                bridge.openChat(data);
            }

            if (cmd.equals("openTransparentNavigation")) { //透明navigationBar
                bridge.setHeaderStyle(data);
            }

            if (cmd.equals("closeTransparentNavigation")) { //正常navigationBar
                bridge.hideNavigationBar();
            }

            if (cmd.equals("showCommentView")) { //显示评论界面
                bridge.showCommentBar(data, callbackId);
            }

            // Stores weexCallbackId, then starts WeexActivity from the activity with request code
            // 1001. The url is mapped first, and getBooleanValue yields false for a missing
            // "fullScreen" or "modal".
            if (cmd.equals("openWeexWindow")) { //打开WEEX窗口
                if (data instanceof JSONObject) {
                    bridge.fragment.weexCallbackId = callbackId;
                    bridge.fragment.getActivity().getApplication();
                    JSONObject jo = (JSONObject) data;
                    Intent intent = new Intent(bridge.fragment.getActivity(), WeexActivity.class);
                    Bundle b = new Bundle();
                    b.putString("bundleUrl", IMClientApplication.getAuthorizer().applyAddressMapping(jo.getString("url")));
                    b.putString("title", jo.getString("title"));
                    b.putString("params", jo.getString("params"));
                    b.putBoolean("fullScreen", jo.getBooleanValue("fullScreen"));
                    b.putBoolean("modal", jo.getBooleanValue("modal"));
                    intent.putExtras(b);
                    bridge.fragment.getActivity().startActivityForResult(intent, 1001);
                    // Called right after the start, so the slide-in and slide-out animations apply
                    // to this transition.
                    bridge.fragment.getActivity().overridePendingTransition(R.anim.jin_weex_slide_in_right,
                            R.anim.jin_weex_slide_out_left);
                }
            }

            if (cmd.equals("getWifiSSID")) { //获取Wi-Fi热点名
                bridge.getWifiInfo(callbackId);
            }

            if (cmd.equals("openWeixinMiniProgram")) {
                bridge.openMiniProgram(data, callbackId);
            }

        } catch (Exception e) {
            // Any failure in a branch is only logged. Nothing is sent back to callbackId from
            // here, so the script gets no error reply.
            e.printStackTrace();
        }
    }
}
