/*
 * Reports whether scrolling up or down is possible, and receives enter and exit callbacks.
 */
package com.beltatra.listener;

public interface ScrollStateListener {
	boolean canScrollUp();
	boolean canScrollDown();
	void onEnter();
	void onExit();

}
