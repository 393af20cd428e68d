/*
 * Tracks one duty string per user in each team, kept in two views: a map keyed by team and user,
 * and a per-user list of that user's duties across teams. addDuty and removeDuty update both views
 * under one lock so they stay in step, and getDuties joins a user's list into a comma-separated
 * string. toJSONString writes both views as nested JSON strings. fromJSONString rebuilds them and
 * accepts the user view either in sparse-array form or as a plain map keyed by user id.
 */
package com.beltatra.model;

import android.util.LongSparseArray;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONException;
import com.alibaba.fastjson.JSONObject;
import com.alibaba.fastjson.TypeReference;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public final class DutyRegistry implements Serializable {
	private static final long serialVersionUID = 1L;
	/**
	 * Private lock guarding both views.
	 */
	private final Object syncObject = new Object();
	private Map<String, String> duties = new HashMap<>();
	private LongSparseArray<List<String>> userDuties = new LongSparseArray<>();

	/**
	 * Composite key for the duty map, e.g. team 7 and user 42 give "7_42".
	 */
	private String getKey(long teamId, long userId) {
		return teamId + "_" + userId;
	}

	public final void clear() {
		synchronized (syncObject) {
			duties.clear();
			userDuties.clear();
		}
	}

	public final void addDuty(long teamId, long userId, String duty) {
		synchronized (syncObject) {
			// getDuty takes the same lock already held here, which is allowed because Java
			// monitors are reentrant. Setting an unchanged duty returns early, so the user's list
			// gains no extra copy.
			String dt = getDuty(teamId, userId);
			if ((dt != null) && dt.equals(duty))
				return;

			duties.put(getKey(teamId, userId), duty);
			List<String> lst;
			if (userDuties.indexOfKey(userId) >= 0) {
				lst = userDuties.get(userId);
			} else {
				lst = new ArrayList<String>();
				userDuties.put(userId, lst);
			}

			// Replaces the user's old duty for this team by removing one equal string before
			// appending the new one. Duties from different teams can be equal, and List.remove
			// drops only the first equal entry.
			if (dt != null) lst.remove(dt);
			lst.add(duty);
		}
	}

	public final void removeDuty(long teamId, long userId) {
		synchronized (syncObject) {
			if (duties.containsKey(getKey(teamId, userId))) {
				String dt = duties.get(getKey(teamId, userId));
				duties.remove(getKey(teamId, userId));

				List<String> lst;
				// A user with no list gets an empty one stored before the removal, so the lookup
				// below never works on null.
				if (userDuties.indexOfKey(userId) >= 0) {
					lst = userDuties.get(userId);
				} else {
					lst = new ArrayList<String>();
					userDuties.put(userId, lst);
				}

				lst.remove(dt);

			}
		}
	}

	public final String getDuty(long teamId, long userId) {
		synchronized (syncObject) {
			if (duties.containsKey(getKey(teamId, userId)))
				return duties.get(getKey(teamId, userId));
			return null;
		}
	}

	/**
	 * Joins the list without repeats. Wrapping both sides in commas makes contains match whole
	 * entries, so [a, ab, a] gives "a,ab", because "a" is not mistaken for part of "ab". Returns
	 * null when the user has no list and "" when the list is empty.
	 */
	public final String getDuties(long userId) {
		synchronized (syncObject) {
			if (userDuties != null && userDuties.indexOfKey(userId) >= 0) {
				String strDuties = "";
				for (String duty : userDuties.get(userId)) {
					if (!("," + strDuties + ",").contains("," + duty + ",")) {
						if (strDuties != "") strDuties += ",";
						strDuties += duty;
					}
				}
				return strDuties;

			}
			return null;
		}
	}

	/**
	 * Each view is serialized on its own and stored as a string value, so the result nests escaped
	 * JSON. The sparse array is first copied into a HashMap keyed by user id. Returns "" if a
	 * JSONException is caught.
	 */
	public final String toJSONString() {
		String strJSON = "";
		JSONObject jObj = new JSONObject();

		try {
			synchronized (syncObject) {
				jObj.put("duties", JSON.toJSONString(this.duties));
				Map<Long, List<String>> userMap = new HashMap<>();
				for (int i = 0; i < this.userDuties.size(); i++)
					userMap.put(this.userDuties.keyAt(i), this.userDuties.valueAt(i));
				jObj.put("userDuties", JSON.toJSONString(userMap));
			}
			strJSON = jObj.toString();
		} catch (JSONException e) {
			e.printStackTrace();
		}

		return strJSON;
	}

	/**
	 * If parsing yields null, the registry stays empty. A JSONException is printed and the fields
	 * read so far are kept.
	 */
	public static DutyRegistry fromJSONString(String strJSON) {
		DutyRegistry obj = new DutyRegistry();

		try {

			JSONObject jObj = JSON.parseObject(strJSON);
			if (jObj != null) {
				obj.duties = (jObj.containsKey("duties")) ? JSON
						.<Map<String, String>>parseObject(jObj.getString("duties"),
								new TypeReference<Map<String, String>>() {
								}) : obj.duties;


				try {
					// An empty result counts as a failed read and sends control to the map
					// fallback below. That fallback also covers a missing key, in which case the
					// user view stays empty.
					obj.userDuties = jObj.containsKey("userDuties") ? JSON.<LongSparseArray<List<String>>>parseObject(jObj.getString("userDuties"), new TypeReference<LongSparseArray<List<String>>>(){}) : obj.userDuties;
					if (obj.userDuties.size() == 0)
						throw new JSONException("userDuties not in sparse-array form");
				} catch (Exception e) {
					// fall back to reading the user duties as a plain map
					obj.userDuties = new LongSparseArray<List<String>>();
					Map<Long, List<String>> oMap = jObj.containsKey("userDuties") ? JSON.<Map<Long, List<String>>>parseObject(jObj.getString("userDuties"), new TypeReference<Map<Long, List<String>>>() {}) : null;
					if (oMap != null) {
						for (Long key: oMap.keySet()) {
							obj.userDuties.put(key, oMap.get(key));
						}
					}
				}
			}

		} catch (JSONException e) {
			e.printStackTrace();
		}

		return obj;
	}
}
