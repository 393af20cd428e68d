/*
 * Describes a picture by its id and pixel size. The JSON constructor and toJson use the same three
 * keys, so a stored attachment reads back unchanged. getFile and getLocalUri find the local copy
 * through FileManager.
 */
package com.dalvinor.momentslibrary.moments.model;

import android.net.Uri;

import com.alibaba.fastjson.JSONObject;
import com.dalvinor.momentslibrary.utils.FileManager;

import java.io.File;

/**
 * A picture. id names the server file and the local copy under FileManager's images directory.
 */
public final class ImageAttachment extends Attachment {
	public int width;
	public int height;

	public ImageAttachment(String md5Name, int width, int height) {
		this.id = md5Name;
		this.width = width;
		this.height = height;
	}

	/**
	 * getIntValue gives 0 for a missing width or height.
	 */
	ImageAttachment(JSONObject json) {
		this(json.getString("id"), json.getIntValue("width"), json.getIntValue("height"));
	}

	public final File getFile() {
		return FileManager.getInstance().getImageFile(id);
	}

	public final Uri getLocalUri() {
		return Uri.fromFile(getFile());
	}

	@Override
	public final JSONObject toJson() {
		JSONObject json = new JSONObject();
		json.put("id", id);
		json.put("width", width);
		json.put("height", height);
		return json;
	}
}
