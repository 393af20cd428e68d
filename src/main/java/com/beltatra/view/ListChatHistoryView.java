/*
 * Shows a chat-history entry as a two-line row: the constructor inflates the layout and sizes both
 * text views from app settings, and setMessage fills them from the message's content info and
 * keeps the message for getMessage.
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

public class ListChatHistoryView extends RelativeLayout {

    private TextView titleView;

    private TextView subTitleView;

    private Message2 message;

    public ListChatHistoryView(Context context) {
        this(context, null);
    }

    public ListChatHistoryView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    /**
     * All constructors end here with defStyle 0; inflating with attachToRoot true adds the
     * layout's views to this one, so the findViewById calls only work after it.
     */
    public ListChatHistoryView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        LayoutInflater inflater = (LayoutInflater) getContext().getSystemService(
                Context.LAYOUT_INFLATER_SERVICE);
        inflater.inflate(R.layout.list_chat_history, this, true);

        titleView = (TextView) findViewById(R.id.text_title);
        subTitleView = (TextView) findViewById(R.id.text_sub_title);

        getContext().getApplicationContext();
        // Sizes are read once here, so later settings changes do not resize rows already built;
        // the subtitle uses 13 plus value(), e.g. value() 2 gives 15dip.
        float r = IMClientApplication.getAppSettings().textSize.size();
        titleView.setTextSize(TypedValue.COMPLEX_UNIT_DIP, r);
        subTitleView.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 13 + IMClientApplication.getAppSettings().textSize.value());

    }

    public Message2 getMessage() {
        return message;
    }

    public void setMessage(Message2 message) {
        this.message = message;
        titleView.setText(message.getContentInfo().title + getContext().getString(R.string.whose_message_history));
        subTitleView.setText(message.getContentInfo().summary);
    }

}
