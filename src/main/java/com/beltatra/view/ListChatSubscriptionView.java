/*
 * Shows a subscribed app as a row with a round icon, the app's name and a bracketed label; the
 * constructor inflates the layout, sizes the text and sets the label from login information, while
 * setMessage fills icon and name from the message's app info.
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

public class ListChatSubscriptionView extends RelativeLayout {

    private CircleImageView imageView;

    private TextView nameView;

    private TextView infoView;

    private Message2 message;

    public ListChatSubscriptionView(Context context) {
        this(context, null);
    }

    public ListChatSubscriptionView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public ListChatSubscriptionView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        LayoutInflater inflater = (LayoutInflater) getContext().getSystemService(
                Context.LAYOUT_INFLATER_SERVICE);
        inflater.inflate(R.layout.list_chat_subscription, this, true);

        imageView = (CircleImageView) findViewById(R.id.image_app);
        nameView = (TextView) findViewById(R.id.text_app_name);
        infoView = (TextView) findViewById(R.id.text_app_info);

        getContext().getApplicationContext();
        float r = IMClientApplication.getAppSettings().textSize.size();
        nameView.setTextSize(TypedValue.COMPLEX_UNIT_DIP, r);
        infoView.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 13 + IMClientApplication.getAppSettings().textSize.value());
        // The label is fixed for the view's life and not touched by setMessage; a label of abc
        // shows as [abc].
        infoView.setText("[" + IMClientApplication.getLoginInformation().subscriptionLabel + "]");

    }

    public Message2 getMessage() {
        return message;
    }

    /**
     * Needs a message whose app info is set; the whole app info goes to the icon view and only its
     * name to the text.
     */
    public void setMessage(Message2 message) {
        this.message = message;
        imageView.setAppImage(message.getAppInfo());
        nameView.setText(message.getAppInfo().getName());
    }
}
