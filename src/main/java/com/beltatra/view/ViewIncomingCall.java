package com.beltatra.view;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.beltatra.banbi.R;
import com.beltatra.model.Contact;

/**
 * The overlay CallStateListener shows over the phone's call screen when a known user rings: the
 * user's picture, name and signature and the calling number. A tap on the card dismisses it; the
 * settings button opens the incoming-call settings.
 */
public class ViewIncomingCall extends LinearLayout {
    public interface OnEventListener {
        void onDismiss();

        void onOpenSettings();
    }

    private OnEventListener listener;

    public ViewIncomingCall(Context context, Contact user, String phoneNumber) {
        super(context);
        LayoutInflater.from(context).inflate(R.layout.view_incoming_call, this, true);
        ((CircleImageView) findViewById(R.id.image_user_image)).setUserImage(user);
        ((TextView) findViewById(R.id.text_user_name)).setText(user.getDisplayName());
        ((TextView) findViewById(R.id.text_user_signature)).setText(user.getSignature());
        ((TextView) findViewById(R.id.text_phone_number)).setText(phoneNumber);
        setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                if (listener != null) {
                    listener.onDismiss();
                }
            }
        });
        findViewById(R.id.button_settings).setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                if (listener != null) {
                    listener.onOpenSettings();
                }
            }
        });
    }

    public void setOnEvent(OnEventListener listener) {
        this.listener = listener;
    }
}
