/*
 * Lists who may see a post, with each constant carrying the int code used under the JSON key
 * "visible". valueOf(int) maps a code back to a constant and falls back to PUBLIC for unknown
 * codes. getFormattedString picks a string resource for the display label.
 */
package com.dalvinor.momentslibrary.moments.model;

import android.content.Context;

import com.dalvinor.momentslibrary.R;

public enum Visibility {
	PUBLIC(0),		// 公开
	USERS(1),	    // 指定成员
	STRUCTURE(2),	// 组织结构
	COMPANY(3),	    // 所在公司
	PRIVACY(4);	    // 标记为私密（仅自己可见）

	private int value = 0;

	private Visibility(int value) {
		this.value = value;
	}

	/**
	 * Overloads the enum's built-in valueOf(String). Any unlisted code gives PUBLIC, so 7 and -1
	 * both read as PUBLIC.
	 */
	public static Visibility valueOf(int value) {
		switch (value) {
			case 0:
				return PUBLIC;
			case 1:
				return USERS;
			case 2:
				return STRUCTURE;
			case 3:
				return COMPANY;
			case 4:
				return PRIVACY;
			default:
				return PUBLIC;
		}
	}

	public final int value() {
		return this.value;
	}

	public final String getFormattedString(Context context) {
		// Switches on the stored code. Every constant holds 0 to 4, so the empty default is never
		// reached.
		switch (value) {
			case 0: // public
				return context.getString(R.string.string_visibility_public);
			case 1:
				return context.getString(R.string.string_visibility_users);
			case 2:
				return context.getString(R.string.string_visibility_structure);
			case 3:
				return context.getString(R.string.string_visibility_company);
			case 4:
				return context.getString(R.string.string_visibility_privacy);
			default:
				return "";
		}
	}
}
