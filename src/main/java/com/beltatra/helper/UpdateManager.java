/*
 * Singleton that fetches update metadata from a JSON endpoint, tells the user about newer
 * versions, downloads the APK on a worker thread and launches the installer. checkForUpdate drives
 * the flow: checkUpdate stores the remote version fields, a confirm dialog leads to
 * showDownloadDialog, downloadTask streams the file and posts progress to a Handler, and the
 * Handler calls the listener and installApk. The remote fields, dates and ignored versions are
 * shared by all of these and are kept across runs through save and load. checkUpdate and
 * installApk read context and updateUrl, so both must be set before they run.
 */
package com.beltatra.helper;

import android.app.Activity;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;
import android.os.Message;
import android.preference.PreferenceManager;
import android.support.annotation.RequiresApi;
import android.support.v4.content.FileProvider;
import android.widget.Toast;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.beltatra.app.IMClientApplication;
import com.beltatra.banbi.R;
import com.beltatra.dialog.ConfirmDialog;
import com.beltatra.dialog.LoadingDialog;
import com.beltatra.model.BroadcastActions;
import com.beltatra.session.StateStore;
import com.beltatra.util.SystemUtils;
import com.beltatra.utils.AppLifecycleTracker;
import com.beltatra.utils.AppStorage;
import com.beltatra.utils.HashUtils;
import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.AsyncHttpResponseHandler;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Date;
import java.util.HashSet;
import java.util.Set;
import java.util.UUID;

import org.apache.http.Header;

final public class UpdateManager implements StateStore {
    /**
     * Shared-preference keys used by save and load.
     */
    private static final String UPDATE_IGNORED_VERSIONS = "update_ignored_versions";
    private static final String UPDATE_REMOTE_MIN_VERSION = "update_remote_min_version";
    private static final String UPDATE_REMOTE_CONTENT = "update_remote_content";
    private static final String UPDATE_REMOTE_URL = "update_remote_url";
    private static final String UPDATE_REMOTE_VERSION = "update_remote_version";
    private static final String UPDATE_REMOTE_GET_DATE = "update_remote_get_date";
    private static final String UPDATE_REMOTE_ALERT_DATE = "update_remote_alert_date";
    private static final String UPDATE_REMOTE_CHECK_DATE = "update_remote_check_date";

    /**
     * Created eagerly when the class loads, which also creates the Handler field on the loading
     * thread.
     */
    private static UpdateManager instance = new UpdateManager();
    public static UpdateManager getInstance() {
        return instance;
    }

    private UpdateManager(){}

    /**
     * Any version in this set is treated as not newer by isNewerVersion, even if its number is
     * higher.
     */
    private Set<String> ignoredVersions = new HashSet<String>();
    String remoteVersion;
    String remoteUrl;
    String remoteContent;
    private String remoteMinVersion;
    /**
     * Time of the last check attempt, used by checkUpdate to skip automatic checks for 60 seconds.
     */
    private Date remoteCheckDate;
    /**
     * Time of the last successful parse, used by checkUpdate to skip automatic checks for 5
     * minutes.
     */
    private Date remoteGetDate;
    /**
     * Time the update dialog was last triggered, used by checkForUpdate to skip automatic,
     * non-forced checks for one hour.
     */
    private Date lastAlertDate;
    public static String updateUrl;
    public Context context;

    private void init(Context context) {
        this.context = context;
        updateUrl = context.getString(R.string.update_url);
    }

    private String getRemoteVersion() {
        return remoteVersion;
    }

    private String getRemoteUrl() {
        return remoteUrl;
    }
    private String getRemoteContent() {
        return remoteContent;
    }

    /**
     * Both versions must have at least three dot-separated numeric parts; extra parts are ignored.
     * Each is weighted as major*1000000 + minor*1000 + patch. For example, "1.2.10" gives 1002010
     * and "1.3.0" gives 1003000, so the second is newer. Too few parts or a non-numeric part
     * throws and returns false. A null current version with a non-null update counts as newer.
     */
    private boolean isNewerVersion(String curVersion, String updateVersion) {
        if(curVersion == null && updateVersion != null) return true;
        else if(curVersion == null && updateVersion == null)
            return false;
        if(updateVersion == null)
            return false;
        if(ignoredVersions.contains(updateVersion))
            return false;
        else {
            String[] localVersionStrs = curVersion.split("\\.");
            String[] remoteVersionStrs = updateVersion.split("\\.");
            try {
                long localVersion = (new Integer(localVersionStrs[0])) * 1000000 + (new Integer(localVersionStrs[1])) * 1000 + (new Integer(localVersionStrs[2]));
                long remoteVersion = 1000000 * (new Integer(remoteVersionStrs[0])) + (new Integer(remoteVersionStrs[1])) * 1000 + (new Integer(remoteVersionStrs[2]));
                return remoteVersion > localVersion;
            }
            catch (Exception e) {
                return false;
            }
        }
    }

