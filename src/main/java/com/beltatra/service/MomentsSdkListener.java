/*
 * Serves the moments SDK's requests for app UI: showing locations, user profiles, links and
 * images, picking images and locations, opening URLs, and events. Each request is mapped to an app
 * activity or a broadcast. The pick requests keep the SDK callback on the service and register the
 * service's receiver for the result action before the picker opens.
 */
package com.beltatra.service;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.Uri;
import android.view.Gravity;
import android.widget.Toast;

import com.beltatra.activity.BaiduMapActivity;
import com.beltatra.activity.ImageBrowserActivity;
import com.beltatra.activity.UserInfoActivity;
import com.beltatra.activity.WeexLauncher;
import com.beltatra.app.IMClientApplication;
import com.beltatra.banbi.R;
import com.beltatra.imagePicker.PhotoPickerActivity;
import com.beltatra.model.BroadcastActions;
import com.beltatra.model.Contact;
import com.beltatra.model.PoiLocation;
import com.beltatra.session.OnlineUserManager;
import com.dalvinor.momentslibrary.moments.facade.MomentsSdk;
import com.dalvinor.momentslibrary.moments.model.GeoLocation;
import com.dalvinor.momentslibrary.moments.model.LinkAttachment;
import com.dalvinor.momentslibrary.moments.model.UserInfo;

import java.util.ArrayList;
import java.util.List;

final class MomentsSdkListener implements MomentsSdk.SdkListener {
    private final CoreService cs;

    MomentsSdkListener(final CoreService cs) {
        this.cs = cs;
    }

    @Override
    public final void showLocation(final Activity activity, final GeoLocation momentsLocation) {
        // Coordinates are set as Baidu latitude and longitude. The launch code is -1 here, where
        // pickLocation passes 999.
        final PoiLocation poi = new PoiLocation();
        poi.setBaiduLat(momentsLocation.latitude);
        poi.setBaiduLng(momentsLocation.longitude);
        poi.setAddress(momentsLocation.address);
        poi.setCity(momentsLocation.city);
        poi.setName(momentsLocation.name);
        BaiduMapActivity.launch(activity, poi, -1);
    }

    @Override
    public final void showUser(final Activity activity, final UserInfo userInfo) {
        this.cs.getApplication();
        IMClientApplication.getOnlineUserManager();
        // The contact is looked up by the SDK user's openId; with no match nothing opens.
        Contact contact = OnlineUserManager.loadUserByName(userInfo.openId, true);
        if (contact != null) {
            UserInfoActivity.startFromUser(activity, contact);
        }
    }

    @Override
    public final boolean openLink(final Activity activity, final LinkAttachment linkAttachment) {
        // Every link is opened through WeexLauncher and reported as handled.
        WeexLauncher.open(activity, null, linkAttachment.url, null, null, true);
        return true;
    }

    @Override
    public final boolean showImages(final Activity activity, final ArrayList<String> imageUrls, final ArrayList<String> thumbFiles, final int defaultIndex) {
        final Intent intent = new Intent(activity, ImageBrowserActivity.class);
        // Remote URLs are added only when given, while local thumbnails are always put. The
        // browser starts at defaultIndex.
        if (imageUrls != null) {
            intent.putStringArrayListExtra("imageBrowserImagesUrl", imageUrls);
        }
        intent.putStringArrayListExtra("imageBrowserThumbsLocalFile", thumbFiles);
        intent.putExtra("imageBrowserDefaultIndex", defaultIndex);
        // The activity is started from the service context, which Android requires to carry
        // FLAG_ACTIVITY_NEW_TASK. The slide transition is then applied to the calling activity.
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        this.cs.startActivity(intent);
        activity.overridePendingTransition(R.anim.slide_in_right, R.anim.slide_out_left);
        return true;
    }

    @Override
    public final void loadUserInfo(final UserInfo userInfo, final MomentsSdk.UploadCallback uploadCallback) {
        this.cs.getApplication();
        IMClientApplication.getOnlineUserManager();
        final Contact loadUserByName = OnlineUserManager.loadUserByName(userInfo.openId, true);
        // A contact found with a null or empty name gets parseKey(null) called on it and then
        // takes the SDK user's name.
        if (loadUserByName != null && (loadUserByName.getName() == null || loadUserByName.getName().length() == 0)) {
            loadUserByName.parseKey(null);
            loadUserByName.setName(userInfo.getName());
        }
        if (loadUserByName != null) {
            uploadCallback.onResult(loadUserByName.getName(), "", loadUserByName.getAvatarKey(this.cs.getApplicationContext()), loadUserByName.getAvatarFileUri(this.cs.getApplicationContext(), false));
            return;
        }
        // With no contact found, the callback still fires, with four empty strings.
        uploadCallback.onResult("", "", "", "");
    }

