/*
 * Prepares one picked image for upload and queues it. In the background, process decodes the image
 * downsampled by a power of two and applies the rotation. It optionally shrinks the image and
 * writes it as JPEG, stores the result under its MD5 name, and writes a 96x96 centre-cropped
 * thumbnail with its own MD5. onPostExecute then handles two cases. If preparation failed, it
 * counts the image as done and calls sendSelectedImages. Otherwise it hands both files to
 * ApiHelper with a WebImageUploadCallback, which does the counting once the upload ends.
 */
package com.beltatra.fragment;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.os.AsyncTask;

import com.beltatra.app.IMClientApplication;
import com.beltatra.session.ApiHelper;
import com.beltatra.utils.AppStorage;
import com.beltatra.utils.BitmapUtil;
import com.beltatra.utils.HashUtils;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.UUID;

final class WebImageUploadTask
extends AsyncTask<Void, Void, Integer> {

	final WebViewBaseFragment fragment;
	File imageFile;
	String md5;
	final String path;
	final int rotation;
	File smallImageFile;
	String smallMd5;
	long timestamp;
	final boolean compress;
	int width;
	int height;
	
	
	 WebImageUploadTask(WebViewBaseFragment fragment, String path, boolean compress, int rotation) {
			this.fragment = fragment;
			this.imageFile = null;
			this.smallImageFile = null;
			this.md5 = null;
			this.smallMd5 = null;
			this.path = path;
			this.compress = compress;
			this.rotation = rotation;
		}

	 private Integer process() {
		    Bitmap bitmap = null;
	        int h = BitmapUtil.getMinDimension( this.path );
	        // smallest power-of-two reduction that brings the image under the limit
	        int inSampleSize = 0;
	        // Example: with compress on and a shortest side of 3000, 3000 and 1500 are not under
	        // 1280 but 750 is, so inSampleSize ends at 2. Without compress the limit is 200.
	        while ( true ) {
	            if( (h >> inSampleSize) < (this.compress ? 1280 : 200) )
	                break;
	            inSampleSize++;
	        }
	        FileInputStream stream = null;
	        try {
	            stream = new FileInputStream( new File( this.path ) );
		        BitmapFactory.Options options = new BitmapFactory.Options();
		        // The loop counts halvings, so the decoder receives 2 raised to that count, 4 in
		        // the example above.
		        options.inSampleSize = (int)Math.pow(2, inSampleSize);
		        options.inJustDecodeBounds = false;
		        
		        bitmap = BitmapFactory.decodeStream( stream, null, options );

	        } catch (Exception exception) {
	            bitmap = null;
	        } finally {
	            if( stream != null ){
	                try {
						stream.close();
					} catch (IOException e) {
						e.printStackTrace();
					}
	            }
	        }
		    
		    
		    // Any decode failure, including a missing file, ends here with imageFile unset, which
		    // onPostExecute treats as a skipped image.
		    if (bitmap == null) {
        		return null;
		    }
		    
			if (this.rotation != 0) {
				Matrix matrix = new Matrix();
			    
				int width = bitmap.getWidth();
				int height = bitmap.getHeight();
							    
				matrix.setRotate(rotation);
				
	            // The rotated copy replaces the decoded bitmap, so the recorded width and height
	            // and the thumbnail reflect the rotation.
	            Bitmap newBitmap= Bitmap.createBitmap( bitmap, 0, 0, width, height, matrix, true );
			    
			    bitmap = newBitmap;
			}
			
			if( this.compress ){
				bitmap = BitmapUtil.compressBitmap(bitmap, 1440, 1440);
			}

			// create temp file to compress
			File file = AppStorage.getInstance().createImageFile();
			FileOutputStream stream1 = null;
            try {
                stream1 = new FileOutputStream( file );
            } catch (FileNotFoundException e) {
                e.printStackTrace();
                return null;
            }
            // With compress, the processed bitmap is written as JPEG at quality 80. Without it,
            // the original file bytes are copied unchanged, so downsampling and rotation then
            // affect only the thumbnail and the recorded width and height.
            if( this.compress ){
                bitmap.compress( Bitmap.CompressFormat.JPEG, 80, stream1 );
                try {
                    stream1.flush();
                    stream1.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
            else {
                try {
                    FileInputStream fileInputStream = new FileInputStream( new File( this.path ) );
                    AppStorage.getInstance();
                    AppStorage.copyStream( fileInputStream, stream1 );
                } catch (IOException e) {
                    e.printStackTrace();
                    return null;
                }
            }
            try {
                // The hash of the written temp file becomes its storage name. The width, height
                // and both files are set only when hashing succeeds.
                this.md5 = HashUtils.md5File( file.getPath() );
                if( this.md5 != null ){
                	this.width = bitmap.getWidth();
                	this.height = bitmap.getHeight();
                    this.imageFile = AppStorage.getInstance().getImageFile( this.md5 );
                    file.renameTo( imageFile );
                    
                    // The thumbnail sits beside the main file under the MD5 plus ".square_small",
                    // saved as JPEG at quality 60, and gets its own hash for the upload.
                    Bitmap small = BitmapUtil.centerCropScale(bitmap, 96, 96);
                    this.smallImageFile = AppStorage.getInstance().getImageFile( this.md5 + ".square_small" );
                    FileOutputStream stream2 = new FileOutputStream( this.smallImageFile );
                    small.compress(Bitmap.CompressFormat.JPEG, 60, stream2);
                    stream2.flush();
                    stream2.close();
                    
                    this.smallMd5 = HashUtils.md5File( smallImageFile.getAbsolutePath() );
                }
            } catch (IOException e) {
                e.printStackTrace();
            }
            // process always returns null; success is judged in onPostExecute by imageFile and
            // md5.
            return null;
	    
	}
	 
	@Override
	protected final void onPostExecute(Integer result) {
        // Nothing runs after the fragment is destroyed, so getActivity() is not called during
        // teardown.
        if( this.fragment.destroyed )
            return;
        
        // A failed preparation still advances completedCount before sendSelectedImages is called,
        // just as WebImageUploadCallback does after an upload.
        if( this.imageFile == null || this.md5 == null ){
            // next image
            this.fragment.completedCount = this.fragment.completedCount + 1;
            this.fragment.sendSelectedImages();
            WebViewBaseFragment.dismissWaitDialog(this.fragment);
        }
        else {
            // upload image
            IMClientApplication application = (IMClientApplication) this.fragment.getActivity().getApplication();
            this.fragment.uploadingFileName = UUID.randomUUID().toString();
            // Sets a fresh upload name first, then passes both the main file and the thumbnail
            // with their hashes. WebImageUploadCallback records an image only while that name is
            // still set.
            application.getApiHelper().addUploadTask(0, false, this.fragment.uploadingFileName, this.md5, smallMd5,
                    this.md5, this.md5+".square_small", this.imageFile.getPath(), this.smallImageFile.getPath(), ApiHelper.UploadType.MD5,
                    new WebImageUploadCallback(this));
        }

	}

	@Override
	protected final Integer doInBackground(Void... params) {
		return process();
	}

}
