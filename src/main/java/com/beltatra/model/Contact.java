/*
 * Holds one contact's profile, names, presence states and avatar choices, and decides when the
 * contact is saved through OnlineUserManager. Most setters compare old and new values and raise a
 * dirty flag only on a real change; the flags stay up until their clear method runs. Profile
 * fields and client states are turned into JSON strings and back, and the MD5 of the last string
 * written or read is kept so callers can spot changes. A batch counter defers saves: while
 * beginBatch calls outnumber endBatch calls, the saving setters skip the save, and the final
 * endBatch saves once. The sort key combines the primary client's state with the name pinyin; it
 * is cached and cleared whenever its inputs change. Avatar methods pick between a cloud URL for a
 * real photo, generated colour images, and drawable images cached in static fields shared by all
 * contacts.
 */
package com.beltatra.model;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.support.annotation.NonNull;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONException;
import com.alibaba.fastjson.JSONObject;
import com.beltatra.app.IMClientApplication;
import com.beltatra.banbi.R;
import com.beltatra.session.ContactManager;
import com.beltatra.session.LoginInformation;
import com.beltatra.session.OnlineUserManager;
import com.beltatra.util.PinyinUtils;
import com.beltatra.utils.AppStorage;
import com.beltatra.utils.BitmapUtil;
import com.beltatra.utils.HashUtils;

import java.util.ArrayList;
import java.util.Date;
import java.util.concurrent.atomic.AtomicInteger;

public final class Contact {
    public enum Gender {
        MALE(0),
        FEMALE(1),
        UNKNOWN(255);

        private int value = 0;

        Gender(int value) {
            this.value = value;
        }

        /**
         * Overloads the enum's valueOf(String) with a numeric lookup, and maps any code other than
         * 0 and 1 to UNKNOWN, e.g. 7 gives UNKNOWN rather than failing.
         */
        public static Gender valueOf(int value) {
            switch (value) {
                case 0:
                    return MALE;
                case 1:
                    return FEMALE;
                default:
                    return UNKNOWN;
            }
        }

        /**
         * Switches on the stored code, so UNKNOWN (255) lands in the default branch and shows the
         * unknown-sex text.
         */
        public String toString(Context context) {
            String str = "";
            switch (value) {
                case 0:
                    str = context.getString(R.string.sex_male);
                    break;
                case 1:
                    str = context.getString(R.string.sex_female);
                    break;
                default:
                    str = context.getString(R.string.sex_unknown);
                    break;
            }

            return str;
        }

        public int value() {
            return this.value;
        }
    }

    private int distanceLevel() {
        int level = 15;
        if (distance < 5) {
            level = 1;
        } else if (distance < 15) {
            level = 2;
        } else if (distance < 30) {
            level = 3;
        } else if (distance < 60) {
            level = 4;
        } else if (distance < 100) {
            level = 5;
        } else if (distance < 200) {
            level = 6;
        } else if (distance < 500) {
            level = 7;
        } else if (distance < 1000) {
            level = 8;
        } else if (distance < 2000) {
            level = 9;
        } else if (distance < 3000) {
            level = 10;
        } else if (distance < 6000) {
            level = 11;
        } else if (distance < 10000) {
            level = 12;
        } else if (distance < 18000) {
            level = 13;
        } else if (distance < 30000) {
            level = 14;
        }

        return level;
    }

    /** 好友距离 */
    public double distance;

    private double getDistance() {
        return distance;
    }

    /**
     * Uses exact double equality, so only a real change raises distanceChanged, and the flag stays
     * set until clearDistanceChanged runs.
     */
    public void setDistance(double distance) {
        if (this.distance == distance)
            return;
        this.distance = distance;
        distanceChanged = true;
    }

    /** 是否距离改变了(reset后清理) */
    public boolean distanceChanged = false;

    private boolean getDistanceChanged() {
        return distanceChanged;
    }

    private void clearDistanceChanged() {
        distanceChanged = false;
    }

    public double position;

