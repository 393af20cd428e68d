/*
 * Maps long keys to strings in an Android LongSparseArray, which keeps its keys sorted, so
 * index-based access walks them in ascending key order. toJSONArray and fromJSONArray convert to
 * and from an array of objects holding key and value.
 */
package com.beltatra.model;

import android.util.LongSparseArray;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.io.Serializable;

public final class RelationMap implements Serializable {
    private static final long serialVersionUID = 1L;

    LongSparseArray<String> relations = new LongSparseArray<String>();

    /**
     * Putting an existing key replaces its value; a null key fails when it is unboxed.
     */
    public void put(Long key, String value) {
        this.relations.put(key, value);
    }

    public void remove(long key) {
        this.relations.remove(key);
    }

    public int count() {
        return this.relations.size();
    }

    /**
     * index must lie in 0..count()-1; for example, with keys 9 and 3 stored, index 0 gives 3.
     */
    public Long getKeyByIndex(int index) {
        return this.relations.keyAt(index);
    }

    /**
     * Returns null for a key that is not present.
     */
    public String getRelation(Long key) {
        return this.relations.get(key);
    }

    public boolean contains(Long key) {
        return this.relations.indexOfKey(key) >= 0;
    }

    public JSONArray toJSONArray() {
        JSONArray jsonArray = new JSONArray();
        for (int i = 0; i < this.relations.size(); i++) {
            JSONObject jsonObj = new JSONObject();
            jsonObj.put("key", this.relations.keyAt(i));
            jsonObj.put("value", this.relations.valueAt(i));
            jsonArray.add(jsonObj);
        }
        return jsonArray;
    }

    /**
     * Each element must carry a key; when a key repeats, the later element's value overwrites the
     * earlier one.
     */
    public static RelationMap fromJSONArray(JSONArray value) {
        RelationMap map = new RelationMap();
        for (int i = 0; i < value.size(); i++) {
            JSONObject jsonObj = value.getJSONObject(i);
            map.relations.put(jsonObj.getLong("key"), jsonObj.getString("value"));
        }
        return map;
    }
}
