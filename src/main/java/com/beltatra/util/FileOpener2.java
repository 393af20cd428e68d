/*
 * Builds an ACTION_VIEW intent for a local file, with a MIME type taken from its extension, and
 * starts whichever app handles it, reporting failure instead of throwing.
 */
package com.beltatra.util;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.support.v4.content.FileProvider;
import android.webkit.MimeTypeMap;

import com.beltatra.utils.FileUtils;

import java.io.File;

/**
 * Opens a local file in another app chosen by its MIME type.
 */
public final class FileOpener2 {
    private FileOpener2() {
    }

    /**
     * False when no app takes the file.
     */
    public static boolean openFile(Activity activity, File file) {
        String extension = FileUtils.getFileExtension(file.getName());
        // substring(1) drops the extension's first character, the dot of a form like ".PDF", and
        // the rest is lowercased for MimeTypeMap; no extension leaves the type null.
        String type = extension == null ? null
                : MimeTypeMap.getSingleton().getMimeTypeFromExtension(extension.substring(1).toLowerCase());
        Intent intent = new Intent(Intent.ACTION_VIEW);
        try {
            // From Android N on, a FileProvider content URI under the package's ".fileprovider"
            // authority is used; the read-grant flag lets the receiving app open it.
            Uri uri = Build.VERSION.SDK_INT >= Build.VERSION_CODES.N
                    ? FileProvider.getUriForFile(activity, activity.getPackageName() + ".fileprovider", file)
                    : Uri.fromFile(file);
            intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
            // An unknown type falls back to any type.
            intent.setDataAndType(uri, type != null ? type : "*/*");
            activity.startActivity(intent);
            return true;
        } catch (ActivityNotFoundException | IllegalArgumentException e) {
            // Covers both no matching app and a file the provider will not map.
            return false;
        }
    }
}
