/*
 * Shows a one-line preview of the newest moment for one openId: the moment's text and a small
 * thumbnail of its first attachment. The constructor inflates the layout and creates a
 * MomentsPresenter with the MomentsManager singleton and this view. It then asks the presenter to
 * refresh moments and showUrl for the openId. Moments that reach showMoment or showMoments replace
 * latestMoment only when their cursorId is higher, and every such call redraws through updateView.
 * onLoadFinished asks for another refresh while loads succeed and report more data, so loading
 * continues until hasMore is false.
 */
package com.dalvinor.momentslibrary.moments.views;

import android.content.Context;
import android.graphics.Bitmap;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.dalvinor.momentslibrary.R;
import com.dalvinor.momentslibrary.moments.text.TextFormatter;
import com.dalvinor.momentslibrary.moments.model.ImageAttachment;
import com.dalvinor.momentslibrary.moments.model.LinkAttachment;
import com.dalvinor.momentslibrary.moments.model.Moment;
import com.dalvinor.momentslibrary.moments.model.VideoAttachment;
import com.dalvinor.momentslibrary.moments.store.ApiHelper;
import com.dalvinor.momentslibrary.moments.store.MomentsManager;
import com.dalvinor.momentslibrary.moments.view_presenter.moments.MomentsContract;
import com.dalvinor.momentslibrary.moments.view_presenter.moments.MomentsPresenter;
import com.dalvinor.momentslibrary.utils.ImageLoader;
import com.dalvinor.momentslibrary.utils.Md5Utils;

import java.util.List;

public class MomentMiniView extends RelativeLayout implements MomentsContract.View2 {

    private ImageView imageView;
    private TextView textView;
    private Moment latestMoment = null;
    private MomentsPresenter presenter;
    private String openId;

    public MomentMiniView(Context context, String openId) {
        super(context);
        LayoutInflater inflater = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        inflater.inflate(R.layout.view_moment_mini, this, true);

        this.textView = (TextView) findViewById(R.id.text_view);
        this.imageView = (ImageView) findViewById(R.id.image_view);
        // Both children start hidden, so nothing appears until the first updateView call decides
        // what to show.
        this.imageView.setVisibility(View.INVISIBLE);
        this.textView.setVisibility(View.INVISIBLE);

        // init data
        this.openId = openId;
        // The presenter is only assigned here, because setPresenter below ignores its argument.
        presenter = new MomentsPresenter(MomentsManager.getInstance(), this);
        presenter.refreshMoments(this.openId);
        presenter.showUrl(this.openId);
    }

    @Override
    public void setPresenter(MomentsContract.Presenter presenter) {

    }

    @Override
    public final void setLoading(boolean loading) {

    }

    @Override
    public final void showMoment(Moment moment) {
        // Only a strictly higher cursorId replaces the kept moment. For example, kept 10 and
        // incoming 8 keeps 10, and incoming 12 replaces it; an equal cursorId keeps the older
        // object. The view is redrawn either way.
        if (latestMoment == null || latestMoment.cursorId < moment.cursorId) {
            latestMoment = moment;
        }
        updateView();
    }

    @Override
    public final void showMoments(List<Moment> moments) {
        // Same rule as showMoment applied to each element. An empty list leaves latestMoment
        // unchanged but still redraws, which shows the placeholder if nothing has arrived yet.
        for (int i = 0; i < moments.size(); i++) {
            Moment moment = moments.get(i);
            if (latestMoment == null || latestMoment.cursorId < moment.cursorId) {
                latestMoment = moment;
            }
        }
        updateView();
    }

    @Override
    public final void onLoadFinished(boolean ok, boolean hasMore) {
        // Chains another refresh for the same openId; a failed load or hasMore == false ends the
        // chain.
        if (ok && hasMore) {
            presenter.refreshMoments(this.openId);
        }
    }

    @Override
    public int getHeaderViewHeight() {
        return 0;
    }

