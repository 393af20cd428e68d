/*
 * Renders one alert row: the sender's avatar and name, the alert body (a praise icon or formatted
 * text), a relative timestamp, and a preview of the moment it refers to. setAlertMessage stores
 * the message and fills every child view from it, while refresh repeats the same filling from the
 * stored message. Name and avatar come from the SDK listener's loadUserInfo callback when a
 * listener is registered, otherwise straight from the message's user. The preview shows either the
 * moment text or a thumbnail of its first attachment, loaded through ImageLoader. Tapping the
 * avatar or the name asks the SDK listener to show the sender.
 */
package com.dalvinor.momentslibrary.moments.views;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.style.ImageSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.dalvinor.momentslibrary.R;
import com.dalvinor.momentslibrary.moments.facade.MomentsSdk;
import com.dalvinor.momentslibrary.moments.model.ImageAttachment;
import com.dalvinor.momentslibrary.moments.model.LinkAttachment;
import com.dalvinor.momentslibrary.moments.model.AlertMessage;
import com.dalvinor.momentslibrary.moments.model.VideoAttachment;
import com.dalvinor.momentslibrary.moments.store.ApiHelper;
import com.dalvinor.momentslibrary.moments.text.TextFormatter;
import com.dalvinor.momentslibrary.utils.BitmapUtil;
import com.dalvinor.momentslibrary.utils.DateUtil;
import com.dalvinor.momentslibrary.utils.DisplayUtils;
import com.dalvinor.momentslibrary.utils.ImageLoader;
import com.dalvinor.momentslibrary.utils.Md5Utils;

/**
 * @see com.dalvinor.momentslibrary.R.layout#view_moments_alert_message
 */
