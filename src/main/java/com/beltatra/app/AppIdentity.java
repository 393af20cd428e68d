/*
 * Supplies the fixed strings "unknown" and "uid" through private static getters.
 */
package com.beltatra.app;

public final class AppIdentity {
	
	private static String getUnknownLabel() {
		return "unknown";
	}
	
	private static String getUidKey() {
		return "uid";
	}
}
