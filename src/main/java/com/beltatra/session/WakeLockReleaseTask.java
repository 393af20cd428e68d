/*
 * Delayed wake-lock release for CallRoomClient: when triggered, it releases and clears the
 * client's lock unless the client's keepAwake flag is true at that moment.
 */
package com.beltatra.session;

import com.beltatra.utils.DebounceTask;

final class WakeLockReleaseTask extends DebounceTask {
	final CallRoomClient callRoomClient;
	WakeLockReleaseTask(final CallRoomClient callRoomClient) {
		super();
		this.callRoomClient = callRoomClient;
	}
	@Override
	protected final void onTriggered() {
		if (callRoomClient.wakeLock != null) {
			if (!callRoomClient.keepAwake) {
				callRoomClient.wakeLock.release();
				callRoomClient.wakeLock = null;
			}
		}		
	}
}
