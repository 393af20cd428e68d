/*
 * Maps media names to paths in the app's internal files folder, cache folder, external files
 * folder and external storage, and reads and writes images and byte streams at those paths. Most
 * path helpers build a directory path, make sure a directory (not a plain file) exists there, and
 * append the file name; they never create the file itself. The one shared instance must get a
 * Context through init before any path method runs, because every path is built from that context.
 * FileDownloader resolves its targets through getImagePath, getVoicePath, getVideoPath and
 * getReceivePath, and treats a download as finished when the file at that same path exists.
 */
package com.beltatra.utils;

import android.content.Context;
import android.graphics.Bitmap;
import android.os.Environment;

import com.dalvinor.momentslibrary.utils.ByteArrayPool;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.UUID;

/**
 * Simple file system based media storage
 *
 */
public final class AppStorage {
    /**
     * Folder names joined under the storage roots; for example an image named "abc" ends up at
     * <filesDir>/files/Images/abc, and a voice clip at <filesDir>/files/Voices/abc.
     */
    private static final String LOCAL_ROOT_DIR         = "files";
    private static final String LOCAL_IMAGE_DIR        = "Images";
    private static final String LOCAL_VIDEO_DIR        = "Videos";
    private static final String LOCAL_VOICE_DIR        = "Voices";
    private static final String LOCAL_FILE_DIR         = "ReceiveFiles";
    private static final String LOCAL_UPDATE_FILE_DIR  = "update";
    private static final String LOCAL_CAMERA_DIR        = "Camera";
    private static final String LOCAL_VIDEO_CACHE_DIR   = "Caches";
    private static final String LOCAL_APP_DIR           = "Apps";

    // Singleton
    private static AppStorage instance = new AppStorage ();

    public static AppStorage getInstance() {
        return instance;
    }

    private AppStorage() {
    }

    public Context context;
    /**
     * Only the first non-null context is kept and later calls are ignored; until it is set, every
     * path method throws because it dereferences context.
     */
    public void init(Context context) {
        if (this.context == null)
            this.context = context;
    }

    public static interface Condition {
        boolean check ();
    }

    private File getAppFile (long appId, String filename) { return new File (getAppPath (appId, filename)); }
    /**
     * Returns <filesDir>/public/Apps/<appId>/<filename>. If a plain file sits where the directory
     * should be, it is deleted first so that mkdirs can create the directory in its place.
     */
    public String getAppPath (long appId, String filename) {
        String dirPath = getAppDir (appId);
        File dirFile = new File (dirPath);
        if (dirFile.isFile ())
            dirFile.delete ();
        if (!dirFile.exists ())
            dirFile.mkdirs ();

        return dirPath + "/" + filename;
    }
    private boolean appFileExists (long appId, String filename) { return new File (getAppPath (appId, filename)).exists (); }
    private boolean receiveFileExists (String filename) { return new File (getReceivePath (filename)).exists (); }
    public File getReceiveFile (String filename) { return new File (getReceivePath (filename)); }
    /**
     * The directory comes from getReceiveDir, so received files go to external storage when it is
     * usable and to internal storage otherwise. The same file-in-the-way check as getAppPath
     * applies.
     */
    public String getReceivePath (String filename) {
        String dirPath = getReceiveDir ();
        File dirFile = new File (dirPath);
        if (dirFile.isFile ())
            dirFile.delete ();
        if (!dirFile.exists ())
            dirFile.mkdirs ();

        return dirPath + "/" + filename;
    }


    public boolean voiceFileExists (String filename) { return new File (getVoicePath (filename)).exists (); }
    public File getVoiceFile (String filename) { return new File (getVoicePath (filename)); }
    public File getVideoFile (String filename) { return new File (getVideoPath (filename)); }

    /**
     * Voice files always stay in internal storage, under <filesDir>/files/Voices, whatever the
     * external storage state.
     */
    public String getVoicePath (String filename) {
        String dirPath = context.getFilesDir ().getPath() + "/" + LOCAL_ROOT_DIR + "/" + LOCAL_VOICE_DIR;
        File dirFile = new File (dirPath);
        if (dirFile.isFile ())
            dirFile.delete ();
        if (!dirFile.exists ())
            dirFile.mkdirs ();

        return dirPath + "/" + filename;
    }

    public String getVideoPath (String filename) {
        String dirPath = context.getFilesDir ().getPath() + "/" + LOCAL_ROOT_DIR + "/" + LOCAL_VIDEO_DIR;
        File dirFile = new File (dirPath);
        if (dirFile.isFile ())
            dirFile.delete ();
        if (!dirFile.exists ())
            dirFile.mkdirs ();

        return dirPath + "/" + filename;
    }

    private boolean videoFileExists (String filename) { return new File (getVideoPath (filename)).exists (); }

    /**
     * The name is the md5 of a random UUID, so repeated calls give distinct names without checking
     * what is already on disk.
     */
    private String newVoicePath () {
        String fileName = UUID.randomUUID ().toString ();
        fileName = HashUtils.md5(fileName);

        return getVoicePath (fileName);
    }

