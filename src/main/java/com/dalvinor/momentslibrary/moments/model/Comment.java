package com.dalvinor.momentslibrary.moments.model;

import com.alibaba.fastjson.JSONObject;
import com.dalvinor.momentslibrary.utils.DateUtil;
import com.dalvinor.momentslibrary.utils.Md5Utils;

import java.util.Date;
import java.util.UUID;

/**
 * One comment on a moment, or a reply to another comment (replyToId, replyTo). id and commentId
 * hold the server's id, 0 and null until the server has the comment.
 */
public final class Comment {
	public long id;
	public Long commentId;
	public String uniqueId;
	public String content;
	public Date createTime;
	public UserInfo user;
	public UserInfo replyTo;
	public long replyToId;
	public long cursorId;
	public boolean deleted;
	public boolean read;

	public Comment() {
		// Like a new moment, a new comment gets the MD5 of a random UUID as its id.
		uniqueId = Md5Utils.md5(UUID.randomUUID().toString());
	}

	Comment(JSONObject json) {
		id = json.getLongValue("id");
		commentId = id > 0 ? Long.valueOf(id) : null;
		uniqueId = json.getString("unique_id");
		content = json.getString("content");
		if (json.containsKey("create_time")) {
			createTime = DateUtil.parseDateTime(json.getString("create_time"));
		}
		if (json.containsKey("user")) {
			user = new UserInfo(json.getJSONObject("user"));
		}
		if (json.containsKey("reply_to_user")) {
			replyTo = new UserInfo(json.getJSONObject("reply_to_user"));
		}
		replyToId = json.getLongValue("reply_to_id");
		cursorId = json.getLongValue("cursor_id");
		deleted = json.getBooleanValue("deleted");
		read = json.getBooleanValue("read");
	}

	final JSONObject toJson() {
		JSONObject json = new JSONObject();
		json.put("id", id);
		json.put("unique_id", uniqueId);
		json.put("content", content);
		if (createTime != null) {
			json.put("create_time", DateUtil.formatDateTime(createTime));
		}
		if (user != null) {
			json.put("user", user.toJson());
		}
		if (replyTo != null) {
			json.put("reply_to_user", replyTo.toJson());
		}
		json.put("reply_to_id", replyToId);
		json.put("cursor_id", cursorId);
		json.put("deleted", deleted);
		json.put("read", read);
		return json;
	}
}
