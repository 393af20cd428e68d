package com.dalvinor.momentslibrary.moments.model;

import com.alibaba.fastjson.JSONObject;
import com.dalvinor.momentslibrary.utils.FileManager;

import java.io.File;

/**
 * A short video. id names the video file and coverId its cover picture, both on the server and
 * locally.
 */
public final class VideoAttachment extends Attachment {
	private String coverId;

	VideoAttachment(JSONObject json) {
		this.id = json.getString("id");
		this.coverId = json.getString("cover");
	}

	public final String getCoverId() {
		return coverId;
	}

	public final String getFileName() {
		return id;
	}

	public final File getVideoFile() {
		return new File(FileManager.getInstance().getVideoPath(getFileName()));
	}

	public final File getCoverFile() {
		return FileManager.getInstance().getImageFile(coverId);
	}

	/**
	 * Where VideoFrameCache keeps what it knows about the decoded frames of this video.
	 */
	public final File getFrameFile() {
		return new File(FileManager.getInstance().getVideoPath(getFileName() + ".frames"));
	}

	@Override
	public final JSONObject toJson() {
		JSONObject json = new JSONObject();
		json.put("id", id);
		json.put("cover", coverId);
		return json;
	}
}
