package com.dalvinor.momentslibrary.moments.model;

import com.alibaba.fastjson.JSONObject;

/**
 * A file or link attached to a moment. id is the key the file is stored under on the moments
 * server.
 */
public abstract class Attachment {
	public String uniqueId;
	public String id;

	public enum AttachmentType {
		NONE(0), IMAGE(1), VIDEO(2), LINK(3), MUSIC(4), TRANSFER(5);

		private final int value;

		AttachmentType(int value) {
			this.value = value;
		}

		/**
		 * Unknown numbers read as NONE.
		 */
		public static AttachmentType valueOf(int value) {
			for (AttachmentType type : values()) {
				if (type.value == value) {
					return type;
				}
			}
			return NONE;
		}

		public final int value() {
			return value;
		}
	}

	/**
	 * Returns null for the kinds that have no attachment class (NONE, MUSIC, TRANSFER).
	 */
	public static Attachment create(String uniqueId, AttachmentType type, JSONObject json) {
		Attachment attachment;
		switch (type) {
			case IMAGE:
				attachment = new ImageAttachment(json);
				break;
			case VIDEO:
				attachment = new VideoAttachment(json);
				break;
			case LINK:
				attachment = new LinkAttachment(json);
				break;
			default:
				return null;
		}
		attachment.uniqueId = uniqueId;
		return attachment;
	}

	public abstract JSONObject toJson();

	public final String toJsonString() {
		return toJson().toJSONString();
	}
}
