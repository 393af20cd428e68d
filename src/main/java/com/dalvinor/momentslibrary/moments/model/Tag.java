package com.dalvinor.momentslibrary.moments.model;

import com.alibaba.fastjson.JSONObject;

/**
 * A topic from the moments config that posts can be filed under.
 */
public final class Tag {
	public long id;
	public String name;

	public Tag(JSONObject json) {
		id = json.getLongValue("id");
		name = json.getString("name");
	}
}