    public boolean imageExists (String filename) { return new File (getImagePath (filename, false)).exists (); }

    /**
     * With local true the image is read from the cache folder, otherwise from the persistent
     * images folder. A file that fails to decode or decodes to a zero-sized bitmap is deleted, so
     * imageExists and FileDownloader.isDownloaded then report it as missing and it can be fetched
     * again.
     */
    public Bitmap loadImage (String filename, boolean local) {
        File file = new File (getImagePath (filename, local));
        if (!file.exists ())
            return null;

        Bitmap bmp = BitmapUtil.decodeScaledFile(file.getAbsolutePath ());
        if (bmp == null || bmp.getHeight () == 0 || bmp.getWidth () == 0) {
            file.delete ();
            return null;
        }

        return bmp;
    }

    private void deleteImage (String filename) {
        File file = new File (getImagePath (filename, false));
        if (file.exists ())
            file.delete ();
    }

    /**
     * local selects <cacheDir>/Images; otherwise <filesDir>/files/Images, which is the folder
     * FileDownloader writes IMAGE downloads into.
     */
    public String getImagePath (String filename, boolean local) {
        String dirPath = null;
        if (local) {
            dirPath = context.getCacheDir ().getPath() + "/" + LOCAL_IMAGE_DIR;
        } else {
            dirPath = getImageDir ();
        }

        File dirFile = new File (dirPath);
        if (dirFile.isFile ())
            dirFile.delete ();
        if (!dirFile.exists ())
            dirFile.mkdirs ();

        return dirPath + "/" + filename;
    }

    public File getImageFile (String name) {
        return new File (getImagePath (name, false));
    }

    private static boolean saveStreamToFile (InputStream is, File file) {
        return writeStreamToFile (is, file);
    }

    /**
     * Returns true only if the whole stream was copied without an IOException. copyStreamOrThrow
     * closes both streams in either case, so the caller must not reuse input afterwards.
     */
    private static boolean writeStreamToFile (InputStream input, File file) {
        try {
            file.createNewFile ();
            OutputStream output = new FileOutputStream (file);
            copyStreamOrThrow (input, output);
            return true;
        } catch (FileNotFoundException e) {
            DebugLog.d();
        } catch (IOException e) {
            DebugLog.d();
        }
        return false;
    }

    /**
     * Copy failures inside copyStream are printed there and not passed on, so this method has no
     * way to report a partial write.
     */
    private void saveImageStream (InputStream is, String name) {
        File file = new File (getImagePath (name, false));
        try {
            file.createNewFile ();
            OutputStream outStream = new FileOutputStream (file);

            AppStorage.copyStream (is, outStream);

        } catch (FileNotFoundException e) {
            DebugLog.d();
        } catch (IOException e) {
            DebugLog.d();
        }
    }

    public static void copyStream (InputStream is, OutputStream os) {
        try {
            copyStreamOrThrow (is, os);
        } catch (IOException e) {
            e.printStackTrace ();
        }
    }

    /**
     * Reads into a pooled buffer until read returns -1 and writes only the c bytes read each time.
     * The nested finally blocks make sure that the output is closed even if closing the input or
     * flushing throws, and that the buffer goes back to the pool whatever happens. Both streams
     * are always closed on return.
     */
    public static void copyStreamOrThrow (InputStream is, OutputStream os) throws IOException {
        byte[] buffer = ByteArrayPool.getInstance ().getBuffer ();
        try {
            int c;
            for (;;) {
                c = is.read (buffer);
                if (c == -1)
                    break;
                else
                    os.write (buffer, 0, c);
            }
        } finally {
            try {
                is.close ();
                os.flush ();
            } finally {
                try {
                    os.close ();
                } finally {
                    ByteArrayPool.getInstance().recycleBuffer (buffer);
                }
            }
        }
    }

    /**
     * Returns the absolute path on success, and null for a null bitmap or an I/O error. name must
     * be at least three characters long, because File.createTempFile rejects shorter prefixes with
     * an IllegalArgumentException, which is not caught here.
     */
    public String saveBitmap (Bitmap bmp, String name, boolean png, boolean local) {
        if (bmp == null)
            return null;

        File file = new File (getImagePath (name, local));
        try {
            // written beside the file and renamed to it, so that a reader on another thread (a
            // team's composite is saved in the background) never decodes it half-written
            File temp = File.createTempFile (file.getName (), ".saving", file.getParentFile ());
            boolean written = false;
            try {
                OutputStream outStream = new FileOutputStream (temp);
                try {
                    // Quality 100 is the highest JPEG setting; PNG is lossless and ignores the
                    // quality value.
                    bmp.compress (png ? Bitmap.CompressFormat.PNG : Bitmap.CompressFormat.JPEG, 100 , outStream);

                    outStream.flush();
                } finally {
                    outStream.close();
                }
                written = true;
            } finally {
                if (!written)
                    temp.delete ();
            }
            temp.renameTo (file);

        } catch (FileNotFoundException e) {
            DebugLog.d();
            return null;
        } catch (IOException e) {
            DebugLog.d();
            return null;
        }

        return file.getAbsolutePath ();
    }


