/*
 * Shows a titled dialog with one text field and OK/Cancel buttons, and focuses the field and
 * requests the soft keyboard as soon as it is created. OK dismisses the dialog and then hands the
 * typed text to InputListener; Cancel only dismisses.
 */
package com.beltatra.dialog;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.text.InputType;
import android.view.View;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.beltatra.banbi.R;

public final class InputDialog extends Dialog implements View.OnClickListener {
    private Context context;
    private Button cancelButton;
    private Button okButton;
    private TextView titleText;
    private EditText inputField;

    private String title;
    private boolean showKeyboard;

    private InputListener callback;

    public interface InputListener {
        void onInput(String value);
    }

    public InputDialog(Context context, String title, InputListener listener) {
        super(context, R.style.testVoiceDialog);

        this.context = context;
        this.title = title;
        this.showKeyboard = true;

        this.callback = listener;
    }


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.dialog_input);

        titleText = (TextView) findViewById(R.id.text_input_title);
        titleText.setText(title);

        inputField = (EditText) findViewById(R.id.edit_input);

        // The constructor always sets showKeyboard to true, so the field is always plain text
        // input with password masking.
        if (showKeyboard) {
            inputField.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
        }

        okButton = (Button) findViewById(R.id.button_ok);
        cancelButton = (Button) findViewById(R.id.button_cancel);

        cancelButton.setOnClickListener(this);
        okButton.setOnClickListener(this);

        // The window's soft-input mode keeps the keyboard visible when it gains focus. The helper
        // call also requests the keyboard right away.
        getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_VISIBLE);
        focusAndShowKeyboard(inputField);
    }


    @Override
    public void onClick(View view) {
        if (view == cancelButton) {
            this.dismiss();
        }

        if (view == okButton) {
            // The dialog is dismissed before the callback runs. The text is read from the field
            // afterwards, since dismissing does not clear an EditText.
            dismiss();
            if (callback != null) {
                callback.onInput(inputField.getText().toString());
            }
        }
    }


    /**
     * Makes the field focusable, focuses it and asks the input method manager to show the
     * keyboard. SHOW_IMPLICIT marks the request as not made directly by the user.
     */
    private static void focusAndShowKeyboard(final EditText et) {

        et.setFocusable(true);
        et.requestFocus();

        InputMethodManager imm = (InputMethodManager) et.getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
        imm.showSoftInput(et, InputMethodManager.SHOW_IMPLICIT);
    }
}
