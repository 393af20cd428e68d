/*
 * Loads an image by path in the background, then offers a menu for it anchored to the bottom of
 * the screen. doInBackground fetches the bitmap into a cache file and tries to decode a QR code
 * from it. onPostExecute builds an AlertDialog with a save-to-library item, plus a read-QR item
 * when QR text was found. It stores the dialog in the fragment's alertDialog. The cancel, dismiss
 * and click listeners all reset that field once the dialog closes.
 */
package com.beltatra.fragment;

import android.app.AlertDialog;
import android.graphics.Bitmap;
import android.os.AsyncTask;
import android.view.Gravity;

import com.beltatra.banbi.R;
import com.beltatra.utils.AppStorage;
import com.beltatra.utils.BitmapUtil;
import com.beltatra.utils.HashUtils;
import com.beltatra.zxing.QrDecoder;

import java.io.File;

	final class WebImageMenuTask
	extends AsyncTask<Void, Void, Integer> {

		Bitmap bitmap;
		File cacheFile;
		String qrContent;
		final String path;
		
		
		final WebViewBaseFragment fragment;

		 WebImageMenuTask(WebViewBaseFragment fragment, String path) {
	    		this.fragment = fragment;
				this.bitmap = null;
				this.qrContent = null;
				this.cacheFile = null;
				this.path = path;
			}

			@Override
			protected final void onPostExecute( Integer result) {
				// No menu is shown when the bitmap could not be loaded or downloaded.
				if (this.bitmap != null) {

					if( this.fragment.destroyed )
			            return;
			        String[] items;
			        // Order matters here: WebImageMenuClickListener treats index 0 as save and
			        // index 1 as QR, so the QR item must stay second.
			        if( this.qrContent != null && this.qrContent.length() > 0 )
			            items = new String[]{ this.fragment.getString( R.string.string_save_image_to_lib ), this.fragment.getString( R.string.string_get_qr_from_image ) };
			        else {
			            items = new String[]{ this.fragment.getString( R.string.string_save_image_to_lib ) };
			        }
	          		this.fragment.alertDialog = new AlertDialog.Builder( this.fragment.getActivity() ).setTitle( null ).setCancelable( true )
	                        .setItems( items, new WebImageMenuClickListener(this) ).create();
	                
	          		this.fragment.alertDialog.setOnCancelListener( new WebImageMenuCancelListener(this) );
	          		this.fragment.alertDialog.setOnDismissListener( new WebImageMenuDismissListener(this) );
	          		this.fragment.alertDialog.getWindow().setGravity( Gravity.BOTTOM );
	          		this.fragment.alertDialog.show();

				}
			}

			@Override
			protected final Integer doInBackground(Void... params) {
				// The cache file is named from the MD5 of the path, so the same path always maps
				// to the same cache file.
				this.cacheFile = AppStorage.getInstance().getReceiveFile( HashUtils.md5( this.path ) );
				this.bitmap = BitmapUtil.loadOrDownloadBitmap( this.path, this.cacheFile );

				if (this.bitmap != null) {
					this.qrContent = QrDecoder.decode(this.bitmap);
				} 
				
				return null;

			}

		}
