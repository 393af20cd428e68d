/*
 * Shows a map location as a two-line row: the constructor inflates the layout and sizes the text
 * from app settings, and setMessage shows the map info's display address as title and its region
 * below, keeping the message for getMessage.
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

public class ListChatMapView extends RelativeLayout {

    private TextView titleView;

    private TextView subTitleView;

    private Message2 message;

    public ListChatMapView(Context context) {
        this(context, null);
    }

    public ListChatMapView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    /**
     * Every constructor lands here with defStyle 0; the views are looked up only after the inflate
     * has attached them to this layout.
     */
    public ListChatMapView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        LayoutInflater inflater = (LayoutInflater) getContext().getSystemService(
                Context.LAYOUT_INFLATER_SERVICE);
        inflater.inflate(R.layout.list_chat_map, this, true);

        titleView = (TextView) findViewById(R.id.text_title);
        subTitleView = (TextView) findViewById(R.id.text_sub_title);

        getContext().getApplicationContext();
        // Read once per view: the title uses size(), the subtitle 13 plus value() dip, e.g.
        // value() 3 gives 16dip.
        float r = IMClientApplication.getAppSettings().textSize.size();
        titleView.setTextSize(TypedValue.COMPLEX_UNIT_DIP, r);
        subTitleView.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 13 + IMClientApplication.getAppSettings().textSize.value());

    }

    public Message2 getMessage() {
        return message;
    }

    public void setMessage(Message2 message) {
        this.message = message;
        this.titleView.setText(message.getMapInfo().getDisplayAddress());
        subTitleView.setText(message.getMapInfo().region);
    }

}
