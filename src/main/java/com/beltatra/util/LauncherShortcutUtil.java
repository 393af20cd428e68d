/*
 * Adds and updates home-screen shortcuts. addShortcut sends an install broadcast once per app
 * version name, remembered in the activity's preferences. updateShortcutIcon, hasFavorite and
 * hasFavoriteWithIntent query the launcher's "favorites" content provider, and all three resolve
 * its authority the same way: the cached authority found through the stock launcher read
 * permission, then the default home package's READ_SETTINGS permission, then a fixed authority
 * chosen by SDK level. Exceptions are printed and swallowed, so a failure shows up as a no-op or a
 * false result.
 */
package com.beltatra.util;

import android.app.Activity;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.ProviderInfo;
import android.content.pm.ResolveInfo;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Build;
import android.os.Parcelable;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.List;

public final class LauncherShortcutUtil {

    /**
     * Static, so it lasts for the process; getLauncherAuthority fills it and retries while it is
     * null or empty.
     */
    private static String cachedAuthority;

    /**
     * add Shortcut for one new version
     *
     * @param activity app
     * @param iconId   icon resourse
     * @param nameId   name of Shortcut
     */
    private static void addShortcut(Activity activity, int iconId, int nameId) {
        try {
            PackageManager manager = activity.getPackageManager();
            PackageInfo packageInfo = manager.getPackageInfo(activity.getPackageName(), 0);
            // The key embeds the version name, e.g. version "2.0" gives
            // "PREF_KEY_SHORTCUT_ADDED_2.0", so each new version sends the broadcast once more.
            String SHOWCASED_KEY = "PREF_KEY_SHORTCUT_ADDED_" + packageInfo.versionName;
            // getPreferences uses a file private to this activity class, so the flag is tracked
            // per activity.
            SharedPreferences prefs = activity.getPreferences(Context.MODE_PRIVATE);
            //if ShortCut added before, don't need to add again
            if (prefs.getBoolean(SHOWCASED_KEY, false)) {
                return;
            }

            Intent shortcut = new Intent("com.android.launcher.action.INSTALL_SHORTCUT");
            //do not allow duplicate shortcuts
            shortcut.putExtra("duplicate", false);

            //Shortcut name
            shortcut.putExtra(Intent.EXTRA_SHORTCUT_NAME, activity.getString(nameId));

            //Shortcut icon
            Parcelable icon = Intent.ShortcutIconResource.fromContext(activity,
                    iconId);
            shortcut.putExtra(Intent.EXTRA_SHORTCUT_ICON_RESOURCE, icon);

            //ShortCut want to call
            Intent intent1 = new Intent(activity.getApplicationContext(), activity.getClass());
            shortcut.putExtra(Intent.EXTRA_SHORTCUT_INTENT, intent1);

            // The flag is stored after sending; it records that the broadcast was sent, not that
            // the launcher created the shortcut.
            activity.sendBroadcast(shortcut);
            SharedPreferences.Editor editor = prefs.edit();
            editor.putBoolean(SHOWCASED_KEY, true);
            editor.commit();
        } catch (Exception ex) {
            // Any failure, such as the package lookup throwing, leaves the flag unset so the next
            // call tries again.
            ex.printStackTrace();
        }

    }