    //获取当前的版本号
    private String getCurrentVersion() {
        try {
            PackageInfo packageInfo = context.getPackageManager()
                    .getPackageInfo(context.getPackageName(), 0);
            return packageInfo.versionName;
        } catch (Exception e) {
            e.printStackTrace();
            return "";
        }
    }

    /**
     * Only works once a remote version and URL are known, that is, after a successful check or a
     * load.
     */
    private void ignoreRemoteVersion() {
        if(this.remoteVersion == null || this.remoteUrl == null)
            return;
        ignoredVersions.add(this.remoteVersion);
    }

    public boolean hasNewVersion() {
        return isNewerVersion(getCurrentVersion(), remoteVersion);
    }

    /**
     * remoteMinVersion is the lowest version the server still accepts. When the installed version
     * is below it, the update is forced.
     */
    public boolean hasForceUpdate() {
        return isNewerVersion(getCurrentVersion(), remoteMinVersion);
    }

    /**
     * Throttling applies only when there is no callback, and then only to automatic calls. Any
     * callback call always sends a request.
     */
    public void checkUpdate(final CheckCallback callback) {
        Date now = new Date();

        // Returns within 60 seconds of the last attempt, and in that case remoteCheckDate is left
        // as it is.
        if(callback == null && remoteCheckDate != null && Math.abs(now.getTime() - remoteCheckDate.getTime()) < 60 * 1000) {
            return;
        }
        // Recorded before the 5-minute test, so a call skipped by that test still restarts the
        // 60-second window.
        remoteCheckDate = now;

        if(callback == null && remoteGetDate != null && Math.abs(now.getTime() - remoteGetDate.getTime()) < 5 * 60 * 1000)
            return;

        AsyncHttpClient httpClient = new AsyncHttpClient();
        // The random md5 query value makes each request URL distinct.
        httpClient.get(context, updateUrl + "?rnd=" + HashUtils.md5(UUID.randomUUID().toString()), new AsyncHttpResponseHandler() {

            @Override
            public void onSuccess(int i, Header[] headers, byte[] bytes) {
                if (bytes == null) {
                    if(callback != null)
                        callback.onCheckResult(false);
                } else {
                    String jsonStr = new String(bytes);
                    try {
                        JSONObject object = JSON.parseObject(jsonStr);
                        if (object == null) {
                            if(callback != null)
                                callback.onCheckResult(false);
                        } else if (!object.containsKey("ver") || !object.containsKey("url")) {
                            if(callback != null)
                                callback.onCheckResult(false);
                        } else {
                            String newRemoteVersion = object.getString("ver");
                            remoteUrl = object.getString("url");
                            // Content defaults to "". minVer may be absent; fastjson then returns
                            // null, and hasForceUpdate reports false.
                            remoteContent = object.containsKey("content") ? object.getString("content") : "";
                            remoteMinVersion = object.getString("minVer");
                            // now is the time captured when the request started, not the time the
                            // response arrived.
                            remoteGetDate = now;

                            // The new-version broadcast goes out only when the version string
                            // changes, so repeated checks with the same answer stay silent.
                            if(remoteVersion == null || !remoteVersion.equals(newRemoteVersion)) {
                                remoteVersion = newRemoteVersion;
                                Intent intent = new Intent(BroadcastActions.foundNewVersion());
                                context.sendBroadcast(intent);
                            }
                            if(callback != null)
                                callback.onCheckResult(true);
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                        if(callback != null)
                            callback.onCheckResult(false);
                    }
                }
            }

            @Override
            public void onFailure(int i, Header[] headers, byte[] bytes, Throwable throwable) {
                if(callback != null)
                    callback.onCheckResult(false);
            }
        });
    }

    /**
     * Stores the installed version, then compares it with the one stored on the previous call,
     * which defaults to "1.0.0". For example, upgrading from 1.2.0 to 1.3.0 returns true once, and
     * the next call returns false. It also returns false when the installed version is in the
     * ignored set.
     */
    public boolean checkVersionChanged() {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        String lastVersion = prefs.getString("update_version", "1.0.0");
        SharedPreferences.Editor editor = prefs.edit();
        editor.putString("update_version", getCurrentVersion());
        editor.commit();

        return isNewerVersion(lastVersion, getCurrentVersion());
    }

    private LoadingDialog progressDialog;
    private ConfirmDialog updateDialog;

    /**
     * Shows a 0 to 100 horizontal progress dialog that the back key can cancel. Dismissing it
     * while downloading is still true cancels the transfer through DismissListener.
     */
    private void showDownloadDialog(final Activity activity) {
        final IMClientApplication application = (IMClientApplication)activity.getApplication();
        final ProgressDialog progress = new ProgressDialog(activity);
        progress.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
        progress.setTitle(activity.getString(R.string.title_hint));
        progress.setMessage(activity.getString(R.string.downloading_apk));
        progress.setProgress(0);
        progress.setMax(100);
        progress.setIndeterminate(false);
        progress.setCanceledOnTouchOutside(false);
        progress.setCancelable(true);
        progress.setProgressNumberFormat("");
        progress.show();
        progress.setOnDismissListener(new DismissListener(this, application, activity));
        // Set before the download starts, so an immediate dismissal is already seen as a cancel.
        this.downloading = true;
        IMClientApplication.getUpdateManager().downloadApk(new DownloadCallback(this, progress, activity, application));
    }

    /**
     * A manual check shows a waiting dialog, and only one at a time, until the result arrives. An
     * automatic check is skipped within one hour of the last alert unless an update is forced.
     * checkUpdate always gets a callback here, so its own throttling never applies.
     */
    public void checkForUpdate(final Activity activity, final boolean manual) {
        final boolean forceUpdate = hasForceUpdate();
        if(manual) {
            if(progressDialog == null) {
                progressDialog = LoadingDialog.show(activity, activity.getString(R.string.please_waiting_process));
            }
        } else if(!forceUpdate) {
            Date now = new Date();
            if(lastAlertDate != null) {
                if(Math.abs(now.getTime() - lastAlertDate.getTime()) <= 1000 * 60 * 60)
                    return;
            }
        }
        activity.getApplication();
        checkUpdate(new CheckCallback() {
            @Override
            public void onCheckResult(boolean succeed) {
                // Activity.isDestroyed exists only from API 17. On older versions the result is
                // handled even for a finished activity.
                if (Build.VERSION.SDK_INT >= 17) {
                    if (activity.isDestroyed()) {
                        return;
                    }
                }

                if(manual && progressDialog != null) {
                    progressDialog.dismiss();
                    progressDialog = null;
                }
                if(succeed) {
                    if(!hasNewVersion()) {
                        if(manual) {
                            Toast.makeText(activity, activity.getString(R.string.current_version_is_the_last), Toast.LENGTH_LONG).show();
                        }
                    } else {
                        // Set before the single-dialog guard, so a check that finds a dialog
                        // already open still resets the one-hour window.
                        lastAlertDate = new Date();
                        // 最新版本
                        String str = activity.getResources().getString(R.string.version) + ":  " + remoteVersion;
                        str += "\n" + activity.getResources().getString(R.string.content) + ":  \n" + remoteContent;

                        // Keeps at most one update dialog open. The dismiss listener below clears
                        // the field so that a later check can show a new one.
                        if(updateDialog != null)
                            return;
                        updateDialog = new ConfirmDialog(activity,
                                activity.getResources().getString(R.string.get_new_version),
                                str,
                                hasForceUpdate(),
                                new ConfirmDialog.ConfirmListener() {
                                    @Override
                                    public void onConfirm(Dialog dialog) {
                                        dialog.dismiss();
                                        showDownloadDialog(activity);
                                    }

                                    @Override
                                    public void onCancel(Dialog dialog) {
                                        dialog.dismiss();
                                        // Declining a forced update closes every tracked activity.
                                        if(hasForceUpdate()) {
                                            AppLifecycleTracker tracker = AppLifecycleTracker.getInstance(context.getApplicationContext());
                                            tracker.finishAll();
                                        }
                                    }
                                });
                        updateDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
                            @Override
                            public void onDismiss(DialogInterface dialog) {
                                updateDialog = null;
                            }
                        });
                        // The dialog can only be closed through its buttons.
                        updateDialog.setCanceledOnTouchOutside(false);
                        updateDialog.setCancelable(false);
                        updateDialog.show();
                    }
                } else {
                    if(manual)
                        Toast.makeText(activity, R.string.check_update_fail, Toast.LENGTH_SHORT).show();
                }
            }
        });
    }

    //------------------------------------------- download apk
    private static final int DOWN_UPDATE = 1;
    private static final int DOWN_OVER = 2;
    private static final int DOWN_FAIL = 3;
    /**
     * Percentage written by the download thread and read by handler when it handles DOWN_UPDATE.
     */
    private int progress;
    private Thread downloadThread;
    /**
     * Set by downloadTask before the file is written. installApk uses it once DOWN_OVER arrives.
     */
    private String apkPath;

    public interface DownloadListener{
        public void onDownloadProgress(int progress);

        public void onDownloadFailed();

        public void onDownloadOver();
    }

    /**
     * Cleared after DOWN_OVER, after DOWN_FAIL and on cancel. handler checks it for null before
     * each call, so late messages are dropped.
     */
    DownloadListener listener;
    /**
     * Set by showDownloadDialog and cleared by DownloadCallback or DismissListener.
     * DismissListener uses it to tell a cancel apart from a normal end.
     */
    boolean downloading = false;
    /**
     * The download loop checks this after each chunk.
     */
    boolean cancelled = false;

    private void cancelDownload() {
        cancelled = true;
        listener = null;
    }

    /**
     * Resets the cancel flag and starts a new thread on every call. Nothing here stops an earlier
     * thread.
     */
    public void downloadApk(DownloadListener listener) {
        cancelled = false;
        this.listener = listener;
        downloadThread = new Thread(downloadTask);
        downloadThread.start();
    }

    /**
     * Built without an explicit Looper, so it runs on the thread that created the singleton.
     * Listener callbacks and installApk run there.
     */
    private final Handler handler = new Handler(new Handler.Callback() {
        @Override
        public boolean handleMessage(Message msg) {
            switch (msg.what) {
                case DOWN_UPDATE:
                    if(listener != null)
                        listener.onDownloadProgress(progress);
                    break;
                case DOWN_OVER:
                    if(listener != null)
                        listener.onDownloadOver();
                    // The listener is cleared before installApk, so later progress messages reach
                    // no one.
                    listener = null;
                    installApk();
                    break;
                case DOWN_FAIL:
                    if(listener != null)
                        listener.onDownloadFailed();
                    listener = null;
                    break;
                default:
                    break;
            }
            return false;
        }
    });

    /**
     * Streams remoteUrl into update/update.apk under the app's external files directory, reading
     * 1024 bytes at a time. If the content length is unknown, progress stays where it was. For
     * example, 512000 of 1024000 bytes gives 50.
     */
    private Runnable downloadTask = new Runnable() {
        @Override
        public void run() {
            HttpURLConnection conn = null;
            InputStream is = null;
            FileOutputStream fos = null;
            try {
                URL url = new URL(remoteUrl);
                conn = (HttpURLConnection) url.openConnection();
                conn.connect();
                int length = conn.getContentLength();
                is = conn.getInputStream();

                // A null external directory throws here, and the catch reports it as DOWN_FAIL.
                String pathFolder = AppStorage.getInstance().context.getExternalFilesDir("update").getPath();
                File file = new File(pathFolder);
                // A plain file in the folder's place is deleted so the directory can be created.
                if (file.isFile()) {
                    file.delete();
                }
                if (!file.exists()) {
                    file.mkdirs();
                }

                apkPath = pathFolder + "/update.apk";
                String savePath = apkPath;
                File apkFile = new File(savePath);
                fos = new FileOutputStream(apkFile);
                int count = 0;
                byte buf[] = new byte[1024];
                do {
                    int numRead = is.read(buf);
                    if (numRead > 0)
                        count += numRead;
                    if (length > 0)
                        progress = (int) (((float) count / length) * 100);

                    // One progress message is posted for each read, including the final read at
                    // end of stream.
                    handler.sendEmptyMessage(DOWN_UPDATE);
                    // A read of zero or less ends the transfer and triggers installation through
                    // DOWN_OVER. A cancel leaves the loop with neither DOWN_OVER nor DOWN_FAIL, so
                    // a partial file is not installed.
                    if(numRead <= 0){
                        handler.sendEmptyMessage(DOWN_OVER);
                        break;
                    }
                    fos.write(buf,0,numRead);
                }
                while(!cancelled);

                fos.close();
                is.close();
            } catch (Exception e) {
                e.printStackTrace();
                handler.sendEmptyMessage(DOWN_FAIL);
            } finally {
                // The streams may already be closed by the normal path; errors from closing again
                // are ignored.
                try { if (fos != null) fos.close(); } catch (Exception e) { }
                try { if (is != null) is.close(); } catch (Exception e) { }
                if (conn != null) conn.disconnect();
            }
        }
    };

    //------------------------------------------------------ install apk
    @RequiresApi(api = Build.VERSION_CODES.O)
    private static void openInstallSettings(Context context) {
        // Opens the system screen that lets this package install unknown apps. The screen runs in
        // a new task because context need not be an Activity.
        Uri packageURI = Uri.parse("package:" + context.getPackageName());
        Intent intent = new Intent(android.provider.Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES, packageURI);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        context.startActivity(intent);
    }
    private void installApk(){
        File file = new File(apkPath);
        if(!file.exists()) return;

        Intent intent = new Intent(Intent.ACTION_VIEW);
        // NEW_TASK is needed because context need not be an Activity.
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            try {
                // The authority is the app package name plus ".fileprovider", so it has to match
                // the provider declared for that name.
                Uri uri = FileProvider.getUriForFile(context, SystemUtils.getAppPackageName() + ".fileprovider", file);

                intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                intent.setDataAndType(uri, "application/vnd.android.package-archive");
            }
            catch (Exception e) {
                e.printStackTrace();

                intent.setDataAndType(Uri.parse("file://" + file.toString()), "application/vnd.android.package-archive");
            }
        }
        else {
            intent.setDataAndType(Uri.parse("file://" + file.toString()), "application/vnd.android.package-archive");
        }
        context.startActivity(intent);
    }

    //------------------------------------------------------------- save load
    @Override
    public boolean save(SharedPreferences prefs, Context context) {
        try {
            SharedPreferences.Editor editor = prefs.edit();
            if(remoteCheckDate != null) {
                editor.putLong(UPDATE_REMOTE_CHECK_DATE, remoteCheckDate.getTime());
            }
            if(remoteGetDate != null) {
                editor.putLong(UPDATE_REMOTE_GET_DATE, remoteGetDate.getTime());
            }
            if(remoteVersion != null) {
                editor.putString(UPDATE_REMOTE_VERSION, remoteVersion);
            }
            if(remoteUrl != null) {
                editor.putString(UPDATE_REMOTE_URL, remoteUrl);
            }
            if(remoteContent != null) {
                editor.putString(UPDATE_REMOTE_CONTENT, remoteContent);
            }
            if(remoteMinVersion != null) {
                editor.putString(UPDATE_REMOTE_MIN_VERSION, remoteMinVersion);
            }
            editor.putStringSet(UPDATE_IGNORED_VERSIONS, ignoredVersions);
            editor.commit();
        }
        catch (Exception e) {
        }
        return true;
    }

    @Override
    public boolean load(SharedPreferences prefs, Context context) {
        try {
            if(prefs.contains(UPDATE_REMOTE_CHECK_DATE)) {
                remoteCheckDate = new Date(prefs.getLong(UPDATE_REMOTE_CHECK_DATE, 0));
            }
            if(prefs.contains(UPDATE_REMOTE_GET_DATE)) {
                remoteGetDate = new Date(prefs.getLong(UPDATE_REMOTE_GET_DATE, 0));
            }
            if(prefs.contains(UPDATE_REMOTE_VERSION)) {
                remoteVersion = prefs.getString(UPDATE_REMOTE_VERSION, "");
            }
            if(prefs.contains(UPDATE_REMOTE_URL)) {
                remoteUrl = prefs.getString(UPDATE_REMOTE_URL, "");
            }
            if(prefs.contains(UPDATE_REMOTE_CONTENT)) {
                remoteContent = prefs.getString(UPDATE_REMOTE_CONTENT, "");
            }
            if(prefs.contains(UPDATE_REMOTE_MIN_VERSION)) {
                remoteMinVersion = prefs.getString(UPDATE_REMOTE_MIN_VERSION, "");
            }
            ignoredVersions = prefs.getStringSet(UPDATE_IGNORED_VERSIONS, ignoredVersions);
        }
        catch (Exception e) {
        }
        return true;
    }

    @Override
    public boolean isReady(SharedPreferences prefs, Context context) {
        return true;
    }

    //------------------------------------------------------------- callback
    public interface CheckCallback {
        public void onCheckResult(boolean succeed);
    }
}
