/*
 * Holds a contact's client type, presence state and operating system as three enums, each carrying
 * an integer code and a hand-written valueOf(int) that maps codes back to constants. The getters
 * and setters store the enums directly. The two string methods turn the current state and OS into
 * display text, the state through Android string resources and the OS through fixed labels.
 */
package com.beltatra.model;

import android.content.Context;

import com.beltatra.banbi.R;

import java.io.Serializable;

public final class ClientStatus implements Serializable {
	private static final long serialVersionUID = 1L;
	public static enum ClientType {
		PC(0),					// pc客户端
		MOBILE(1);					// 手机客户端

		private int value = 0;
		private ClientType(int value) {
			this.value = value;
		}
		/**
		 * Any code other than 0 or 1 falls back to PC, so an unknown client type never yields
		 * null.
		 */
		public static ClientType valueOf(int value) {    // 手寫的從int到enum的轉換函式
			switch (value) {
			case 0:
				return PC;
			case 1:
				return MOBILE;
			default:
				return PC;
			}
		}
		public final int value() {
			return this.value;
		}
	};
	public static enum StateType {
		OFFLINE(0),				// 离线
		ONLINE(1),					// 在线
		LEAVE(2),					// 离开
		BUSY(3),					// 忙碌
		NOT_DISTURB(4),				// 勿扰
		HIDDEN(5),					// 隐身
		/**
		 * Returned by valueOf(int) for any code outside 0..5, including -1.
		 */
		NONE(-1);

		private int value = 0;
		private StateType(int value) {
			this.value = value;
		}
		public static StateType valueOf(int value) {    // 手寫的從int到enum的轉換函式
			switch (value) {
			case 0:
				return OFFLINE;
			case 1:
				return ONLINE;
			case 2:
				return LEAVE;
			case 3:
				return BUSY;
			case 4:
				return NOT_DISTURB;
			case 5:
				return HIDDEN;
			default:
				return NONE;
			}
		}
		public final int value() {
			return this.value;
		}
	};
	public static enum OsType {
		UNKNOWN(0),
		WINDOWS(1),
		IOS(2),
		ANDROID(3),
		WIN_PHONE(4),
		MAC_OS(5),
		LINUX(6);

		private int value = 0;
		private OsType(int value) {
			this.value = value;
		}
		/**
		 * Code 0 and any code outside 1..6 both map to UNKNOWN.
		 */
		public static OsType valueOf(int value) {    // 手寫的從int到enum的轉換函式
			switch (value) {
			case 1:
				return WINDOWS;
			case 2:
				return IOS;
			case 3:
				return ANDROID;
			case 4:
				return WIN_PHONE;
			case 5:
				return MAC_OS;
			case 6:
				return LINUX;
			default:
				return UNKNOWN;
			}
		}
		public final int value() {
			return this.value;
		}
	};

	private ClientType clientType;
	private StateType stateType;
	private OsType osType;

	public final ClientType getClientType(){
		return clientType;
	}
	public final void setClientType(ClientType clientType){
		this.clientType = clientType;
	}
	public final StateType getStateType(){
		return stateType;
	}
	public final void setStateType(StateType stateType){
		this.stateType = stateType;
	}
	public final OsType getOsType(){
		return osType;
	}
	public final void setOsType(OsType osType){
		this.osType = osType;
	}
	/**
	 * Looks up localized text for the current state; HIDDEN is shown with the same string as
	 * OFFLINE, so a hidden user appears offline, and NONE falls through to the empty string.
	 */
	public final String getStateString(Context context){
		switch(stateType){
		case ONLINE:
			return context.getResources().getString(R.string.state_online);
		case LEAVE:
			return context.getResources().getString(R.string.state_leave);
		case BUSY:
			return context.getResources().getString(R.string.state_busy);
		case NOT_DISTURB:
			return context.getResources().getString(R.string.state_not_disturb);
		case OFFLINE:
		case HIDDEN:
			return context.getResources().getString(R.string.state_offline);
		default:
		}
		return "";
	}
	/**
	 * Returns a fixed label rather than a localized one, so the context is not used; UNKNOWN gives
	 * an empty string.
	 */
	public final String getOSTypeString(Context context){
		switch(osType){
		case WINDOWS:
			return "PC";
		case IOS:
			return "iPhone";
		case ANDROID:
			return "Android";
		case WIN_PHONE:
			return "WinPhone";
		case MAC_OS:
			return "Mac";
		case LINUX:
			return "Linux";
		default:
			return "";
		}
	}
}
