/*
 * Builds the header at the top of a moments list: a cover image scaled to the view width at a 4:3
 * ratio, the user's avatar and name, and a strip announcing new alerts. A null openId means the
 * signed-in user, whose openId getOpenId takes from MomentsManager. setOpenId reloads the user
 * info, the cover and the alerts in turn. The name and avatar come from the MomentsSdk listener
 * when one is set, otherwise from UserInfo defaults. The user's own cover comes from
 * MomentsConfig.coverFile. Another user's cover comes from the cached config.userInfos entry, and
 * a request to "/user/get_info_by_open_id" may replace it later. setCoverByFileKey skips keys
 * already shown.
 */
package com.dalvinor.momentslibrary.moments.views;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.dalvinor.momentslibrary.R;
import com.dalvinor.momentslibrary.moments.facade.MomentsSdk;
import com.dalvinor.momentslibrary.moments.model.AlertMessage;
import com.dalvinor.momentslibrary.moments.model.UserInfo;
import com.dalvinor.momentslibrary.moments.store.ApiHelper;
import com.dalvinor.momentslibrary.moments.store.MomentMessageManager;
import com.dalvinor.momentslibrary.moments.store.MomentsConfig;
import com.dalvinor.momentslibrary.moments.store.MomentsManager;
import com.dalvinor.momentslibrary.moments.store.UserInfoListener;
import com.dalvinor.momentslibrary.moments.view_presenter.momentAlerts.MomentAlertsActivity;
import com.dalvinor.momentslibrary.utils.FileManager;
import com.dalvinor.momentslibrary.utils.ImageLoader;
import com.dalvinor.momentslibrary.utils.views.BaseCircleImageView;

import java.util.HashMap;

public class MomentsHeaderView extends RelativeLayout {

    /**
     * Key of the cover currently displayed, compared in setCoverByFileKey to skip repeated loads.
     * It changes only when the default icon is shown or a bitmap has actually been set.
     */
    private String coverFileKey = "";
    UserImageView userHeader;
    private BaseCircleImageView userHeaderBorder;
    TextView nameText;
    private ImageView coverImage;
    private LinearLayout alertsLayout;
    private TextView alertText;
    private UserImageView alertUserHeader;
    private RelativeLayout coverLayout;

    public String getOpenId() {
        // A null openId stands for the signed-in user.
        if (openId == null) {
            return MomentsManager.getInstance().getUserOpenId();
        }
        return openId;
    }

    public void setOpenId(String openId) {
        // Stored first, because loadUserInfo, refreshCover and updateAlerts all read it through
        // getOpenId or the field.
        this.openId = openId;
        loadUserInfo();
        refreshCover();
        updateAlerts();
    }

    private String openId;

    public MomentsHeaderView(Context context) {
        this(context, null);
    }

    public MomentsHeaderView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public MomentsHeaderView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        LayoutInflater inflater = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        inflater.inflate(R.layout.view_moments_header, this, true);

        // find views
        this.coverImage = (ImageView) findViewById(R.id.image_view_cover);
        this.userHeader = (UserImageView) findViewById(R.id.image_view_user_header);
        this.userHeaderBorder = (BaseCircleImageView) findViewById(R.id.image_view_user_header_border);
        nameText = (TextView) findViewById(R.id.text_view_name);
        coverLayout = (RelativeLayout) findViewById(R.id.layout_cover);
        this.alertsLayout = (LinearLayout) findViewById(R.id.layout_alerts);
        this.alertText = (TextView) findViewById(R.id.text_view_alert);
        this.alertUserHeader = (UserImageView) findViewById(R.id.image_view_alert_user_header);

        this.alertUserHeader.setShowCircleBySelf(true);
        this.userHeader.setShowCircleBySelf(true);
        this.userHeaderBorder.setShowCircleBySelf(true);

