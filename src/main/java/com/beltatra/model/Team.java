/*
 * Holds one team's profile, member lists, per-member remarks and identities, an organisation-group
 * tree and cached alphabetical member sections. State is stored by round-tripping a flat JSON
 * object through toJSONString and fromJSONString; nested lists and objects sit inside it as
 * embedded JSON strings, and the sparse maps as arrays of key/value objects. lastInfoMD5 holds the
 * hash of the last string written or read, so a caller can compare it to tell whether anything
 * changed. Writes to TeamManager happen when letter sections are built, when the remark pinyin is
 * first computed (unless the save lock is held) and when the save lock is fully released. The
 * member-list fields are replaced under this object's monitor, while the group tree operations
 * lock on the root OrgGroup.
 */
package com.beltatra.model;

import android.content.Context;
import android.text.TextUtils;
import android.util.LongSparseArray;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONException;
import com.alibaba.fastjson.JSONObject;
import com.alibaba.fastjson.TypeReference;
import com.beltatra.app.IMClientApplication;
import com.beltatra.banbi.R;
import com.beltatra.session.ContactManager;
import com.beltatra.session.LoginInformation;
import com.beltatra.session.OnlineUserManager;
import com.beltatra.session.TeamManager;
import com.beltatra.util.PinyinUtils;
import com.beltatra.utils.HashUtils;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.Iterator;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;

public final class Team implements Serializable {
	public static final int MAX_DISCUSSION_MEMBERS = 100;
	private static final long serialVersionUID = 1;
	private long id;
	private long number;
	private long owner;
	private int maxMembers;
	private long schoolId;
	private String schoolName;
	private boolean certified;
	private String name;
	private String shortName;
	/**
	 * Changing this through setOrder also raises nameChanged.
	 */
	private double order;
	private TeamType type;
	/**
	 * The three version counters start at -1 in the constructor and are only replaced by setters
	 * or by fromJSONString.
	 */
	private long statusVersion;
	private long membersVersion;
	private long orgVersion;
	private String photo;
	private String remark;
	private long groupID;
	private String identity;
	/**
	 * Pinyin caches: setName clears namePinYin and setRemark clears remarkPinYin, so the next
	 * getter call recomputes them.
	 */
	private String namePinYin;
	private String remarkPinYin;
	private List<Long> memberList;
	private List<Long> managerList;
	private List<Long> gagList;
	/**
	 * Keyed by user id; remarksPinYin is filled by setTeamMembers from these remarks with
	 * PinyinUtils.toPinyinFull.
	 */
	private LongSparseArray<String> remarks;
	private LongSparseArray<String> remarksPinYin;
	private OrgGroup userGroup;
	/**
	 * Cache of member sections, rebuilt by getLetterSections(Context) when null or empty;
	 * fromJSONString sets it to null when the stored JSON has no entry for it.
	 */
	private List<LetterGroup> letterSections;
	private boolean nameChanged;
	/**
	 * Maps identity id to its display name; the ids inside each UserIdentities of memberIdentities
	 * are looked up here.
	 */
	private LongSparseArray<String> identities;
	private LongSparseArray<UserIdentities> memberIdentities;
	private DutyRegistry userTeamDuties;
	private RelationRegistry familyRelations;
	private PoiLocation location;
	private double position;
	private Date lastGetMembersTime;
	/**
	 * Nesting counter: while it is above zero, getRemarkPinYin does not save, and unLockSaveDB
	 * saves once it drops back to zero.
	 */
	private AtomicInteger lockSaveDB;// 原子锁
	private String lastInfoMD5;
	/**
	 * Section letter for members whose position is greater than zero, so they are kept apart from
	 * the A–Z and "#" sections.
	 */
	private static final String TOP_MOST_SECTION = "↑";

	/**
	 * A null background image is reported as an empty string.
	 */
	public final String getBGImage() {
		if (BGImage == null)
			return "";
		else
			return BGImage;
	}

	public final void setBGImage(String bGImage) {
		BGImage = bGImage;
	}

	/**
	 * Defaults to an empty string; it is not part of the JSON written by toJSONString.
	 */
	private String BGImage = "";

	public final double getPosition() {
		return position;
	}

	public final void setPosition(double position) {
		this.position = position;
	}

	public final double getOrder() {
		return order;
	}

	/**
	 * Setting the same value returns early, so only a real change raises nameChanged.
	 */
	public final void setOrder(double order) {
		if (this.order == order)
			return;
		this.order = order;
		this.nameChanged = true;
	}

	/**
	 * Each call must be paired with one unLockSaveDB; nested callers only stack the count.
	 */
	public final void lockSaveDB() {
		this.lockSaveDB.incrementAndGet();
	}

	public final boolean isLockSaveDB() {
		return this.lockSaveDB.get() > 0;
	}

