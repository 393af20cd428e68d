/*
 * Hashes a local file off the UI thread and then queues it for upload. doInBackground sets file,
 * and computes the MD5 only when the path names a regular file. onPostExecute then runs on the UI
 * thread. If there is no hash, it just closes the wait dialog. Otherwise it stores a random upload
 * name on the fragment and passes the file to the application's ApiHelper, with a
 * WebFileUploadCallback to handle the answer.
 */
package com.beltatra.fragment;

import android.os.AsyncTask;

import com.beltatra.app.IMClientApplication;
import com.beltatra.session.ApiHelper;
import com.beltatra.utils.HashUtils;

import java.io.File;
import java.util.UUID;

final class WebFileUploadTask
extends AsyncTask<Void, Void, Integer> {
	File file;
	String md5;
	final String path;
	int count;
	
	
	final WebViewBaseFragment fragment;
	
	 WebFileUploadTask(WebViewBaseFragment fragment, String path) {
			this.fragment = fragment;
			this.file = null;
			this.md5 = null;
			this.path = path;
		}
	 	
		@Override
		protected final void onPostExecute(Integer result) {
		    // Once the fragment is destroyed nothing more happens, so neither the dialog nor
		    // getActivity() is touched after teardown.
		    if( this.fragment.destroyed )
		        return;
	         if( this.file == null
	                 || this.md5 == null ){
	        	 WebViewBaseFragment.dismissWaitDialog(this.fragment);
	         }
	         else {
	             // upload file
	             IMClientApplication application = (IMClientApplication) this.fragment.getActivity().getApplication();
	             // WebFileUploadCallback needs this name to be non-null before it replies to the
	             // page.
	             this.fragment.uploadingFileName = UUID.randomUUID().toString();
	             application.getApiHelper().addUploadTask(0, false, this.fragment.uploadingFileName, this.md5, null,
	                     this.md5, null, this.file.getPath(), null, ApiHelper.UploadType.MD5,
	                     new WebFileUploadCallback(this));
	         }

		}

		@Override
		protected final Integer doInBackground(Void... params) {
			this.file = new File(this.path);
			if (this.file != null && this.file.isFile()) {
				this.md5 = HashUtils.md5File( this.path );
			} 

			return null;
		}
	}
