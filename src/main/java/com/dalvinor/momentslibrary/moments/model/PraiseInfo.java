/*
 * Holds a post's like state: whether the current user liked it, the list of liking users, a count
 * and an id. The JSON constructor fills only liked and users, so praiseCount and praiseId keep
 * their defaults. toJsonString writes just the users as a bare array, not the object shape the
 * constructor reads.
 */
package com.dalvinor.momentslibrary.moments.model;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.util.ArrayList;
import java.util.List;

public final class PraiseInfo {
	public List<UserInfo> users;
	public boolean liked;
	public long praiseCount;
	public String praiseId;

	private long getPraiseCount() {
		return praiseCount;
	}

	private void setPraiseCount(long praiseCount) {
		this.praiseCount = praiseCount;
	}

	private String getPraiseId() {
		return praiseId;
	}

	private void setPraiseId(String praiseId) {
		this.praiseId = praiseId;
	}

	private void setLiked(boolean liked) {
		this.liked = liked;
	}

	/**
	 * Removes at most the first user with a matching openId. It expects every stored user to have
	 * a non-null openId.
	 */
	private void removeUser(String openId) {
		for (int i = 0; i < users.size(); i++) {
			if (users.get(i).openId.equals(openId)) {
				users.remove(i);
				break;	
			}
		}
	}

	private boolean isLiked() {
		return liked;
	}

	public PraiseInfo() {
		users = new ArrayList<UserInfo>();
	}

	public PraiseInfo(JSONObject json) {
		this();
		// getBoolean's result is unboxed here, so "me_praise" must be present.
		liked = json.getBoolean("me_praise");
		// Without a "users" key, the list stays empty.
		if (json.containsKey("users")) {
			JSONArray userJsonArray = json.getJSONArray("users");
			for (int i = 0; i < userJsonArray.size(); i ++) {
				UserInfo user = new UserInfo(userJsonArray.getJSONObject(i));
				users.add(user);
			}
		}
	}

	public final String toJsonString() {
		JSONArray jsonArray = new JSONArray();
		for (UserInfo user : users) {
			// Each user is written with UserInfo.toJson, so null fields stay null in the output.
			jsonArray.add(JSONObject.parseObject(user.toJson().toJSONString()));
		}
		return jsonArray.toJSONString();
	}

	private List<UserInfo> getUsers() {
		return users;
	}
}
