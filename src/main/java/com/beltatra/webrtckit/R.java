package com.beltatra.webrtckit;

/**
 * Class containing resource IDs.
 */
public final class R {
	/** Application string resource IDs. */
	public static final class string {
		public static final int app_name = 2131361948;
	}

}
