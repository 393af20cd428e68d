/*
 * Caches remote resources as files under the app's files directory so that a URL can be served as
 * a local file path. load() passes file URLs through unchanged. For other URLs it asks
 * getCacheEntry() for the entry, answers at once when that entry is valid, and otherwise hands a
 * LoadResourceTask to a pool of three threads. The task downloads on a worker thread, then posts
 * back to the handler's thread to move the file into place and write the version file under
 * writeLock. Immediate answers reach the callback on the caller's thread; download results reach
 * it on the handler's thread.
 */
package com.dalvinor.jinweexlib.cache;

import android.app.Application;
import android.content.Context;
import android.net.Uri;
import android.os.Handler;
import android.text.TextUtils;
import android.util.Log;

import com.dalvinor.momentslibrary.utils.Md5Utils;
import com.dalvinor.jinweexlib.sdk.JINWeexSDKEngine;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.security.SecureRandom;
import java.security.cert.X509Certificate;
import java.util.Random;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantReadWriteLock;

import javax.net.ssl.HostnameVerifier;
import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSession;
import javax.net.ssl.TrustManager;
import javax.net.ssl.X509TrustManager;

public final class ResourceCache {
  /**
   * onSuccess receives either the URL as given (file URLs, or caching off) or a local file path;
   * onFailure carries no detail and comes only from a download task.
   */
  public interface LoadCallback {
    void onSuccess(String url);

    void onFailure();
  }

  /**
   * Created in the constructor with no Looper argument, so it posts to the Looper of the thread
   * that built the cache, and that thread must have one.
   */
  Handler handler;

  /**
   * When false, load() returns every URL unchanged and nothing is written to disk.
   */
  public boolean cacheEnabled = false;

  private final ReentrantReadWriteLock lock = new ReentrantReadWriteLock();
  private final Lock readLock = lock.readLock();
  /**
   * Held around the validity check in load() and around the delete, rename and version write after
   * a download, so a check cannot run in the middle of a swap.
   */
  public final Lock writeLock = lock.writeLock();

  private Context appContext;

  /**
   * Fixed pool of three threads; further downloads wait in its queue.
   */
  public ExecutorService executor;

  public static ResourceCache instance = null;

  private static ResourceCache getInstance() {
    return instance;
  }

  private static void init(Application app, boolean cacheEnable) {
    instance = new ResourceCache(app.getApplicationContext(), cacheEnable);
  }

  private Context getContext() {
    return this.appContext;
  }

  public ResourceCache(Context context, boolean cacheEnabled) {
    this.executor = Executors.newFixedThreadPool(3);
    this.handler = new Handler();
    this.cacheEnabled = cacheEnabled;
    this.appContext = context;

    if (!JINWeexSDKEngine.isValidSecureCertificate()) {
      try {
        SSLContext sc;
        sc = SSLContext.getInstance("TLS");

        sc.init(null, new TrustManager[] { new AcceptAllTrustManager() }
            , new SecureRandom());

        HttpsURLConnection.setDefaultSSLSocketFactory(sc.getSocketFactory());
        HttpsURLConnection
            .setDefaultHostnameVerifier(new AcceptAllHostnameVerifier());
      } catch (Exception e) {
        e.printStackTrace();
      }
    }
  }

  /**
   * A hit needs an existing .file and a stored version equal to the MD5 of the full URL. For
   * example, the first call for a URL finds no .version file, so the version stays empty,
   * isValid() is false and a download is queued; a later call reads the written hash and answers
   * synchronously with the local path.
   */
  private void load(String url, LoadCallback callback) {
    // Local file URLs, in either case, are returned as given.
    if (url.startsWith("file:/") || url.startsWith("FILE:/") || !cacheEnabled) {
      callback.onSuccess(url);
      return;
    }
    // getCacheEntry() creates the directories and reads the version file before the lock is taken.
    CacheEntry entry = getCacheEntry(url);
    this.writeLock.lock();
    try {
      if (entry.isValid()) {
        String path = "file:///" + entry.filePath;
        callback.onSuccess(path);
        return;
      }

    } finally {
      this.writeLock.unlock();
    }

    // A miss or stale entry queues a fresh download; concurrent calls for the same URL each queue
    // their own task.
    executor.execute(new LoadResourceTask(entry, url, callback));
  }

  public static String resolveUrl(String referenceUrl, String baseUrl) {
    String absoluteUrl = "";
    Uri URL = Uri.parse(referenceUrl);
    String scheme = URL.getScheme();
    if (TextUtils.isEmpty(scheme)) {
      try {
        URL url = new URL(baseUrl);
        url = new URL(url, referenceUrl);
        absoluteUrl = url.toString();
      } catch (MalformedURLException e) {
        e.printStackTrace();
        absoluteUrl = referenceUrl;
      }
    } else
      absoluteUrl = referenceUrl;

    return absoluteUrl;
  }

  /**
   * Paths and hashes for one URL; version holds the first line of the .version file, or "" when
   * there is none.
   */
  public final class CacheEntry {
    public String filePath;
    public String version;
    public String urlHash;
    String versionFilePath;

    CacheEntry() {
    }

    /**
     * The file name hashes only host and path, but urlHash covers the whole URL. Two URLs that
     * differ only in their query therefore share one .file but fail each other's check, and each
     * of them triggers a re-download.
     */
    private boolean isValid() {
      if (TextUtils.isEmpty(version)) {
        return false;
      }

      File f = new File(this.filePath);
      if (!f.exists()) {
        return false;
      }

      return version.equals(urlHash);
    }
  }