        // init views
        coverImage.setImageResource(MomentsSdk.getInstance().coverIcon);
        // Passes the context as an Activity only when it is one, otherwise null, together with the
        // shown user's openId.
        userHeader.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                if (MomentsSdk.getInstance().listener != null) {
                    MomentsSdk.getInstance().listener.showUser(
                            MomentsHeaderView.this.getContext() instanceof Activity ? (Activity) MomentsHeaderView.this.getContext() : null,
                            new UserInfo(getOpenId()));
                }
            }
        });

        // get screen size
        ViewGroup.LayoutParams lp = coverImage.getLayoutParams();
        // The cast requires this view to be created with an Activity context; any other Context
        // throws ClassCastException.
        lp.width = ((Activity) getContext()).getWindowManager().getDefaultDisplay()
                .getWidth(); // 屏幕宽度
        // For example, a 1080-pixel-wide screen gives a cover 810 pixels tall.
        lp.height = (int) (lp.width * 0.75f); // 宽度的75%

        alertsLayout.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(getContext(), MomentAlertsActivity.class);
                getContext().startActivity(intent);
            }
        });
    }

    public final void updateAlerts() {
        // Checks the openId field, not getOpenId, so alerts appear only for a header left on the
        // signed-in user. Setting any openId explicitly, even the user's own, hides the strip.
        boolean hasMessage = openId == null && MomentsSdk.getInstance().hasNewMessages();
        if (hasMessage) {
            final AlertMessage message = MomentMessageManager.getInstance().getMessageDatabase().getLatestMessage();
            // If the database has no latest message, the strip is hidden even though the SDK
            // reported new messages.
            if (message != null) {
                // Shows the number of messages after the stored maxMessageCursor, followed by the
                // localized suffix string.
                alertText.setText(MomentMessageManager.getInstance().getMessageDatabase()
                        .countMessagesAfter(MomentsConfig.getInstance().maxMessageCursor)
                        + getResources().getString(R.string.string_how_many_alerts));
                final UserInfo alertUser = new UserInfo(message.user.openId);
                if (MomentsSdk.getInstance().listener != null) {
                    MomentsSdk.getInstance().listener.loadUserInfo(
                            alertUser,
                            new MomentsSdk.UploadCallback() {
                                @Override
                                public void onResult(String name, String desc, String avatarFileKey, String avatarFileUrl) {
                                    alertUserHeader.setDefaultImageResId(com.beltatra.banbi.R.drawable.headimage_male);

                                    // img
                                    if (avatarFileKey == null || avatarFileKey.length() <= 0 || avatarFileUrl == null || avatarFileUrl.length() <= 0) {
                                        alertUserHeader.setUserImage(alertUser);
                                    } else {
                                        alertUserHeader.loadImage(avatarFileUrl, avatarFileKey);
                                    }
                                }
                            });
                } else {
                    alertUserHeader.setUserImage(alertUser);
                }
            } else {
                hasMessage = false;
            }
        }
        alertsLayout.setVisibility(hasMessage ? View.VISIBLE : View.GONE);
    }

    public void setHideCover(boolean hide) {
        this.coverLayout.setVisibility(hide ? View.GONE : View.VISIBLE);
    }

    public void setOnClickCoverListener(OnClickListener listener) {
        // Only the user's own cover becomes clickable; for other users the listener is not
        // attached.
        if (getOpenId().equals(MomentsManager.getInstance().getUserOpenId())) {
            this.coverImage.setOnClickListener(listener);
        }
    }

    public int getCoverHeight() {
        if (coverImage == null) return 0;
        // Returns 0 until the cover has been laid out.
        return coverImage.getHeight();
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        ViewGroup.LayoutParams lp = coverImage.getLayoutParams();
        // Recomputes only when the width differs from the stored width, so a stable layout does
        // not update the params again. For example, a width of 720 gives a height of 540.
        if (lp.width != (r - l)) {
            lp.width = r - l;
            lp.height = (int) (lp.width * 0.75f); // 宽度的75%
            coverImage.setLayoutParams(lp);
        }
        super.onLayout(changed, l, t, r, b);
    }

    private void loadUserInfo() {
        final UserInfo userInfo = new UserInfo(getOpenId());
        if (MomentsSdk.getInstance().listener != null) {
            MomentsSdk.getInstance().listener.loadUserInfo(
                    userInfo,
                    new MomentsSdk.UploadCallback() {
                        @Override
                        public void onResult(String name, String desc, String avatarFileKey, String avatarFileUrl) {
                            userHeader.setDefaultImageResId(com.beltatra.banbi.R.drawable.headimage_male);
                            // name
                            if (name != null && name.length() > 0) {
                                nameText.setText(name);
                            } else {
                                nameText.setText(userInfo.getName());
                            }
                            // img
                            if (avatarFileKey == null || avatarFileKey.length() <= 0 || avatarFileUrl == null || avatarFileUrl.length() <= 0) {
                                userHeader.setUserImage(userInfo);
                            } else {
                                userHeader.loadImage(avatarFileUrl, avatarFileKey);
                            }
                        }
                    });
        } else {
            userHeader.setUserImage(userInfo);
            nameText.setText(userInfo.getName());
        }
    }

    public final void refreshCover() {
        String coverFile = null;
        MomentsConfig config;
        // The user's own cover comes from local config; any other user's cover comes from the
        // cache and a server request.
        if (getOpenId().equals(MomentsManager.getInstance().getUserOpenId())) {
            // user myself
            config = MomentsConfig.getInstance();
            // Stores an empty string back into the shared config so later reads of the user's own
            // cover never get null.
            if (config.coverFile == null) {
                config.coverFile = "";
            }
            coverFile = config.coverFile;
        } else {
            // user others
            config = MomentsConfig.getInstance();
            String openId = getOpenId();
            MomentsConfig.UserInfo userInfo;
            if (config.userInfos.containsKey(openId)) {
                userInfo = config.userInfos.get(openId);
            } else {
                userInfo = null;
            }
            final MomentsConfig.UserInfo ui = config.userInfos.containsKey(openId) ? config.userInfos.get(openId) : null;

            HashMap<String, Object> params = new HashMap<String, Object>(2);
            // "ver" is 0 when there is no cached entry for this user, otherwise the config's
            // version.
            params.put("ver", ui == null ? 0L : config.version);
            params.put("open_id", openId);

            ApiHelper.getInstance().request(
                    false,
                    "/user/get_info_by_open_id",
                    params,
                    new UserInfoListener(config, new MomentsConfig.UserInfoCallback() {
                        @Override
                        public void onUserInfo(MomentsConfig.UserInfo userInfo) {
                            // Applies the cover from the response, and fills the name only if it
                            // is still empty, so a name already set by loadUserInfo is kept.
                            setCoverByFileKey(userInfo.getCoverFile());
                            if (nameText.getText() == null || nameText.getText().length() == 0)
                                nameText.setText(userInfo.getUser().getName());
                        }
                    }));
            // The cached cover is shown at once by the call below; the request's callback may
            // replace it later.
            if (userInfo != null) {
                coverFile = userInfo.getCoverFile();
            }
        }

        setCoverByFileKey(coverFile);
    }

    private void setCoverByFileKey(final String fileKey) {
        // The same key skips reloading; a null stored key never matches here.
        if (this.coverFileKey != null && this.coverFileKey.equals(fileKey)) {
            return;
        }
        // A null or empty key restores the SDK's default cover and records that key.
        if (fileKey == null || fileKey.length() == 0) {
            coverImage.setImageResource(MomentsSdk.getInstance().coverIcon);
            coverFileKey = fileKey;
            return;
        }

        // load image
        final String url = ApiHelper.getInstance().getDownloadUrl(fileKey);
        // No target view is passed; the bitmap is applied in onResult instead.
        ImageLoader.getInstance().displayImage(url, fileKey, null, false, new ImageLoader.LoadCallback() {
            @Override
            public Bitmap getBitmap() {
                return null;
            }

            @Override
            public void onResult(boolean ok, Bitmap bitmap) {
                // A failed load leaves the previous cover in place and does not record the key.
                if (!ok) return;
                if (bitmap == null) {
                    // When the loader returns no bitmap, the file cached under the same key is
                    // read instead.
                    bitmap = FileManager.getInstance().getBitmap(fileKey, false);
                }
                if (bitmap == null || bitmap.getWidth() <= 0 || bitmap.getHeight() <= 0) {
                    return;
                }
                coverImage.setImageBitmap(bitmap);
                // The key is recorded only after a valid bitmap is shown, so a failed load lets a
                // later call retry the same key. The layout is then requested again so the header
                // can react to the new cover.
                coverFileKey = fileKey;

                // request layout
                requestLayout();
            }
        });
    }

}
