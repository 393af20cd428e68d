/*
 * Shows a system item as a round image with an optional caption; the constructor inflates the
 * layout and starts with the caption empty and hidden, and callers fill both through the getters.
 */
package com.beltatra.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.beltatra.banbi.R;

public class ListChatSystemImageView extends RelativeLayout {

    private CircleImageView imageView;

    private TextView textView;

    public TextView getTextView() {
        return textView;
    }

    public CircleImageView getImageView() {
        return imageView;
    }

    public ListChatSystemImageView(Context context) {
        this(context, null);
    }

    public ListChatSystemImageView(Context context, AttributeSet attrs) {
        super(context, attrs);

        LayoutInflater inflater = (LayoutInflater) getContext().getSystemService(
                Context.LAYOUT_INFLATER_SERVICE);
        inflater.inflate(R.layout.list_chat_system_image, this, true);

        imageView = (CircleImageView) findViewById(R.id.image);
        textView = (TextView) findViewById(R.id.text);

        // The caption takes no space until a caller sets text and makes it visible through
        // getTextView().
        textView.setText("");
        textView.setVisibility(View.GONE);

    }

}
