// Stand-in for the QQ SDK's share keys (not served by any registry): the Bundle keys and the
// share type the callers put; the stand-in Tencent shares nothing.
package com.tencent.connect.share;

public final class QQShare {

    public static final String SHARE_TO_QQ_KEY_TYPE = "share_type";
    public static final int SHARE_TO_QQ_TYPE_DEFAULT = 1;
    public static final String SHARE_TO_QQ_TARGET_URL = "target_url";
    public static final String SHARE_TO_QQ_TITLE = "title";
    public static final String SHARE_TO_QQ_SUMMARY = "summary";
    public static final String SHARE_TO_QQ_IMAGE_URL = "image_url";
    public static final String SHARE_TO_QQ_APP_NAME = "app_name";
}
