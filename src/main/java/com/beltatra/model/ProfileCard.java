/*
 * Wraps a profile's JSON data and turns it into typed objects on demand: organisation items, info
 * sections of display fields, a top button and a position flag. Each getter parses data on its
 * first call and caches the result. setData and setProfileId clear only the cached info sections,
 * so orgs and the top button keep what they first parsed. parseInfoSection is shared by the
 * top-level Info array and each org's Info array, and the enums map wire integers to kinds,
 * turning unknown numbers into a default.
 */
package com.beltatra.model;

import android.content.Context;
import android.support.annotation.NonNull;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONException;
import com.alibaba.fastjson.JSONObject;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

public final class ProfileCard {

    public enum FieldKind {
        NORMAL(0),
        TEL(1),
        EMAIL(2),
        LEVEL(3),
        ID(4),
        LOCATION(5),
        LINE(6),
        QR(7),
        CUSTOM(100);

        private int value = 0;
        private FieldKind(int value) {
            this.value = value;
        }

        /**
         * Unknown codes fall back to NORMAL: 8 or 99 give NORMAL, while 100 gives CUSTOM.
         */
        public static FieldKind valueOf(int value) {
            switch (value) {
                case 0:
                    return NORMAL;
                case 1:
                    return TEL;
                case 2:
                    return EMAIL;
                case 3:
                    return LEVEL;
                case 4:
                    return ID;
                case 5:
                    return LOCATION;
                case 6:
                    return LINE;
                case 7:
                    return QR;
                case 100:
                    return CUSTOM;
                default:
                    return NORMAL;
            }
        }

        public int value() {
            return this.value;
        }
    }

    public enum ItemType {
        TEXT(0),
        IMAGE(1),
        BUTTON(2);

        private int value = 0;
        private ItemType(int value) {
            this.value = value;
        }

        /**
         * Any code other than 0, 1 or 2 becomes TEXT.
         */
        public static ItemType valueOf(int value) {
            switch (value) {
                case 0:
                    return TEXT;
                case 1:
                    return IMAGE;
                case 2:
                    return BUTTON;
                default:
                    return TEXT;
            }
        }

        public int value() {
            return this.value;
        }
    }

    public enum Alignment {
        LEFT(0),
        RIGHT(1);

        private int value = 0;
        private Alignment(int value) {
            this.value = value;
        }

        public static Alignment valueOf(int value) {
            switch (value) {
                case 0:
                    return LEFT;
                case 1:
                    return RIGHT;
                default:
                    return LEFT;
            }
        }

        /**
         * Case-insensitive: "Right" or "RIGHT" give RIGHT, and anything else gives LEFT. A null
         * argument throws NullPointerException, which is why parseInfoSection passes an empty
         * string when Align is absent.
         */
        public static Alignment valueOfString(String value) {
            if (value.equalsIgnoreCase("right")) {
                return RIGHT;
            }
            return LEFT;
        }

        public int value() {
            return this.value;
        }
    }

    public enum OrgType {
        GROUP(0),
        ORG(1),
        PUBLIC(2);

        private int value = 0;
        private OrgType(int value) {
            this.value = value;
        }

        /**
         * Only 0 and 1 have their own constant; every other code, such as 2 or 7, maps to PUBLIC.
         */
        public static OrgType valueOf(int value) {
            switch (value) {
                case 0:
                    return GROUP;
                case 1:
                    return ORG;
                default:
                    return PUBLIC;
            }
        }

        public int value() {
            return this.value;
        }
    }

    /**
     * An inner class, so each instance is tied to a ProfileCard; parseInfoSection creates them
     * through the card it runs on. The fields used by CUSTOM kinds (type, color, bgColor, url,
     * align, width, height, images) stay unset for the built-in kinds.
     */
    public final class InfoField {
        public Alignment align;
        public String name;
        public FieldKind kind;
        public ItemType type;
        public String text;
        public String color;
        public String bgColor;
        public String url;
        public boolean tag;
        public int width;
        public int height;
        public List<String> images;

        private FieldKind getKind() {
            return this.kind;
        }

        private void setKind(FieldKind value) {
            this.kind = value;
        }

        private ItemType getType() {
            return this.type;
        }

        private void setType(ItemType value) {
            this.type = value;
        }

        private String getName() {
            return this.name;
        }

        private void setName(String value) {
            this.name = value;
        }

        private String getText() {
            return this.text;
        }

        private void setText(String value) {
            this.text = value;
        }

        private boolean isTag() {
            return this.tag;
        }

        private String getColor() {
            return this.color;
        }

        private void setColor(String value) {
            this.color = value;
        }

        private String getBgColor() {
            return this.bgColor;
        }

        private void setBgColor(String value) {
            this.bgColor = value;
        }

        private String getUrl() {
            return this.url;
        }

