/*
 * Declares the two callbacks the message store reports through: one receives a loaded list of
 * alert messages, the other a success flag.
 */
package com.dalvinor.momentslibrary.moments.store;

import com.dalvinor.momentslibrary.moments.model.AlertMessage;

import java.util.List;

public interface Callbacks {

    public interface MessageListCallback {
        void onMessagesLoaded(List<AlertMessage> list);
    }

    public interface MessageResultCallback {
        void onResult(boolean z);
    }
}
