/*
 * Process-wide cache of per-user profile data, kept in one private SharedPreferences file: profile
 * cards, org info and bloc lists, each stored under a key built from the user id. Readers return
 * whatever is stored at once and, when asked to, queue a server request whose callback saves the
 * fresh data and broadcasts it. Callers therefore pick up new values from the broadcast, not from
 * the return value. init must run first, because every read, write and broadcast uses the prefs
 * and context it sets. Background-image upload and fetch are started here through chains of
 * callbacks.
 */
package com.beltatra.session;

import android.content.Context;
import android.content.SharedPreferences;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONException;
import com.alibaba.fastjson.JSONObject;
import com.beltatra.model.Contact;
import com.beltatra.model.ProfileCard;
import com.beltatra.utils.HashUtils;

import java.util.Date;
import java.util.HashMap;

public final class UserInfoCache
{
    /**
     * Created eagerly when the class loads, so getInstance never returns null.
     */
    private static UserInfoCache instance = new UserInfoCache();

    public static UserInfoCache getInstance()
    {
        return instance;
    }

    private UserInfoCache()
    {
    }

    public void init(Context context)
    {
        this.context = context;
        // MODE_PRIVATE keeps the file readable by this app only.
        prefs = context.getSharedPreferences(USER_CARD_INFO, Context.MODE_PRIVATE);
    }

    static String userCardKey(long userId)
    {
        // User 42 maps to user_card_42; the other two key builders follow the same pattern with
        // their own prefixes.
        return "user_card_" + userId;
    }

    public static String userOtherKey(long userId)
    {
        return "user_other_" + userId;
    }

    public static String userBlocKey(long userId)
    {
        return "user_bloc_" + userId;
    }

    private void requestBlocs(long userId)
    {
        HashMap<String, Object> options = new HashMap<String, Object>(2);

        options.put("uid", userId);
        ApiHelper.getInstance().addRequest("/api/User/GetBlocs", options, true, false, new BlocsCallback(this, userId));
    }

    private void requestOtherInfo(long userId)
    {
        HashMap<String, Object> options = new HashMap<String, Object>(2);

        options.put("type", "org");
        options.put("uids", String.valueOf(userId));
        ApiHelper.getInstance().addRequest("/api/User/GetOtherInfo", options, true, false, new OtherInfoCallback(this, userId));
    }

    private void requestCardInfo(long userId, ProfileCard card)
    {
        // Skips the request when the card was fetched less than 5000 ms ago. Math.abs also counts
        // a clock set back by 5 s or more as stale. A card fetched 3 s earlier sends nothing.
        if (null == card.createTime || Math.abs((new Date()).getTime() - card.createTime.getTime()) >= 5000)
        {
            HashMap<String, Object> options = new HashMap<String, Object>(2);

            options.put("Target", userId);
            // The held version goes with the request; CardInfoCallback saves a new card only when
            // the returned InfoVer differs from it.
            options.put("InfoVer", card.profileId);
            ApiHelper.getInstance().addRequest("/api/User/GetMobileCardUserInfo", options, true, false, new CardInfoCallback(this, card, userId));
        }
    }

    void requestOnlineTime(long userId, ProfileCard card)
    {
        // Online time is refreshed at most once every 30 * 60 * 1000 = 1,800,000 ms per card,
        // which is 30 minutes.
        if (null == card.updateTime || Math.abs((new Date()).getTime() - card.updateTime.getTime()) >= 30 * 60 * 1000)
        {
            HashMap<String, Object> options = new HashMap<String, Object>(1);

            options.put("Target", userId);
            ApiHelper.getInstance().addRequest("/api/User/GetOnlineTime", options, true, false, new OnlineTimeCallback(this, card, userId));
        }
    }

    /**
     * Serialises a card into the JSON text stored in prefs. The two timestamps are written only
     * when set, so parseCardInfo skips them on read.
     */
    private static String toJson(ProfileCard card)
    {
        JSONObject json = new JSONObject();
        try
        {
            json.put(USER_CARD_FIELD_VERSION, card.profileId);
            json.put(USER_CARD_FIELD_INFO, card.data);
            json.put(USER_ONLINE_TIME, card.duration);
            if (null != card.createTime)
                json.put(USER_CARD_FIELD_GET_DATE, card.createTime);
            if (null != card.updateTime)
                json.put(USER_ONLINE_TIME_GET_DATE, card.updateTime);
        }
        catch (JSONException e)
        {
            e.printStackTrace();
        }
        return json.toString();
    }

