/*
 * Stores directed parent-to-child user links with a title, indexed both ways: childRelation maps a
 * parent id to its children, and parentRelation maps a child id to its parents. Each entry is a
 * RelationMap from the other user's id to the title. addRelation and removeRelation change both
 * indexes under the instance lock so they stay mirrored, and removal drops maps that become empty.
 * toJSONString and fromJSONString write and read both indexes as arrays of key/value entries.
 */
package com.beltatra.model;

import android.util.LongSparseArray;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONException;
import com.alibaba.fastjson.JSONObject;

import java.io.Serializable;

public final class RelationRegistry implements Serializable {
	private static final long serialVersionUID = 1L;
	private LongSparseArray<RelationMap> childRelation;
	private LongSparseArray<RelationMap> parentRelation;
	public RelationRegistry() {
		childRelation = new LongSparseArray<RelationMap>();
		parentRelation = new LongSparseArray<RelationMap>();
	}

	public final void clear() {
		synchronized (this) {
			childRelation.clear();
			parentRelation.clear();
		}
	}

	/**
	 * The same title is stored in both directions: parent 1 with child 2 titled T gives
	 * childRelation[1] = {2: T} and parentRelation[2] = {1: T}. Adding the pair again calls put on
	 * the existing maps.
	 */
	public final void addRelation(long parentUserId, long childUserId, String childTitle) {
		synchronized (this) {
			RelationMap oMap = childRelation.get(parentUserId);
			if (oMap == null) {
				oMap = new RelationMap();
				childRelation.put(parentUserId, oMap);
			}
			oMap.put(childUserId, childTitle);

			RelationMap oMap2 = parentRelation.get(childUserId);
			if (oMap2 == null) {
				oMap2 = new RelationMap();
				parentRelation.put(childUserId, oMap2);
			}
			oMap2.put(parentUserId, childTitle);
		}
	}

	public final void removeRelation(long parentUserId, long childUserId) {
		synchronized (this) {
			RelationMap oMap = childRelation.get(parentUserId);
			if (oMap != null) {
				oMap.remove(childUserId);

				// Dropping the emptied map means getChildRelations returns null, not an empty map,
				// once a parent's last child is removed.
				if (oMap.count() == 0) {
					childRelation.remove(parentUserId);
				}
			}

			RelationMap oMap2 = parentRelation.get(childUserId);
			if (oMap2 != null) {
				oMap2.remove(parentUserId);

				if (oMap2.count() == 0) {
					parentRelation.remove(childUserId);
				}
			}
		}
	}

	/**
	 * Returns the stored map itself, or null when the parent has none. The lock covers only the
	 * lookup, not the caller's later use of the map.
	 */
	public final RelationMap getChildRelations(long parentUserId) {
		synchronized (this) {
			return childRelation.get(parentUserId);
		}
	}

	public final RelationMap getParentRelations(long childUserId) {
		synchronized (this) {
			return parentRelation.get(childUserId);
		}
	}

	/**
	 * Output shape is {"childRelation":[{"key":id,"value":[...]}],"parentRelation":[...]}, with
	 * each value produced by RelationMap.toJSONArray. Returns "" if a JSONException is caught.
	 */
	public final synchronized String toJSONString() {
		String strJSON = "";
		JSONObject jObj = new JSONObject();

		try {

			JSONArray jArray = new JSONArray();
			for (int i = 0; i < childRelation.size(); i++) {
				JSONObject jObj2 = new JSONObject();
				jObj2.put("key", childRelation.keyAt(i));
				jObj2.put("value", childRelation.valueAt(i).toJSONArray());

				jArray.add(jObj2);
			}
			jObj.put("childRelation", jArray);

			JSONArray jArray2 = new JSONArray();
			for (int i = 0; i < parentRelation.size(); i++) {
				JSONObject jObj2 = new JSONObject();
				jObj2.put("key", parentRelation.keyAt(i));
				jObj2.put("value", parentRelation.valueAt(i).toJSONArray());

				jArray2.add(jObj2);
			}
			jObj.put("parentRelation", jArray2);

			strJSON = jObj.toString();
		} catch (JSONException e) {
			e.printStackTrace();
		}

		return strJSON;
	}

	/**
	 * Each index is read only when its key is present. If parsing yields null, the registry stays
	 * empty. A JSONException stops reading, and the entries already added are kept.
	 */
	public static RelationRegistry fromJSONString(String strJSON) {
		RelationRegistry obj = new RelationRegistry();

		try {

			JSONObject jObj = JSON.parseObject(strJSON);


			if (jObj != null) {
				if (jObj.containsKey("childRelation")) {
					JSONArray jArray = jObj.getJSONArray("childRelation");
					for (int i = 0; i < jArray.size(); i++) {
						JSONObject jSubObj = jArray.getJSONObject(i);
						obj.childRelation.put(jSubObj.getLong("key"), RelationMap.fromJSONArray(jSubObj.getJSONArray("value")));
					}
				}

				if (jObj.containsKey("parentRelation")) {
					JSONArray jArray2 = jObj.getJSONArray("parentRelation");
					for (int i = 0; i < jArray2.size(); i++) {
						JSONObject jSubObj = jArray2.getJSONObject(i);
						obj.parentRelation.put(jSubObj.getLong("key"), RelationMap.fromJSONArray(jSubObj.getJSONArray("value")));
					}
				}
			}

		} catch (JSONException e) {
			e.printStackTrace();
		}

		return obj;
	}
}
