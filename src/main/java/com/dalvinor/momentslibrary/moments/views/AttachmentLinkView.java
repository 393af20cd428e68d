/*
 * Shows a link attachment as a card with a title, a description and a thumbnail loaded through
 * ImageLoader. currentUrl records which image URL was last requested, so binding a link whose
 * image URL did not change keeps the current picture. A failed load restores the placeholder and
 * clears currentUrl, so the next bind asks for the image again.
 */
package com.dalvinor.momentslibrary.moments.views;

import android.content.Context;
import android.graphics.Bitmap;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.dalvinor.momentslibrary.R;
import com.dalvinor.momentslibrary.moments.model.LinkAttachment;
import com.dalvinor.momentslibrary.utils.ImageLoader;
import com.dalvinor.momentslibrary.utils.Md5Utils;

public class AttachmentLinkView extends RelativeLayout {
    private TextView titleView;
    private TextView contentView;
    private ImageView imageView;
    private LinkAttachment link;
    private String currentUrl;

    public String getCurrentUrl() {
        // Null is turned into an empty string, so the equals call in setLink always has a
        // receiver.
        if (currentUrl == null) {
            currentUrl = "";
        }
        return currentUrl;
    }

    public void setCurrentUrl(String currentUrl) {
        this.currentUrl = currentUrl;
    }

    public AttachmentLinkView(Context context) {
        this(context, null);
    }

    public AttachmentLinkView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public AttachmentLinkView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        LayoutInflater inflater = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        inflater.inflate(R.layout.view_moments_attachment_link, this, true);
        imageView = (ImageView) findViewById(R.id.image_view);
        titleView = (TextView) findViewById(R.id.text_view_title);
        contentView = (TextView) findViewById(R.id.text_view_content);
    }

    public LinkAttachment getLink() {
        return link;
    }

    public void setLink(LinkAttachment link) {
        // The comparison is by reference, so only the very same object skips rebinding; an equal
        // but separate object is bound again.
        if (this.link == link) {
            return;
        }
        this.link = link;
        titleView.setText(link.title);
        contentView.setText(link.description);
        // A text view whose text is empty is hidden, so the layout does not keep an empty line.
        titleView.setVisibility(titleView.getText() != null && titleView.getText().length() != 0 ? VISIBLE : GONE);
        contentView.setVisibility(contentView.getText() != null && contentView.getText().length() != 0 ? VISIBLE : GONE);

        String newUrl = link.getImageUrl();
        // If the image URL matches the last one requested, the image already shown or loading is
        // kept.
        if (getCurrentUrl().equals(newUrl)) {
            return;
        }

        // The placeholder is shown first, so an old thumbnail never stays on screen while a new
        // one loads.
        imageView.setImageResource(R.drawable.web_link);
        setCurrentUrl(newUrl);
        // The load mode is set on the shared instance before each request.
        ImageLoader.getInstance().setLoadMode(ImageLoader.LoadMode.NO_DOWNLOADED_DRAWABLE);
        // The MD5 of the image URL is passed as the second argument, alongside the URL itself.
        ImageLoader.getInstance().displayImage(newUrl, Md5Utils.md5(link.getImageUrl()), imageView, true, new ImageLoader.LoadCallback() {
            @Override
            public Bitmap getBitmap() {
                return null;
            }

            @Override
            public void onResult(boolean successful, Bitmap bitmap) {
                // On failure, clearing currentUrl means the next setLink with the same URL does
                // not hit the early return and tries the load again.
                if (!successful) {
                    imageView.setImageResource(R.drawable.web_link);
                    setCurrentUrl("");
                }
            }
        });
    }
}
