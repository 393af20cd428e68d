/*
 * Keeps the constructor's texts, flag and listener in fields and puts them into the views only in
 * onCreate, once the layout is inflated. One click handler serves both buttons and tells them
 * apart by comparing the clicked view with confirmButton. When a listener is given, the dialog
 * never closes itself, so onConfirm and onCancel get the dialog and decide whether to dismiss it.
 */
package com.beltatra.dialog;

import android.app.Activity;
import android.app.Dialog;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.TextView;

import com.beltatra.banbi.R;

/**
 * A title, a message and confirm / cancel buttons. A forced dialog (e.g. a required update) shows
 * "exit" on its cancel button.
 */
public class ConfirmDialog extends Dialog implements View.OnClickListener {
    public interface ConfirmListener {
        void onConfirm(Dialog dialog);

        void onCancel(Dialog dialog);
    }

    private final String title;
    private final String message;
    private final boolean force;
    private final ConfirmListener listener;
    private Button confirmButton;

    public ConfirmDialog(Activity activity, String title, String message, boolean force, ConfirmListener listener) {
        super(activity);
        this.title = title;
        this.message = message;
        this.force = force;
        this.listener = listener;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Android only accepts a window feature request before content is set, so this has to come
        // before setContentView.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.dialog_confirm);
        ((TextView) findViewById(R.id.text_title)).setText(title);
        ((TextView) findViewById(R.id.text_message)).setText(message);
        confirmButton = (Button) findViewById(R.id.button_confirm);
        Button cancelButton = (Button) findViewById(R.id.button_cancel);
        if (force) {
            cancelButton.setText(R.string.exit);
        }
        confirmButton.setOnClickListener(this);
        cancelButton.setOnClickListener(this);
    }

    @Override
    public void onClick(View v) {
        // With no listener, either button just closes the dialog.
        if (listener == null) {
            dismiss();
        } else if (v == confirmButton) {
            listener.onConfirm(this);
        } else {
            // Any clicked view other than the confirm button is reported as a cancel.
            listener.onCancel(this);
        }
    }
}
