package com.dalvinor.momentslibrary.moments.model;

import com.alibaba.fastjson.JSONObject;

/**
 * A shared web page: title, description, picture URL and page URL. id is the server key of an
 * uploaded icon, "" when there is none.
 */
public final class LinkAttachment extends Attachment {
	public String title;
	public String description;
	public String image;
	public String url;

	public LinkAttachment(String id, String title, String image, String link) {
		this.id = id;
		this.title = title == null ? "" : title;
		this.image = image;
		this.url = link;
	}

	LinkAttachment(JSONObject json) {
		this(json.getString("id"), json.getString("title"), json.getString("image"), json.getString("url"));
		this.description = json.getString("description");
	}

	public final String getImageUrl() {
		return image;
	}

	public final String getIconId() {
		return id;
	}

	@Override
	public final JSONObject toJson() {
		JSONObject json = new JSONObject();
		json.put("id", id);
		json.put("title", title);
		json.put("description", description);
		json.put("image", image);
		json.put("url", url);
		return json;
	}
}
