/*
 * Chat bubble for received messages, built by handing the receiver layout to
 * ListChatBubbleMessage.
 */
package com.beltatra.view;

import android.content.Context;

import com.beltatra.banbi.R;

public class ListChatReceiverBubbleMessage extends ListChatBubbleMessage {

    public ListChatReceiverBubbleMessage(Context context) {
        super(context, R.layout.list_chat_message_receiver);
    }

}