    private void updateView() {
        // No moment received yet: show the "nothing" icon and string.
        if (latestMoment == null) {
            // show default icon and text
            imageView.setImageResource(R.drawable.ic_nothing);
            textView.setText(getContext().getString(R.string.string_no_moments));
            textView.setVisibility(View.VISIBLE);
            imageView.setVisibility(View.VISIBLE);
            return;
        }

        // show content
        if (!TextUtils.isEmpty(latestMoment.content)) {
            // Text visibility is settled first because the no-attachment branch below reads it to
            // decide whether anything at all is showing.
            textView.setText(TextFormatter.format(getContext(), latestMoment.content, false));
            textView.setVisibility(View.VISIBLE);
        } else {
            textView.setVisibility(View.INVISIBLE);
        }

        // show icon or text
        if (latestMoment.getAttachments().size() == 0) {
            // With no attachments and empty content, both views would be blank, so the placeholder
            // icon and text are restored instead.
            imageView.setVisibility(View.GONE);

            // show nothing
            if (textView.getVisibility() == View.INVISIBLE) {
                imageView.setImageResource(R.drawable.ic_nothing);
                textView.setText(getContext().getString(R.string.string_no_moments));

                textView.setVisibility(View.VISIBLE);
                imageView.setVisibility(View.VISIBLE);

                return;
            }
        } else {
            imageView.setVisibility(View.VISIBLE);
            String url = null;
            String fileKey = null;

            // set cover icon by attachment type
            switch (latestMoment.attachmentType) {
                case IMAGE:
                    ImageAttachment imageAttachment = (ImageAttachment) latestMoment.getAttachments().get(0);
                    url = ApiHelper.getInstance().getSmallImageUrl(imageAttachment.id);
                    fileKey = Md5Utils.md5(imageAttachment.id);
                    // A plain color fills the image until the thumbnail load replaces it.
                    imageView.setImageResource(R.color.colorClickableBackgroundPressed);
                    break;
                case VIDEO:
                    VideoAttachment videoAttachment = (VideoAttachment) latestMoment.getAttachments().get(0);
                    url = ApiHelper.getInstance().getSmallImageUrl(videoAttachment.getCoverId());
                    fileKey = Md5Utils.md5(videoAttachment.getCoverId());
                    imageView.setImageResource(R.color.colorClickableBackgroundPressed);
                    break;
                case LINK:
                    LinkAttachment linkAttachment = (LinkAttachment) latestMoment.getAttachments().get(0);
                    url = ApiHelper.getInstance().getSmallImageUrl(linkAttachment.getIconId());
                    fileKey = Md5Utils.md5(linkAttachment.getIconId());
                    imageView.setImageResource(R.drawable.web_link);
                    // A non-empty link title overwrites the moment content in the text view and
                    // makes it visible even when the content was empty.
                    if (linkAttachment.title.length() > 0) {
                        textView.setVisibility(View.VISIBLE);
                        textView.setText(linkAttachment.title);
                    }
                    break;
                // Other types leave url null, so the else branch below shows the plain color
                // instead of loading.
                default:
                    break;
            }

            // load image
            if (url != null) {
                // The load mode is set on the shared loader right before the request. The cache
                // key is the MD5 of the same id used to build the URL. The callback does nothing,
                // so the result is applied only through the imageView passed in.
                ImageLoader.getInstance().setLoadMode(ImageLoader.LoadMode.NO_DOWNLOADED_DRAWABLE);
                ImageLoader.getInstance().displayImage(url, fileKey, imageView, true, new ImageLoader.LoadCallback() {
                    @Override
                    public Bitmap getBitmap() {
                        return null;
                    }

                    @Override
                    public void onResult(boolean ok, Bitmap bitmap) {

                    }
                });
            } else {
                // setup to default
                imageView.setImageResource(R.color.colorClickableBackgroundPressed);
            }
        }
    }

}