  /**
   * Lays out <filesDir>/WeexPages/<md5(host)>/<md5(host+path)>.file with a sibling .version file.
   * The query and fragment affect only urlHash.
   */
  public final CacheEntry getCacheEntry(String cacheKey) {
    // 解析链接
    String filePath = null, versionFilePath = null, md5Domain = null, md5Path = null;
    Uri uri = Uri.parse(cacheKey);
    String path = uri.getPath();
    String host = uri.getAuthority();

    // If the Uri has no authority or no path, the hashed string contains the literal text "null".
    md5Path = Md5Utils.md5(host + path);
    md5Domain = Md5Utils.md5(host);

    String appHome = this.getContext().getFilesDir().getPath();
    File file = null;

    // 确保目录存在
    filePath = appHome + "/WeexPages";
    file = new File(filePath);
    // mkdir creates a single level, which is why WeexPages is made before the domain directory.
    if (!file.exists())
      file.mkdir();

    // 子目录，以域名命名
    filePath = filePath + "/" + md5Domain;
    file = new File(filePath);
    if (!file.exists())
      file.mkdir();

    versionFilePath = filePath + "/" + md5Path + ".version";
    filePath = filePath + "/" + md5Path + ".file";

    CacheEntry entry = new CacheEntry();
    entry.filePath = filePath;
    entry.versionFilePath = versionFilePath;
    entry.urlHash = Md5Utils.md5(cacheKey);
    entry.version = "";

    // Starts empty, so a missing or empty version file leaves the entry invalid.
    String versionInfo = entry.version;
    file = new File(versionFilePath);
    if (file.exists()) {
      try {
        FileInputStream stream = new FileInputStream(file);
        try {
          InputStreamReader reader = new InputStreamReader(stream);
          BufferedReader bufferReader = new BufferedReader(reader);
          String str = bufferReader.readLine(); // read only first line
          if (str != null)
            versionInfo = str;
        } finally {
          stream.close();
        }
      } catch (IOException e) {
      }
    }
    // If reading failed, version is still "" and the entry counts as a miss.
    entry.version = versionInfo;
    return entry;
  }

  /**
   * Copies in 1 KB chunks and closes both streams even when a read or write throws. It rethrows
   * IOException unchecked so that LoadResourceTask's catch reports onFailure.
   */
  private static void copyStream(InputStream inStream, OutputStream outStream) {
    byte[] buffer = new byte[1024];
    int count;
    try {
      try {
        while ((count = inStream.read(buffer)) != -1) {
          outStream.write(buffer, 0, count);
        }
      } finally {
        inStream.close();
        outStream.flush();
        outStream.close();
      }
    } catch (IOException e) {
      e.printStackTrace();
      throw new RuntimeException(e);
    }
  }

  /**
   * The network read and the disk copy run on an executor thread; the swap and the callbacks run
   * on the handler's thread.
   */
  public final class LoadResourceTask implements Runnable {
    final CacheEntry entry;
    final String url;
    final LoadCallback callback;

    public LoadResourceTask(CacheEntry entry, String url, LoadCallback callback) {
      this.entry = entry;
      this.url = url;
      this.callback = callback;
    }

    @Override
    public final void run() {
      try {
        // download into a temporary file beside the cache file
        final File tempFile = new File(entry.filePath + "." + new Random().nextLong());
        HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
        connection.setUseCaches(false);
        // Each limit is 10 seconds; a timeout falls into the catch below and reports failure.
        connection.setConnectTimeout(10000);
        connection.setReadTimeout(10000);
        // HTTP error statuses make getInputStream throw, which also ends in onFailure.
        InputStream inputStream = connection.getInputStream();
        tempFile.createNewFile();
        copyStream(inputStream, new FileOutputStream(tempFile));
        // Done under writeLock, which load() also takes, so a hit check cannot fall between the
        // delete and the rename.
        handler.post(new Runnable() {
          @Override
          public void run() {
            writeLock.lock();
            try {
              File cacheFile = new File(entry.filePath);
              if (cacheFile.exists()) {
                // Removed first so that the rename has a free target.
                cacheFile.delete();
              }
              // When the rename fails, the old file is already gone and no version is written, so
              // the next load downloads again.
              if (!tempFile.renameTo(cacheFile)) {
                Log.e(getClass().getName(), "renameTo cache file fail");
                if (callback != null) {
                  callback.onFailure();
                }
                return;
              }
              // Writing the URL hash is the step that makes the entry valid. If this write fails,
              // the error is swallowed: the caller still gets success, and the next load downloads
              // again.
              File versionFile = new File(entry.versionFilePath);
              try {
                FileOutputStream stream = new FileOutputStream(versionFile);
                OutputStreamWriter writer = new OutputStreamWriter(stream);
                writer.write(entry.urlHash);
                writer.close();
              } catch (IOException e) {
              }
              if (callback != null) {
                callback.onSuccess("file://" + entry.filePath);
              }
            } finally {
              writeLock.unlock();
            }
          }
        });
      } catch (Exception e) {
        e.printStackTrace();
        if (callback != null) {
          handler.post(new Runnable() {
            @Override
            public void run() {
              callback.onFailure();
            }
          });
        }
      }
    }
  }

  private final class AcceptAllHostnameVerifier implements
      HostnameVerifier {

    @Override
    public final boolean verify(String arg0, SSLSession arg1) {
      return true;
    }

  }

  private final class AcceptAllTrustManager implements
      X509TrustManager {

    @Override
    public final void checkClientTrusted(X509Certificate[] chain,
        String authType) {
    }

    @Override
    public final void checkServerTrusted(X509Certificate[] chain,
        String authType) {
    }

    @Override
    public final X509Certificate[] getAcceptedIssuers() {
      return null;
    }
  }

}