    /**
     * Only the path is produced; the images directory is created, but the file is not.
     */
    public File createImageFile () {
        String fileName = UUID.randomUUID().toString();
        fileName = HashUtils.md5(fileName);

        return getImageFile (fileName);
    }

    /**
     * Uses the external files folder "files" when media is mounted or external storage is built
     * in, and falls back to internal storage when getExternalFilesDir returns null or an empty
     * path. In that fallback case there is no "files" subfolder.
     */
    private String getStorageDir () {
        String ext = LOCAL_ROOT_DIR;

        String dirRoot = null;
        if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState()) ||
                !Environment.isExternalStorageRemovable()) {
            File externalStorageDir = context.getExternalFilesDir (ext);
            if (externalStorageDir != null)
                dirRoot = externalStorageDir.getPath ();
        }

        if (dirRoot == null || dirRoot.length () == 0) {
            dirRoot = context.getFilesDir ().getPath ();
        }

        return dirRoot;
    }

    /**
     * Empties both the persistent images folder and the whole cache folder, so images loaded with
     * local true are removed as well.
     */
    private void clearCaches () {
        FileUtils.clearDirectory (getImageDir (), false);
        FileUtils.clearDirectory (context.getCacheDir ().getPath(), false);
    }

    /**
     * Sums the sizes of the same two trees that clearCaches empties.
     */
    private long cacheSize () {
        return FileUtils.getSize(new File(getImageDir()))
                + FileUtils.getSize(new File(context.getCacheDir ().getPath()));
    }

    /**
     * Builds <external storage>/<package>/Videos. Each mkdir creates a single level only, and
     * destDir is joined to fileName without a separator: destDir "clips/" with fileName "a.mp4"
     * gives .../Videos/clips/a.mp4, and the clips folder is not created here.
     */
    public String getVideoTempPath (String destDir, String fileName) {
        File cacheFile = new File(Environment.getExternalStorageDirectory () + "/" + context.getPackageName());
        cacheFile.mkdir();
        cacheFile = new File(cacheFile.getAbsolutePath () + "/" + LOCAL_VIDEO_DIR);
        cacheFile.mkdir();
        cacheFile = new File(cacheFile, destDir + fileName);
        DebugLog.d();
        return cacheFile.getAbsolutePath ();
    }

    /**
     * Builds the path the same way as getVideoTempPath, but under the Camera folder, and returns a
     * File rather than a String.
     */
    public File getCameraImageFile (String destDir, String fileName) {
        File cacheFile = new File(Environment.getExternalStorageDirectory () + "/" + context.getPackageName());
        cacheFile.mkdir();
        cacheFile = new File(cacheFile.getAbsolutePath () + "/" + LOCAL_CAMERA_DIR);
        cacheFile.mkdir();
        cacheFile = new File(cacheFile, destDir + fileName);
        DebugLog.d();
        return cacheFile;
    }

    public String getImageDir () {
        return context.getFilesDir ().getPath() + "/" + LOCAL_ROOT_DIR + "/" + LOCAL_IMAGE_DIR;
    }

    private String getCacheImageDir () {
        return context.getCacheDir ().getPath() + "/" + LOCAL_IMAGE_DIR;
    }

    private String getVoiceDir () {
        return context.getFilesDir ().getPath() + "/" + LOCAL_ROOT_DIR + "/" + LOCAL_VOICE_DIR;
    }

    private String getVideoDir () {
        return context.getFilesDir ().getPath() + "/" + LOCAL_ROOT_DIR + "/" + LOCAL_VIDEO_DIR;
    }

    private String getCacheVideoDir () {
        return context.getCacheDir ().getPath() + "/" + LOCAL_VIDEO_DIR;
    }

    public String getAppDir (long appId) {
        return context.getFilesDir ().getPath() + "/public/Apps/" + appId;
    }

    /**
     * Makes the same external-or-internal choice as getStorageDir and then appends ReceiveFiles.
     */
    public String getReceiveDir () {
        String ext = LOCAL_ROOT_DIR;

        String dirRoot = null;
        if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState()) ||
                !Environment.isExternalStorageRemovable()) {
            File externalStorageDir = context.getExternalFilesDir (ext);
            if (externalStorageDir != null)
                dirRoot = externalStorageDir.getPath ();
        }

        if (dirRoot == null || dirRoot.length () == 0) {
            dirRoot = context.getFilesDir ().getPath ();
        }

        return dirRoot + "/" + LOCAL_FILE_DIR;
    }

    private String getUpdateDir () {
        return context.getExternalFilesDir (LOCAL_UPDATE_FILE_DIR).getPath();
    }

    /**
     * Always returns the fixed name update.apk inside the external update folder, creating the
     * folder if needed.
     */
    private String getUpdateApkPath () {
        String dirPath = context.getExternalFilesDir (LOCAL_UPDATE_FILE_DIR).getPath();

        File dirFile = new File (dirPath);
        if (dirFile.isFile ())
            dirFile.delete ();
        if (!dirFile.exists ())
            dirFile.mkdirs ();

        return dirPath + "/" + "update.apk";
    }

    private static String identity (String s) {
        return s;
    }
}