    /** Activity points; the profile card shows a level from them. Nothing fills them yet. */
    public int score;

    private double getPosition() {
        return position;
    }

    /**
     * Same change check as setDistance, but it raises positionDirty.
     */
    public void setPosition(double position) {
        if (this.position == position)
            return;

        positionDirty = true;

        this.position = position;
    }

    /**
     * Calls nest: each beginBatch needs a matching endBatch, and while the count is above zero the
     * saving setters below skip their save.
     */
    public void beginBatch() {
        batchCounter.incrementAndGet();
    }

    public boolean inBatch() {
        return batchCounter.get() > 0;
    }

    public void endBatch() {
        // With calls begin, begin, end the count is 1 and nothing is saved; the next end brings it
        // to 0 and saves once. An extra end drives it to -1, which is reset to 0 and saves again.
        if (batchCounter.decrementAndGet() <= 0) {
            batchCounter.set(0);
            
            // 保存用户
            OnlineUserManager.getInstance().saveUser(this);
        }
    }

    /** 状态列表 */
    public ArrayList<ClientStatus> clientStates;

    /**
     * MD5 of the client-state JSON last built or parsed, so it reflects the last conversion, not
     * later edits to the list.
     */
    public String clientStatesHash = "";

    private String getClientStatesHash() {
        return clientStatesHash;
    }

