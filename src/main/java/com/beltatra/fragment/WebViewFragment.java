package com.beltatra.fragment;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.Uri;
import android.net.http.SslError;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.provider.MediaStore;
import android.support.v4.content.FileProvider;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.DownloadListener;
import android.webkit.GeolocationPermissions;
import android.webkit.JavascriptInterface;
import android.webkit.JsResult;
import android.webkit.SslErrorHandler;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceRequest;
import android.webkit.WebSettings;
import android.webkit.WebStorage;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.beltatra.activity.TransparentWebViewActivity;
import com.beltatra.banbi.R;
import com.beltatra.util.SystemUtils;
import com.beltatra.utils.DebugLog;
import com.beltatra.utils.FileUtils;
import com.beltatra.view.FullscreenChromeClient;
import com.beltatra.view.ObservableWebView;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.io.StringWriter;
import java.io.UnsupportedEncodingException;
import java.io.Writer;
import java.lang.ref.SoftReference;
import java.util.concurrent.ConcurrentHashMap;

public class WebViewFragment extends WebViewBaseFragment {
    /**
     * Tags the chooser launch so onActivityResult can tell its result apart from other results.
     */
    private static final int REQUEST_CODE_FILE_CHOOSER = 2001;
    /**
     * Static, so it is shared by every instance; values are held through SoftReference, so the
     * garbage collector may clear them under memory pressure.
     */
    private static final ConcurrentHashMap<String, SoftReference<String>> stringCache = new ConcurrentHashMap<>(5);
    /**
     * Assigned in registerReceiver2 and set to null in onDestroy, which is why the callbacks check
     * it before touching the page.
     */
    protected ObservableWebView observableWebView;
    protected ViewGroup contentContainer;
    private FullscreenChromeClient webChromeClient;
    private JavascriptBridge bridge;
    /**
     * Chooses the transport for page-to-native calls: when false the bridge object is registered
     * with the WebView; when true, bridge URLs are parsed in shouldOverrideUrlLoading.
     */
    private boolean bridgeEnabled = false;

    private String tag2 = getClass().getSimpleName();
    /**
     * Callback held from onShowFileChooser until a result arrives; it is answered once and then
     * cleared so that a later chooser can start fresh.
     */
    ValueCallback<Uri[]> filePathCallback;
    /**
     * Target file for a camera capture, checked in onActivityResult when the chooser returns no
     * data URI.
     */
    String photoPath;
    public final ObservableWebView getTitleFragment() {
        return observableWebView;
    }

    @Override
    protected final View createContentView(LayoutInflater inflater, ViewGroup container) {
        // The transparent layout is used only when the host activity is a
        // TransparentWebViewActivity.
        View root = inflater.inflate(getActivity() instanceof TransparentWebViewActivity ? R.layout.fragment_transparent_web_view : R.layout.fragment_web_view, container, false);
        // This container is later handed to FullscreenChromeClient.
        contentContainer = (ViewGroup) root.findViewById(R.id.content);
        return root;
    }

    final class JavascriptBridge {

        @JavascriptInterface
        public final void send(String data, int requestId) {
            // Passes the payload and request id to the base fragment's jsBridge.
            jsBridge.send(data, requestId);
        }

        @JavascriptInterface
        public final String version() {
            return "1.0";
        }
    }


