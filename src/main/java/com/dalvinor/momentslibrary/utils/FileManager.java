/*
 * Singleton that resolves file names to paths under the app's internal files, cache and external
 * directories, creating each directory on demand, and writes streams and bitmaps into them. Every
 * path method dereferences mContext, so it must be set before use; setContext keeps only the first
 * context. Image reads go through BitmapUtil.decodeSampledBitmap, and copyStream borrows a
 * 1024-byte buffer from ByteArrayPool and hands it back when done.
 */
package com.dalvinor.momentslibrary.utils;

import android.content.Context;
import android.graphics.Bitmap;
import android.os.Build;
import android.os.Environment;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.ref.SoftReference;
import java.util.Stack;
import java.util.UUID;

public final class FileManager
{
	private static FileManager sInstance = new FileManager();
	/**
	 * Every path method throws NullPointerException while this is null.
	 */
	public Context mContext;

	private FileManager()
	{
	}

	public static FileManager getInstance()
	{
		return FileManager.sInstance;
	}
	/**
	 * Only the first context is kept; later calls are ignored.
	 */
	private void setContext(final Context aContext)
	{
		if (this.mContext == null)
		{
			mContext = aContext;
		}
	}
	/**
	 * Copies until read returns -1, then closes both streams. IOExceptions are printed and not
	 * rethrown, so callers can't tell a partial copy from a full one.
	 */
	public static void copyStream(final InputStream is, final OutputStream os)
	{
		try {			
			final ByteArrayPool pool = ByteArrayPool.getInstance();
			// reuse a pooled 1024-byte buffer if one is still alive
			byte[] pooled = null;
			if (pool.mPool.indexOfKey(1024) >= 0) {
				final Stack<SoftReference<byte[]>> stack = pool.mPool.get(1024);
				while (!stack.empty()) {
					pooled = stack.pop().get();
					if (pooled != null) {
						break;
					}
				}
			}
			// With no live pooled array a fresh one is used; either way it is handed to the pool
			// afterwards.
			final byte[] buf = pooled != null ? pooled : new byte[1024];
			try {
				while (true) {
					final int count= is.read(buf);
					if (count != -1) {
						os.write(buf, 0, count);
					}else{
						break;
					}
				}
			} finally {
				// Nested finally blocks make sure os is closed even when closing is or flushing os
				// throws.
				try {
					is.close();
					os.flush();
				} finally {
					try {
						os.close();
					} finally {
						// The buffer goes back to the pool even when a close fails.
						ByteArrayPool.getInstance().recycleBuffer(buf);
					}
				}
			}
		} catch (final IOException e) {
			e.printStackTrace();
		}
		
		
	}
	private boolean hasReceiveFile(final String name)
	{
		final File file = new File(getReceivePath(name));
		if (file.exists()) {
			return true;
		}
		return false;
	}

	
	/**
	 * Prefers the app-specific external files directory when storage is mounted or not removable;
	 * before Gingerbread it uses the external storage root. Falls back to internal storage when
	 * neither gives a path.
	 */
	private String getExternalRootDir() {
		String path = null;
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.GINGERBREAD) {
			if(Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState()) 
				|| !Environment.isExternalStorageRemovable()){
				final File file = mContext.getExternalFilesDir("files");
				if (file != null) {
					path = file.getPath();
				}
			}
		}else if (Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED)) {
			final File file =Environment.getExternalStorageDirectory();
			if (file != null) {
				path = file.getPath();
			}
		}
		if (path == null || path.length() == 0 ) {
			path = mContext.getFilesDir().getPath();
		}
		return path;
	}
	
	
	/**
	 * Ensures the ReceiveFiles directory exists, deleting a plain file of that name first, and
	 * returns the path for name without creating the file itself.
	 */
	public String getReceivePath(final String name) {
		StringBuilder sb = new StringBuilder();
		String path = getExternalRootDir();
		final String dir = sb.append(path).append("/ReceiveFiles").toString();
		File file = new File(dir);
		if (file.isFile()) {
			file.delete();
		}
		if(!file.exists()){
			file.mkdirs();
		}
		return dir+"/"+name;		
	}
	private boolean hasVoiceFile(final String name)
	{
		final File file = new File(getVoicePath(name));
		if (file.exists()) {
			return true;
		}
		return false;
	}

	private File getVideoFile(final String name) {
		return new File(getVideoPath(name));
	}
	/**
	 * getFilesDir already ends in files, so voices live under files/files/Voices. Directory setup
	 * matches getReceivePath.
	 */
	public String getVoicePath(final String name) {
		String dir = mContext.getFilesDir().getPath()+"/files/Voices";
		File file = new File(dir);
		if (file.isFile()) {
			file.delete();
		}
		if(!file.exists()){
			file.mkdirs();
		}
		return dir+"/"+name;
	}

	private boolean hasVideoFile(final String name) {
		final File file = new File(getVideoPath(name));
		if (file.exists()) {
			return true;
		}
		return false;
	}

	
	public String getVideoPath(final String name) {
		final String dir = mContext.getFilesDir().getPath()+"/files/Videos";
		File file = new File(dir);
		if (file.isFile()) {
			file.delete();
		}
		if(!file.exists()){
			file.mkdirs();
		}
		return dir+"/"+name;
	}

	

	public boolean hasImageFile(final String name){
		final File file = new File(getImagePath(name,false));
		if (file.exists()) {
			return true;
		}
		return false;
	}
	
	/**
	 * A file that exists but decodes to null or an empty image is deleted, so the next call
	 * returns null without decoding again.
	 */
	public Bitmap getBitmap(final String name, boolean cache){
		final File file = new File(getImagePath(name,cache));
		if (file.exists()) {
			Bitmap bitmap = BitmapUtil.decodeSampledBitmap(file.getAbsolutePath(), mContext);
			if (bitmap != null && bitmap.getHeight() != 0 && bitmap.getWidth() != 0) return bitmap;
			file.delete();
		}
		return null;
	}
	
	/**
	 * cache picks cacheDir/Images, otherwise files/files/Images; name is appended unchanged.
	 */
	public String getImagePath(final String name,boolean cache)
	{
		String path=null;
		if(cache){
			path = mContext.getCacheDir().getPath()+"/Images";
		}else{
			path = mContext.getFilesDir().getPath()+"/files/Images";
		}
		File file = new File(path);
		if (file.isFile()) {
			file.delete();
		}
		if(!file.exists()){
			file.mkdirs();
		}
		return path+"/"+name;
	}
	
	public File getImageFile(final String name)
	{
		return new File(getImagePath(name,false));
	}
	
	/**
	 * copyStream closes both streams; open and create errors end in Logger2.flush(), and nothing
	 * reports failure to the caller.
	 */
	private void saveStreamToFile(final InputStream stream, final String fileName){
		final File fileCache = new File(getImagePath(fileName,false));
		FileOutputStream fos;
		try {
			fileCache.createNewFile();
			fos = new FileOutputStream(fileCache);
			copyStream(stream, fos);
		} catch (final FileNotFoundException e) {
			Logger2.flush();
		} catch (final IOException e) {
			new StringBuilder().append(e.toString()).append(" ").append(fileCache.getAbsolutePath());
			Logger2.flush();
		}
	}
	
	/**
	 * Quality 100 applies to JPEG and is ignored for PNG. Null for a null bitmap or when writing
	 * fails.
	 */
	public String saveBitmap(final Bitmap bitmap,String fileName,final boolean isPng,final boolean isCache){
		if(bitmap == null)return null;
		final File fileCache = new File(getImagePath(fileName,isCache));
		FileOutputStream fos;
		try {
			// createNewFile returns false for an existing file; the stream then truncates and
			// overwrites it.
			fileCache.createNewFile();
			fos = new FileOutputStream(fileCache);
			try {
				bitmap.compress(isPng? Bitmap.CompressFormat.PNG : Bitmap.CompressFormat.JPEG , 100, fos);
				fos.flush();
			} finally {
				fos.close();
			}
		} catch (final FileNotFoundException e) {
			Logger2.flush();
			return null;
		} catch (final IOException e) {
			new StringBuilder().append(e.toString()).append(" ").append(fileCache.getAbsolutePath());
			Logger2.flush();
			return null;
		}
		// Absolute path of the written file, in the cache or persistent image directory according
		// to isCache.
		return fileCache.getAbsolutePath();
	}
	 
	
    public interface Condition
    {
        boolean check();
    }  
    
    
    /**
     * Names the file by passing a random UUID through Md5Utils.md5 under the persistent image
     * directory; the file itself isn't created.
     */
    public File createTempImageFile(){
    	String identity = UUID.randomUUID().toString();
    	return getImageFile(Md5Utils.md5(identity));
    }
    
   
	/**
	 * Builds external storage/package/Videos/title+suffix, so title clip with suffix .mp4 gives
	 * clip.mp4. mkdir makes one level at a time, so the package directory is made first; its
	 * results are ignored.
	 */
	public String getVideoTempPath(final String title,final String suffix) {
		final File dir = new File(Environment.getExternalStorageDirectory()+"/"+mContext.getPackageName());
		dir.mkdir();
		final File d = new File(dir.getAbsolutePath()+"/Videos");
		d.mkdir();
		final File f = new File(d,title+suffix);
		new StringBuilder("getVideoTempPath ").append(f.getAbsolutePath());
		Logger2.rotate();
		return f.getAbsolutePath();
	}
	/**
	 * Same layout as getVideoTempPath but under Camera; title and fileName are joined into the
	 * name.
	 */
	public File getCameraImageFile(final String title, final String fileName){
		final File dir = new File(Environment.getExternalStorageDirectory()+"/"+mContext.getPackageName());
		dir.mkdir();
		final File d = new File(dir.getAbsolutePath()+"/Camera");
		d.mkdir();
		final File f = new File(d,title+fileName);
		new StringBuilder("getCameraImageFile ").append(f.getAbsolutePath());
		Logger2.rotate();
		return f;				
	}
	
	/**
	 * Gives the same directory the path methods use, but without creating it.
	 */
	private String getImageDir(){
		String path = mContext.getFilesDir().getPath();
		return path+"/files/Images";
	}
	
	private String getCacheImageDir(){
		String path = mContext.getCacheDir().getPath();
		return path+"/Images";
	}
	
	private String getVoiceDir(){
		String path = mContext.getFilesDir().getPath();
		return path+"/files/Voices";
	}
	
	private String getVideoDir(){
		String path = mContext.getFilesDir().getPath();
		return path+"/files/Videos";
	}
	private String getCacheVideoDir(){
		String path = mContext.getCacheDir().getPath();
		return path+"/Videos";
	}
	
	/**
	 * Same root choice as getExternalRootDir plus /ReceiveFiles, without creating the directory.
	 */
	private String getReceiveDir(){
		String path = null;
		StringBuilder sb = new StringBuilder();
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.GINGERBREAD) {
			if(Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState()) 
				|| !Environment.isExternalStorageRemovable()){
				final File file = mContext.getExternalFilesDir("files");
				if (file != null) {
					path = file.getPath();
				}
			}
		}else if (Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED)) {
			final File file =Environment.getExternalStorageDirectory();
			if (file != null) {
				path = file.getPath();
			}
		}
		if (path == null || path.length() == 0) {
			path = mContext.getFilesDir().getPath();
		}
		return sb.append(path).append("/ReceiveFiles").toString();
	}

	/**
	 * Returns name unchanged.
	 */
	private static String identity(final String name) {
		return name;
	}

}