public class AlertMessageView extends RelativeLayout {
    /**
     * Static, so it is shared by every instance: it is decoded, scaled and tinted once by
     * whichever view first shows a praise alert, then reused.
     */
    private static Bitmap praiseIcon;
    AlertMessage alertMessage;
    UserImageView headView;
    TextView userNameView;
    private TextView contentView;
    private TextView timeView;
    private TextView textView;
    private ImageView imageView;
    /**
     * Attached to both the avatar and the name view in the constructor, so a tap on either opens
     * the same user.
     */
    private View.OnClickListener clickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            if (alertMessage != null) {
                if (MomentsSdk.getInstance().listener != null) {
                    // Passes the context only when it is an Activity and null otherwise, so the
                    // listener must cope with a null activity.
                    MomentsSdk.getInstance().listener.showUser((getContext() instanceof Activity) ? (Activity)getContext() : null, alertMessage.user);
                }
            }
        }
    };

    public AlertMessage getAlertMessage() {
        return alertMessage;
    }

    /**
     * Precondition: alertMessage, its user and its moment must be non-null, since they are
     * dereferenced unconditionally below.
     */
    public void setAlertMessage(AlertMessage alertMessage) {
        this.alertMessage = alertMessage;

        if (MomentsSdk.getInstance().listener != null) {
            // Whenever this callback runs it reads the view's alertMessage field at that moment,
            // not the argument, so the fallback name and avatar come from whatever message is then
            // bound.
            MomentsSdk.getInstance().listener.loadUserInfo(this.alertMessage.user, new MomentsSdk.UploadCallback() {
                @Override
                public void onResult(String userName, String headImage, String imageId, String imageURL) {
                    // An empty or null name from the callback falls back to the user's own name.
                    if (userName != null && userName.length() > 0) {
                        userNameView.setText(userName);
                    } else {
                        userNameView.setText(AlertMessageView.this.alertMessage.user.getName());
                    }

                    headView.setDefaultImageResId(R.drawable.headimage_male);
                    // The remote avatar is used only when both the image id and the URL are
                    // non-empty. Otherwise the avatar is derived from the user record, with the
                    // male head image as the default.
                    if (imageId != null && imageId.length() > 0
                            && imageURL != null && imageURL.length() > 0) {
                        headView.loadImage(imageURL, imageId);
                    } else {
                        headView.setUserImage(AlertMessageView.this.alertMessage.user);
                    }
                }
            });
        } else {
            headView.setUserImage(this.alertMessage.user);
            userNameView.setText(this.alertMessage.user.getName());
        }

        // A praise alert shows no text: the body is a single space carrying the icon as an
        // ImageSpan covering index 0 to 1.
        if (this.alertMessage.type == AlertMessage.MessageType.PRAISE) {
            if (praiseIcon == null) {
                praiseIcon = BitmapFactory.decodeResource(getResources(), R.drawable.ic_praise_grey);
                // Scaled to 18 dp square, converted to pixels for this display, then tinted with
                // the clickable text colour.
                int size = DisplayUtils.dip2px(getContext(), 18);
                praiseIcon = BitmapUtil.scaleBitmap(praiseIcon, size, size);
                praiseIcon = BitmapUtil.tintBitmap(praiseIcon, getResources().getColor(R.color.colorClickableText));
            }

            ImageSpan span = new ImageSpan(getContext(), praiseIcon);
            SpannableString str = new SpannableString(" ");
            str.setSpan(span, 0, 1, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
            contentView.setText(str);
        } else {
            // Formatting is skipped for null content, so the view is simply given null rather than
            // passing null into TextFormatter.
            if (alertMessage.content != null) {
                contentView.setText(TextFormatter.format(getContext(), this.alertMessage.content, true));
            } else {
                contentView.setText(this.alertMessage.content);
            }
        }
        timeView.setText(DateUtil.formatRelativeTime(getContext(), this.alertMessage.createTime));

        // No attachments: the preview shows the moment's own text. The image view is made
        // INVISIBLE rather than GONE so it still holds its space.
        if (this.alertMessage.moment.getAttachments().size() == 0) {
            imageView.setVisibility(View.INVISIBLE);
            textView.setVisibility(View.VISIBLE);
            if (this.alertMessage.moment.content != null) {
                textView.setText(TextFormatter.format(getContext(), this.alertMessage.moment.content, false));
            } else {
                textView.setText(this.alertMessage.moment.content);
            }
        } else {
            imageView.setVisibility(View.VISIBLE);
            textView.setVisibility(View.INVISIBLE);

            String url = null;
            String key = null;
            // Only the first attachment is previewed, and it is cast to the class matching
            // attachmentType, so the two must agree. Any other type leaves url null.
            switch (this.alertMessage.moment.attachmentType) {
                case IMAGE: {
                    ImageAttachment attachment = (ImageAttachment)this.alertMessage.moment.getAttachments().get(0);
                    url = ApiHelper.getInstance().getSmallImageUrl(attachment.id);
                    key = Md5Utils.md5(attachment.id);
                    // A solid placeholder colour is shown until the thumbnail arrives.
                    imageView.setImageResource(R.color.colorClickableBackgroundPressed);
                    break;
                }
                case VIDEO: {
                    VideoAttachment attachment = (VideoAttachment)this.alertMessage.moment.getAttachments().get(0);
                    url = ApiHelper.getInstance().getSmallImageUrl(attachment.getCoverId());
                    key = Md5Utils.md5(attachment.getCoverId());
                    imageView.setImageResource(R.color.colorClickableBackgroundPressed);
                    break;
                }
                case LINK: {
                    LinkAttachment attachment = (LinkAttachment)this.alertMessage.moment.getAttachments().get(0);
                    // A link with a non-empty title swaps back to text mode and shows the title.
                    // Only an untitled link shows its icon, with the web_link drawable as
                    // placeholder. The title must be non-null.
                    if (attachment.title.length() > 0) {
                        imageView.setVisibility(View.INVISIBLE);
                        textView.setVisibility(View.VISIBLE);
                        textView.setText(attachment.title);
                    } else {
                        url = ApiHelper.getInstance().getSmallImageUrl(attachment.getIconId());
                        key = Md5Utils.md5(attachment.getIconId());
                        imageView.setImageResource(R.drawable.web_link);
                    }
                    break;
                }
            }

            // A null url (a titled link or an unhandled type) falls back to the placeholder colour
            // instead of loading anything.
            if (url != null) {
                // The load mode is set on the shared loader right before each call, because the
                // singleton keeps whatever mode was set last.
                ImageLoader.getInstance().setLoadMode(ImageLoader.LoadMode.NO_DOWNLOADED_DRAWABLE);
                ImageLoader.getInstance().displayImage(url, key, imageView, true, new ImageLoadCallback(this));
            } else {
                imageView.setImageResource(R.color.colorClickableBackgroundPressed);
            }
        }
    }

    /**
     * Inflates the row layout into this view. The child lookups depend on the ids in
     * view_moments_alert_message.
     */
    public AlertMessageView(Context context) {
        super(context);
        LayoutInflater inflater = (LayoutInflater) getContext().getSystemService
                (Context.LAYOUT_INFLATER_SERVICE);
        inflater.inflate(R.layout.view_moments_alert_message, this, true);

        headView = (UserImageView) findViewById(R.id.user_head_view);
        userNameView = (TextView) findViewById(R.id.text_view_user);
        contentView = (TextView) findViewById(R.id.text_view_content);
        timeView = (TextView) findViewById(R.id.text_view_time);
        textView = (TextView) findViewById(R.id.text_view);
        imageView = (ImageView) findViewById(R.id.image_view);

        headView.setOnClickListener(clickListener);
        userNameView.setOnClickListener(clickListener);
    }

    /**
     * Repeats the rendering of setAlertMessage from the already stored message, so alertMessage
     * must have been set before this runs.
     */
    private void refresh() {
        if (MomentsSdk.getInstance().listener != null) {
            MomentsSdk.getInstance().listener.loadUserInfo(alertMessage.user, new MomentsSdk.UploadCallback() {
                @Override
                public void onResult(String userName, String headImage, String imageId, String imageURL) {
                    if (userName != null && userName.length() > 0) {
                        userNameView.setText(userName);
                    } else {
                        userNameView.setText(alertMessage.user.getName());
                    }

                    headView.setDefaultImageResId(R.drawable.headimage_male);
                    if (imageId != null && imageId.length() > 0
                            && imageURL != null && imageURL.length() > 0) {
                        headView.loadImage(imageURL, imageId);
                    } else {
                        headView.setUserImage(alertMessage.user);
                    }
                }
            });
        } else {
            headView.setUserImage(alertMessage.user);
            userNameView.setText(alertMessage.user.getName());
        }

        // Same praise-icon path as in setAlertMessage, sharing the same static bitmap.
        if (alertMessage.type == AlertMessage.MessageType.PRAISE) {
            if (praiseIcon == null) {
                praiseIcon = BitmapFactory.decodeResource(getResources(), R.drawable.ic_praise_grey);
                int size = DisplayUtils.dip2px(getContext(), 18);
                praiseIcon = BitmapUtil.scaleBitmap(praiseIcon, size, size);
                praiseIcon = BitmapUtil.tintBitmap(praiseIcon, getResources().getColor(R.color.colorClickableText));
            }

            ImageSpan span = new ImageSpan(getContext(), praiseIcon);
            SpannableString str = new SpannableString(" ");
            str.setSpan(span, 0, 1, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
            contentView.setText(str);
        } else {
            if (alertMessage.content != null) {
                contentView.setText(TextFormatter.format(getContext(), alertMessage.content, true));
            } else {
                contentView.setText(alertMessage.content);
            }
        }
        timeView.setText(DateUtil.formatRelativeTime(getContext(), alertMessage.createTime));

        // Same preview choice as in setAlertMessage: the moment text when there are no
        // attachments, otherwise a thumbnail of the first attachment.
        if (alertMessage.moment.getAttachments().size() == 0) {
            imageView.setVisibility(View.INVISIBLE);
            textView.setVisibility(View.VISIBLE);
            if (alertMessage.moment.content != null) {
                textView.setText(TextFormatter.format(getContext(), alertMessage.moment.content, false));
            } else {
                textView.setText(alertMessage.moment.content);
            }
        } else {
            imageView.setVisibility(View.VISIBLE);
            textView.setVisibility(View.INVISIBLE);

            String url = null;
            String key = null;
            switch (alertMessage.moment.attachmentType) {
                case IMAGE: {
                    ImageAttachment attachment = (ImageAttachment)alertMessage.moment.getAttachments().get(0);
                    url = ApiHelper.getInstance().getSmallImageUrl(attachment.id);
                    key = Md5Utils.md5(attachment.id);
                    imageView.setImageResource(R.color.colorClickableBackgroundPressed);
                    break;
                }
                case VIDEO: {
                    VideoAttachment attachment = (VideoAttachment)alertMessage.moment.getAttachments().get(0);
                    url = ApiHelper.getInstance().getSmallImageUrl(attachment.getCoverId());
                    key = Md5Utils.md5(attachment.getCoverId());
                    imageView.setImageResource(R.color.colorClickableBackgroundPressed);
                    break;
                }
                case LINK: {
                    LinkAttachment attachment = (LinkAttachment)alertMessage.moment.getAttachments().get(0);
                    if (attachment.title.length() > 0) {
                        imageView.setVisibility(View.INVISIBLE);
                        textView.setVisibility(View.VISIBLE);
                        textView.setText(attachment.title);
                    } else {
                        url = ApiHelper.getInstance().getSmallImageUrl(attachment.getIconId());
                        key = Md5Utils.md5(attachment.getIconId());
                        imageView.setImageResource(R.drawable.web_link);
                    }
                    break;
                }
            }

            // Falls back to the placeholder colour when no thumbnail URL was chosen.
            if (url != null) {
                ImageLoader.getInstance().setLoadMode(ImageLoader.LoadMode.NO_DOWNLOADED_DRAWABLE);
                ImageLoader.getInstance().displayImage(url, key, imageView, true, new ImageLoadCallback(this));
            } else {
                imageView.setImageResource(R.color.colorClickableBackgroundPressed);
            }
        }
    }
}
