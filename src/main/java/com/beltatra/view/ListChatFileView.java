/*
 * Fills the content of a chat bubble for a file message: a type icon chosen from the file name,
 * the name, a formatted size and a state line. The state depends on direction. Outgoing messages
 * report failed, sending or sent, using the message manager. Incoming ones report whether the file
 * is available.
 */
package com.beltatra.view;

import android.content.Context;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.beltatra.app.IMClientApplication;
import com.beltatra.banbi.R;
import com.beltatra.model.AppConfig;
import com.beltatra.model.Message2;
import com.beltatra.utils.FileUtils;

public class ListChatFileView extends RelativeLayout {

    private Message2 message;

    private ImageView typeIcon;
    private TextView nameText;
    private TextView sizeText;
    private TextView stateText;

    public Message2 getMessage() { return message; }

    public void setMessage(Message2 message) {
        this.message = message;

        // The icon is chosen from the file name alone, through AppConfig.getMimeTypeIcon.
        typeIcon.setImageResource(AppConfig.getMimeTypeIcon(message.getFileInfo().name));
        nameText.setText(message.getFileInfo().name);
        sizeText.setText(FileUtils.formatFileSize(message.getFileInfo().size));

        if(message.outgoing) {
            getContext().getApplicationContext();
            // Order matters: failure is checked first, then a send in progress that has not yet
            // succeeded, then success. A failed message therefore never shows as sending.
            if (message.isSendFailed()) {
                stateText.setText(getContext().getString(R.string.file_is_send_fail));
            } else if (IMClientApplication.getMessageManager().isSending(message) && !message.sendSuccess) {
                stateText.setText(getContext().getString(R.string.file_is_sending));
            } else if (message.sendSuccess) {
                stateText.setText(getContext().getString(R.string.file_is_send));
            }
            // The outgoing state text uses the size text's default colour, so the two lines match.
            stateText.setTextColor(sizeText.getTextColors().getDefaultColor());
        } else {
            // Incoming files that are available get chat_message_state_color; others fall back to
            // the size text's colour.
            if (message.isFileAvailable()) {
                stateText.setText(getContext().getString(R.string.file_is_download));
                stateText.setTextColor(getResources().getColor(R.color.chat_message_state_color));
            }
            else {
                stateText.setText(getContext().getString(R.string.file_is_not_download));
                stateText.setTextColor(sizeText.getTextColors().getDefaultColor());
            }
        }
    }

    public ListChatFileView(Context context) {
        this(context, null);
    }

    public ListChatFileView(Context context, AttributeSet attrs) {
        super(context, attrs);

        LayoutInflater inflater = (LayoutInflater)getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        inflater.inflate(R.layout.list_chat_file, this, true);

        typeIcon = (ImageView)findViewById(R.id.image_file_type);
        nameText = (TextView)findViewById(R.id.text_file_name);
        sizeText = (TextView)findViewById(R.id.text_file_size);
        stateText = (TextView)findViewById(R.id.text_file_state);

        getContext().getApplicationContext();
        nameText.setTextSize(TypedValue.COMPLEX_UNIT_SP, IMClientApplication.getAppSettings().textSize.size());
        // The size and state lines both use 13sp plus the setting's value, so value 0 gives 13sp
        // and value 3 gives 16sp; the name uses textSize.size() instead.
        sizeText.setTextSize(TypedValue.COMPLEX_UNIT_SP, IMClientApplication.getAppSettings().textSize.value() + 13);
        stateText.setTextSize(TypedValue.COMPLEX_UNIT_SP, 13 + IMClientApplication.getAppSettings().textSize.value());
    }

}
