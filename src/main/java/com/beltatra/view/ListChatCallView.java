/*
 * Fills the content of a chat bubble for a call message. It inflates list_chat_call, shows the
 * call status text, and picks the audio or video icon and the colours from the message's call info
 * and direction. The text size comes from app settings once, in the constructor. setMessage fills
 * everything else and can be called again on a reused view.
 */
package com.beltatra.view;

import android.content.Context;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.beltatra.app.IMClientApplication;
import com.beltatra.banbi.R;
import com.beltatra.model.Message2;

public class ListChatCallView extends LinearLayout {

    private Message2 message;

    private ImageView audioIcon;
    private ImageView videoIcon;
    private TextView callText;

    public Message2 getMessage() {
        return message;
    }

    public void setMessage(Message2 message) {
        this.message = message;

        Context appContext = getContext();
        Message2.CallInfo callInfo = message.getCallInfo();

        callText.setText(callInfo.getStatusText(appContext));

        String type = callInfo.type;
        // A null type is treated as video; any other value than "video", such as "audio", shows
        // the audio icon. Exactly one of the two icons is visible afterwards.
        if(type == null || type.equals("video")) {
            audioIcon.setVisibility(GONE);
            videoIcon.setVisibility(VISIBLE);
        } else {
            videoIcon.setVisibility(GONE);
            audioIcon.setVisibility(VISIBLE);
        }

        // colorId defaults to the sender colour and is switched only for incoming messages.
        // Outgoing icons share the text colour; incoming icons use tin_color.
        int colorId = R.color.chat_sender_text_color;
        if(message.outgoing) {
            audioIcon.setColorFilter(appContext.getResources().getColor(R.color.chat_sender_text_color));
            videoIcon.setColorFilter(appContext.getResources().getColor(R.color.chat_sender_text_color));
        } else {
            colorId = R.color.chat_receiver_text_color;
            audioIcon.setColorFilter(appContext.getResources().getColor(R.color.tin_color));
            videoIcon.setColorFilter(appContext.getResources().getColor(R.color.tin_color));
        }

        callText.setTextColor(appContext.getResources().getColor(colorId));
    }

    public ListChatCallView(Context context) {
        this(context, null);
    }

    public ListChatCallView(Context context, AttributeSet attrs) {
        super(context, attrs);

        LayoutInflater inflater = (LayoutInflater)getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        inflater.inflate(R.layout.list_chat_call, this, true);

        audioIcon = (ImageView)findViewById(R.id.image_call_type_audio);
        videoIcon = (ImageView)findViewById(R.id.image_call_type_video);
        callText = (TextView)findViewById(R.id.call_text);

        getContext().getApplicationContext();
        // The text size is read in sp from app settings here and is not reapplied by setMessage.
        callText.setTextSize(TypedValue.COMPLEX_UNIT_SP, IMClientApplication.getAppSettings().textSize.size());
    }

}
