package com.beltatra.start;

import android.app.ActivityManager;
import android.content.Context;
import android.os.Process;

import com.beltatra.app.IMClientApplication;

import java.io.File;
import java.util.Collections;

import static org.robolectric.Shadows.shadowOf;

/**
 * The device's part of the application start: Robolectric reports no running process and no native
 * library folder, so both are filled in before IMClientApplication.onCreate runs.
 */
public class HostApplication extends IMClientApplication {
    @Override
    public void onCreate() {
        getApplicationInfo().nativeLibraryDir = new File(getCacheDir(), "lib").getAbsolutePath();
        ActivityManager.RunningAppProcessInfo process = new ActivityManager.RunningAppProcessInfo(
                getPackageName(), Process.myPid(), null);
        shadowOf((ActivityManager) getSystemService(Context.ACTIVITY_SERVICE)).setProcesses(Collections.singletonList(process));
        super.onCreate();
    }
}
