/*
 * Fills the content of a chat bubble for a shared contact card. setMessage reads the message's
 * card info to fill the avatar, the display name and a sex line. Text sizes are set once in the
 * constructor from app settings.
 */
package com.beltatra.view;

import android.content.Context;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.beltatra.app.IMClientApplication;
import com.beltatra.banbi.R;
import com.beltatra.model.Message2;

public class ListChatCardView extends RelativeLayout {

    private Message2 message;

    private CircleImageView userImage;
    private TextView nameText;
    private TextView infoText;

    public Message2 getMessage() {
        return message;
    }

    public void setMessage(Message2 message) {
        this.message = message;
        // getCardInfo() is called again for each field, and card info must be non-null for every
        // one of them.
        userImage.setUserImage(message.getCardInfo().getUser());
        nameText.setText(message.getCardInfo().displayName);
        Context context = getContext();
        // The info line is the localized label, a colon and space, then the sex value rendered
        // with this view's context.
        infoText.setText(context.getString(R.string.sex)+": " + message.getCardInfo().sex.toString(context));
    }

    public ListChatCardView(Context context) {
        this(context, null);
    }

    public ListChatCardView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public ListChatCardView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);

        // Inflated with attachToRoot true, so the layout's views become children of this
        // RelativeLayout and findViewById can reach them right after.
        LayoutInflater inflater = (LayoutInflater)getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        inflater.inflate(R.layout.list_chat_card, this, true);

        userImage = (CircleImageView)findViewById(R.id.image_user);
        nameText = (TextView)findViewById(R.id.text_user_name);
        infoText = (TextView)findViewById(R.id.text_user_info);

        getContext().getApplicationContext();
        nameText.setTextSize(TypedValue.COMPLEX_UNIT_SP, IMClientApplication.getAppSettings().textSize.size());
        // The name uses textSize.size(), while the info uses 13sp plus textSize.value(). Example:
        // value 2 gives 15sp.
        infoText.setTextSize(TypedValue.COMPLEX_UNIT_SP, 13 + IMClientApplication.getAppSettings().textSize.value());
    }

}
