/*
 * Holds a user's open id, name, photo and title, read from and written to JSON under the
 * snake_case keys. The public getters for name, photo and title return "" in place of null. toJson
 * writes the raw fields, so values that were absent stay null there.
 */
package com.dalvinor.momentslibrary.moments.model;

import com.alibaba.fastjson.JSONObject;
import com.dalvinor.momentslibrary.utils.Md5Utils;

public final class UserInfo {
	public String openId;
	private String name;
	private String photo;
	private String title;

	public final String getTitle() {
		if (title == null) {
			return "";
		}
		return title;
	}

	/**
	 * MD5 of the photo string, which is "" when no photo is set.
	 */
	private String getEncodedName() {
		return Md5Utils.md5(getPhoto());
	}

	public final String getPhoto() {
		if (photo == null) {
			return "";
		}
		return photo;
	}

	public final String getName() {
		if (name == null) {
			return "";
		}
		return name;
	}

	private String getOpenId() {
		return openId;
	}

	/**
	 * Sets only openId; the other fields stay null and their getters return "".
	 */
	public UserInfo(String id) {
		this.openId = id;
	}

	public UserInfo(JSONObject json) {
		this.openId = json.getString("open_id");
		this.name = json.getString("name");
		this.photo = json.getString("photo");
		this.title = json.getString("title");
	}

	public final JSONObject toJson() {
		JSONObject json = new JSONObject();
		json.put("open_id", this.openId);
		json.put("name", this.name);
		json.put("photo", this.photo);
		json.put("title", this.title);
		return json;
	}

	private String toJsonString() {
		return toJson().toJSONString();
	}

}
