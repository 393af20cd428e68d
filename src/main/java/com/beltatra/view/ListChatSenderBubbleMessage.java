/*
 * Chat bubble for sent messages, built by handing the sender layout to ListChatBubbleMessage.
 */
package com.beltatra.view;

import android.content.Context;

import com.beltatra.banbi.R;

public class ListChatSenderBubbleMessage extends ListChatBubbleMessage {

    public ListChatSenderBubbleMessage(Context context) {
        super(context, R.layout.list_chat_message_sender);
    }

}