	/**
	 * Example: two locks then one unlock leaves 1 and does not save; the second unlock reaches 0
	 * and saves. An extra unlock from 0 goes to -1, is clamped back to 0 and saves again.
	 */
	public final void unLockSaveDB() {
		if (this.lockSaveDB.decrementAndGet() <= 0) {
			this.lockSaveDB.set(0);
			TeamManager.getInstance().saveTeam(this);
		}
	}

	public final void setNamePinYin(String namePinyin) {
		this.namePinYin = namePinyin;
	}

	/**
	 * Each constant carries the integer code used in the stored JSON.
	 */
	public enum TeamType {
		TEAM(0), CLASS(1), GROUP(2), ORG(99), DISABLE(100);

		private int value = 0;

		private TeamType(int value) {
			this.value = value;
		}

		/**
		 * Unknown codes fall back to TEAM, so a stored type of 5 reads back as TEAM.
		 */
		public static TeamType valueOf(int value) {
			switch (value) {
			case 0:
				return TEAM;
			case 1:
				return CLASS;
			case 2:
				return GROUP;
			case 99:
				return ORG;
			case 100:
				return DISABLE;
			default:
				return TEAM;
			}
		}

		/**
		 * Only CLASS gets the class label; every other code, including the default branch, uses
		 * the team label.
		 */
		public final String toString(Context context) {
			switch (value) {
			case 0:
				return context.getString(R.string.address_book_group_team);
			case 1:
				return context.getString(R.string.address_book_group_class);
			case 2:
				return context.getString(R.string.address_book_group_team);
			case 99:
				return context.getString(R.string.address_book_group_team);
			case 100:
				return context.getString(R.string.address_book_group_team);
			default:
				return context.getString(R.string.address_book_group_team);
			}
		}

		public final int value() {
			return value;
		}
	}

	public final boolean isNameChanged() {
		return nameChanged;
	}

	public final void setNameChanged(boolean nameChanged) {
		this.nameChanged = nameChanged;
	}

	public final String getLastInfoMD5() {
		return lastInfoMD5;
	}

	public final void setLetterSections(List<LetterGroup> letterSections) {
		this.letterSections = letterSections;
	}

	/**
	 * Builds from memberList and the team's own remark pinyin only, with the other three maps
	 * passed as null, then saves so the cache persists. An empty result is rebuilt and saved again
	 * on every call.
	 */
	public final List<LetterGroup> getLetterSections(Context context) {
		if (letterSections == null || letterSections.size() == 0) {

			letterSections = Team.getLetterSections(context, memberList == null ? new ArrayList<Long>() : memberList,
					remarksPinYin, null, null, null);
			TeamManager.getInstance().saveTeam(this);
		}
		return letterSections;
	}