    /**
     * Writes each state as three numeric codes. A null or empty list yields "" and the hash of the
     * empty string; the hash is refreshed on every call.
     */
    public String getClientStatesJson() {
        JSONArray statesArray;
        String json = "";
        JSONObject state;
        try {
            if (clientStates != null && clientStates.size() > 0) {
                statesArray = new JSONArray();
                for (int i = 0; i < clientStates.size(); ++i) {
                    ClientStatus status = clientStates.get(i);
                    state = new JSONObject();
                    state.put("clientType", status.getClientType().value());
                    state.put("osType", status.getOsType().value());
                    state.put("stateType", status.getStateType().value());
                    statesArray.add(state);
                }
                json = statesArray.toString();
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
        
        clientStatesHash = HashUtils.md5(json);
        return json;
    }

    private void parseClientStates(String json) {
        // Clears the list first, so a null or empty input leaves the contact with no states. The
        // list is created only when the first element arrives.
        if (clientStates != null)
            clientStates.clear();

        if (json == null || json.length() == 0)
            return;

        try {
            JSONArray array = JSON.parseArray(json);
            if (array == null)
                return;

            JSONObject state;
            ClientStatus status;
            for (int i = 0; i < array.size(); ++i) {
                if (clientStates == null)
                    clientStates = new ArrayList<ClientStatus>();

                status = new ClientStatus();
                state = array.getJSONObject(i);
                status.setClientType(ClientStatus.ClientType.valueOf(state.getIntValue("clientType")));
                status.setOsType(ClientStatus.OsType.valueOf(state.getIntValue("osType")));
                status.setStateType(ClientStatus.StateType.valueOf(state.getIntValue("stateType")));

                clientStates.add(status);
            }

            // Runs only after the whole array parsed. On a parse error, states read before the
            // failure stay in the list and the old hash is kept.
            clientStatesHash = HashUtils.md5(json);
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * MD5 of the profile JSON last written by toProfileJson or read by parseProfileJson.
     */
    public String profileHash = "";

    private String getProfileHash() {
        return profileHash;
    }

    /** 背景图片 */
    public String backgroundImage = "";

    private String getBackgroundImage() {
        return backgroundImage;
    }

    private void setBackgroundImage(String text) {
        backgroundImage = text;
    }

    public String username;

    private String getUsername() {
        return username;
    }

    private void setUsername(String username) {
        this.username = username;
    }

    /** 生日 */
    public Date birthday;

    /** 好友分组 */
    public long groupId;

    private long getGroupId() {
        return groupId;
    }

    private void setGroupId(long id) {
        groupId = id;
    }

    /** 备注 */
    public String remark;

    /**
     * Separator for the joined name key; parseKey escapes it because String.split takes a regular
     * expression and "|" alone means alternation.
     */
    public static final String PHONE_SPLIT_STRING = "|";

    /**
     * 检测是否发生变化
     */
    public boolean nameDirty = false;

    /** 姓名发生变化 */
    private boolean getNameDirty() {
        return nameDirty;
    }

    private void clearNameDirty() {
        nameDirty = false;
    }

    /** 拼接别名、昵称、真实姓名 */
    public static String joinFields(String alias, String nickname, String realName) {
        // Wraps each field in separators, e.g. ("a", "b", "c") gives "|a|b|c|"; the leading
        // separator makes index 0 of a split empty, so the fields sit at indexes 1 to 3.
        return PHONE_SPLIT_STRING + alias + PHONE_SPLIT_STRING + nickname + PHONE_SPLIT_STRING + realName
                + PHONE_SPLIT_STRING;
    }

    public String toKeyString() {
        return joinFields(getAlias(), getNickname(), getRealName());
    }

    public void parseKey(String keyStr) {
        if (keyStr == null)
            return;
        // String.split drops trailing empty strings, so "|a||" gives ["", "a"]: only alias is set,
        // and nickname and realName keep their old values. Fields are written directly, bypassing
        // the setters, so nameDirty is not raised.
        String array[] = keyStr.split("\\" + PHONE_SPLIT_STRING);

        if (array.length >= 2)
            alias = array[1];

        if (array.length >= 3)
            nickname = array[2];

        if (array.length >= 4)
            realName = array[3];
    }

    public boolean displayDirty = false;

    private boolean getDisplayDirty() {
        return displayDirty;
    }

    /** 清除显示名称变化标记 */
    private void clearDisplayDirty() {
        displayDirty = false;
    }

    /** 别名 */
    private String alias;

    /** 别名 */
    public String getAlias() {
        if (alias == null)
            alias = "";
        return alias;
    }

    /** 别名 */
    public void setAlias(String alias) {
        // Null on either side counts as "". The compare ignores case, so changing "Bob" to "bob"
        // counts as no change and keeps the old spelling. setRealName and setNickname follow the
        // same rule.
        if (this.alias == null)
            this.alias = "";

        if (alias == null)
            alias = "";

        if (alias.equalsIgnoreCase(this.alias))
            return;

        nameDirty = true;
        this.alias = alias;
    }

    private String realName;

    public String getRealName() {
        if (realName == null)
            return "";
        return realName;
    }

    public void setRealName(String realName) {

        if (this.realName == null)
            this.realName = "";

        if (realName == null)
            realName = "";

        if (realName.equalsIgnoreCase(this.realName))
            return;

        nameDirty = true;
        this.realName = realName;
    }

    private String nickname;

    public String getNickname() {
        if (nickname == null)
            return "";
        return nickname;
    }

    public void setNickname(String nickname) {
        if (this.nickname == null)
            this.nickname = "";

        if (nickname == null)
            nickname = "";

        if (nickname.equalsIgnoreCase(this.nickname))
            return;

        nameDirty = true;
        this.nickname = nickname;
    }

    /**
     * Maps a company id, written as a decimal string, to the duty text for that company.
     */
    public JSONObject companyDuties = new JSONObject();

    /**
     * Returns "" when no duty is stored for the company.
     */
    public String getCompanyDuty(long companyId) {
        String duty = "";

        if (companyDuties.containsKey(String.valueOf(companyId))) {
            try {
                duty = companyDuties.getString(String.valueOf(companyId));
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }

        return duty;
    }

    private void putCompanyDuty(long companyId, String duty) {
        try {
            companyDuties.put(String.valueOf(companyId), duty);
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    private void removeCompanyDuty(long companyId) {
        companyDuties.remove(String.valueOf(companyId));
    }

    private String getCompanyDutiesString() {
        return companyDuties.toString();
    }

    private void setCompanyDuties(String jsonStr) {
        try {
            // A parse that yields null or throws falls back to an empty object, so companyDuties
            // is never left null.
            companyDuties = JSON.parseObject(jsonStr);
            if (companyDuties == null) {
                companyDuties = new JSONObject();
            }
        } catch (JSONException e) {
            e.printStackTrace();
            companyDuties = new JSONObject();
        }
    }

    /**
     * Null birthday and remark are left out. companyDuties is stored as a nested JSON string
     * rather than an object, which is why parseProfileJson parses it a second time. Saving the
     * result's hash lets a later parse be compared with it.
     */
    public String toProfileJson() {
        JSONObject json = new JSONObject();
        String str = "";

        try {
            json.put("BGImage", backgroundImage);
            json.put("username", username);
            json.put("position", position);

            if (birthday != null)
                json.put("birthday", birthday);

            json.put("groupID", groupId);

            if (remark != null)
                json.put("remark", remark);

            json.put("sortString", sortString);

            json.put("companyDuties", companyDuties.toString());

            str = json.toString();
        } catch (JSONException e) {
            e.printStackTrace();
        }

        profileHash = HashUtils.md5(str);
        return str;
    }

    private void parseProfileJson(String str) {
        
        if (str == null || str.length() == 0)
            return;

        try {
            JSONObject json = JSON.parseObject(str);
            if (json == null)
                return;

            // Most missing keys keep the current value, but a missing groupID resets groupId to 0,
            // a missing sortString sets it to "", and a missing companyDuties ends as an empty
            // object.
            backgroundImage = (json.containsKey("BGImage") ? json.getString("BGImage") : backgroundImage);
            username = (json.containsKey("username") ? json.getString("username") : username);
            position = (json.containsKey("position") ? json.getDouble("position") : position);
            birthday = (json.containsKey("birthday") ? json.getDate("birthday") : birthday);
            groupId = (json.containsKey("groupID") ? json.getLong("groupID") : 0);
            remark = (json.containsKey("remark") ? json.getString("remark") : remark);
            sortString = (json.containsKey("sortString") ? json.getString("sortString") : "");

            String companyDutiesString = (json.containsKey("companyDuties") ? json.getString("companyDuties") : "");
            try {
                // An empty duties string parses to null or throws, and both cases fall back to an
                // empty object.
                companyDuties = JSON.parseObject(companyDutiesString);
                if (companyDuties == null) {
                    companyDuties = new JSONObject();
                }
            } catch (JSONException e) {
                e.printStackTrace();
                companyDuties = new JSONObject();
            }

            // The hash is updated only when the outer parse succeeded.
            profileHash = HashUtils.md5(str);
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /** 名称 */
    private String name;

    public ClientStatus getPrimaryClient() {
        ClientStatus cs = null;
        if (clientStates != null && clientStates.size() > 0) {
            for (ClientStatus status : clientStates) {
                // The first state is the default. Any later PC state that is neither HIDDEN nor
                // OFFLINE replaces it, so the last such PC state wins. For example, [mobile,
                // offline PC, online PC] picks the third entry.
                if (cs == null
                        || (status.getClientType() == ClientStatus.ClientType.PC
                                && status.getStateType() != ClientStatus.StateType.HIDDEN && status.getStateType() != ClientStatus.StateType.OFFLINE)) {
                    cs = status;
                }
            }
        }
        return cs;
    }

    /** 显示名称 */
    public String getName() {
        if (name == null)
            return "";
        return name;
    }

    /** 帐号 */
    public String accountName;

    /** 用户ID */
    public long userId;

    /** 用户帐户ID */
    public long getUserId() {
        return userId;
    }

    private void setUserId(long userId) {
        this.userId = userId;
    }

    /** 唯一编号 */
    public String getDisplayId() {
        // When userId is 0 the account name, or "", is returned as is; otherwise the MD5 of the
        // decimal user id, the same value hashUserId gives.
        if (userId == 0)
            if (accountName == null)
                return "";
            else
                return accountName;
        return HashUtils.md5(String.valueOf(userId));
    }

    private static String hashUserId(long userId) {
        return HashUtils.md5(String.valueOf(userId));
    }

    /**
     * Static, so one set of default avatar bitmaps is shared by every contact and built on first
     * request.
     */
    private static Bitmap computerBitmap, maleBitmap, femaleBitmap, roundComputerBitmap, roundMaleBitmap,
            roundFemaleBitmap;
    private String namePinyin;

    public String getDisplayName() {
        // A non-empty remark that differs from the name is shown first with the name in brackets,
        // e.g. remark "Boss" and name "Li" give "Boss(Li)". Otherwise the raw name is returned,
        // which can be null, unlike getName.
        if (remark != null && remark.length() > 0 && !remark.equals(name))
            return remark + "(" + name + ")";
        return name;
    }

    public void setName(String name) {
        // The compare is case-sensitive, unlike setAlias. Clearing sortString makes
        // getSortStringValue rebuild the key from the new name.
        if (this.name == null || !this.name.equals(name)) {
            this.name = name;
            sortString = null;
            displayDirty = true;
        }
    }

    public String getNamePinyin() {
        // Built lazily from the first two variants returned by PinyinUtils. A null result stores
        // "", which counts as missing, so the conversion is retried on the next call.
        if (namePinyin == null || namePinyin.length() == 0) {
            String pinyins[] = PinyinUtils.toPinyinVariants(name);
            if (pinyins != null) {
                namePinyin = pinyins[0] + pinyins[1];
                pinyinDirty = true;
            } else {
                namePinyin = "";
            }
        }
        return namePinyin;
    }

    public void setNamePinyin(String namePinyin) {
        // Null is ignored. A changed value raises pinyinDirty and clears the cached sort key.
        if (namePinyin == null)
            return;
        if (this.namePinyin == null || !this.namePinyin.equals(namePinyin)) {
            this.namePinyin = namePinyin;
            pinyinDirty = true;
            sortString = null;
        }
    }
    
    /** 执行排序的拼音 */
    public String getSortPinyin() {
        // A non-empty remark takes precedence over the name when ordering contacts.
        if (remark != null && remark.length() > 0)
            return getRemarkPinyin();
        else
            return getNamePinyin();
    }

    private String remarkPinyin;

    /// 备注拼音
    public String getRemarkPinyin() {
        // Built lazily. A newly built value saves the contact at once unless a batch is open. When
        // PinyinUtils returns null the field stays null, and null is returned.
        if (remarkPinyin == null || remarkPinyin.length() == 0) {
            String pinyins[] = PinyinUtils.toPinyinVariants(remark);
            if (pinyins != null) {
                remarkPinyin = pinyins[0] + pinyins[1];
                
                if (batchCounter.get() <= 0) {
                    OnlineUserManager.getInstance().saveUser(this);
                }
            }
        }
        return remarkPinyin;
    }

    private String getRemark() {
        return remark;
    }

    public void setRemark(String remark) {
        // Clearing remarkPinyin forces it to be rebuilt from the new remark. Unlike setSignature,
        // this setter does not save.
        if (this.remark == null || !this.remark.equals(remark)) {
            this.remark = remark;
            remarkPinyin = null;
        }
    }

    private void setAccountName(String accountName) {
        this.accountName = accountName;
    }

    private String signature;

    public String getSignature() {
        return (signature == null ? "" : signature);
    }

    public void setSignature(String signature) {
        // Has no change check, so setting an equal value still saves when no batch is open.
        this.signature = signature;
        
        
        if (batchCounter.get() <= 0) {
            OnlineUserManager.getInstance().saveUser(this);
        }
    }

    private String motto;

    public String getMotto() {
        if (motto == null)
            return "";
        return motto;
    }

    public void setMotto(String motto) {
        this.motto = motto;
        
        if (batchCounter.get() <= 0) {
            OnlineUserManager.getInstance().saveUser(this);
        }
    }

    private String photoId;
    public boolean photoDirty = false;

    private boolean getPhotoDirty() {
        return photoDirty;
    }

    private void clearPhotoDirty() {
        photoDirty = false;
    }

    public void setPhotoId(String photoId) {
        // The compare is case-sensitive. A change raises photoDirty until clearPhotoDirty runs.
        if (this.photoId == null || !this.photoId.equals(photoId)) {
            this.photoId = photoId;
            photoDirty = true;
        }
    }

    private Gender sex;

    /** 性别 */
    public Gender getSex() {
        if (sex == null)
            return Gender.UNKNOWN;
        return sex;
    }

    public boolean sexDirty = false;

    /** 性别是否改变了 */
    private boolean getSexDirty() {
        return sexDirty;
    }

    private void clearSexDirty() {
        sexDirty = false;
    }

    public void setSex(Gender gender) {
        // A null gender is stored as given; getSex reports a stored null as UNKNOWN.
        if (sex == null || sex != gender) {
            sex = gender;
            sexDirty = true;
        }
    }

    public String sortString;
    public AtomicInteger batchCounter = new AtomicInteger();

    public String getSortStringValue() {

        if (sortString == null || sortString.length() == 0) {
            // The primary state's value is subtracted from 9, and no primary client counts as
            // OFFLINE. For example, a state whose value() is 2 with pinyin "zhangsan" gives
            // "7_zhangsan". The result is cached until setName, setNamePinyin, resetClientStates
            // or clearSortString clears it, or parseProfileJson loads a replacement.
            ClientStatus cs = getPrimaryClient();
            sortString = String.format("%d_%s", 9 - (cs == null ? ClientStatus.StateType.OFFLINE : cs.getStateType()).value(),
                    getNamePinyin());
        }

        return sortString;
    }

    private void clearSortString() {
        sortString = null;
    }

    /** 时间戳 */
    public long timestamp;

    private long getTimestamp() {
        return timestamp;
    }

    public boolean timestampDirty = false;

    private boolean getTimestampDirty() {
        return timestampDirty;
    }

    private void clearTimestampDirty() {
        timestampDirty = false;
    }

    public void setTimestamp(long timestamp) {
        // Only a changed value raises timestampDirty.
        if (this.timestamp != timestamp) {
            this.timestamp = timestamp;
            timestampDirty = true;
        }
    }

    public boolean positionDirty = false;

    private boolean getPositionDirty() {
        return positionDirty;
    }

    private void clearPositionDirty() {
        positionDirty = false;
    }

    /** 拼音是否改变 */
    public boolean pinyinDirty = false;

    private boolean getPinyinDirty() {
        return pinyinDirty;
    }

    private void clearPinyinDirty() {
        pinyinDirty = false;
    }

    /** 在线 */
    public boolean isOnline() {
        // Online means the primary client exists and is neither HIDDEN nor OFFLINE.
        ClientStatus status = getPrimaryClient();
        return status != null && status.getStateType() != ClientStatus.StateType.HIDDEN
                && status.getStateType() != ClientStatus.StateType.OFFLINE;
    }

    public ArrayList<ClientStatus> getClientStates() {
        // Creates the list on demand so callers can add to it directly.
        if (clientStates == null)
            clientStates = new ArrayList<ClientStatus>();
        return clientStates;
    }

    /**
     * Saves right away whatever the batch count is, and clears the sort key because the primary
     * state may have changed.
     */
    public void resetClientStates() {
        if (clientStates != null)
            clientStates.clear();
        sortString = null;
        
        OnlineUserManager.getInstance().saveUser(this);
    }

    private Date getBirthday() {
        return birthday;
    }

    public void setBirthday(Date date) {
        // Saves unless a batch is open; there is no change check.
        birthday = date;
        
        if (batchCounter.get() <= 0) {
            OnlineUserManager.getInstance().saveUser(this);
        }
    }

    public String getPhotoId() {
        return (photoId == null ? "" : photoId);
    }

    public String getAvatarKey(Context context) {
        // Any null or empty photoId ends at the default key, whatever photoShowColor is; otherwise
        // photoId itself is the key.
        if (photoId == null || (photoId.length() == 0 && LoginInformation.getInstance().photoShowColor)) {
            return getDefaultAvatarKey(context);
        } else {
            return (photoId == null || photoId.length() == 0 ? getDefaultAvatarKey(context) : photoId);
        }
    }

    public String getDefaultAvatarKey(Context context) {
        context = context.getApplicationContext();

        // The device user always gets the computer key. In colour mode the key is the MD5 of
        // "AvatarText-" plus the sex's colour, so contacts sharing a colour share a key. Otherwise
        // any sex other than FEMALE, UNKNOWN included, gets the male key.
        if (userId == ContactManager.MY_DEVICE_USER_ID) {
            return "headimage_computer";
        } else {
            if (IMClientApplication.getLoginInformation().photoShowColor) {
                int color = (getSex() == Contact.Gender.FEMALE ? IMClientApplication.getLoginInformation().womanColor
                        : IMClientApplication.getLoginInformation().manColor);
                return HashUtils.md5("AvatarText-" + color);
            } else {
                return getSex() == Contact.Gender.FEMALE ? "headimage_female" : "headimage_male";
            }
        }
    }

    @NonNull
    public String getAvatarText(Context context) {
        // Empty for the device user and outside colour mode. Otherwise it is the last two
        // characters of the display name, e.g. "张三丰" gives "三丰".
        if (userId == ContactManager.MY_DEVICE_USER_ID) {
            return "";
        }

        context = context.getApplicationContext();

        if (IMClientApplication.getLoginInformation().photoShowColor) {
            String text = getDisplayName();
            if (text != null && text.length() > 2) {
                text = text.substring(text.length() - 2);
            }
            return (text != null ? text : "");
        } else {
            return "";
        }
    }

    public String getAvatarFileUri(Context context, boolean useTextBitmap) {
        if (photoId == null || photoId.length() == 0) {
            context.getApplicationContext();
            String photoId = getDefaultAvatarKey(context);

            if (IMClientApplication.getLoginInformation().photoShowColor) {
                if (!AppStorage.getInstance().getImageFile(photoId).exists())
                    getAvatarBitmap(context, useTextBitmap, true);
            } else {
                if (!AppStorage.getInstance().getImageFile(photoId).exists()) {
                    Bitmap sex = this.getAvatarBitmap(context, false, true);
                    AppStorage.getInstance().saveBitmap(sex, photoId, true, false);
                }
            }

            return "file://" + AppStorage.getInstance().getImagePath(photoId, false);
        } else {
            String cloudDriveUrl = LoginInformation.getInstance().cloudDriveUrl;
            if (cloudDriveUrl == null)
                return "";
            // Fills the placeholders in the cloud URL, e.g. ".../{UID}/{Photo}" with user 42 and
            // photo "abc" gives ".../42/abc", then appends the guid parameters. A null URL yields
            // "".
            String value = cloudDriveUrl.replace("{UID}", Long.toString(userId)).replace("{Photo}", photoId);
            return LoginInformation.appendGuidParams(value, photoId);
        }
    }

    private Bitmap getSmallAvatar(Context context, boolean useTextBitmap) {
        return getAvatarBitmap(context, useTextBitmap, true);
    }

    public Bitmap getAvatarBitmap(Context context, boolean useTextBitmap, boolean st) {
        context.getApplicationContext();

        // Non-colour images come from drawables scaled to 200x200. makeRoundedBitmap gets 100 when
        // st is set and -1 otherwise, and each variant is cached in its own static field.
        if (userId == ContactManager.MY_DEVICE_USER_ID) {
            if (st) {
                if (roundComputerBitmap == null) {
                    BitmapDrawable drawable = ((BitmapDrawable) context.getResources().getDrawable(
                            R.drawable.headimage_computer));
                    roundComputerBitmap = BitmapUtil.makeRoundedBitmap(drawable.getBitmap(), 200, 200, 100);
                }
                return roundComputerBitmap;
            } else {
                if (computerBitmap == null) {
                    BitmapDrawable drawable = ((BitmapDrawable) context.getResources().getDrawable(
                            R.drawable.headimage_computer));
                    computerBitmap = BitmapUtil.makeRoundedBitmap(drawable.getBitmap(), 200, 200, -1);
                }
                return computerBitmap;
            }
        } else {
            if (IMClientApplication.getLoginInformation().photoShowColor) {
                int colorValue = (getSex() == Contact.Gender.FEMALE ? LoginInformation.getInstance().womanColor
                        : LoginInformation.getInstance().manColor);
                // A stored image under the default key is used only if it is 200 wide. Otherwise a
                // per-colour blank image is loaded and used only if it is 100 wide; failing that,
                // a 100x100 one is drawn, rounded with 50 when st is set or -1 otherwise, and
                // saved.
                if (useTextBitmap) {
                    String photoId = getDefaultAvatarKey(context);
                    Bitmap bitmap = AppStorage.getInstance().loadImage(photoId, false);

                    if (bitmap == null || bitmap.getWidth() != 200) {
                        String blankPhotoId = "blank_user_image_"
                                + (getSex() == Contact.Gender.FEMALE ? IMClientApplication.getLoginInformation().womanColor : IMClientApplication.getLoginInformation().manColor);
                        bitmap = AppStorage.getInstance().loadImage(blankPhotoId, false);
                        if (bitmap == null || bitmap.getWidth() != 100) {
                            bitmap = BitmapUtil.createTextBitmap("", 100, 100, colorValue);
                            Bitmap ft = BitmapUtil.makeRoundedBitmap(bitmap, 100, 100, (st ? 50 : -1));
                            AppStorage.getInstance().saveBitmap(ft, blankPhotoId, true, false);
                            bitmap = ft;
                        }
                    }

                    return bitmap;
                } else {
                    // Without useTextBitmap, a fresh 200x200 image showing the avatar text is
                    // drawn on every call and nothing is cached.
                    return BitmapUtil.createTextBitmap(getAvatarText(context), 200, 200, colorValue);
                }
            } else {
                // Only FEMALE gets the female drawable; MALE and UNKNOWN both fall through to the
                // male images.
                if (getSex() == Contact.Gender.FEMALE) {
                    if (st) {
                        if (roundFemaleBitmap == null) {
                            BitmapDrawable drawable = ((BitmapDrawable) context.getResources().getDrawable(
                                    R.drawable.headimage_female));
                            roundFemaleBitmap = BitmapUtil.makeRoundedBitmap(drawable.getBitmap(), 200, 200, 100);
                        }
                        return roundFemaleBitmap;
                    } else {
                        if (femaleBitmap == null) {
                            BitmapDrawable drawable = ((BitmapDrawable) context.getResources().getDrawable(
                                    R.drawable.headimage_female));
                            femaleBitmap = BitmapUtil.makeRoundedBitmap(drawable.getBitmap(), 200, 200, -1);
                        }
                        return femaleBitmap;
                    }
                } else {
                    if (st) {
                        if (roundMaleBitmap == null) {
                            BitmapDrawable drawable = ((BitmapDrawable) context.getResources().getDrawable(
                                    R.drawable.headimage_male));
                            roundMaleBitmap = BitmapUtil.makeRoundedBitmap(drawable.getBitmap(), 200, 200, 100);
                        }
                        return roundMaleBitmap;
                    } else {
                        if (maleBitmap == null) {
                            BitmapDrawable drawable = ((BitmapDrawable) context.getResources().getDrawable(
                                    R.drawable.headimage_male));
                            maleBitmap = BitmapUtil.makeRoundedBitmap(drawable.getBitmap(), 200, 200, -1);
                        }
                        return maleBitmap;
                    }
                }
            }

        }
    }
}
