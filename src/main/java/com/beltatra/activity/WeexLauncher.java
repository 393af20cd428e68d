/*
 * Decides whether a page opens in the Weex container or in WebViewActivity, and downloads a Weex
 * app's package first when needed. The public entry points funnel into launch, using webFlag true
 * and index -1 unless the caller supplies them. launch checks, in order, for an explicit weex
 * scheme, a relative page of a Weex app, and a remote app whose default URL has a weex scheme; in
 * every other case it falls back to the web view. openWeexUrl maps the weex schemes to http or
 * https and starts WeexActivity with the result as bundleUrl.
 */
package com.beltatra.activity;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;

import com.beltatra.dialog.LoadingDialog;
import com.beltatra.model.AppInfo;
import com.beltatra.utils.FileDownloader;
import com.dalvinor.jinweexlib.container.activity.WeexActivity;

public final class WeexLauncher {

	private static void forwardWeexUrl(Context context, String url, boolean animate) {
		openWeexUrl(context, url, animate);
	}
    
	public static void open(Context context, final AppInfo appInfo, String url, String title, String cat, boolean animate) {
		launch(context, appInfo, url, title, cat, animate, true, -1);
	}
    public static void openEx(Context context, final AppInfo appInfo, String url, String title, String cat, boolean animate, boolean webFlag) {
        launch(context, appInfo, url, title, cat, animate, webFlag, -1);
	}

    private static void openInternal(Context context, final AppInfo appInfo, String url, String title, String cat, boolean animate, boolean webFlag) {
        launch(context, appInfo, url, title, cat, animate, webFlag, -1);
	}

	private static void openInternalIndexed(Context context, final AppInfo appInfo, String url, String title, String cat, boolean animate, int index) {
    	openWithIndex(context, appInfo, url, title, cat, animate, index);
	}
    public static void openWithIndex(final Context context, final AppInfo appInfo, final String url, String title, String cat, final boolean animate, int index) {
        launch(context, appInfo, url, title, cat, animate, true, index);
    }
    
    public static void launch(final Context context, final AppInfo appInfo, final String url, String title, String cat, final boolean animate, boolean webFlag, int index) {

		if (!TextUtils.isEmpty(url) && (url.toLowerCase().startsWith("weex://") || url.toLowerCase().startsWith("weexs://"))) {
			openWeexUrl(context, url, animate);
            return;
        }
        // An empty or relative URL (no http, https or file scheme) inside a WEEX app is served
        // from that app's own package.
        if (appInfo != null && appInfo.getAppType() == AppInfo.AppType.WEEX && (TextUtils.isEmpty(url) || (!url.toLowerCase().startsWith("http://") && !url.toLowerCase().startsWith("https://") && !url.toLowerCase().startsWith("file://")))) {
            // For example, url "list.js" yields getRootURL() + "/list.js", while an empty url
            // falls back to getDefaultURL().
            final String dstUrl = TextUtils.isEmpty(url) ? appInfo.getDefaultURL() : appInfo.getRootURL() + "/" + url;
            if (appInfo.isReady()) {
                openWeexUrl(context, dstUrl, animate);
                return;
            }
        
            // The dialog cannot be closed by an outside touch, so the user waits for the download
            // to finish or fail.
            final LoadingDialog updateDlg = LoadingDialog.create(context, context.getString(R.string.weex_updating));
            updateDlg.setCanceledOnTouchOutside(false);
            updateDlg.show();// wait while updating
            appInfo.downloadZip(new FileDownloader.DownloadCallback() {
				@Override
				public final String getUrl() {
				    return appInfo.getZipUrl();
				}
                
				@Override
				public final void onDone() {
					// If the package is still not ready after the download, the dialog closes and
					// nothing opens.
					updateDlg.dismiss();
					// isReady unpacks the downloaded zip, so the page's files exist when it opens.
					if (appInfo.isReady()) {
						openWeexUrl(context, dstUrl, animate);
					}
				}
                
				@Override
				public final void onProgress(long current, long total) {
				}
                
				@Override
				public final boolean shouldRetry(int attempts) {
				    // Attempts 0 and 1 return false with no UI. From attempt 2 on, the loading
				    // dialog closes, a failure alert with an OK button appears and true is
				    // returned.
				    if (attempts >= 2) {
				    	updateDlg.dismiss();
				    	AlertDialog.Builder neutralButton = new AlertDialog.Builder(context).setPositiveButton(context.getString(R.string.button_ok), null);
				    	neutralButton.setTitle(context.getString(R.string.title_hint));
				    	neutralButton.setMessage(context.getString(R.string.weex_updating_fai));
				    	neutralButton.create().show();
				    }
				    return attempts >= 2;
				}
			});
            return;
        }
        // Falls back to the web view when there is no app, its URL type is not REMOTE, or its
        // default URL is empty or lacks a weex scheme.
        if (appInfo == null || appInfo.getAppConfig().urlType != AppInfo.UrlType.REMOTE || TextUtils.isEmpty(appInfo.getDefaultURL()) || (!appInfo.getDefaultURL().toLowerCase().startsWith("weex://") && !appInfo.getDefaultURL().toLowerCase().startsWith("weexs://"))) {
            WebViewBaseActivity.startWebView(WebViewActivity.class, context, appInfo, url, title, cat, animate, webFlag, index);
            return;
        }
        openWeexUrl(context, TextUtils.isEmpty(url) ? appInfo.getDefaultURL() : appInfo.getRootURL() + "/" + url, animate);
        return;
	}
    
	static void openWeexUrl(Context context, String url, boolean animate) {
		if (url.startsWith("weex://")) {
            url = "http://" + url.substring(7);
		}
		if (url.startsWith("weexs://")) {
            url = "https://" + url.substring(8);
		}
        Intent intent = new Intent(context, WeexActivity.class);
        Bundle bundle = new Bundle();
        bundle.putString("bundleUrl", url);
        intent.putExtras(bundle);
        context.startActivity(intent);
		// The cast needs an Activity context whenever animate is true.
		if (animate) {
        	((Activity)context).overridePendingTransition(R.anim.jin_weex_slide_in_right, R.anim.jin_weex_slide_out_left);
		}
	}
    
}
