/*
 * Reports device memory as human-readable strings: available memory from ActivityManager, total
 * memory parsed from the first line of /proc/meminfo, both formatted with
 * Formatter.formatFileSize.
 */
package com.beltatra.util;

import android.app.Activity;
import android.app.ActivityManager;
import android.content.Context;
import android.text.format.Formatter;

import java.io.BufferedReader;
import java.io.FileReader;
import java.io.IOException;

/**
 * query device memory information
 */
public final class MemoryInfoUtil {

    private static String getAvailableMemory(Activity context) {
        ActivityManager am = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
        ActivityManager.MemoryInfo mi = new ActivityManager.MemoryInfo();
        // Fills mi in place; availMem is in bytes.
        am.getMemoryInfo(mi);
        // available system memory
        return Formatter.formatFileSize(context.getBaseContext(), mi.availMem);
    }

    private static String getTotalMemory(Activity context) {
        // Stays 0 when the file cannot be read, so the result then shows a zero size.
        long totalMem = 0;
        String memInfoFiLe = "/proc/meminfo";
        try {
            FileReader fr = new FileReader(memInfoFiLe);
            BufferedReader br = new BufferedReader(fr, 8192);
            String mmString = br.readLine();
            // Splits on runs of whitespace, e.g. "MemTotal:   3855796 kB" gives ["MemTotal:",
            // "3855796", "kB"], so index 1 is the number.
            String[] meminfo = mmString.split("\\s+");
            for (String string : meminfo) {
                new StringBuilder().append(string).append("\t");
            }
            // the first line of /proc/meminfo is the total size in kB
            totalMem = ((Integer.valueOf(meminfo[1]).intValue()) * 1024L);
            br.close();
        } catch (IOException e) {
        }
        // The kB value was multiplied by 1024 above, since formatFileSize expects bytes.
        return Formatter.formatFileSize(context.getBaseContext(), totalMem);
    }
}
