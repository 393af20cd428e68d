package com.dalvinor.momentslibrary.moments.model;

import com.alibaba.fastjson.JSONObject;

/**
 * An extra entry of the moments menu from the config: a name and the page it opens.
 */
public final class Menu2 {
	public long id;
	public String name;
	public String url;

	public Menu2(JSONObject json) {
		id = json.getLongValue("id");
		name = json.getString("name");
		url = json.getString("url");
	}
}
