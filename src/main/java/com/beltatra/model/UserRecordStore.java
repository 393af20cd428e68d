/*
 * Keeps user records as a JSON array of compact objects with keys u, p and l, built by addRecord
 * or replaced wholesale by loadJson. parseRecords converts the array into UserRecord objects, and
 * containsUser scans the stored u values.
 */
package com.beltatra.model;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONException;
import com.alibaba.fastjson.JSONObject;
import com.beltatra.session.ContactManager;

import java.util.ArrayList;
import java.util.List;

public final class UserRecordStore {
    public final class UserRecord {
        public long userId;

        public int position;

        public int level;

        private int getLevel() {
            return level;
        }

        private int getPosition() {
            return position;
        }

        private long getUserId() {
            return userId;
        }
    }

    public JSONArray records = new JSONArray();

    private void addRecord(Contact user, int position, int level) {
        JSONObject record = new JSONObject();
        // The special contact id is stored as 0, not as its own value.
        record.put("u", user.userId == ContactManager.SPECIAL_USER_ID ? 0 : user.userId);
        record.put("p", position);
        record.put("l", level);

        records.add(record);
    }

    private void clear() {
        records.clear();
    }

    private int size() {
        return records.size();
    }

    public List<UserRecord> parseRecords() {
        List<UserRecord> values = new ArrayList<UserRecord>();
        try {
            UserRecord record;
            // Any exception, such as a missing p, ends the scan; records accepted before it are
            // still returned.
            for (int i = 0; i < records.size(); i++) {
                JSONObject rec = records.getJSONObject(i);
                record = new UserRecord();
                record.userId = rec.getLong("u");
                record.position = rec.getInteger("p");
                // A missing l counts as 0, and only entries with a positive level are kept.
                record.level = rec.containsKey("l") ? rec.getInteger("l") : 0;
                if (record.level > 0) {
                    values.add(record);
                }
            }
        } catch (Exception e) {
        }

        return values;
    }

    public boolean containsUser(long userId) {
        try {
            for (int i = 0; i < records.size(); i++) {
                long id = records.getJSONObject(i).getLong("u");
                if (id == userId) {
                    return true;
                }
            }
        } catch (ClassCastException e) {
        }
        return false;
    }

    private String toJson() {
        return records.toJSONString();
    }

    public void loadJson(String json) {
        // Cleared first, so unparsable input or a null parse leaves the store empty; otherwise the
        // parsed array replaces it.
        this.records.clear();

        try {
            JSONArray obj = JSONArray.parseArray(json);
            if (obj == null)
                return;
            this.records = obj;
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }
}