        private void setUrl(String value) {
            this.url = value;
        }

        private int getWidth() {
            return this.width;
        }

        private int getHeight() {
            return this.height;
        }

        private Alignment getAlign() {
            return this.align;
        }

        private List<String> getImages() {
            return this.images;
        }

        private void setImages(List<String> value) {
            this.images = value;
        }
    }

    /**
     * Also an inner class; getOrgs fills its id, name, type, bloc IDs and info sections from one
     * entry of the Orgs array.
     */
    public final class OrgItem {
        long id;
        public String name;
        OrgType type;
        ArrayList<Long> blocIds;
        public List<InfoSection> infoSections;

        public OrgItem() {
            this.blocIds = new ArrayList<>();
        }

        private long getId() {
            return this.id;
        }

        private String getName() {
            return this.name;
        }

        private OrgType getType() {
            return this.type;
        }

        private List<InfoSection> getInfoSections() {
            return this.infoSections;
        }
    }

    /**
     * Static, unlike the other nested classes, and it starts with an empty, mutable field list.
     */
    public static final class InfoSection {
        public String title;
        public List<InfoField> items;

        private List<InfoField> getItems() {
            return this.items;
        }

        private String getTitle() {
            return this.title;
        }

        private void setTitle(String value) {
            this.title = value;
        }

        public InfoSection() {
            this.items = new ArrayList<>();
        }
    }

    public long profileId = -1;
    /**
     * Public, so it can be assigned directly; doing so skips the reset of cached info sections
     * that setData performs.
     */
    public JSONObject data;
    private boolean showPosition;

    public int duration;
    public Date createTime;
    public Date updateTime;
    private List<OrgItem> orgs;
    private List<InfoSection> infoSections;
    private TopButton topButton;

    private long getProfileId() {
        return this.profileId;
    }

    /**
     * Clearing infoSections makes getInfoSections parse data again on its next call.
     */
    public final void setProfileId(long value) {
        this.profileId = value;
        this.infoSections = null;
    }

    private JSONObject getData() {
        return this.data;
    }

    public final void setData(JSONObject value) {
        this.data = value;
        this.infoSections = null;
    }

    /**
     * Recomputed on every call: the flag is true only when data has OrgShowPosition equal to 1, so
     * 0, 2 or a missing key give false.
     */
    public final boolean refreshShowPosition() {
        this.showPosition = (this.data != null) && this.data.containsKey("OrgShowPosition") && (this.data.getInteger("OrgShowPosition") == 1);
        return this.showPosition;
    }

    /**
     * Built once and then reused, even if data changes later. Without a TopButton object in data,
     * title and url stay null.
     */
    public final TopButton getTopButton() {
        if (topButton == null) {
            topButton = new TopButton();
            if ((this.data != null) && this.data.containsKey("TopButton")) {
                topButton.title = this.data.getJSONObject("TopButton").getString("title");
                topButton.url = this.data.getJSONObject("TopButton").getString("url");
            }
        }
        return this.topButton;
    }


