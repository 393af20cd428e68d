package com.beltatra.util;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Environment;
import android.widget.Toast;

import com.beltatra.banbi.R;
import com.beltatra.utils.AppStorage;
import com.beltatra.utils.FileUtils;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;

/**
 * Saves a cached image into the gallery: a copy in the folder named after the app at the root of
 * external storage, announced to the media scanner.
 */
public final class FileOpener {
    private FileOpener() {
    }

    public static void saveImage(Activity activity, String path) {
        File dir = new File(Environment.getExternalStorageDirectory(), activity.getString(R.string.app_name));
        dir.mkdirs();
        String extension = FileUtils.getFileExtension(path);
        File file = new File(dir, System.currentTimeMillis() + (extension != null ? extension : ".jpg"));
        try {
            AppStorage.copyStream(new FileInputStream(path), new FileOutputStream(file));
        } catch (IOException e) {
            Toast.makeText(activity, activity.getString(R.string.image_save_failed), Toast.LENGTH_SHORT).show();
            return;
        }
        activity.sendBroadcast(new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE, Uri.fromFile(file)));
        Toast.makeText(activity, activity.getString(R.string.image_saved), Toast.LENGTH_SHORT).show();
    }
}
