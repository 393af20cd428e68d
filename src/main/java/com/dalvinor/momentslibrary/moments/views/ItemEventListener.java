/*
 * Callbacks for an item's click and long click, each returning a boolean.
 */
package com.dalvinor.momentslibrary.moments.views;

public interface ItemEventListener {
    boolean onLongClick();

    boolean onClick();
}
