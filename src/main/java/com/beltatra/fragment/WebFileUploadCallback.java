/*
 * Answers a page script after a file upload finishes. It replies only when the upload succeeded, a
 * JavaScript callback id is still pending (0 or more) and an upload name is set. The reply has the
 * form {"result":1,"files":[{"file":name,"md5":hash,"size":bytes}]} and goes through the
 * fragment's jsBridge. In every case it then closes the wait dialog and clears the upload name.
 */
package com.beltatra.fragment;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONException;
import com.alibaba.fastjson.JSONObject;
import com.beltatra.session.ApiHelper;
import com.beltatra.utils.FileUtils;

final class WebFileUploadCallback
implements ApiHelper.ResultCallback {

	final WebFileUploadTask task;

	WebFileUploadCallback(WebFileUploadTask task) {
		this.task = task;
	}

	@Override
	public final boolean onResult(boolean success, int status, JSONObject response) {
		if (success && this.task.fragment.uploadCallbackId >= 0 && this.task.fragment.uploadingFileName != null) {
			
			JSONObject result = new JSONObject();
			JSONArray files = new JSONArray();
			
            try {
				result.put("result", 1);

				JSONObject file = new JSONObject();
	        	file.put( "file", FileUtils.getFileName( this.task.path ) );
	        	file.put( "md5", this.task.md5 );
	        	file.put( "size", this.task.file.length() );
	        	
				files.add(file);
				result.put("files", files);
				this.task.fragment.jsBridge.invokeCallback( this.task.fragment.uploadCallbackId, result.toString(), true );
			} catch (JSONException e) {
				
				e.printStackTrace();
			}

			// Resetting the id to -1 means a later result for the same request cannot send a
			// second reply.
			this.task.fragment.uploadCallbackId = -1;
		}
		
		// This runs on failure too, so a failed upload never leaves the wait dialog open.
		WebViewBaseFragment.dismissWaitDialog(this.task.fragment);
		this.task.fragment.uploadingFileName = (String) null;
		
		return true;
	}

}
