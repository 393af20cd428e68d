/*
 * Shows a shared link as a row with an image, a title and a summary; the constructor inflates the
 * layout, crops the image and sizes the text from app settings, and setMessage fills all three
 * from the message's link info and keeps the message for getMessage.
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
import com.beltatra.model.Message2;

public class ListChatLinkView extends RelativeLayout {

    private URLImageView imageView;

    private TextView titleView;

    private TextView subTitleView;

    private Message2 message;

    public ListChatLinkView(Context context) {
        this(context, null);
    }

    public ListChatLinkView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public ListChatLinkView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        LayoutInflater inflater = (LayoutInflater) getContext().getSystemService(
                Context.LAYOUT_INFLATER_SERVICE);
        inflater.inflate(R.layout.list_chat_link, this, true);

        imageView = (URLImageView) findViewById(R.id.image_link);
        titleView = (TextView) findViewById(R.id.text_title);
        subTitleView = (TextView) findViewById(R.id.text_sub_title);

        // CENTER_CROP fills the image box and cuts off whatever overflows instead of leaving empty
        // bands.
        imageView.setScaleType(ImageView.ScaleType.CENTER_CROP);

        getContext().getApplicationContext();
        // Text sizes are read once at construction; the subtitle gets 13 plus value() dip, so
        // value() 1 gives 14dip.
        float r = IMClientApplication.getAppSettings().textSize.size();
        titleView.setTextSize(TypedValue.COMPLEX_UNIT_DIP, r);
        subTitleView.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 13 + IMClientApplication.getAppSettings().textSize.value());

    }

    public Message2 getMessage() {
        return message;
    }

    /**
     * Expects a message with link info, since the title, summary and image URL are all read from
     * it.
     */
    public void setMessage(Message2 message) {
        this.message = message;
        this.titleView.setText(message.getLinkInfo().title);
        subTitleView.setText(message.getLinkInfo().summary);
        String url = message.getLinkInfo().imageUrl;
        imageView.setImageURL(url);
    }

}