    @Override
    protected final void registerReceiver2() {
        // The base class's webView must be an ObservableWebView, or this cast throws
        // ClassCastException.
        observableWebView = (ObservableWebView) webView;
        WebSettings sSettings = observableWebView.getSettings();
        sSettings.setJavaScriptEnabled(true);
        sSettings.setDatabaseEnabled(true);
        sSettings.setDomStorageEnabled(true);
        sSettings.setAppCacheEnabled(true);
        sSettings.setCacheMode(WebSettings.LOAD_DEFAULT);
        sSettings.setUseWideViewPort(true);
        sSettings.setLoadWithOverviewMode(true);
        sSettings.setRenderPriority(WebSettings.RenderPriority.HIGH);
        sSettings.setPluginState(WebSettings.PluginState.ON);
        sSettings.setBuiltInZoomControls(false);
        sSettings.setSupportZoom(false);
        sSettings.setDefaultZoom(WebSettings.ZoomDensity.MEDIUM);
        // setMixedContentMode exists only from API 21.
        if (Build.VERSION.SDK_INT >= 21) {
            sSettings.setMixedContentMode(WebSettings.MIXED_CONTENT_COMPATIBILITY_MODE);
        }
        sSettings.setGeolocationEnabled(true);
        // Geolocation permissions are stored in the app's private "database" directory.
        sSettings.setGeolocationDatabasePath(getActivity().getDir("database", Context.MODE_PRIVATE).getPath());
        webChromeClient = new FullscreenChromeClient(observableWebView, contentContainer) {

            @Override
            public boolean onShowFileChooser(WebView webView, ValueCallback<Uri[]> filePathCallback, WebChromeClient.FileChooserParams fileChooserParams) {
                // Kept so onActivityResult can return the chosen file to the page.
                WebViewFragment.this.filePathCallback = filePathCallback;
                Intent i = new Intent(Intent.ACTION_GET_CONTENT);
                i.addCategory(Intent.CATEGORY_OPENABLE);
                i.setType("*/*");
                Intent captureIntent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
                // The file is named by the current time in milliseconds, so each capture gets a
                // new file under external storage.
                photoPath = Environment.getExternalStorageDirectory().getAbsolutePath() + File.separator
                        + System.currentTimeMillis() + ".jpg";
                /** 保存拍摄图片地址*/
                if (Build.VERSION.SDK_INT >= 24) {
                    captureIntent.putExtra(MediaStore.EXTRA_OUTPUT, FileProvider.getUriForFile(getActivity(), SystemUtils.getAppPackageName() + ".fileprovider", new File(photoPath)));
                } else {
                    captureIntent.putExtra(MediaStore.EXTRA_OUTPUT, Uri.fromFile(new File(photoPath)));
                }
                Intent chooserIntent = new Intent(Intent.ACTION_CHOOSER);
                chooserIntent.putExtra(Intent.EXTRA_TITLE, "File Chooser");
                /** 显示选择器*/
                chooserIntent.putExtra(Intent.EXTRA_INTENT, i);
                // The camera intent appears as an extra entry beside the generic content picker.
                chooserIntent.putExtra(Intent.EXTRA_INITIAL_INTENTS, new Intent[]{captureIntent});
                // Started from the activity, so the result goes to the host activity; this
                // fragment's onActivityResult sees it only if the activity passes it on.
                getActivity().startActivityForResult(chooserIntent, REQUEST_CODE_FILE_CHOOSER);
                // Returning true tells the WebView that filePathCallback will be answered later.
                return true;
            }

            @Override
            public final void onProgressChanged(WebView view, int newProgress) {
                super.onProgressChanged(view, newProgress);
                if (observableWebView == null)
                    return;
                updateProgress(newProgress);
            }

            @Override
            public final void onReceivedTitle(final WebView view, final String title) {
                super.onReceivedTitle(view, title);
                setTitleIfChanged(title);
            }

            @Override
            public final boolean onJsAlert(WebView webView, String url, String message, final JsResult result) {
                // The page's alert stays blocked until the result is confirmed, so confirm runs
                // whenever the dialog is dismissed, by any means.
                showAlertDialog(message, new DialogInterface.OnDismissListener() {
                    @Override
                    public void onDismiss(DialogInterface dialog) {
                        try {
                            result.confirm();
                        } catch (Exception ignored) {
                        }
                    }
                });
                return true;
            }

            @Override
            public void onGeolocationPermissionsShowPrompt(final String origin, final GeolocationPermissions.Callback callback) {
                AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
                builder.setTitle("位置信息");
                // Allow grants access and asks the WebView to retain the choice; Deny refuses and
                // does not retain it.
                builder.setMessage(origin + "希望获取您的地理位置信息吗？")
                        .setCancelable(true)
                        .setPositiveButton("允许", new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int id) {
                                callback.invoke(origin, true, true);
                            }
                        })
                        .setNegativeButton("拒绝", new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int id) {
                                callback.invoke(origin, false, false);
                            }
                        });
                AlertDialog dialog = builder.create();
                dialog.show();
                super.onGeolocationPermissionsShowPrompt(origin, callback);
            }

            @Override
            public void onExceededDatabaseQuota(String url, String databaseIdentifier, long quota, long estimatedDatabaseSize, long totalQuota, WebStorage.QuotaUpdater quotaUpdater) {
                // Grants double the estimated size; for example, an estimate of 5 MB yields a 10
                // MB quota.
                quotaUpdater.updateQuota(estimatedDatabaseSize * 2);
            }

            @Override
            public void onReachedMaxAppCacheSize(long requiredStorage, long quota, WebStorage.QuotaUpdater quotaUpdater) {
                // Grants twice the required storage; a 2 MB need becomes a 4 MB limit.
                quotaUpdater.updateQuota(requiredStorage * 2);
            }
        };
        webChromeClient.fullscreenListener = new FullscreenChromeClient.FullscreenListener() {
            @Override
            public void setFullscreen(boolean fullscreen) {
                // Passes fullscreen changes from the chrome client on to the fragment's own
                // setFullscreen.
                WebViewFragment.this.setFullscreen(fullscreen);
            }
        };

        // A scale of 0 leaves initial zoom to the WebView default, which works together with wide
        // viewport and overview mode.
        observableWebView.setInitialScale(0);

        bridge = new JavascriptBridge();
        observableWebView.getSettings().setJavaScriptEnabled(true);
        // The bridge object is registered only when URL transport is off, and the interfaces that
        // some system WebViews add by themselves are removed at the same point.
        if (!bridgeEnabled) {
            observableWebView.addJavascriptInterface(bridge, "WebViewJavascriptBridge");
            observableWebView.removeJavascriptInterface("searchBoxJavaBridge_");
            observableWebView.removeJavascriptInterface("accessibility");
            observableWebView.removeJavascriptInterface("accessibilityTraversal");
        }
        sSettings.setDefaultTextEncodingName("utf-8");
        // webViewClient is initialised as a field, so it is already set by the time this method
        // runs.
        observableWebView.setWebViewClient(webViewClient);
        observableWebView.setWebChromeClient(webChromeClient);
        observableWebView.setDownloadListener(new DownloadListener() {
            @Override
            public void onDownloadStart(String url, String userAgent, String contentDisposition, String mimetype, long contentLength) {
                // hand downloads over to an external viewer
                try {
                    // A download link opens in an external app; if no app handles the URL, the
                    // exception is only logged.
                    startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
                } catch (ActivityNotFoundException e) {
                    e.printStackTrace();
                }
            }
        });
    }

    /**
     * Returns an empty string for a null stream; otherwise decodes the stream as UTF-8 in
     * 1024-char chunks and closes the reader even if a read fails.
     */
    private static String readStream(InputStream stream) throws IOException {
        if (stream == null)
            return "";
        Writer writer = new StringWriter();

        char[] buffer = new char[1024];
        Reader reader = new BufferedReader(new InputStreamReader(stream, "UTF-8"));
        try {
            int n;
            while ((n = reader.read(buffer)) != -1) {
                writer.write(buffer, 0, n);
            }
        } finally {
            reader.close();
        }
        return writer.toString();
    }

    @Override
    protected final void clearData() {
    }

    @Override
    protected final void onEnter() {
        // Entering this screen reloads the current page.
        observableWebView.reload();
    }

    @Override
    protected final void evaluateJs(String js) {
        if (observableWebView == null)
            return;
        // From KitKat, evaluateJavascript is used and its result is discarded; older versions run
        // the script as a javascript: URL.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            observableWebView.evaluateJavascript(js, new ValueCallback() {
                @Override
                public void onReceiveValue(Object o) {
                }
            });
        } else {
            observableWebView.loadUrl("javascript:" + js);
        }
    }

    @Override
    protected final void evaluateJavascript(String js, ValueCallback<String> resultCallback) {
        // Unlike evaluateJs, this has no null guard; before KitKat, resultCallback is never
        // called.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT)
            observableWebView.evaluateJavascript(js, resultCallback);
        else
            observableWebView.loadUrl("javascript:" + js);
    }

    @Override
    protected final void evaluateJsNoCallback(String js) {
        // The string is loaded exactly as given, so callers must include the javascript: prefix
        // themselves.
        observableWebView.loadUrl(js);
    }

    @Override
    protected final String canScrollUp() {
        // Returns the current page title.
        return observableWebView.getTitle();
    }

    @Override
    protected final String onExit() {
        // Returns null once the fragment is destroyed; otherwise returns the page URL.
        if (observableWebView == null)
            return null;
        return observableWebView.getUrl();
    }

    @Override
    protected final boolean canScrollDown() {
        // Back handling runs in order: the base class, then the chrome client (for example, to
        // leave fullscreen), then WebView history; true means back was consumed here.
        if (super.canScrollDown())
            return false;
        if (webChromeClient.onBackPressed())
            return true;
        else if (observableWebView.canGoBack()) {
            observableWebView.goBack();
            return true;
        }
        return false;
    }

    @Override
    public final boolean isWebSharable() {
        // True whenever the WebView has history to go back to.
        return observableWebView.canGoBack();
    }

    private WebViewClient webViewClient = new WebViewClient() {
        @Override
        public final boolean shouldOverrideUrlLoading(WebView webView, String url) {
            // After destroy, every navigation is blocked by claiming it as handled.
            if (observableWebView == null) {
                return true;
            }
            String tag = tag2;
            StringBuilder append = new StringBuilder().append("shouldOverrideUrlLoading: ").append(currentUrl);
            DebugLog.d();
            // Expected form is "WebViewJavascriptBridge:send:" + key + "◎" + requestId. The URL is
            // re-read as UTF-8 bytes so non-ASCII text survives. The +12 skips "Bridge:send" (11
            // chars) plus the colon, so "...WebViewJavascriptBridge:send:abc◎7" gives key "abc"
            // and id 7.
            if (bridgeEnabled && url.contains("WebViewJavascriptBridge:send:")) {
                try {
                    String utf8Url = new String(url.getBytes("ISO-8859-1"), "UTF-8");
                    String data = utf8Url.substring(utf8Url.indexOf("Bridge:send") + 12);
                    String key = data.substring(0, data.indexOf("◎"));
                    String requestIdString = data.substring(data.indexOf("◎") + "◎".length());
                    bridge.send(key, Integer.parseInt(requestIdString));
                } catch (UnsupportedEncodingException e) {
                    e.printStackTrace();
                } catch (SecurityException e) {
                    e.printStackTrace();
                }
                return true;
            } else if (url.toLowerCase().startsWith("app://")) {
                appInfo = null;
                currentUrl = url;
                loadUrl(true);
                return true;
            } else if (handleUrlOverride(url)) {
                return true;
            }
            // Progress restarts only for navigations the WebView will actually load.
            resetProgress();
            return false;
        }

        @Override
        public final boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
            // Routes the newer request-based callback through the string overload so both share
            // one rule set; below API 21 it returns true, which blocks the load.
            if (Build.VERSION.SDK_INT >= 21) {
                String url = request.getUrl().toString();
                return shouldOverrideUrlLoading(view, url);
            }
            return true;
        }

        @Override
        public final void onReceivedSslError(WebView view, SslErrorHandler handler, SslError error) {
            // Pages with certificate errors are not loaded.
            handler.cancel();
        }

        @Override
        public final void onPageFinished(final WebView view, final String url) {
            super.onPageFinished(view, url);
            if (observableWebView == null)
                return;
            // While the status view is showing, the finished page is not surfaced.
            if (statusView.getVisibility() == View.VISIBLE)
                return;
            // Notifies the base fragment through onPageStarted, then updates the title from the
            // loaded page.
            WebViewFragment.this.onPageStarted();
            setTitleIfChanged(observableWebView.getTitle());
        }

        @Override
        public final void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
            super.onReceivedError(view, errorCode, description, failingUrl);
            if (observableWebView == null)
                return;
            // Load errors are passed to the base fragment's onPageError unless the view is already
            // gone.
            onPageError();
        }
    };

    @Override
    protected final void addFilterActions(IntentFilter filter) {
        super.addFilterActions(filter);
    }

    @Override
    protected final void onBroadcastReceived(Context context, Intent intent) {
        super.onBroadcastReceived(context, intent);
    }

    @Override
    protected final void onDataChanged() {
        super.onDataChanged();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = super.onCreateView(inflater, container, savedInstanceState);
        // The page starts loading as soon as the base class has built the view.
        loadUrl(true);
        return rootView;
    }

    @Override
    public void onStart() {
        super.onStart();
    }

    @Override
    public void onStop() {
        super.onStop();
    }

    @Override
    public void onPause() {
        DebugLog.d();
        super.onPause();
        // Pauses the WebView's own processing along with the fragment.
        if (observableWebView != null)
            observableWebView.onPause();
    }

    @Override
    public void onResume() {
        DebugLog.d();
        super.onResume();
        if (observableWebView != null)
            observableWebView.onResume();
    }

    @Override
    public void onDestroy() {
        // The dialog is dismissed before teardown so it does not outlive the fragment's window.
        if (null != loadingDialog) {
            loadingDialog.dismiss();
            loadingDialog = null;
        }
        // Clearing the view reference makes later WebView callbacks return early.
        observableWebView = null;
        super.onDestroy();
    }

    /**
     * 文件选择回调
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == REQUEST_CODE_FILE_CHOOSER) {
            Uri uri = null;
            if (data != null && resultCode == Activity.RESULT_OK) {
                uri = data.getData();
            }
            // A camera capture returns no data URI, so the photo file is used if it exists and is
            // announced to the media scanner so the gallery indexes it.
            if (null == uri && !TextUtils.isEmpty(photoPath)) {
                File file = new File(photoPath);
                if (file.exists()) {
                    uri = Uri.fromFile(file);
                    getActivity().sendBroadcast(new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE, uri));
                }
            }
            /** 处理文件路径*/
            if (uri != null) {
                // Resolves content URIs to a real path; the result is passed on only if it names
                // an existing regular file.
                String path = FileUtils.getPathFromUri(getContext(), uri);
                if (!TextUtils.isEmpty(path)) {
                    File file = new File(path);
                    if (file.exists() && file.isFile()) {
                        uri = Uri.fromFile(file);
                        // The file is returned only from Lollipop upward, matching the Uri[]
                        // callback supplied by onShowFileChooser.
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP && filePathCallback != null && uri != null) {
                            filePathCallback.onReceiveValue(new Uri[]{uri});
                            filePathCallback = null;
                            return;
                        }
                    }
                }
            }
            // Every other outcome answers with null, since the WebView does not open another
            // chooser until the pending callback has been answered.
            if (filePathCallback != null) {
                filePathCallback.onReceiveValue(null);
                filePathCallback = null;
            }
            return;
        }
    }

    /**
     * Cancels any pending file choice by answering it with null.
     */
    private void getLoadUrl() {
        if (null != filePathCallback) {
            filePathCallback.onReceiveValue(null);
            filePathCallback = null;
        }
    }
}
