package com.beltatra.model;

import android.net.Uri;
import android.os.Parcel;
import android.os.Parcelable;

/**
 * What another app shares into this one (ACTION_SEND / ACTION_VIEW): the MIME type, the shared
 * stream or data Uri, and for a link its title, address, description and thumbnail. It travels
 * to the user picker as a Parcelable extra.
 */
public class ActionSendInfo implements Parcelable {
    public String type;
    public Uri uri;
    public String title;
    public String url;
    public String description;
    public String imageUrl;

    public ActionSendInfo() {
    }

    protected ActionSendInfo(Parcel in) {
        type = in.readString();
        uri = in.readParcelable(Uri.class.getClassLoader());
        title = in.readString();
        url = in.readString();
        description = in.readString();
        imageUrl = in.readString();
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(type);
        dest.writeParcelable(uri, flags);
        dest.writeString(title);
        dest.writeString(url);
        dest.writeString(description);
        dest.writeString(imageUrl);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    public static final Creator<ActionSendInfo> CREATOR = new Creator<ActionSendInfo>() {
        @Override
        public ActionSendInfo createFromParcel(Parcel in) {
            return new ActionSendInfo(in);
        }

        @Override
        public ActionSendInfo[] newArray(int size) {
            return new ActionSendInfo[size];
        }
    };
}
