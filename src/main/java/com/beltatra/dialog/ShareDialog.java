/*
 * The constructor puts nine action tiles into a grid, each tagged with a fixed int code from 0 to
 * 8. Clicking a tile closes the sheet and passes its code to onAction, which copies the link
 * itself for code 7 and calls the matching listener method for every other code. Grid order
 * follows the order of the addAction calls, while the meaning of a tile comes only from its code.
 * listener is a public field read at click time, so it can be set after construction.
 */
package com.beltatra.dialog;

import android.app.Dialog;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.view.View;
import android.widget.GridLayout;
import android.widget.Toast;

import com.beltatra.banbi.R;
import com.beltatra.session.AppManager;
import com.beltatra.view.ListShareActionView;

/**
 * The bottom sheet a page opens to share its link: WeChat chat, moments and favourites, QQ, this
 * app's moments, a contact of this app, e-mail, refresh, and copying the link. Each choice closes
 * the sheet and goes to the listener, except the copy, which the sheet does itself.
 */
public class ShareDialog extends Dialog {
    public interface ShareListener {
        void onSendToWeixinMoments();

        void onSendToWeixinFav();

        void onSendToWeixin();

        void onRefresh();

        void onSendToQq();

        void onSendToMoments();

        void onSendToOther();

        void onSendToEmail();
    }

    public ShareListener listener;
    private final String link;
    private final GridLayout actionsLayout;

    public ShareDialog(Context context, String link) {
        // Opens with the app's bottomDialog style instead of the default dialog theme.
        super(context, R.style.bottomDialog);
        this.link = link;
        setContentView(R.layout.dialog_share);
        actionsLayout = (GridLayout) findViewById(R.id.layout_share_actions);
        addAction(R.drawable.share_weixin, R.string.share_to_weixin, 0);
        addAction(R.drawable.share_weixin_moments, R.string.share_to_weixin_moments, 1);
        addAction(R.drawable.share_weixin_fav, R.string.share_to_weixin_fav, 2);
        addAction(R.drawable.share_qq, R.string.share_to_qq, 3);
        // Only this tile keeps its view, so it can be given the moments app that AppManager
        // returns.
        ListShareActionView moments = addAction(R.drawable.ic_moments_circle, R.string.share_to_moments, 4);
        moments.setApp(AppManager.getInstance().getMomentsApp());
        addAction(R.drawable.share_contact, R.string.share_to_contact, 5);
        addAction(R.drawable.share_email, R.string.share_to_email, 6);
        addAction(R.drawable.share_copy_link, R.string.share_copy_link, 7);
        addAction(R.drawable.share_refresh, R.string.share_refresh, 8);
        findViewById(R.id.button_cancel).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dismiss();
            }
        });
    }

    /**
     * The code is final because the anonymous click handler captures it; the view is returned so a
     * caller can configure it further, as the moments tile does.
     */
    private ListShareActionView addAction(int iconResId, int textResId, final int action) {
        ListShareActionView view = new ListShareActionView(getContext());
        view.setResources(iconResId, getContext().getString(textResId));
        view.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The sheet closes before the action runs, so it is already gone when the listener
                // opens something else or the copy toast appears.
                dismiss();
                onAction(action);
            }
        });
        actionsLayout.addView(view);
        return view;
    }

    private void onAction(int action) {
        // The copy needs no listener: the link goes to the system clipboard as plain text, as both
        // the clip label and the text, and a short toast confirms it.
        if (action == 7) {
            ClipboardManager clipboard = (ClipboardManager) getContext().getSystemService(Context.CLIPBOARD_SERVICE);
            clipboard.setPrimaryClip(ClipData.newPlainText(link, link));
            Toast.makeText(getContext(), R.string.share_link_copied, Toast.LENGTH_SHORT).show();
            return;
        }
        // With no listener set, every choice except the copy only closes the sheet.
        if (listener == null) {
            return;
        }
        switch (action) {
            case 0:
                listener.onSendToWeixin();
                break;
            case 1:
                listener.onSendToWeixinMoments();
                break;
            case 2:
                listener.onSendToWeixinFav();
                break;
            case 3:
                listener.onSendToQq();
                break;
            case 4:
                listener.onSendToMoments();
                break;
            case 5:
                listener.onSendToOther();
                break;
            case 6:
                listener.onSendToEmail();
                break;
            // Reached by code 8, refresh, and by any code not listed above; the constructor only
            // ever uses 0 to 8, so in practice it means refresh.
            default:
                listener.onRefresh();
        }
    }
}
