package com.dalvinor.momentslibrary.moments.model;

import com.alibaba.fastjson.JSONObject;
import com.dalvinor.momentslibrary.utils.DateUtil;

import java.util.Date;

/**
 * A notice from /news/get_messages that someone praised or commented on a moment. The store keeps
 * the JSON it was read from (originalContent) and rebuilds the message from it.
 */
public final class AlertMessage {
	public long cursorId;
	public long momentId;
	public String momentUniqueId;
	public Moment moment;
	public MessageType type;
	public UserInfo user;
	public String content;
	public Date createTime;
	public String originalContent;

	public enum MessageType {
		COMMENT(0), PRAISE(1), CANCEL_PRAISE(2);

		private final int value;

		MessageType(int value) {
			this.value = value;
		}

		/**
		 * Unknown numbers read as COMMENT.
		 */
		public static MessageType valueOf(int value) {
			for (MessageType type : values()) {
				if (type.value == value) {
					return type;
				}
			}
			return COMMENT;
		}

		public final int value() {
			return value;
		}
	}

	public AlertMessage(JSONObject json) {
		cursorId = json.getLongValue("cursor_id");
		momentId = json.getLongValue("news_id");
		momentUniqueId = json.getString("news_unique_id");
		type = MessageType.valueOf(json.getIntValue("type"));
		if (json.containsKey("user")) {
			user = new UserInfo(json.getJSONObject("user"));
		}
		content = json.getString("content");
		if (json.containsKey("create_time")) {
			createTime = DateUtil.parseDateTime(json.getString("create_time"));
		}
		originalContent = json.toJSONString();
	}
}
