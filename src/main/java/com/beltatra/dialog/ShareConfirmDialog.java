/*
 * Does all of its work in the constructor and keeps no fields; the listener and the input box live
 * on only inside the two click handlers. The picture is either a bundled link icon or loaded from
 * the given URL through the shared ImageDownloader. Confirm closes the dialog and passes on
 * whatever text was typed, and cancel closes it without calling the listener.
 */
package com.beltatra.dialog;

import android.app.Dialog;
import android.content.Context;
import android.text.TextUtils;
import android.view.View;
import android.view.Window;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import com.beltatra.banbi.R;
import com.beltatra.utils.HashUtils;
import com.beltatra.utils.ImageDownloader;

/**
 * Asks before a shared link goes to the picked chat: shows the link's title, description and
 * picture, and takes an optional message sent with it. Send hands that message to the listener.
 */
public class ShareConfirmDialog extends Dialog {
    public interface OnConfirmListener {
        void onConfirm(String text);
    }

    public ShareConfirmDialog(Context context, String title, String desc, String image, final OnConfirmListener listener) {
        super(context);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.dialog_share_confirm);
        ((TextView) findViewById(R.id.text_title)).setText(title);
        ((TextView) findViewById(R.id.text_message)).setText(desc);
        ImageView imageView = (ImageView) findViewById(R.id.image_link);
        // A null or empty image URL shows the bundled web link icon instead of loading anything.
        if (TextUtils.isEmpty(image)) {
            imageView.setImageResource(R.drawable.web_link);
        } else {
            // The load mode is set on the shared downloader right before this image is displayed.
            ImageDownloader.getInstance().setMode(ImageDownloader.LoadMode.NO_DOWNLOADED_DRAWABLE);
            // The URL's MD5 digest is passed as the image's key, giving each URL a fixed-length
            // name.
            ImageDownloader.getInstance().displayImage(image, HashUtils.md5(image), imageView);
        }
        final EditText input = (EditText) findViewById(R.id.edit_text_input);
        findViewById(R.id.button_confirm).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Dismissing does not destroy the EditText, so its text can still be read after
                // closing.
                dismiss();
                if (listener != null) {
                    // The text is handed over as typed, untrimmed, and is an empty string, not
                    // null, when nothing was entered.
                    listener.onConfirm(input.getText().toString());
                }
            }
        });
        findViewById(R.id.button_cancel).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // There is no cancel callback, so the listener never learns that the share was
                // dropped.
                dismiss();
            }
        });
    }
}
