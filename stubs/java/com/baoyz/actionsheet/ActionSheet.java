// Stand-in for the ActionSheet library (obfuscated names as the code calls them; not served by
// any registry): a plain dialog with one button per item and a cancel button, not a sliding sheet.
package com.baoyz.actionsheet;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.support.v4.app.FragmentManager;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;

public class ActionSheet {

    /** a(index) when an item is chosen; a() when the sheet closes without a choice. */
    public interface a_2 {
        void a();

        void a(int index);
    }

    /** The builder: a = cancel button title, b = item titles, c = cancel on touch outside, d = listener. */
    public static final class c {
        private final Context context;
        public String a;
        public String[] b;
        public boolean c;
        public a_2 d;

        c(Context context) {
            this.context = context;
        }

        /** Shows the sheet. */
        public ActionSheet a() {
            ActionSheet sheet = new ActionSheet(this);
            sheet.dialog.show();
            return sheet;
        }
    }

    /** The fragment manager is taken and not used: the sheet is a plain dialog. */
    public static c a(Context context, FragmentManager fragmentManager) {
        return new c(context);
    }

    private final Dialog dialog;
    private boolean chosen;

    private ActionSheet(final c builder) {
        dialog = new Dialog(builder.context);
        LinearLayout layout = new LinearLayout(builder.context);
        layout.setOrientation(LinearLayout.VERTICAL);
        String[] items = builder.b != null ? builder.b : new String[0];
        for (int i = 0; i < items.length; i++) {
            final int index = i;
            Button button = new Button(builder.context);
            button.setText(items[i]);
            button.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    chosen = true;
                    dialog.dismiss();
                    if (builder.d != null) builder.d.a(index);
                }
            });
            layout.addView(button);
        }
        Button cancel = new Button(builder.context);
        cancel.setText(builder.a);
        cancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
            }
        });
        layout.addView(cancel);
        dialog.setContentView(layout);
        dialog.setCanceledOnTouchOutside(builder.c);
        dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface d) {
                if (!chosen && builder.d != null) builder.d.a();
            }
        });
    }

    /** Closes the sheet; the listener hears a() unless an item was chosen. */
    public void a() {
        dialog.dismiss();
    }
}