	/**
	 * Buckets members by the first letter of their sort key. A member id that appears more than
	 * once is counted once, and members the online user manager cannot load are dropped. Sections
	 * keep the order in which their first member was met, not alphabetical order; only the users
	 * inside each section are sorted.
	 */
	public static List<LetterGroup> getLetterSections(final Context context, List<Long> members,
			final LongSparseArray<String> remarksPinYin, final LongSparseArray<String> usersPinYin,
			final LongSparseArray<String> usersRemarksPinYin, final LongSparseArray<Double> userViewSort) {
		List<LetterGroup> sections = new ArrayList<LetterGroup>();
		LongSparseArray<Boolean> alreadyUsers = new LongSparseArray<Boolean>();
		LetterGroup section;

		Iterator<Long> user_iter = members.iterator();
		IMClientApplication application = (IMClientApplication) context.getApplicationContext();
		while (user_iter.hasNext()) {
			long userId = user_iter.next();
			// alreadyUsers is used only as a set of seen ids, so duplicates in members are
			// skipped.
			if (alreadyUsers.indexOfKey(userId) >= 0)
				continue;
			alreadyUsers.put(userId, null);

			// Primary key, in order of preference: the team remark pinyin, then the entry in
			// usersRemarksPinYin, then the contact's sort pinyin.
			String userPinYin;
			if (remarksPinYin != null && remarksPinYin.indexOfKey(userId) >= 0)
				userPinYin = remarksPinYin.get(userId);
			else if (usersRemarksPinYin != null && usersRemarksPinYin.indexOfKey(userId) >= 0)
				userPinYin = usersRemarksPinYin.get(userId);
			else {
				Contact user = IMClientApplication.getOnlineUserManager().loadUser(userId, false, true);
				if (user == null)
					continue;
				userPinYin = user.getSortPinyin();
			}

			// Secondary key, taken from usersPinYin or else from the contact's sort pinyin; it is
			// used only when the primary key is empty.
			String userRemarkPinYin;
			if (usersPinYin != null && usersPinYin.indexOfKey(userId) >= 0)
				userRemarkPinYin = usersPinYin.get(userId);
			else {
				Contact user = IMClientApplication.getOnlineUserManager().loadUser(userId, false, true);
				if (user == null)
					continue;
				userRemarkPinYin = user.getSortPinyin();
			}

			boolean top = false;
			double userPosition;
			// Taken from userViewSort when it has an entry for the user, otherwise from the
			// contact's position. Any value above zero puts the member in the top section.
			if (userViewSort != null && userViewSort.indexOfKey(userId) >= 0)
				userPosition = userViewSort.get(userId);
			else {
				Contact user = IMClientApplication.getOnlineUserManager().loadUser(userId, false, true);
				if (user == null)
					continue;
				userPosition = user.position;
			}

			if (userPosition > 0)
				top = true;

			String letter;
			if (top)
				letter = TOP_MOST_SECTION;
			else {
				// The first character of the key is uppercased and anything outside A–Z becomes
				// "#". For example, "zhang" gives "Z" and "3ab" gives "#"; both keys empty also
				// gives "#".
				if (userPinYin == null || userPinYin.length() == 0) {
					if (userRemarkPinYin == null || userRemarkPinYin.length() == 0)
						letter = "#";
					else
						letter = userRemarkPinYin.substring(0, 1).toUpperCase();
				} else
					letter = userPinYin.substring(0, 1).toUpperCase();
				if (letter.charAt(0) < 'A' || letter.charAt(0) > 'Z')
					letter = "#";
			}

			// Linear search by letter, so the list of sections never holds two entries with the
			// same letter.
			section = null;
			boolean find = false;
			for (int i = 0; i < sections.size(); i++) {
				section = sections.get(i);
				if (section.getLetter().equals(letter)) {
					find = true;
					break;
				}
			}
			if (!find) {
				section = new LetterGroup();
				section.setLetter(letter);
				sections.add(section);
			}

			if (!section.getUsers().contains(userId))
				section.getUsers().add(userId);
		}

		for (final LetterGroup iter : sections) {
			Collections.sort(iter.getUsers(), new Comparator<Long>() {
				public int compare(Long user1, Long user2) {
					// With userViewSort, a higher value sorts first and a missing entry counts as
					// 0. Without it, contact positions are compared only inside the top section.
					// Ties fall through to the name comparison below.
					if (userViewSort != null) {
						Double sort1;
						Double sort2;

						if (userViewSort.indexOfKey(user1) >= 0)
							sort1 = userViewSort.get(user1);
						else
							sort1 = 0D;
						if (userViewSort.indexOfKey(user2) >= 0)
							sort2 = userViewSort.get(user2);
						else
							sort2 = 0D;

						if (sort2 > sort1)
							return 1;
						else if (sort1 > sort2)
							return -1;
					} else if (iter.getLetter().equals(TOP_MOST_SECTION)) {
						Contact u1 = IMClientApplication.getOnlineUserManager().loadUser(user1, false, true);
						Contact u2 = IMClientApplication.getOnlineUserManager().loadUser(user2, false, true);

						if (u2.position > u1.position)
							return 1;
						else if (u1.position > u2.position)
							return -1;
					}

					String pinyin1;
					String pinyin2;

					// The name key comes from usersPinYin when that map is given, with a missing
					// entry becoming "#". Otherwise it is the contact's display name, with an
					// empty name becoming "#".
					if (usersPinYin != null) {
						if (usersPinYin.indexOfKey(user1) >= 0)
							pinyin1 = usersPinYin.get(user1);
						else
							pinyin1 = "#";
						if (usersPinYin.indexOfKey(user2) >= 0)
							pinyin2 = usersPinYin.get(user2);
						else
							pinyin2 = "#";
					} else {
						Contact u1 = IMClientApplication.getOnlineUserManager().loadUser(user1, false, true);
						Contact u2 = IMClientApplication.getOnlineUserManager().loadUser(user2, false, true);

						if (u1.getDisplayName() == null || u1.getDisplayName().length() == 0)
							pinyin1 = "#";
						else
							pinyin1 = u1.getDisplayName();
						if (u2.getDisplayName() == null || u2.getDisplayName().length() == 0)
							pinyin2 = "#";
						else
							pinyin2 = u2.getDisplayName();
					}
					// "#" is swapped for "_" before compareTo. '_' is code 95, after 'A'–'Z'
					// (65–90) but before 'a'–'z' (97–122), so a nameless member sorts after
					// uppercase names and before lowercase ones.
					if (pinyin1.equals("#"))
						pinyin1 = "_";
					if (pinyin2.equals("#"))
						pinyin2 = "_";
					return pinyin1.compareTo(pinyin2);
				}

				private int compareUsers(Long user1, Long user2) {
					if (userViewSort != null) {
						Double sort1;
						Double sort2;

						if (userViewSort.indexOfKey(user1) >= 0)
							sort1 = userViewSort.get(user1);
						else
							sort1 = 0D;
						if (userViewSort.indexOfKey(user2) >= 0)
							sort2 = userViewSort.get(user2);
						else
							sort2 = 0D;

						if (sort2 > sort1)
							return 1;
						else if (sort1 > sort2)
							return -1;
					} else if (iter.getLetter().equals(TOP_MOST_SECTION)) {
						Contact u1 = IMClientApplication.getOnlineUserManager().loadUser(user1, false, true);
						Contact u2 = IMClientApplication.getOnlineUserManager().loadUser(user2, false, true);

						if (u2.position > u1.position)
							return 1;
						else if (u1.position > u2.position)
							return -1;
					}

					String pinyin1;
					String pinyin2;

					if (usersPinYin != null) {
						if (usersPinYin.indexOfKey(user1) >= 0)
							pinyin1 = usersPinYin.get(user1);
						else
							pinyin1 = "#";
						if (usersPinYin.indexOfKey(user2) >= 0)
							pinyin2 = usersPinYin.get(user2);
						else
							pinyin2 = "#";
					} else {
						Contact u1 = IMClientApplication.getOnlineUserManager().loadUser(user1, false, true);
						Contact u2 = IMClientApplication.getOnlineUserManager().loadUser(user2, false, true);

						if (u1.getDisplayName() == null || u1.getDisplayName().length() == 0)
							pinyin1 = "#";
						else
							pinyin1 = u1.getDisplayName();
						if (u2.getDisplayName() == null || u2.getDisplayName().length() == 0)
							pinyin2 = "#";
						else
							pinyin2 = u2.getDisplayName();
					}
					if (pinyin1.equals("#"))
						pinyin1 = "_";
					if (pinyin2.equals("#"))
						pinyin2 = "_";
					return pinyin1.compareTo(pinyin2);
				}
			});
		}

		return sections;
	}