    private static ProfileCard parseCardInfo(String data)
    {
        ProfileCard result = new ProfileCard();
        try
        {
            // If parsing yields null, the card keeps the defaults of a new ProfileCard; only
            // fields present in the stored JSON are copied.
            JSONObject json = JSON.parseObject(data);
            if (null != json)
            {
                if (json.containsKey(USER_CARD_FIELD_VERSION))
                    result.setProfileId(json.getLong(USER_CARD_FIELD_VERSION));
                if (json.containsKey(USER_CARD_FIELD_INFO))
                    result.setData(json.getJSONObject(USER_CARD_FIELD_INFO));
                if (json.containsKey(USER_CARD_FIELD_GET_DATE))
                    result.createTime = json.getDate(USER_CARD_FIELD_GET_DATE);
                if (json.containsKey(USER_ONLINE_TIME))
                    result.duration = json.getIntValue(USER_ONLINE_TIME);
                if (json.containsKey(USER_ONLINE_TIME_GET_DATE))
                    result.updateTime = json.getDate(USER_ONLINE_TIME_GET_DATE);
            }
        }
        catch (Exception e)
        {
            e.printStackTrace();
            // A profile id of -1 marks stored text that could not be parsed, so the next card
            // request sends -1 as its version.
            result.setProfileId(-1);
        }
        return result;
    }

    void saveCardInfo(long userId, ProfileCard card)
    {
        SharedPreferences.Editor editor = prefs.edit();
        editor.putString(userCardKey(userId), toJson(card));
        // commit writes synchronously, so the saved value is stored before the calling callback
        // sends its broadcast.
        editor.commit();
    }

    void saveOtherInfo(long userId, String data)
    {
        SharedPreferences.Editor editor = prefs.edit();
        editor.putString(userOtherKey(userId), data);
        editor.commit();
    }

    void saveBlocs(long userId, String data)
    {
        SharedPreferences.Editor editor = prefs.edit();
        editor.putString(userBlocKey(userId), data);
        editor.commit();
    }

    public final ProfileCard getCardInfo(long userId, boolean force)
    {
        ProfileCard result = parseCardInfo(prefs.getString(userCardKey(userId), ""));
        // With force set, this uses the same 5000 ms staleness test as requestCardInfo; without
        // force, nothing is requested.
        if (force && (null == result.createTime || Math.abs((new Date()).getTime() - result.createTime.getTime()) >= 5000))
        {
            HashMap<String, Object> options = new HashMap<String, Object>(2);

            options.put("Target", userId);
            options.put("InfoVer", result.profileId);
            ApiHelper.getInstance().addRequest("/api/User/GetMobileCardUserInfo", options, true, false, new CardInfoCallback(this, result, userId));
        }
        return result;
    }

    private JSONArray getOtherInfo(long userId, boolean force)
    {
        // When nothing is stored, the default "[]" gives an empty array rather than null.
        JSONArray result = JSONArray.parseArray(prefs.getString(userOtherKey(userId), "[]"));
        // Unlike the card reader, a forced read here sends a new request every time, with no age
        // check.
        if (force)
        {
            HashMap<String, Object> options = new HashMap<String, Object>(2);

            options.put("type", "org");
            options.put("uids", String.valueOf(userId));
            ApiHelper.getInstance().addRequest("/api/User/GetOtherInfo", options, true, false, new OtherInfoCallback(this, userId));
        }
        return result;
    }

    private JSONArray getBlocs(long userId, boolean force)
    {
        JSONArray result = JSONArray.parseArray(prefs.getString(userBlocKey(userId), "[]"));
        if (force)
        {
            HashMap<String, Object> options = new HashMap<String, Object>(2);

            options.put("uid", userId);
            ApiHelper.getInstance().addRequest("/api/User/GetBlocs", options, true, false, new BlocsCallback(this, userId));
        }
        return result;
    }

    // Uploads the file, then registers the uploaded path as the background image
    public void uploadBgImage(String nodePath, String filePath, ApiHelper.ResultCallback callback)
    {
        // The MD5 of the local file goes with the upload task, which is marked as an MD5-type
        // upload.
        String md5 = HashUtils.md5File(filePath);
        // nodePath becomes the file key that FileUploadCallback sends to UploadBgImage once the
        // file upload succeeds.
        ApiHelper.getInstance().addUploadTask(
                0,
                false,
                "",
                nodePath,
                null,
                md5,
                null,
                filePath,
                null,
                ApiHelper.UploadType.MD5,
                new FileUploadCallback(this, callback, nodePath)
        );
    }

    private void fetchBgImage(Contact contact, ApiHelper.ResultCallback callback)
    {
        // BgImageFetchCallback writes the returned path onto this same Contact object.
        HashMap<String, Object> options = new HashMap<String, Object>(1);
        options.put("uid", contact.userId);
        ApiHelper.getInstance().addRequest("/api/user/GetBgImage", options, true, false, new BgImageFetchCallback(this, contact, callback));
    }

    /**
     * Name of the preferences file; the field names that follow are the JSON keys used by toJson
     * and parseCardInfo.
     */
    private static final String USER_CARD_INFO = "userCardInfo";
    private static final String USER_CARD_FIELD_VERSION = "version";
    private static final String USER_CARD_FIELD_INFO = "cardInfo";
    private static final String USER_CARD_FIELD_GET_DATE = "cardInfoGetDate";
    private static final String USER_ONLINE_TIME = "onlineTime";
    private static final String USER_ONLINE_TIME_GET_DATE = "onlineTimeGetDate";

    public SharedPreferences prefs;
    public Context context;
}
