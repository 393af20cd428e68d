package com.beltatra.start;

import android.app.ActivityManager;
import android.content.Context;
import android.os.Process;

import com.beltatra.app.IMClientApplication;
import com.beltatra.service.ServiceConnector;
import com.beltatra.session.ApiHelper;

import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowSystemClock;

import java.io.File;
import java.lang.reflect.Field;
import java.time.Duration;
import java.util.Collections;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import static org.robolectric.Shadows.shadowOf;

/**
 * The device's part of the application start, filled in before IMClientApplication.onCreate runs:
 * - Robolectric reports no running process and no native library folder;
 * - its clock starts at zero, where a device has been up a while (the notify client waits ten
 *   seconds from its last start, which it takes as zero);
 * - its AsyncTask pool keeps its threads, where a process's first tasks get fresh ones (the
 *   start-up task prepares a Looper on its thread): tasks run one after another, each on a fresh
 *   thread;
 * - the tests of a class share one process: the API request queue and the connector to the core
 *   service (which keeps the first Application and service it saw) start empty, as in a new one.
 */
public class HostApplication extends IMClientApplication {
    private static final ExecutorService SERIAL = Executors.newSingleThreadExecutor(HostApplication::daemon);

    private static Thread daemon(Runnable task) {
        Thread thread = new Thread(task, "AsyncTask");
        thread.setDaemon(true);
        return thread;
    }

    @Override
    public void onCreate() {
        getApplicationInfo().nativeLibraryDir = new File(getCacheDir(), "lib").getAbsolutePath();
        ActivityManager.RunningAppProcessInfo process = new ActivityManager.RunningAppProcessInfo(
                getPackageName(), Process.myPid(), null);
        shadowOf((ActivityManager) getSystemService(Context.ACTIVITY_SERVICE)).setProcesses(Collections.singletonList(process));
        ShadowSystemClock.advanceBy(Duration.ofMinutes(10));
        ShadowPausedAsyncTask.overrideExecutor(task -> SERIAL.execute(() -> {
            Thread thread = daemon(task);
            thread.start();
            try {
                thread.join();
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
        }));
        ApiHelper.getInstance().cancelAllRequests();
        try {
            Field connector = ServiceConnector.class.getDeclaredField("instance");
            connector.setAccessible(true);
            connector.set(null, null);
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
        super.onCreate();
    }
}