    /**
     * Parses data's Orgs array only once; an absent array caches an empty list, and nothing in
     * this class resets the cache. A JSONException drops only that org entry, and inside its Info
     * array only that section. Sections without Fields are skipped, and an org without Info gets
     * an empty list.
     */
    public final List<OrgItem> getOrgs(Context context) {
        Context appContext = context.getApplicationContext();
        if (orgs == null) {
            orgs = new ArrayList<>();

            if ((data != null) && data.containsKey("Orgs")) {
                JSONArray orgArray = data.getJSONArray("Orgs");
                for (int i = 0; i < orgArray.size(); i++) {
                    try {
                        JSONObject io = orgArray.getJSONObject(i);
                        OrgItem orgItem = new OrgItem();
                        // ID and ShowType are read as boxed values and unboxed on assignment, so
                        // both keys are expected in every org entry.
                        orgItem.id = io.getLong("ID");
                        orgItem.name = io.getString("Name");
                        orgItem.type = OrgType.valueOf(io.getInteger("ShowType"));
                        if (io.containsKey("BlocIDs")) {
                            JSONArray arr = io.getJSONArray("BlocIDs");
                            for (int j = 0; j < arr.size(); j++)
                                orgItem.blocIds.add(arr.getLong(j));
                        }

                        if (io.containsKey("Info")) {
                            JSONArray infoArray = io.getJSONArray("Info");
                            orgItem.infoSections = new ArrayList<>(infoArray.size());
                            for (int j = 0; j < infoArray.size(); j++) {
                                try {
                                    JSONObject infoObject = infoArray.getJSONObject(j);
                                    if (infoObject.containsKey("Fields")) {
                                        InfoSection infoItem = parseInfoSection(infoObject);
                                        orgItem.infoSections.add(infoItem);
                                    }
                                } catch (JSONException e) {
                                    e.printStackTrace();
                                }
                            }
                        } else {
                            orgItem.infoSections = new ArrayList<InfoSection>();
                        }
                        orgs.add(orgItem);
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }
            }
        }
        return orgs;
    }

    /**
     * Follows the same scheme as the org sections, but over data's top-level Info array; setData
     * and setProfileId clear this cache. Without an Info key the result is an empty list, and a
     * section that fails with a JSONException is left out while the others are kept.
     */
    public final List<InfoSection> getInfoSections() {
        if (infoSections == null) {
            if ((data != null) && data.containsKey("Info")) {
                JSONArray infoArray = data.getJSONArray("Info");
                infoSections = new ArrayList<>(infoArray.size());
                for (int i = 0; i < infoArray.size(); i++) {
                    try {
                        JSONObject infoObject = infoArray.getJSONObject(i);
                        if (infoObject.containsKey("Fields")) {
                            InfoSection infoItem = parseInfoSection(infoObject);
                            infoSections.add(infoItem);
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }
            } else {
                infoSections = new ArrayList<>();
            }
        }
        return this.infoSections;
    }

    @NonNull
    private InfoSection parseInfoSection(JSONObject infoObject) {
        InfoSection infoItem = new InfoSection();

        infoItem.title = infoObject.containsKey("Name") ? infoObject.getString("Name") : "";
        JSONArray fieldArray = infoObject.getJSONArray("Fields");
        for (int j = 0; j < fieldArray.size(); j++) {
            JSONObject fieldObject = fieldArray.getJSONObject(j);
            InfoField infoField = new InfoField();
            infoField.kind = FieldKind.valueOf(fieldObject.getIntValue("Property"));
            infoField.name = fieldObject.containsKey("Name") ? fieldObject.getString("Name") : "";

            // LINE has no case here, so a LINE field keeps only its kind and name, and its text
            // stays null.
            switch (infoField.kind) {
                case NORMAL:
                case TEL:
                case EMAIL:
                case LEVEL:
                case LOCATION:
                case QR:
                case ID:
                    infoField.tag = false;
                    infoField.text = fieldObject.containsKey("Value") ? fieldObject.getString("Value") : "";
                    break;
                case CUSTOM:
                    // custom fields carry a nested JSON object in "Value"
                    JSONObject value = JSON.parseObject(fieldObject.getString("Value"));
                    // When the nested value parses to null, the field is still added, with only
                    // its kind and name set.
                    if (value != null) {
                        infoField.type = ItemType.valueOf(value.getIntValue("Type"));
                        infoField.text = value.containsKey("Text") ? value.getString("Text") : "";
                        infoField.color = value.containsKey("Color") ? value.getString("Color") : "";
                        infoField.bgColor = value.containsKey("BgColor") ? value.getString("BgColor") : "";
                        infoField.url = value.containsKey("Url") ? value.getString("Url") : "";
                        infoField.align = Alignment.valueOfString(value.containsKey("Align") ? value.getString("Align") : "");
                        // Width and height each default to 55 when absent.
                        infoField.width = value.containsKey("Width") ? value.getIntValue("Width") : 55;
                        infoField.height = value.containsKey("Height") ? value.getIntValue("Height") : 55;
                        infoField.tag = value.containsKey("IsTag") ? value.getBoolean("IsTag") : false;

                        // images stays null when Images is absent, so readers see either null or a
                        // list.
                        if (value.containsKey("Images")) {
                            infoField.images = new ArrayList<>();
                            for (int k = 0; k < value.getJSONArray("Images").size(); k++) {
                                infoField.images.add(value.getJSONArray("Images").getString(k));
                            }
                        }
                    }
                    break;
            }
            infoItem.items.add(infoField);
        }
        return infoItem;
    }

    private Date getCreateTime() {
        return this.createTime;
    }

    private void setCreateTime(Date date) {
        this.createTime = date;
    }

    private Date getUpdateTime() {
        return this.updateTime;
    }

    private void setUpdateTime(Date date) {
        this.updateTime = date;
    }

    private void setDuration(int value) {

        this.duration = value;
    }

    private int getDuration() {
        return this.duration;
    }

    /**
     * Integer division by 60 and then by 5 truncates before the square root: a duration of 1500
     * gives 25, then 5, then sqrt 2.236, cast to 2, so level 3. Zero gives level 1. A negative
     * duration makes sqrt return NaN, which casts to 0, so it also gives level 1.
     */
    private int getDurationLevel() {
        return (int) (Math.sqrt(this.duration / 60 / 5)) + 1;
    }

    /**
     * An inner class filled only by getTopButton.
     */
    public final class TopButton {
        public String title;
        public String url;

        private String getTitle() {
            return this.title;
        }

        private String getUrl() {
            return this.url;
        }

    }
}