    @Override
    public final void pickImages(final Activity activity, final int maxCount, final MomentsSdk.TagsCallback selectCallback) {
        // The callback is set on the service before the receiver is registered, so it is already
        // in place when a "photoPickResult" broadcast arrives.
        this.cs.selectCallback = selectCallback;
        final IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction("photoPickResult");
        this.cs.registerReceiver(this.cs.selectReceiver, intentFilter);
        final Intent intent = new Intent(activity, PhotoPickerActivity.class);
        intent.putExtra("maxCount", maxCount);
        intent.putExtra("disableUseSource", true);
        activity.startActivity(intent);
    }

    @Override
    public final void pickLocation(final Activity activity, final MomentsSdk.MomentCallback locationCallback) {
        // Follows the same pattern as pickImages, with "baiduMapLocationResult" as the result
        // action and 999 as the launch code.
        this.cs.locationCallback = locationCallback;
        final IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction("baiduMapLocationResult");
        this.cs.registerReceiver(this.cs.locationReceiver, intentFilter);
        BaiduMapActivity.launch(activity, null, 999);
    }

    @Override
    public final boolean openUrl(final Activity activity, final String url) {
        // Only "tel:" URLs get the call-or-SMS choice; every other URL goes to
        // WeexLauncher.openEx.
        if (url.startsWith("tel:")) {
            final List<String> list = new ArrayList<String>();
            list.add(this.cs.getString(R.string.call_phone_no));
            list.add(this.cs.getString(R.string.sms_phone_no));
            final AlertDialog create = new AlertDialog.Builder(activity).setItems(list.toArray(new String[0]), new DialogInterface.OnClickListener() {
                @Override
                public final void onClick(final DialogInterface dialogInterface, final int which) {
                    dialogInterface.dismiss();
                    // The tapped item is identified by comparing its label with the two resource
                    // strings, so those labels must stay distinct.
                    if (list.get(which).equals(MomentsSdkListener.this.cs.getString(R.string.call_phone_no))) {
                        // DIAL opens the dialer with the number filled in and does not place the
                        // call. If the launch fails, a toast is shown.
                        final Intent intent = new Intent("android.intent.action.DIAL", Uri.parse(url));
                        try {
                            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                            MomentsSdkListener.this.cs.startActivity(intent);
                        }
                        catch (Exception ex) {
                            Toast.makeText(MomentsSdkListener.this.cs.getApplicationContext(), MomentsSdkListener.this.cs.getString(R.string.call_phone_fail), Toast.LENGTH_SHORT).show();
                        }
                    }
                    if (list.get(which).equals(MomentsSdkListener.this.cs.getString(R.string.sms_phone_no))) {
                        // The SMS target keeps only the number, so "tel:12345" becomes
                        // "smsto:12345", and the message body is left empty.
                        final Uri parse = Uri.parse("smsto:" + url.replace("tel:", ""));
                        final Intent intent2 = new Intent("android.intent.action.SENDTO", parse);
                        intent2.putExtra("sms_body", "");
                        intent2.addCategory("android.intent.category.BROWSABLE");
                        // With component and selector cleared, the system resolves the SMS app
                        // from the action and URI alone.
                        intent2.setComponent(null);
                        intent2.setSelector(null);
                        intent2.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                        try {
                            MomentsSdkListener.this.cs.startActivity(intent2);
                        }
                        catch (Exception ex2) {
                            Toast.makeText(MomentsSdkListener.this.cs.getApplicationContext(), MomentsSdkListener.this.cs.getString(R.string.send_sms_fail), Toast.LENGTH_SHORT).show();
                        }
                    }
                }
            }).create();
            // The choice list sits at the bottom of the screen.
            create.getWindow().setGravity(Gravity.BOTTOM);
            create.show();
        }
        else {
            WeexLauncher.openEx(activity, null, url, "", "", true, true);
        }
        // Returns true for every URL, whether it is tel: or not.
        return true;
    }

    @Override
    public final void onEvent() {
        // Any SDK event is reported as an app badge change.
        final Intent intent = new Intent(BroadcastActions.appsBadgesReady());
        this.cs.sendBroadcast(intent);
    }
}