	/**
	 * id, name, shortName, both pinyin caches and BGImage are not written. Nested objects are
	 * stored as JSON strings, so fromJSONString parses them a second time.
	 */
	public final String toJSONString() {
		JSONObject json = new JSONObject();
		String rst = "";
		try {
			json.put("number", number);
			json.put("owner", owner);
			json.put("order", order);
			json.put("maxMembers", maxMembers);
			json.put("schoolId", schoolId);
			json.put("schoolName", schoolName);
			json.put("certified", certified);
			json.put("type", type.value());
			json.put("identity", identity);
			json.put("photo", photo);
			json.put("remark", remark);
			json.put("groupID", groupID);
			json.put("membersVersion", membersVersion);
			json.put("orgVersion", orgVersion);
			json.put("statusVersion", statusVersion);
			// A missing fetch time is written as 0.
			json.put("lastGetMembersTime", lastGetMembersTime == null ? 0 : lastGetMembersTime);
			json.put("position", position);
			json.put("location", JSON.toJSONString(location));
			json.put("memberList", JSON.toJSONString(memberList));
			json.put("managerList", JSON.toJSONString(managerList));
			json.put("gagList", JSON.toJSONString(gagList));
			// When the registries were never created, an empty JSON object string is written in
			// their place.
			json.put("familyRelations", familyRelations == null ? "{}" : familyRelations.toJSONString());
			json.put("userTeamDuties", userTeamDuties == null ? "{}" : userTeamDuties.toJSONString());
			json.put("userGroup", JSON.toJSONString(userGroup));
			json.put("letterSections", JSON.toJSONString(letterSections));
			// Sparse arrays become arrays of {key, value}; for memberIdentities, each value is
			// itself a JSON string.
			if (identities != null) {
				JSONArray array = new JSONArray();
				for (int i = 0; i < identities.size(); i++) {
					JSONObject obj = new JSONObject();
					obj.put("key", identities.keyAt(i));
					obj.put("value", identities.valueAt(i));
					array.add(obj);
				}
				json.put("identities", array);
			}
			if (memberIdentities != null) {
				JSONArray array = new JSONArray();
				for (int i = 0; i < memberIdentities.size(); i++) {
					JSONObject obj = new JSONObject();
					obj.put("key", memberIdentities.keyAt(i));
					obj.put("value", JSON.toJSONString(memberIdentities.valueAt(i)));
					array.add(obj);
				}
				json.put("memberIdentities", array);
			}
			if (remarks != null) {
				JSONArray array = new JSONArray();
				for (int i = 0; i < remarks.size(); i++) {
					JSONObject obj = new JSONObject();
					obj.put("key", remarks.keyAt(i));
					obj.put("value", remarks.valueAt(i));
					array.add(obj);
				}
				json.put("remarks", array);
			}
			if (remarksPinYin != null) {
				JSONArray array = new JSONArray();
				for (int i = 0; i < remarksPinYin.size(); i++) {
					JSONObject obj = new JSONObject();
					obj.put("key", remarksPinYin.keyAt(i));
					obj.put("value", remarksPinYin.valueAt(i));
					array.add(obj);
				}
				json.put("remarksPinYin", array);
			}
			rst = json.toString();
			// Records the hash of exactly what was produced. If a JSONException is thrown, an
			// empty string is returned and the previous hash is kept.
			this.lastInfoMD5 = HashUtils.md5(rst);
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return rst;
	}

	/**
	 * Merges into the current state: a missing key keeps the current value of a scalar or list
	 * field. The four sparse maps are replaced with new ones even when their key is absent, and
	 * letterSections becomes null when absent.
	 */
	public final void fromJSONString(String infos) {

		if (infos == null || infos.length() == 0)
			return;

		JSONObject json = null;
		try {
			json = JSON.parseObject(infos);
			if (json == null)
				return;

			number = json.containsKey("number") ? json.getLong("number") : number;
			owner = json.containsKey("owner") ? json.getLong("owner") : owner;
			order = json.containsKey("order") ? json.getDouble("order") : order;
			maxMembers = json.containsKey("maxMembers") ? json.getIntValue("maxMembers") : maxMembers;
			schoolId = json.containsKey("schoolId") ? json.getLong("schoolId") : schoolId;
			schoolName = json.containsKey("schoolName") ? json.getString("schoolName") : schoolName;
			certified = json.containsKey("certified") ? json.getBoolean("certified") : certified;
			// Decoded through valueOf(int), so an unknown code becomes TEAM.
			type = json.containsKey("type") ? TeamType.valueOf(json.getIntValue("type")) : type;
			identity = json.containsKey("identity") ? json.getString("identity") : identity;
			photo = json.containsKey("photo") ? json.getString("photo") : photo;
			remark = json.containsKey("remark") ? json.getString("remark") : remark;
			groupID = json.containsKey("groupID") ? json.getLong("groupID") : groupID;
			position = json.containsKey("position") ? json.getDouble("position") : position;

			location = json.containsKey("location") ? JSON.parseObject(json.getString("location"), PoiLocation.class)
					: location;
			memberList = json.containsKey("memberList") ? JSON.parseObject(json.getString("memberList"),
					new TypeReference<List<Long>>() {
					}) : memberList;
			managerList = json.containsKey("managerList") ? JSON.parseObject(json.getString("managerList"),
					new TypeReference<List<Long>>() {
			}) : managerList;
			gagList = json.containsKey("gagList") ? JSON.parseObject(json.getString("gagList"),
					new TypeReference<List<Long>>() {
					}) : gagList;

			familyRelations = json.containsKey("familyRelations") ? RelationRegistry.fromJSONString(json
					.getString("familyRelations")) : familyRelations;
			userTeamDuties = json.containsKey("userTeamDuties") ? DutyRegistry.fromJSONString(json
					.getString("userTeamDuties")) : userTeamDuties;

			// Each map is parsed in its own try block, so a malformed entry stops only that map;
			// entries read before it stay, and the other maps still load.
			try {
				identities = new LongSparseArray<String>();
				if (json.containsKey("identities")) {
					JSONArray array = json.getJSONArray("identities");
					for (int i = 0; i < array.size(); i++) {
						JSONObject obj = array.getJSONObject(i);
						long k = obj.getLong("key");
						String v = obj.getString("value");
						identities.put(k, v);
					}
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
			try {
				memberIdentities = new LongSparseArray<UserIdentities>();
				if (json.containsKey("memberIdentities")) {
					JSONArray array = json.getJSONArray("memberIdentities");
					for (int i = 0; i < array.size(); i++) {
						JSONObject obj = array.getJSONObject(i);
						long k = obj.getLong("key");
						UserIdentities v = JSON.parseObject(obj.getString("value"),
								new TypeReference<UserIdentities>() {
								});
						memberIdentities.put(k, v);
					}
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
			try {
				remarks = new LongSparseArray<String>();
				if (json.containsKey("remarks")) {
					JSONArray array = json.getJSONArray("remarks");
					for (int i = 0; i < array.size(); i++) {
						JSONObject obj = array.getJSONObject(i);
						long k = obj.getLong("key");
						String v = obj.getString("value");
						remarks.put(k, v);
					}
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
			try {
				remarksPinYin = new LongSparseArray<String>();
				if (json.containsKey("remarksPinYin")) {
					JSONArray array = json.getJSONArray("remarksPinYin");
					for (int i = 0; i < array.size(); i++) {
						JSONObject obj = array.getJSONObject(i);
						long k = obj.getLong("key");
						String v = obj.getString("value");
						remarksPinYin.put(k, v);
					}
				}
			} catch (Exception e) {
				e.printStackTrace();
			}

			userGroup = json.containsKey("userGroup") ? JSON.parseObject(json.getString("userGroup"), OrgGroup.class)
					: userGroup;
			// Stamps the current id into every group of the tree, so id should be set before this
			// method runs.
			setUserGroupTeamId(userGroup);
			letterSections = json.containsKey("letterSections") ? JSON.parseObject(json.getString("letterSections"),
					new TypeReference<List<LetterGroup>>() {
					}) : null;

			// Read with fastjson's date conversion; the stored value is 0 when no time was
			// written.
			lastGetMembersTime = json.containsKey("lastGetMembersTime") ? json.getDate("lastGetMembersTime")
					: lastGetMembersTime;
			membersVersion = json.containsKey("membersVersion") ? json.getLong("membersVersion") : membersVersion;
			orgVersion = json.containsKey("orgVersion") ? json.getLong("orgVersion") : orgVersion;
			statusVersion = json.containsKey("statusVersion") ? json.getLong("statusVersion") : statusVersion;
			// The hash is of the input text as given, so it matches toJSONString output only when
			// the text is byte-for-byte the same.
			this.lastInfoMD5 = HashUtils.md5(infos);
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}

	/**
	 * Recurses depth-first through every subgroup of the given tree.
	 */
	private void setUserGroupTeamId(OrgGroup group) {
		if (group == null)
			return;
		group.setTeamId(this.getId());
		for (OrgGroup sub : group.getGroups())
			setUserGroupTeamId(sub);
	}

	/**
	 * New teams default to GROUP, with version counters at -1, an empty hash and no fetch time.
	 */
	public Team() {
		type = TeamType.GROUP;
		lockSaveDB = new AtomicInteger();
		membersVersion = -1;
		orgVersion = -1;
		statusVersion = -1;
		lastGetMembersTime = null;
		this.lastInfoMD5 = "";
		nameChanged = false;
	}

	/**
	 * True when this team's id is listed under the contact manager's unjoined-team root.
	 */
	public final boolean isDiscussion() {
		return ContactManager.getInstance().getUnjoinedTeamRoot().getTeams().contains(this.getId());
	}

	/**
	 * Created on first access, so callers never receive null from this getter.
	 */
	public final RelationRegistry getFamilyRelations() {
		if (familyRelations == null)
			familyRelations = new RelationRegistry();
		return familyRelations;
	}

	public final DutyRegistry getUserTeamDuties() {
		if (userTeamDuties == null)
			userTeamDuties = new DutyRegistry();
		return userTeamDuties;
	}

	public final LongSparseArray<String> getIdentities() {
		return identities;
	}

	public final LongSparseArray<UserIdentities> getMemberIdentities() {
		return memberIdentities;
	}

	/**
	 * Returns null both for unknown users and for users mapped to null.
	 */
	public final UserIdentities getMemberIdentity(long userId) {
		if (memberIdentities == null || memberIdentities.indexOfKey(userId) < 0)
			return null;
		else
			return memberIdentities.get(userId);
	}

	/**
	 * Joins the names of the member's identities with commas, skipping ids that have no name.
	 * Example: identities {1:"A", 2:"B"} and member ids [2, 3, 1] give "B,A". The comma test
	 * relies on frt still being the original empty literal before the first append.
	 */
	public final String getMemberIdentitiesName(long userId) {
		String frt = "";
		if (memberIdentities == null || memberIdentities.indexOfKey(userId) < 0)
			return "";
		else {
			UserIdentities ui = memberIdentities.get(userId);
			if (ui == null)
				return "";
			for (int i = 0; i < ui.getIdentities().size(); i++) {
				Long id = (long) ui.getIdentities().get(i);
				if (getIdentities().indexOfKey(id) >= 0) {
					if (frt != "")
						frt += ",";
					frt += getIdentities().get(id);
				}
			}
			return frt;
		}
	}

	/**
	 * Each check short-circuits, so a null map, a missing user or a null entry all give false.
	 */
	public final boolean memberContainsIdentity(long userId, int identityty_id) {
		return memberIdentities != null && memberIdentities.indexOfKey(userId) >= 0 && memberIdentities.get(userId) != null
				&& memberIdentities.get(userId).containsIdentity(identityty_id);
	}

	/**
	 * remarks must be non-null; its pinyin is computed before taking the lock, so the lock covers
	 * only the swap of references. The given lists and maps are stored as they are, so later
	 * changes to them by the caller show through.
	 */
	public final void setTeamMembers(ArrayList<Long> memberList, ArrayList<Long> managerList, ArrayList<Long> gagList,
			LongSparseArray<String> remarks, LongSparseArray<String> identities,
			LongSparseArray<UserIdentities> memberIdentities) {
		LongSparseArray<String> pinyins = new LongSparseArray<String>();
		long key;
		for (int i = 0; i < remarks.size(); i++) {
			key = remarks.keyAt(i);
			String p = PinyinUtils.toPinyinFull(remarks.get(key));
			pinyins.put(key, p);
		}
		synchronized (this) {
			this.memberList = memberList;
			this.managerList = managerList;
			this.gagList = gagList;
			this.remarks = remarks;
			this.remarksPinYin = pinyins;
			this.identities = identities;
			this.memberIdentities = memberIdentities;
		}
	}

	/**
	 * Resets client-side state for every member that can be loaded; members that cannot be loaded
	 * are skipped.
	 */
	public final void clearUserState() {
		if (memberList == null)
			return;
		for (long key : memberList) {
			Contact u = OnlineUserManager.getInstance().loadUser(key, true, true);
			if (u != null)
				u.resetClientStates();
		}
	}

	/**
	 * Creates an empty root on first access; the group methods below lock on this root object.
	 */
	public final OrgGroup getUserGroup() {
		synchronized (this) {
			if (userGroup == null)
				userGroup = new OrgGroup();
			return userGroup;
		}
	}

	/**
	 * Team ids are stamped into the new tree before it becomes visible to the synchronized
	 * getters.
	 */
	public final void setUserGroup(OrgGroup root) {
		synchronized (this) {
			setUserGroupTeamId(root);
			userGroup = root;
		}
	}

	/**
	 * Depth-first search. It returns right after removing the first match, so the list being
	 * iterated is not used again after the change. The root itself is never a candidate for
	 * removal.
	 */
	private OrgGroup removeAndGetGroup(OrgGroup root, long groupID) {
		for (OrgGroup sub : root.getGroups()) {
			if (sub.getId() == groupID) {
				root.getGroups().remove(sub);
				return sub;
			} else {
				OrgGroup rst = removeAndGetGroup(sub, groupID);
				if (rst != null)
					return rst;
			}
		}
		return null;
	}

	/**
	 * Locks the root group, not this Team. moveGrp is removed by id wherever it sits, then
	 * appended to toGrp; if it was not in the tree, it is only appended.
	 */
	public final void moveGroup(OrgGroup moveGrp, OrgGroup toGrp) {
		synchronized (this.getUserGroup()) {
			removeAndGetGroup(userGroup, moveGrp.getId());
			toGrp.addGroup(moveGrp);
		}
	}

	public final void removeGroup(OrgGroup removeGrp) {
		synchronized (this.getUserGroup()) {
			removeAndGetGroup(userGroup, removeGrp.getId());
		}
	}

	/**
	 * Returns null both for the root itself and for an id not found in the tree.
	 */
	public final OrgGroup getParentGroup(long groupID) {
		synchronized (this.getUserGroup()) {
			if (userGroup.getId() == groupID)
				return null;
			return getParentGroup(userGroup, groupID);
		}
	}

	private OrgGroup getParentGroup(OrgGroup root, long groupID) {
		for (OrgGroup sub : root.getGroups()) {
			if (sub.getId() == groupID)
				return root;
			else {
				OrgGroup rst = getParentGroup(sub, groupID);
				if (rst != null)
					return rst;
			}
		}
		return null;
	}

	/**
	 * Checks the root and its direct children here, then leaves deeper levels to
	 * OrgGroup.getGroup.
	 */
	public final OrgGroup getGroup(long groupID) {
		synchronized (this.getUserGroup()) {
			if (userGroup.getId() == groupID)
				return userGroup;
			for (OrgGroup sub : userGroup.getGroups()) {
				if (sub.getId() == groupID)
					return sub;
				else {
					OrgGroup rst = sub.getGroup(groupID);
					if (rst != null)
						return rst;
				}
			}
			return null;
		}
	}

	public final LongSparseArray<String> getRemarksPinYin() {
		return remarksPinYin;
	}

	/**
	 * Returns the live list, created empty if missing; changes made through it change the team.
	 */
	public final List<Long> getMemberList() {
		synchronized (this) {
			if (memberList == null)
				memberList = new ArrayList<Long>();
			return memberList;
		}
	}

	public final List<Long> getManagerList() {
		synchronized (this) {
			if (managerList == null)
				managerList = new ArrayList<Long>();
			return managerList;
		}
	}

	/**
	 * Unlike the member and manager getters, this can return null.
	 */
	public final List<Long> getGagList() {
		synchronized (this) {
			return gagList;
		}
	}

	public final LongSparseArray<String> getRemarks() {
		synchronized (this) {
			return remarks;
		}
	}

	public final Date getLastGetMembersTime() {
		return lastGetMembersTime;
	}

	public final void setLastGetMembersTime(Date lastGetMembersTime) {
		this.lastGetMembersTime = lastGetMembersTime;
	}

	public final long getStatusVersion() {
		return statusVersion;
	}

	public final void setStatusVersion(long statusVersion) {
		this.statusVersion = statusVersion;
	}

	public final long getMembersVersion() {
		return membersVersion;
	}

	public final void setMembersVersion(long membersProperty) {
		this.membersVersion = membersProperty;
	}

	public final long getOrgVersion() {
		return orgVersion;
	}

	public final void setOrgVersion(long orgVersion) {
		this.orgVersion = orgVersion;
	}

	public final long getSchoolId() {
		return schoolId;
	}

	public final void setSchoolId(long schoolId) {
		this.schoolId = schoolId;
	}

	/**
	 * Stores the empty-string fallback, so the field is not null after the first call.
	 */
	public final String getSchoolName() {
		if (schoolName == null)
			schoolName = "";
		return schoolName;
	}

	public final void setSchoolName(String schoolName) {
		this.schoolName = schoolName;
	}

	public final boolean isCertified() {
		return certified;
	}

	public final void setCertified(boolean certified) {
		this.certified = certified;
	}

	public final TeamType getType() {
		return type;
	}

	public final void setType(TeamType type) {
		this.type = type;
	}

	public final String getIdentity() {
		return identity;
	}

	public final void setIdentity(String identity) {
		this.identity = identity;
	}

	public final PoiLocation getLocation() {
		return location;
	}

	public final void setLocation(PoiLocation location) {
		this.location = location;
	}

	/**
	 * Caches the first two pinyin variants joined together. If conversion gives null, "" is
	 * returned and the next call tries again. No save is triggered here.
	 */
	public final String getNamePinYin() {
		if (namePinYin == null || namePinYin.length() == 0) {
			String[] pins = PinyinUtils.toPinyinVariants(name);
			if (pins != null)
				namePinYin = pins[0] + pins[1];
		}
		return namePinYin == null ? "" : namePinYin;
	}

	/**
	 * Same caching as the name pinyin, but a fresh value is saved unless the save lock is held.
	 * Returns null when no pinyin could be made.
	 */
	public final String getRemarkPinYin() {
		if (remarkPinYin == null || remarkPinYin.length() == 0) {
			String[] pins = PinyinUtils.toPinyinVariants(remark);
			if (pins != null) {
				remarkPinYin = pins[0] + pins[1];
				if (this.lockSaveDB.get() <= 0)
					TeamManager.getInstance().saveTeam(this);
			}
		}
		return remarkPinYin;
	}

	public final long getId() {
		return id;
	}

	public final void setId(long id) {
		this.id = id;
	}

	public final long getNumber() {
		return number;
	}

	public final void setNumber(long number) {
		this.number = number;
	}

	public final long getOwner() {
		return owner;
	}

	public final void setOwner(long owner) {
		this.owner = owner;
	}

	public final int getMaxMembers() {
		return maxMembers;
	}

	public final void setMaxMembers(int maxMembers) {
		this.maxMembers = maxMembers;
	}

	public final String getName() {
		return name == null ? "" : name;
	}

	/**
	 * A null current name counts as a change; setting an equal name leaves both the pinyin cache
	 * and nameChanged untouched.
	 */
	public final void setName(String name) {
		if (this.name == null || !this.name.equals(name)) {
			this.name = name;
			this.namePinYin = null;
			this.nameChanged = true;
		}
	}

	/**
	 * An empty short name falls back to the full name, which itself falls back to "".
	 */
	public final String getShortName() {
		return TextUtils.isEmpty(shortName) ? this.getName() : shortName;
	}

	public final void setShortName(String shortName) {
		if (this.shortName == null || !this.shortName.equals(shortName)) {
			this.shortName = shortName;
			this.nameChanged = true;
		}
	}

	public final String getPhoto() {
		return photo;
	}

	public final void setPhoto(String photo) {
		this.photo = photo;
	}

	public final String getRemark() {
		return remark;
	}

	/**
	 * Only clears the pinyin cache; a new remark does not raise nameChanged.
	 */
	public final void setRemark(String remark) {
		if (this.remark == null || !this.remark.equals(remark)) {
			this.remark = remark;
			this.remarkPinYin = null;
		}
	}

	public final long getGroupID() {
		return groupID;
	}

	public final void setGroupID(long groupID) {
		this.groupID = groupID;
	}

	/**
	 * Example: id 42 and photo "a.jpg" give the path "teams/42/photos/a.jpg", which buildPhotoUrl
	 * turns into the full address. No photo gives "".
	 */
	public final String getPhotoURL() {

		if (this.photo == null || this.photo.length() == 0)
			return "";
		StringBuilder builder = new StringBuilder();
		builder.append("teams").append("/").append(this.getId()).append("/photos").append("/").append(this.photo);
		String path = builder.toString();
		return LoginInformation.getInstance().buildPhotoUrl(path);
	}
}
