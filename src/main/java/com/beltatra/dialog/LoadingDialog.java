/*
 * Builds its layout in code rather than from a layout file: a padded, dark, see-through column
 * with a spinning ProgressBar above one line of white text, on a window whose own background is
 * made clear. create returns the dialog without showing it, show also shows it, and setMessage can
 * change the text while it is up.
 */
package com.beltatra.dialog;

import android.app.Dialog;
import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.view.Gravity;
import android.view.Window;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.beltatra.banbi.R;
import com.beltatra.utils.DensityUtils;

/**
 * A spinner with a line of text, shown while something is being waited for.
 */
public class LoadingDialog extends Dialog {
    private final TextView messageText;

    private LoadingDialog(Context context, String message) {
        super(context);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        LinearLayout layout = new LinearLayout(context);
        layout.setOrientation(LinearLayout.VERTICAL);
        layout.setGravity(Gravity.CENTER);
        // Converts 20 dp to pixels so the padding is the same physical size on every screen
        // density; half of it separates the text from the spinner.
        int padding = DensityUtils.dpToPx(context, 20);
        layout.setPadding(padding, padding, padding, padding);
        // ARGB black with alpha 0xCC, so content behind the box shows faintly through it.
        layout.setBackgroundColor(0xCC000000);
        layout.addView(new ProgressBar(context));
        messageText = new TextView(context);
        messageText.setTextColor(Color.WHITE);
        messageText.setPadding(0, padding / 2, 0, 0);
        layout.addView(messageText);
        setContentView(layout);
        // Clears the window's default dialog background, so only the dark box is drawn around the
        // spinner.
        getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        // Touches outside the box do not close it; the dialog is still cancelable as usual, so
        // Back can.
        setCanceledOnTouchOutside(false);
        setMessage(message);
    }

    /**
     * A dialog not shown yet; a null message says "please wait".
     */
    public static LoadingDialog create(Context context, String message) {
        return new LoadingDialog(context, message);
    }

    /**
     * Creates the dialog and shows it.
     */
    public static LoadingDialog show(Context context, String message) {
        LoadingDialog dialog = create(context, message);
        dialog.show();
        return dialog;
    }

    public void setMessage(String message) {
        // A null message falls back to the app's please-wait string; an empty string is shown as
        // empty.
        messageText.setText(message != null ? message : getContext().getString(R.string.please_waiting_process));
    }
}
