/*
 * Records the outcome of one image upload. On success, with an upload name still set, it appends
 * an ImageInfo holding the MD5 key and the byte size to imageInfos. Whether or not the upload
 * succeeded, it then increments completedCount, clears the upload name and calls
 * sendSelectedImages, and finally closes the wait dialog.
 */
package com.beltatra.fragment;

import com.alibaba.fastjson.JSONObject;
import com.beltatra.session.ApiHelper;

final class WebImageUploadCallback
implements ApiHelper.ResultCallback {

	final WebImageUploadTask task;

	WebImageUploadCallback(WebImageUploadTask task) {
		this.task = task;
	}

	@Override
	public final boolean onResult(boolean success, int status, JSONObject response) {
		if (success && this.task.fragment.uploadingFileName != null) {
			WebViewBaseFragment.ImageInfo imageInfo = this.task.fragment.new ImageInfo();
			imageInfo.key = this.task.md5;
			imageInfo.size = this.task.imageFile.length();

			this.task.fragment.imageInfos.add( imageInfo );
		}
		// The count rises even on failure, so a failed image is still counted as handled.
		this.task.fragment.completedCount = this.task.fragment.completedCount + 1;
		this.task.fragment.uploadingFileName = (String) null;
		this.task.fragment.sendSelectedImages();
		WebViewBaseFragment.dismissWaitDialog(this.task.fragment);
		
		return true;
	}

}
