/*
 * Holds one eagerly created CallRegistry instance with no state or behaviour.
 */
package com.beltatra.session;

public final class CallRegistry {
	private static CallRegistry instance = new CallRegistry();

	private CallRegistry() {
	}

	private static CallRegistry getInstance() {
		return instance;
	}

}
