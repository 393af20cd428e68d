/*
 * The public fields are the whole interface: the caller sets onSendListener and reads editText
 * from it. editText is only assigned in onCreate, so it stays null until the dialog is first
 * shown. The send button runs the caller's listener first and only then decides whether to close.
 */
package com.beltatra.dialog;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.Button;
import android.widget.EditText;

import com.beltatra.banbi.R;

/**
 * A text box with a send button, for replying to a system message. The send listener reads
 * editText; the dialog closes once something non-blank was sent.
 */
public class ReplyDialog extends Dialog {
    public View.OnClickListener onSendListener;
    public EditText editText;

    public ReplyDialog(Context context) {
        super(context);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.dialog_reply);
        // Dialog windows wrap their content by default; this stretches the window to the full
        // screen width.
        getWindow().setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        editText = (EditText) findViewById(R.id.edit_reply);
        Button sendButton = (Button) findViewById(R.id.button_send);
        sendButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (onSendListener != null) {
                    onSendListener.onClick(v);
                }
                // Checked after the listener has run, so blank or spaces-only input keeps the
                // dialog open; "  hi " trims to "hi", length 2, and closes it.
                if (editText.getText().toString().trim().length() > 0) {
                    dismiss();
                }
            }
        });
    }
}