    /**
     * update ShortCut Icon
     *
     * @param activity activity the shortcut starts, same as addShortcut
     * @param name     name of ShortCut
     * @param bitmap   target bitmap for icon
     */
    private static void updateShortcutIcon(Activity activity, String name, Bitmap bitmap) {
        // Built the same way as in addShortcut so that toUri(0) below matches the intent the
        // launcher stored for that shortcut.
        Intent intent1 = new Intent(activity.getApplicationContext(), activity.getClass());

        // A null bitmap returns before any provider lookup.
        if (bitmap == null) {
            return;
        }
        try {
            final String SETTINGS_AUTHORITY = "com.android.launcher.settings";
            final String DEFAULT_SETTINGS_AUTHORITY = "com.android.launcher2.settings";
            final String LAUNCHER3_SETTINGS_AUTHORITY = "com.android.launcher3.settings";

            ContentResolver contentResolver = activity.getContentResolver();

            StringBuilder uriBuilder = new StringBuilder();

            String authority = getLauncherAuthority(activity);

            // Second attempt: the provider guarded by the default home package's own READ_SETTINGS
            // permission.
            if (authority == null || authority.trim().equals("")) {
                String permission = getDefaultLauncherPackage(activity) + ".permission.READ_SETTINGS";
                authority = findProviderAuthority(activity, permission);
            }

            uriBuilder.append("content://");

            // Last resort: a fixed authority picked by SDK level.
            if (authority == null || authority.length() == 0) {
                if (Build.VERSION.SDK_INT < 8) {
                    //2.1
                    uriBuilder.append(SETTINGS_AUTHORITY);
                } else if (Build.VERSION.SDK_INT < 19) {
                    //2.2
                    uriBuilder.append(DEFAULT_SETTINGS_AUTHORITY);
                } else {
                    //4.4 and above
                    uriBuilder.append(LAUNCHER3_SETTINGS_AUTHORITY);
                }
            } else {
                uriBuilder.append(authority);
            }

            String dudu = uriBuilder.toString();

            uriBuilder.append("/favorites?notify=true");
            //search ShortCut
            Uri CONTENT_URI = Uri.parse(uriBuilder.toString());
            Cursor c = contentResolver.query(CONTENT_URI, new String[]{"_id",
                            "title", "intent"}, "title=?  and intent=? ",
                    new String[]{name, intent1.toUri(0)}, null);
            try {
                // Only the first matching row is updated.
                if (c != null && c.getCount() > 0) {
                    c.moveToFirst();//move to first

                    // Column 0 is "_id", the first projected column.
                    int interId = c.getInt(0);
                    ContentValues values = new ContentValues();// new content values
                    // The launcher stores icons as bytes, so the bitmap is sent as PNG.
                    values.put("icon", bitmapToPng(bitmap));
                    String uriStr;
                    uriStr = dudu + "/favorites/" + interId + "?notify=true";
                    Uri ff = Uri.parse(uriStr);
                    activity.getContentResolver().update(ff, values, null, null);
                    // Notifies observers of the whole favorites URI so the launcher refreshes.
                    activity.getContentResolver().notifyChange(CONTENT_URI, null);
                }
            } finally {
                // Runs even when the update throws, so the cursor is always released.
                if (c != null && !c.isClosed()) {
                    c.close();
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    // Bitmap -> PNG bytes
    private static byte[] bitmapToPng(Bitmap bitmap) {
        // Initial capacity is the uncompressed ARGB size, e.g. 96 x 96 x 4 = 36864 bytes, so the
        // stream seldom needs to grow.
        int size = bitmap.getWidth() * bitmap.getHeight() * 4;
        ByteArrayOutputStream stream = new ByteArrayOutputStream(size);
        try {
            // PNG is lossless, so the quality argument has no effect.
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, stream);
            stream.flush();
            stream.close();
            return stream.toByteArray();
        } catch (IOException e) {
            // Callers receive null when flushing or closing throws.
            return null;
        }
    }

    /**
     * Judge ShortCut in Desktop with name
     *
     * @return true if it has this ShortCut
     */
    private static boolean hasFavorite(Context context, String title) {
        boolean found;
        try {
            final String DEFAULT_SETTINGS_AUTHORITY = "com.android.launcher2.settings";
            final String SETTINGS_AUTHORITY = "com.android.launcher.settings";
            final String LAUNCHER3_SETTINGS_AUTHORITY = "com.android.launcher3.settings";

            ContentResolver contentResolver = context.getContentResolver();
            StringBuilder uriBuilder = new StringBuilder();

            String authority = getLauncherAuthority(context);

            if (authority == null || authority.trim().equals("")) {
                String permission = getDefaultLauncherPackage(context) + ".permission.READ_SETTINGS";
                authority = findProviderAuthority(context, permission);
            }

            uriBuilder.append("content://");

            if (authority == null || authority.length() == 0) {
                if (Build.VERSION.SDK_INT < 8) {
                    //2.1
                    uriBuilder.append(SETTINGS_AUTHORITY);
                } else if (Build.VERSION.SDK_INT < 19) {
                    //2.2
                    uriBuilder.append(DEFAULT_SETTINGS_AUTHORITY);
                } else {
                    //4.4 and above
                    uriBuilder.append(LAUNCHER3_SETTINGS_AUTHORITY);
                }
            } else {
                uriBuilder.append(authority);
            }

            uriBuilder.append("/favorites?notify=true");
            Uri CONTENT_URI = Uri.parse(uriBuilder.toString());
            // Matches on title alone, so any shortcut with that name counts, whatever it opens.
            Cursor cursor = contentResolver.query(CONTENT_URI, new String[]{
                            "title"}, "title=? ",
                    new String[]{title}, null);
            // A null cursor counts as not found.
            found = cursor != null && cursor.getCount() > 0;
            if (cursor != null && !cursor.isClosed()) {
                cursor.close();
            }
        } catch (Exception e) {
            e.printStackTrace();
            // Any exception, e.g. a missing provider, reports no shortcut.
            found = false;
        }

        return found;
    }

    /**
     * Judge ShortCut in Desktop with name and intent
     *
     * @return true if it has this  ShortCut
     */
    private static boolean hasFavoriteWithIntent(Context context, String title, Intent intent) {
        // Starts false so an exception leaves the result false.
        boolean found = false;
        try {
            final String DEFAULT_SETTINGS_AUTHORITY = "com.android.launcher2.settings";
            final String SETTINGS_AUTHORITY = "com.android.launcher.settings";
            final String LAUNCHER3_SETTINGS_AUTHORITY = "com.android.launcher3.settings";
            ContentResolver contentResolver = context.getContentResolver();

            StringBuilder uriBuilder = new StringBuilder();

            String authority = getLauncherAuthority(context);

            if (authority == null || authority.trim().equals("")) {
                String permission = getDefaultLauncherPackage(context) + ".permission.READ_SETTINGS";
                authority = findProviderAuthority(context, permission);
            }

            uriBuilder.append("content://");

            if (authority == null || authority.length() == 0) {
                if (Build.VERSION.SDK_INT < 8) {
                    //2.1
                    uriBuilder.append(SETTINGS_AUTHORITY);
                } else if (Build.VERSION.SDK_INT < 19) {
                    //2.2
                    uriBuilder.append(DEFAULT_SETTINGS_AUTHORITY);
                } else {
                    //4.4 and above
                    uriBuilder.append(LAUNCHER3_SETTINGS_AUTHORITY);
                }
            } else {
                uriBuilder.append(authority);
            }

            uriBuilder.append("/favorites?notify=true");
            Uri CONTENT_URI = Uri.parse(uriBuilder.toString());
            // search ShortCut
            Cursor cursor = contentResolver.query(CONTENT_URI, new String[]{
                            "title", "intent"}, "title=?  and intent=?",
                    new String[]{title, intent.toUri(0)}, null);
            boolean exists = cursor != null && cursor.getCount() > 0;
            if (cursor != null && !cursor.isClosed()) {
                cursor.close();
            }
            found = exists;
        } catch (Exception e) {
            e.printStackTrace();

        }

        return found;
    }

    /**
     * @return default launcher package name
     */
    private static String getDefaultLauncherPackage(Context context) {
        final Intent intent = new Intent(Intent.ACTION_MAIN);
        intent.addCategory(Intent.CATEGORY_HOME);
        // Resolves the activity that would answer the HOME intent.
        final ResolveInfo res = context.getPackageManager().resolveActivity(intent, 0);

        // When no default home is set, resolution yields a system chooser in package "android"; ""
        // is returned then, and callers search for the permission ".permission.READ_SETTINGS".
        if (res == null || res.activityInfo == null || res.activityInfo.packageName.equals("android")) {
            return "";
        } else {
            return res.activityInfo.packageName;
        }
    }

    /**
     * @return The Launcher authority
     */
    private static String getLauncherAuthority(Context context) {
        // An empty string is treated as not cached, so a failed lookup is repeated on the next
        // call.
        if (cachedAuthority == null || cachedAuthority.length() == 0) {
            //read first
            cachedAuthority = findProviderAuthority(context, "com.android.launcher.permission.READ_SETTINGS");
        }

        return cachedAuthority;
    }

    /**
     * find the authority of an installed content provider guarded by the given permission
     *
     * @param context
     * @param permission read or write permission of the provider
     * @return the provider authority, or "" if none was found
     */
    private static String findProviderAuthority(Context context, String permission) {
        // Null or empty permission returns "" without scanning packages.
        if (permission == null || permission.length() == 0) {
            return "";
        }

        try {
            PackageManager packageManager = context.getPackageManager();
            // GET_PROVIDERS is needed for the providers array of each package to be filled.
            List<PackageInfo> applications = packageManager.getInstalledPackages(PackageManager.GET_PROVIDERS);

            if (applications == null) {
                return "";
            }

            for (PackageInfo application : applications) {
                ProviderInfo[] providers = application.providers;
                // Packages that declare no providers have a null array.
                if (providers == null) {
                    continue;
                }

                for (ProviderInfo provider : providers) {
                    // Matches either the read or the write permission; the first match in the
                    // package manager's order wins.
                    if (permission.equals(provider.readPermission) || permission.equals(provider.writePermission)) {
                        return provider.authority;
                    }
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        // Reached when nothing matches or the scan throws.
        return "";
    }
}
