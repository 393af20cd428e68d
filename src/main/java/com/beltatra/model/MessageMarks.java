package com.beltatra.model;

/**
 * 消息标记
 */
public final class MessageMarks {

	/**
	 * MD5 标记
	 */
	public static final String MD5 = "{MD5}";
	/**
	 * 图片消息的开始标记
	 */
	public static final String IMAGE_MARK_START = "[IMG:";
	/**
	 * 图片消息的结束标记
	 */
	public static final String IMAGE_MARK_END = "]";
	/**
	 * 照片标记
	 */
	public static final String PHOTO = "{Photo}";
	/**
	 * Token ID
	 */
	public static final String TOKEN_ID = "{TokenID}";
	/**
	 * UID
	 */
	public static final String UID = "{UID}";
	/**
	 * OSS Url
	 */
	public static final String OSS_URL = "{OSSUrl}";

}
