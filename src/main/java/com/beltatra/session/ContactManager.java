/*
 * Holds the signed-in user's contact lists (default friends, custom groups, blacklist, starred,
 * strangers and the device pseudo-contact), organisation trees and team lists in one shared
 * instance, and refreshes each of them from server endpoints queued through ApiHelper. Each fetch
 * sends or compares a per-list version token, builds replacement groups in temporaries, swaps them
 * into the fields and then notifies the single ContactListener. When the server reports an
 * unchanged version with no payload, JSON cached in SharedPreferences is reused instead.
 * refreshIfChanged starts only the fetches whose server version differs from the held one. The
 * StateStore methods serialise everything to private files plus preference keys and restore it,
 * and the context field must hold a Context before preferences, sorting or getDevices are used.
 */
package com.beltatra.session;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.SystemClock;
import android.preference.PreferenceManager;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONException;
import com.alibaba.fastjson.JSONObject;
import com.beltatra.banbi.R;
import com.beltatra.data.MessageStore;
import com.beltatra.data.UserCache;
import com.beltatra.model.AppConfig;
import com.beltatra.model.Contact;
import com.beltatra.model.Message2;
import com.beltatra.model.Message2.ChatKind;
import com.beltatra.model.Message2.MessageType;
import com.beltatra.model.OrgGroup;
import com.beltatra.model.OrgNode;
import com.beltatra.model.Team;
import com.beltatra.model.TeamGroup;
import com.beltatra.model.UserIdentities;
import com.beltatra.utils.DebugLog;
import com.beltatra.utils.HashUtils;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;

/**
 * Singleton created eagerly in INSTANCE; all fetch methods mutate its fields from ApiHelper
 * callbacks, and save, load and isReady implement the StateStore contract over the same fields.
 */
public final class ContactManager implements StateStore
{
	// Contacts
	public static long DEVICE_GROUP_ID = -1;
	/**
	 * applyDefaultIds gives these negative ids to the devices and default friends groups;
	 * fetchFriends assigns a user to a custom group only when its groupId is above zero, so a
	 * negative id never selects a server group.
	 */
	public static long FRIEND_GROUP_ID = -2;
	
	/**
	 * Id of the local-device pseudo-contact: getDevices creates it, isFriend always counts it as a
	 * friend, and fetchStatus resets its client states along with the friends.
	 */
	public static long MY_DEVICE_USER_ID = -100;
	public static long SPECIAL_USER_ID = -101;

	// State
	private static final String STATE_VERSION = "Contacts_Version.bin";
	/**
	 * Suffix that backupFile appends when renaming a state file, and that load tries as the second
	 * source for each file.
	 */
	private static final String STATE_FILE_BACKUP = ".backup";
	/**
	 * These file names are never used bare for writing; getStateKey prefixes them per server and
	 * user, and only the last load fallback uses "<userId>_" plus the name.
	 */
	private static final String STATE_FRIEND_FILENAME = "friends.bin";
	private static final String STATE_STRUCTURE_FILENAME = "structure.bin";
	private static final String STATE_TEAM_FILENAME = "teams.bin";
	/**
	 * Keys written into the preferences handed to save and load, which are separate from the
	 * class- and user-prefixed keys used by loadPreference and savePreference.
	 */
	private static final String STATE_GROUP_VERSION = "Friends_GroupVersion";
	private static final String STATE_FRIEND_VERSION = "Friends_FriendVersion";
	private static final String STATE_BLACKLIST_VERSION = "Friends_BlacklistVersion";
	private static final String STATE_BRANCH_VERSION = "Company_BranchVersion";
	private static final String STATE_BRANCH_INFO_VERSION = "Company_BranchInfoVersion";
	private static final String STATE_TEAM_VERSION = "Team_Version";
	private static final String STATE_STATUS_VERSION = "Status_Version";
	private static final String STATE_TEAM_STATUS_VERSION = "Team_Status_Version";
	private static final String STATE_REMARK_VERSION = "Remarks_Version";
	private static final String STATE_STRUCTURE_VERSION = "structure_version";
	private static final String STATE_RELEVANCIES_VERSION = "relevancies_version";
	/**
	 * Counts stored by save so that load can tell whether the restored lists still match what was
	 * saved and discard the matching version token if not.
	 */
	private static final String STATE_DEFAULT_GROUP_COUNT = "Group_Count";
	private static final String STATE_CUSTOM_GROUP_COUNT = "CustomGroup_Count";
	private static final String STATE_STRUCTURE_COUNT = "Structure_Count";

    /**
     * Returns the instance built at class load; there is no lazy creation and no reset of the
     * instance itself.
     */
    public static ContactManager getInstance() {
        return INSTANCE;
    }

    private static ContactManager INSTANCE = new ContactManager();

	/**
	 * Used for string resources, sorting and default SharedPreferences; getDevices and both
	 * preference helpers dereference it, so it must be set first.
	 */
	public Context context;
	/**
	 * Single observer; every notification site checks it for null, so leaving it unset only
	 * silences callbacks.
	 */
	public ContactListener listener;
	/**
	 * Read from STATE_VERSION in load; a value below INITIAL_VERSION (0 when the key is absent)
	 * makes load reset all version tokens and report failure.
	 */
	private long contactsVersion;
	public static long INITIAL_VERSION = 1;
	
	/**
	 * String tokens sent back to /api/Friendships/GetFriends; an empty string is what fetchFriends
	 * and load use to mean "no trusted cache".
	 */
	String groupVersion = "";
	String friendVersion = "";
	private String blacklistVersion = "";
	/**
	 * Only saved, restored and reset here; no fetch reads or updates the two branch versions.
	 */
	private long branchVersion = -1;
	private long branchInfoVersion = -1;
	/**
	 * Numeric tokens where -1 marks "no trusted cache"; refreshIfChanged compares each of them
	 * with the value the server reports.
	 */
	long teamVersion = -1;
	long statusVersion = -1;
	long teamStatusVersion = -1;
	/**
	 * Unlike the other numeric tokens these start at the field default 0 until load or a reset
	 * sets them to -1.
	 */
	long structureVersion;
	long relevancysVersion;
	long remarksVersion;

	/**
	 * strangers collects users fetched by id that appear in no other list; fetchFriends replaces
	 * it with an empty group on every successful refresh.
	 */
	private OrgGroup strangers, devices;
	public OrgGroup friends, blacklist, starred;
	public ArrayList<OrgGroup> customGroups;
	/**
	 * Scratch tree shared by the structure, bloc and relevancy fetches while they parse; each
	 * assigns it, publishes it into its own field in a finally block, then sets it back to null.
	 */
	OrgNode pendingStructure;
	OrgNode structure;
	/**
	 * Bloc and relevancy trees are the two inputs that getRootGroup merges; both start empty so
	 * hasTeams and getRootGroup work before any fetch.
	 */
	OrgNode blocStructure = new OrgNode();
	private OrgNode relevancyStructure = new OrgNode();

	/**
	 * Non-null only while fetchOrgStructure is parsing; parseTeam adds each OpenChat team here and
	 * the result is published as joinTeams.
	 */
	private TeamGroup pendingJoinTeams;

	/**
	 * Saved to and restored from the structure file and cleared by isReady.
	 */
	private List<Long> structureIds;
	/**
	 * Lazily built merge of blocStructure and relevancyStructure; every fetch or load that
	 * replaces either tree sets it to null so the next getRootGroup rebuilds it.
	 */
	protected OrgGroup rootGroup = null;

	public TeamGroup unjoinedTeams;
	public ArrayList<TeamGroup> teamGroups;
	/**
	 * Teams whose member lists look out of date; parseTeam flushes them in batches of 30 and
	 * fetchOrgStructure flushes the remainder after parsing.
	 */
	private ArrayList<Team> pendingTeamUpdates = new ArrayList<Team>();
	public TeamGroup joinedTeams;
	public TeamGroup joinTeams;
	
	/**
	 * Merges the children of an OrgNode tree into an OrgGroup tree by id: a child group with the
	 * same id is reused and overwritten, otherwise a new one is appended, and recursion continues
	 * one level deeper. Calling it twice on the same root therefore merges nodes that share an id
	 * instead of duplicating them.
	 */
	private void fillGroupTree(OrgNode tree, OrgGroup group, long parentOrder, int level) {
		ArrayList<Long> ids = new ArrayList<Long>();
		for(int i=0;i<tree.getGroups().size();i++)
		{
			OrgNode node = tree.getGroups().get(i);
			// A hidden node is skipped together with its whole subtree, since the recursion below
			// is never reached for it.
			if(node.isHideAllOrgs())
				continue;

			OrgGroup g = null;
			// Linear search among existing children; an id seen in an earlier call or earlier
			// sibling is matched here.
			for(int j=0;j<group.getGroups().size();j++) {
				if(group.getGroups().get(j).getId() == node.getId()) {
					g = group.getGroups().get(j);
					break;
				}
			}
			if(g == null) {
				g = new OrgGroup();
				group.addGroup(g);
			}
			g.setUserCount(node.getUserCount());
			g.setOrder(node.getOrder());
			g.setName(node.getName());
			g.setId(node.getId());
			g.setLevel(level);
			g.setTeamId(node.getTeamId());
			g.setTeamVer(node.getTeamVer());
			ids.add(g.getId());
			// At the top call parentOrder is -1, so each top-level child passes its own index;
			// deeper calls pass the inherited value unchanged.
			fillGroupTree(node, g, parentOrder == -1 ? (long) i : parentOrder, level + 1);
		}
	}
	/**
	 * Builds the merged tree only once per invalidation: bloc nodes are filled first, then
	 * relevancy nodes, so a relevancy node with the same id as a bloc node overwrites its name,
	 * count, order and team fields. Top-level groups get level 1.
	 */
	public final OrgGroup getRootGroup()
	{
		if(rootGroup == null)
		{
			rootGroup = new OrgGroup();
			rootGroup.setName("");
			fillGroupTree(blocStructure, rootGroup, -1, 1);
			fillGroupTree(relevancyStructure, rootGroup, -1, 1);
		}
		return rootGroup;
	}

	private long getTeamVersion() { return teamVersion; }
	private void resetTeamVersion() { teamVersion = -1; }
	private long getBranchVersion() { return branchVersion; }
	private String getGroupVersion() { return groupVersion; }
	private long getStructureVersion() { return structureVersion; }
	
	private TeamGroup getJoinTeams() { return joinTeams; }

	private ContactManager() {
		strangers = new OrgGroup();
		devices = new OrgGroup();
		friends = new OrgGroup();
		blacklist = new OrgGroup();
		starred = new OrgGroup();
		customGroups = new ArrayList<OrgGroup>();

		structure = new OrgNode();
		structureIds = new ArrayList<Long>();
		
		joinedTeams = new TeamGroup();
		unjoinedTeams = new TeamGroup();
		teamGroups = new ArrayList<TeamGroup>();
		joinTeams = new TeamGroup();
	}

	private void setContext(Context context) {
		this.context = context;
	}

	private static OnlineUserManager getUserStore() {
        return OnlineUserManager.getInstance();
    }
	/**
	 * True when either tree reports at least one team, e.g. 0 bloc teams plus 2 relevancy teams
	 * gives true.
	 */
	public final boolean hasTeams() {
		return (blocStructure.getTeamCount() + relevancyStructure.getTeamCount()) > 0;
	}

	/**
	 * Null gives false and the device pseudo-contact gives true; otherwise the default friends
	 * group is checked, then each custom group in turn, and the loop returns false once the
	 * iterator is exhausted.
	 */
	public final boolean isFriend(Contact user)
	{
		if(user == null) return false;
		if(user.userId == ContactManager.MY_DEVICE_USER_ID)
			return true;
		if(friends.getUsers().contains(user.userId))
			return true;
		Iterator<OrgGroup> iterator = customGroups.iterator();
		do {
			if(!iterator.hasNext()) 
				return false;
			OrgGroup group = iterator.next();
			if(group.getUsers().contains(user.userId)) 
				return true;
		} while(true);
	}

	/**
	 * Dereferences user directly, so a null contact throws NullPointerException, unlike isFriend.
	 */
	public final boolean isStarred(Contact user)
	{
		return starred.getUsers().contains(user.userId);
	}

	public final boolean isBlacklisted(Contact user)
	{
		return blacklist.getUsers().contains(user.userId);
	}

	/**
	 * The id is forced to 0 on every call, mirroring fetchJoinTeams where only id -1 routes to the
	 * unjoined group.
	 */
	public final TeamGroup getJoinedTeamRoot()
	{
		joinedTeams.setId(0);
		return joinedTeams;
	}

	/**
	 * Forces -1, the group id that fetchJoinTeams uses to select the unjoined list.
	 */
	public final TeamGroup getUnjoinedTeamRoot()
	{
		unjoinedTeams.setId(-1);
		return unjoinedTeams;
	}

	private ArrayList<TeamGroup> getTeamGroups()
	{
		return teamGroups;
	}

	private OrgGroup getFriends()
	{
		return friends;
	}

	/**
	 * Recreates the device pseudo-contact whenever the group is empty: the contact is loaded or
	 * created through OnlineUserManager, given the localised device name from context, saved, then
	 * added. fetchFriends clears the group first and calls this, so the entry is always rebuilt
	 * there.
	 */
	public final OrgGroup getDevices()
	{
		if(devices.getUsers().size() == 0) {
			Contact dc = OnlineUserManager.getInstance().loadUser(MY_DEVICE_USER_ID, true, true);
			dc.setName(context.getString(R.string.my_computer_device));
			OnlineUserManager.getInstance().saveUser(dc);
			devices.addUser(dc);
		}
		return devices;
	}

	private OrgGroup getBlacklist()
	{
		return blacklist;
	}

	private OrgGroup getStarred()
	{
		return starred;
	}

	private ArrayList<OrgGroup> getCustomGroups()
	{
		return customGroups;
	}
	
	private boolean isBlocked(long id) {
		return structure.hasBlock(id);
	}

	private ContactListener getListener() {
		return listener;
	}

	private void setListener(ContactListener listener) {
		this.listener = listener;
	}

	private void clearAll() {
		devices.clear();
		friends.clear();
		blacklist.clear();
		starred.clear();
		for (OrgGroup g : customGroups)
			g.clear();
		customGroups.clear();
	}
	/**
	 * Setting both to -1 makes the next refreshIfChanged start fetchStatus and
	 * loadTeamMemberStatus unless the server also reports -1.
	 */
	public final void resetStatusVersions()
	{
		statusVersion = -1;
		teamStatusVersion = -1;
	}

	private void sortAll()
	{
		friends.sort(context);
		blacklist.sort(context);
		starred.sort(context);
		for(OrgGroup g : customGroups) {
			g.sort(context);
		}
	}

	/**
	 * Sorts the groups passed in rather than the fields, so fetchFriends can sort its temporaries
	 * before publishing them; the starred group is not touched here.
	 */
	public final void sortGroups(OrgGroup friends, OrgGroup blacklist, ArrayList<OrgGroup> customGroups)
	{
		friends.sort(context);
		blacklist.sort(context);
		for(OrgGroup g : customGroups) {
			g.sort(context);
		}
	}

	/**
	 * Besides emptying the local team groups, asks TeamManager to drop its cache.
	 */
	private void clearTeams() {
		joinedTeams.clear();
		unjoinedTeams.clear();

		for (TeamGroup g : teamGroups)
			g.clear();
		teamGroups.clear();
		
		TeamManager.getInstance().clearCache();
	}
	
	/**
	 * Returns def when the namespaced key is absent.
	 */
	private String loadPreference(String key, String def)
	{
		SharedPreferences share = PreferenceManager.getDefaultSharedPreferences(context);
		// Keys carry the class name and the logged-in user id, as in
		// "com.beltatra.session.ContactManager_42_Groups", so accounts on one device keep separate
		// caches.
		return share.getString(getClass().getName() + "_" + LoginInformation.getInstance().userId + "_" + key, def);
	}

	/**
	 * Uses commit, so the write is synchronous on the calling thread.
	 */
	private void savePreference(String key, String val)
	{
		SharedPreferences share = PreferenceManager.getDefaultSharedPreferences(context);
		SharedPreferences.Editor editor = share.edit();
		editor.putString(getClass().getName() + "_" + LoginInformation.getInstance().userId + "_" + key, val);
		editor.commit();
	}
	/**
	 * Fetches user and team remarks. A normal call sends the held Ver; autoLogin sends none and
	 * sets the held version to -1 so whatever the server returns is treated as new. On a new
	 * version the raw array is cached under "Remarks" and each entry is applied by its T field: 0
	 * sets a user remark, 1 sets a team remark.
	 */
	public final void fetchRemarks(boolean autoLogin)
	{
		HashMap<String, Object> params = new HashMap<String, Object>(3);
		if(!autoLogin) params.put("Ver", remarksVersion);
		else remarksVersion = -1;
		ApiHelper.getInstance().addRequest("/api/User/GetRemarks", params, true, autoLogin, new ApiHelper.ResultCallback(){
				@Override
				public boolean onResult(boolean succ, int responseCode, JSONObject responseObject)
				{
					if (succ && responseObject != null) {
						responseObject.toString();
						DebugLog.d();
						try {
							long ver = responseObject.getLong("Ver");
							// An equal version applies nothing and stores nothing.
							if(remarksVersion == ver) //Same
								return false;
							JSONArray remarks = responseObject.getJSONArray("Remarks");
							remarksVersion = ver;
							savePreference("Remarks", remarks.toString());
							
							// These two calls run before the loop, so afterwards only users and
							// teams listed in the response get a remark from this response.
							OnlineUserManager.getInstance().refreshAllUsers();
							TeamManager.getInstance().clearRemarks();
							for (int i = 0; i < remarks.size(); i++) {
								JSONObject o = remarks.getJSONObject(i);
								if(o.getIntValue("T") == 0)
								{
									long userId = o.getLong("TG");
									// Users are loaded with creation enabled, so a remark for an
									// unknown user id creates a local contact; teams are only
									// looked up, and unknown team ids are skipped.
									Contact c = OnlineUserManager.getInstance().loadUser(userId, true, true);
									String remark = o.getString("R");
									c.setRemark(remark);
								}
								else if(o.getIntValue("T") == 1)
								{
									long teamId = o.getLong("TG");
									Team c = TeamManager.getInstance().getTeam(teamId, false);
									if(c != null)
									{
										String remark = o.getString("R");
										c.setRemark(remark);
									}
								}
							}
						} catch (JSONException e)
						{
							e.printStackTrace();
							return false;
						}
					}
					return true;
				}
		});
	}
	/**
	 * Rebuilds friends, custom groups and blacklist. Tokens are sent only when all three cached
	 * arrays exist and this is not an autoLogin call; otherwise the tokens are cleared so every
	 * section is taken from the response.
	 */
	public final void fetchFriends(boolean autoLogin)
	{
		HashMap<String, Object> params = new HashMap<String, Object>(3);
		devices.clear();
		// Any missing cached array clears all three tokens, so no section can fall back to an
		// absent cache.
		if(autoLogin || 
		   loadPreference("Groups", "") == "" || loadPreference("Users", "") == "" || loadPreference("Blacklist", "") == "") 
		{
			groupVersion = "";
			friendVersion = "";
			blacklistVersion = "";
		}
		else
		{
			params.put("FGV", groupVersion);
			params.put("FriendsVer", friendVersion);
			params.put("BlacklistVer", blacklistVersion);
		}
		// Re-adds the device pseudo-contact after the clear above, before the request is queued.
		getDevices();
		ApiHelper.getInstance().addRequest("/api/Friendships/GetFriends", params, true, autoLogin, new ApiHelper.ResultCallback(){
				@Override
				public boolean onResult(boolean succ, int responseCode, JSONObject responseObject)
				{
					if (succ && responseObject != null) {
						responseObject.toString();
						DebugLog.d();
						try {
							OrgGroup strangersTemp = new OrgGroup();
							OrgGroup friendsTemp = new OrgGroup();
							OrgGroup blacklistTemp = new OrgGroup();
							ArrayList<OrgGroup> mGroups = new ArrayList<OrgGroup>();
							// Expansion flags are copied from the current groups so the rebuilt
							// lists keep their open or collapsed state in the UI.
							strangersTemp.setExpanded(strangers.isExpanded());
							friendsTemp.setExpanded(friends.isExpanded());
							blacklistTemp.setExpanded(blacklist.isExpanded());

							JSONArray groups = null;
							String ver = responseObject.getString("FGV");
							// The server array is used when the version changed or when it sent a
							// non-empty Groups array; otherwise the cached copy is parsed,
							// defaulting to "[]". Example: held "v1", response FGV "v1" with an
							// empty Groups array reads the cache; response "v2" stores the new
							// array and token.
							if(!ver.equals(groupVersion) || 
							   (responseObject.containsKey("Groups") && responseObject.getJSONArray("Groups").size() != 0)) {
								groups = responseObject.getJSONArray("Groups");
								groupVersion = ver;
								ContactManager.getInstance().savePreference("Groups", groups.toString());
							} else
								groups = JSON.parseArray(loadPreference("Groups", "[]"));
							for (int i = 0; i < groups.size(); i++) {
								JSONObject o = groups.getJSONObject(i);
								OrgGroup group = new OrgGroup();
								group.setId(o.getLong("ID"));
								group.setName(o.getString("Name"));
								// Custom groups are rebuilt from scratch, so expansion is matched
								// by id against the previous list.
								for(int j = 0; j < customGroups.size(); j++) {
									if(customGroups.get(j).getId() == group.getId()) {
										group.setExpanded(customGroups.get(j).isExpanded());
										break;
									}
								}
								mGroups.add(group);
							}							
							JSONArray users = null;
							ver = responseObject.getString("FriendsVer");
							if(!ver.equals(friendVersion) || 
									   (responseObject.containsKey("Users") && responseObject.getJSONArray("Users").size() != 0)) {
								users = responseObject.getJSONArray("Users");
								friendVersion = ver;
								ContactManager.getInstance().savePreference("Users", users.toString());
							} else
								users = JSON.parseArray(loadPreference("Users", "[]"));
							for (int i = 0; i < users.size(); i++) {
								JSONObject o = users.getJSONObject(i);
								Contact user = getUserStore().fromProfileJson(o);
								OrgGroup group = null;
								long groupId = user.groupId;
								// Users whose groupId is zero or negative, or names a group not in
								// the response, land in the default friends group; e.g. groupId 7
								// with no group 7 goes to friendsTemp.
								if(groupId > 0) {
									for(OrgGroup g : mGroups)
										if(g.getId() == groupId) {
											group = g;
											break;
										}
								}
								if(group == null) group = friendsTemp;
								group.addUser(user);
							}

							ver = responseObject.getString("BlacklistVer");
							if(!ver.equals(blacklistVersion) || 
									(responseObject.containsKey("Blacklist") && responseObject.getJSONArray("Blacklist").size() != 0)) {
								users = responseObject.getJSONArray("Blacklist");
								blacklistVersion = ver;
								ContactManager.getInstance().savePreference("Blacklist", users.toString());
							} else
								users = JSON.parseArray(loadPreference("Blacklist", "[]"));
							for (int i = 0; i < users.size(); i++) {
								JSONObject o = users.getJSONObject(i);
								Contact user = getUserStore().fromProfileJson(o);
								blacklistTemp.addUser(user);
							}
							// Everything is sorted before the swap so observers never see a
							// half-built or unsorted list, and strangers is replaced by an empty
							// group.
							sortGroups(friendsTemp, blacklistTemp, mGroups);
							strangers = strangersTemp;
							friends = friendsTemp;
							blacklist = blacklistTemp;
							customGroups = mGroups;
							
							// Must follow the swap, because the freshly built friends group does
							// not carry FRIEND_GROUP_ID yet.
							applyDefaultIds();
							if (listener != null)
								listener.onChanged();
						} catch (JSONException e)
						{
							e.printStackTrace();
							return false;
						}
					}
					return true;
				}
		});
	}

	private void applyDefaultIds() {
		devices.setId(DEVICE_GROUP_ID);
		friends.setId(FRIEND_GROUP_ID);
	}

	/**
	 * Creates or updates the cached Team for one "Orgs" entry, attaches it to the parent node and
	 * stamps it with the top-level group name. OpenChat teams join pendingJoinTeams and get a
	 * one-off local tip message; all others become DISABLE. The team is saved only when name,
	 * order or type changed, and queued for a member fetch when its members look stale.
	 */
	private void parseTeam(JSONObject team, OrgNode parentNode, boolean autoLogin, String schoolName) throws JSONException {
		Team t = TeamManager.getInstance().getTeam(team.getLong("ID"), true);
		String oldName = t.getName();
		double oldOrder = t.getOrder();
		Team.TeamType oldType = t.getType();
		t.setName(team.getString("Name"));
		t.setShortName(team.containsKey("ShortName") ? team.getString("ShortName") : "");
		t.setSchoolName(schoolName);
		t.setPhoto(team.containsKey("Photo")?team.getString("Photo"):"");
		t.setOrder(team.containsKey("Order") ? team.getDouble("Order") : 0.0);
		parentNode.addTeam(t);
		if(team.containsKey("OpenChat") && team.getBoolean("OpenChat"))
		{
			// Only a team whose previous type was TEAM is promoted to ORG; any other previous type
			// is left as it was.
			if (oldType == Team.TeamType.TEAM)
				t.setType(Team.TeamType.ORG);
			if(pendingJoinTeams != null)
				pendingJoinTeams.addTeam(t);

			// The tip is created only while findLastMessage finds nothing for the negated team id,
			// and the tip itself takes that negated id as its messageId, marked outgoing and
			// already sent.
			Message2 lastMsg = MessageStore.getInstance().findLastMessage(ChatKind.TEAM_MESSAGE, -t.getId());
			if(lastMsg == null) {							
				final Message2 msg = MessageManager.getInstance().createMessage(ChatKind.TEAM_MESSAGE, t.getId(), MessageType.TIP);
				msg.messageId = -t.getId();
				msg.setPayload(context.getString(R.string.org_team_auto_manager_member_tip));
				msg.outgoing = true;
				msg.sendSuccess = true;
				msg.failed = false;
				MessageStore.getInstance().saveMessage(msg, false, new MessageStore.MessageCacheCallback() {
					@Override
					public void onComplete(boolean succ) {
						RecentMessageStore.getInstance().updateMessage(msg);
					}
				});
			}
		} else
			t.setType(Team.TeamType.DISABLE);	    

		if(oldOrder != t.getOrder() || oldType != t.getType() || !oldName.equals(t.getName()))
			TeamManager.getInstance().saveTeam(t);

		// Queued when the local member list is longer than the user group count, or when the
		// combined local version differs from the server's Ver.
		if(t.getMemberList().size() > t.getUserGroup().getCount())
			pendingTeamUpdates.add(t);
		else
		{
			// Example: membersVersion 4 and orgVersion 3 give 4 * 31 + 3 = 127, so a server Ver of
			// 127 means the members are current and anything else queues the team.
			long mv = t.getMembersVersion() * 31 + t.getOrgVersion();
			if(mv != team.getLong("Ver"))
				pendingTeamUpdates.add(t);
		}
		// A clone is handed over so clearing the shared list does not empty the batch being
		// fetched.
		if(pendingTeamUpdates.size() >= 30) {
			TeamManager.getInstance().batchFetchMembers((ArrayList<Team>)pendingTeamUpdates.clone(), autoLogin);
			pendingTeamUpdates.clear();
		}
	}

	/**
	 * Walks one server org group. In build mode it adds a node under parentNode, recurses into
	 * "Groups" and parses each "Orgs" team; in countOnly mode no node is made (node stays null)
	 * and the count of "Orgs" entries is summed through the recursion. In build mode nothing is
	 * ever added to userCount, so the result is 0.
	 */
	private int parseOrgGroup(JSONObject group, OrgNode parentNode, boolean structure, int level, boolean autoLogin, boolean countOnly, String schoolName) throws JSONException {
		OrgNode node = null;
		if(!countOnly)
		{
			node = new OrgNode();
			parentNode.addGroup(node);
			node.setId(group.getLong("ID"));
			node.setName(group.getString("Name"));
			node.setLevel(level);
			node.setOrder(group.containsKey("Order") ? group.getDouble("Order"):0.0);
			node.setHideAllOrgs(group.containsKey("HideAllOrgs") ? group.getBoolean("HideAllOrgs"):false);
			node.setStructure(structure);
		}

		int userCount = 0;
		if(group.containsKey("Groups"))
		{
			JSONArray groups = group.getJSONArray("Groups");
			for(int i = 0 ; i < groups.size();i++)
				userCount += parseOrgGroup(groups.getJSONObject(i), node, false, level + 1, autoLogin, countOnly, level == 0 && node != null ? node.getName() : schoolName);
		}

		if(group.containsKey("Orgs"))
		{
			JSONArray teams = group.getJSONArray("Orgs");
			if(!countOnly)
			{
				for (int i = 0; i < teams.size(); i++)
				{
					JSONObject team = teams.getJSONObject(i);
					parseTeam(team, node, autoLogin, level == 0 && node != null ? node.getName() : schoolName);
				}
			} else
				userCount += teams.size();
		}
		return userCount;
	}

	/**
	 * Requests the user's org structure with the held Ver. A changed version is parsed into a
	 * fresh tree and published; queued member fetches are flushed; then the bloc structure is
	 * requested as a second, chained call whose result replaces blocStructure and invalidates
	 * rootGroup.
	 */
	public final void fetchOrgStructure(boolean autoLogin)
	{
		HashMap<String, Object> params = new HashMap<String, Object>(1);
		params.put("Ver", structureVersion);
		ApiHelper.getInstance().addRequest("/api/Org/GetMyOrgsStructure", params, true, autoLogin, new ApiHelper.ResultCallback(){
			@Override
			public boolean onResult(boolean succ, int responseCode, JSONObject responseObject)
			{
				if (succ && responseObject != null) {
					responseObject.toString();
					DebugLog.d();
					try {
						long ver = responseObject.getLong("Ver");
						// Returning here also skips the chained bloc request, so blocs are
						// refreshed only when the org structure itself changed.
						if(structureVersion == ver) //Same
							return true;
						JSONArray structure = responseObject.getJSONArray("Structure");
						structureVersion = ver;

			            pendingStructure = new OrgNode();
			            pendingJoinTeams = new TeamGroup();
						try {
							for (int i = 0; i < structure.size(); i++) {
								JSONObject h = structure.getJSONObject(i);
								parseOrgGroup(h, pendingStructure, true, 0, autoLogin, false, "");
							}		            									
						} finally {
				            joinTeams = pendingJoinTeams;						
				            ContactManager.this.structure = pendingStructure;
				            pendingStructure = null;
				            pendingJoinTeams = null;
						}
						// Flushes teams left below the batch size of 30 in parseTeam.
						if(pendingTeamUpdates.size() > 0) {
							TeamManager.getInstance().batchFetchMembers((ArrayList<Team>)pendingTeamUpdates.clone(), autoLogin);
							pendingTeamUpdates.clear();
						}
					} catch (JSONException e)
					{
						e.printStackTrace();
						return false;
					}
					HashMap<String, Object> params2 = new HashMap<String, Object>();
					ApiHelper.getInstance().addRequest("/api/Org/GetMyBlocsStructure", params2, true, false, new ApiHelper.ResultCallback(){
						@Override
						public boolean onResult(boolean succ, int responseCode, JSONObject responseObject)
						{
							if (succ && responseObject != null) {
								responseObject.toString();
								DebugLog.d();
								try {
									JSONArray structure = responseObject.getJSONArray("array");
									
						            pendingStructure = new OrgNode();
									try {
										for (int i = 0; i < structure.size(); i++) {
											// Each array element is read as a string and parsed
											// again as a JSON object.
											JSONObject h = JSON.parseObject(structure.getString(i));
											parseStructureGroup(h, pendingStructure, true, 0, false);
										}		            									
									} finally {
							            blocStructure = pendingStructure;
							            // Clearing the cache makes the next getRootGroup merge the
							            // new bloc tree.
							            rootGroup = null;
							            pendingStructure = null;
									}
									if (listener != null)
										listener.onStructureLoaded();
								} catch (JSONException e)
								{
									e.printStackTrace();
									return false;
								}
							}
							return true;
			}
					});
				}
				return true;
			}
		});
	}

	/**
	 * Adds one bloc node, copying id, name and Count; a GroupType of 2 also marks it as a team
	 * whose team id is its own ID and whose team version is Ver. Recursion covers "Groups". The
	 * returned total only sums the recursive returns, which start at 0, so every call that does
	 * not throw returns 0.
	 */
	final int parseStructureGroup(JSONObject group, OrgNode parentNode, boolean structure, int level, boolean autoLogin) throws JSONException
	{
		OrgNode node = null;
		node = new OrgNode();
		parentNode.addGroup(node);
		node.setId(group.getLong("ID"));
		node.setName(group.getString("Name"));
		node.setLevel(level);
		node.setOrder(0);
		node.setHideAllOrgs(false);
		node.setStructure(structure);
		node.setUserCount(group.getInteger("Count"));

		int userCount = 0;
		// A missing GroupType makes getInteger return null, and the comparison with 2 then throws
		// NullPointerException on unboxing.
		boolean team = group.getInteger("GroupType") == 2;
		if(team) {
			node.setTeamId(group.getLong("ID"));
			node.setTeamVer(group.getLong("Ver"));
		}
		if(group.containsKey("Groups"))
		{
			JSONArray teams = group.getJSONArray("Groups");
			for (int i = 0; i < teams.size(); i++)
			{
				JSONObject o = teams.getJSONObject(i);
				userCount += parseStructureGroup(o, node, false, level + 1, autoLogin);
			}
		}
		return userCount;
	}
	/**
	 * Fills the node it is given rather than creating one. Type 1 is a container whose count is
	 * the sum of its children's counts; any other type is a team leaf taking id, ver and count.
	 * Example: a container with leaves counting 5 and 7 stores and returns 12.
	 */
	private int parseBlocGroup(JSONObject group, OrgNode parentNode, int level)
	{
		parentNode.setId(group.getLong("id"));
		parentNode.setName(group.getString("name"));
		parentNode.setLevel(level);
		parentNode.setOrder(0);
		parentNode.setHideAllOrgs(false);
		if(group.getInteger("type") == 1) {
			parentNode.setUserCount(0);
			if(group.containsKey("targets"))
			{
				JSONArray groups = group.getJSONArray("targets");
				for (int i = 0; i < groups.size(); i++)
				{
					OrgNode subGroup = new OrgNode();
					parentNode.addGroup(subGroup);
					JSONObject o = groups.getJSONObject(i);
					// Each child node is attached before it is filled, and its returned count is
					// added to the running total.
					parentNode.setUserCount(parentNode.getUserCount() + parseBlocGroup(o, subGroup, level + 1));
				}
			}
			return parentNode.getUserCount();
		} else {
			parentNode.setTeamId(group.getLong("id"));
			parentNode.setTeamVer(group.getLong("ver"));
			parentNode.setUserCount(group.getInteger("count"));
			return parentNode.getUserCount();
		}
	}

	private static void parseTargetGroup(JSONObject group, OrgNode parentNode, boolean structure, int level) throws JSONException
	{
		OrgNode node = null;
		node = new OrgNode();
		parentNode.addGroup(node);
		node.setId(group.getLong("id"));
		node.setName(group.getString("name"));
		node.setLevel(level);
		node.setOrder(0);
		node.setHideAllOrgs(false);
		node.setStructure(structure);

		int userCount = 0;
		if(group.containsKey("targets"))
		{
			JSONArray targets = group.getJSONArray("targets");
			for (int j = 0; j < targets.size(); j++)
			{
				OrgNode team = new OrgNode();
				node.addGroup(team);
				JSONObject o = targets.getJSONObject(j);
				team.setId(o.getLong("id"));
				team.setName(o.getString("name"));
				team.setLevel(level);
				team.setOrder(0);
				team.setHideAllOrgs(false);
				team.setStructure(structure);
				team.setTeamId(o.getLong("id"));
				team.setTeamVer(o.getLong("ver"));
				team.setUserCount(o.getInteger("count"));
				
				userCount += team.getUserCount();
			}
		}
		node.setUserCount(userCount);
	}
	/**
	 * Builds the relevancy tree: each top-level entry becomes a level-0 node and each of its
	 * targets is filled by parseBlocGroup at level 1, so the node's count is the sum of its
	 * subtree leaf counts.
	 */
	private void parseGroupArray(JSONArray ary, OrgNode parentNode) throws JSONException {
		for (int i = 0; i < ary.size(); i++)
		{
			JSONObject group = ary.getJSONObject(i);
			OrgNode node = null;
			node = new OrgNode();
			parentNode.addGroup(node);
			node.setId(group.getLong("id"));
			node.setName(group.getString("name"));
			node.setLevel(0);
			node.setOrder(0);
			node.setHideAllOrgs(false);

			node.setUserCount(0);
			if(group.containsKey("targets"))
			{
				JSONArray groups = group.getJSONArray("targets");
				for (int j = 0; j < groups.size(); j++)
				{
					OrgNode subGroup = new OrgNode();
					node.addGroup(subGroup);
					JSONObject o = groups.getJSONObject(j);
					node.setUserCount(node.getUserCount() + parseBlocGroup(o, subGroup, 1));
				}
			}
		}
	}
	private void fetchBlocs() {
		HashMap<String, Object> params2 = new HashMap<String, Object>();
		ApiHelper.getInstance().addRequest("/api/Org/GetMyBlocsStructure", params2, true, false, new ApiHelper.ResultCallback(){
			@Override
			public boolean onResult(boolean succ, int responseCode, JSONObject responseObject)
			{
				if (succ && responseObject != null) {
					responseObject.toString();
					DebugLog.d();
					try {
						JSONArray structure = responseObject.getJSONArray("array");

			            pendingStructure = new OrgNode();
						try {
							for (int i = 0; i < structure.size(); i++) {
								JSONObject h = JSON.parseObject(structure.getString(i));
								parseStructureGroup(h, pendingStructure, true, 0, false);
							}		            									
						} finally {
				            blocStructure = pendingStructure;
				            rootGroup = null;
				            pendingStructure = null;
						}
						if (listener != null)
							listener.onStructureLoaded();
					} catch (JSONException e)
					{
						e.printStackTrace();
						return false;
					}
				}
				return true;
			}
		});
	}
	/**
	 * Sends no version and relies on the returned Ver: an equal value changes nothing, otherwise
	 * the relevancy tree is rebuilt, rootGroup invalidated and the listener told.
	 */
	public final void fetchRelevancys(boolean autoLogin) {
		HashMap<String, Object> params = new HashMap<String, Object>();
		ApiHelper.getInstance().addRequest("/api/Org/GetUserRelevancys", params, true, autoLogin, new ApiHelper.ResultCallback(){
				@Override
				public boolean onResult(boolean succ, int responseCode, JSONObject responseObject)
				{
					if (succ && responseObject != null) {
						responseObject.toString();
						DebugLog.d();
						try {
							long ver = responseObject.getLong("Ver");
							if(relevancysVersion == ver) //Same
								return true;
							relevancysVersion = ver;
							JSONArray structure = responseObject.getJSONArray("Relevancys");
							
				            pendingStructure = new OrgNode();
							try {
								// A missing Relevancys array still publishes an empty tree,
								// replacing the previous one.
								if(structure != null)
									parseGroupArray(structure, pendingStructure);
							} finally {
					            relevancyStructure = pendingStructure;
					            rootGroup = null;
					            pendingStructure = null;								
							}
							if (listener != null)
								listener.onStructureLoaded();
						} catch (JSONException e)
						{
							e.printStackTrace();
							return false;
						}
					}
					return true;
				}
			});

	}
	/**
	 * Null only while structure is null; load always leaves a non-null tree.
	 */
	public final List<Long> getUserTeams(long id) {
		if(structure == null)
			return null;
		return structure.getUserTeams(id);
	}
	/**
	 * Joins the current user's identity numbers from every certified joined team into one
	 * comma-separated string, skipping teams not in cache or without an identity for the user.
	 * Example: identities [1, 3] in one team and [2] in another give "1,3,2"; none give "".
	 */
	public final String getCertifiedTeamIdentities()
	{
		String ids = "";
		for(Long tid : getJoinedTeamRoot().getTeams())
		{
			Team t = TeamManager.getInstance().getTeam(tid, false);
			if(t == null || !t.isCertified()) continue;
			UserIdentities u = t.getMemberIdentity(LoginInformation.getInstance().userId);
			if(u == null) continue;
			for(Integer i : u.getIdentities())
			{
				if(ids != "") ids += ",";
				ids += i;
			}
		}
		return ids;
	}
    /**
     * Refreshes the joined and unjoined team lists. Entries with group ID -1 fill the unjoined
     * list and every other entry fills the joined list. Teams new to TeamManager get their members
     * fetched, teams that vanished from either list are removed from TeamManager, and then both
     * lists are swapped in.
     */
    public final void fetchJoinTeams(boolean autoLogin)
    {
    	HashMap<String, Object> params = new HashMap<String, Object>(1);
		if(autoLogin || !(loadPreference("JoinTeams", "") != "")) {
			teamVersion = -1;
		}
		else
			params.put("Ver", teamVersion);
    	ApiHelper.getInstance().addRequest("/api/Team/GetJoinTeams", params, false, autoLogin, new ApiHelper.ResultCallback() {
    		
    		@Override
    		public boolean onResult(boolean succ, int responseCode, JSONObject responseObject) {
    			if (succ && responseObject != null) {
					responseObject.toString();
					DebugLog.d();
    				try {
	    				TeamGroup joinTeamsTemp = new TeamGroup();
	    				TeamGroup unjoinTeamsTemp = new TeamGroup();
	    				JSONArray groups = null;
	    				long ver = responseObject.getLong("Ver");
	    				// When the version changed but the response has no JoinTeams key, groups
	    				// stays null, both temporary lists stay empty, and every previously held
	    				// team is removed below.
	    				if(teamVersion != ver || (responseObject.containsKey("JoinTeams") && responseObject.getJSONArray("JoinTeams").size() != 0)) {
		    				if(responseObject.containsKey("JoinTeams"))
		    				{
			    				groups = responseObject.getJSONArray("JoinTeams");
		    					teamVersion = ver;
		    					ContactManager.getInstance().savePreference("JoinTeams", groups.toString());
		    				}
	    				} else 
	    					groups = JSON.parseArray(loadPreference("JoinTeams", "[]"));
	    				if(groups != null) {
		    				for(int i = 0; i < groups.size(); i++) {
		    					JSONObject g = groups.getJSONObject(i);
		    					long groupId = g.getLong("ID");
		    					// All non -1 groups share one joined list, so the id and name of
		    					// the last such group win.
		    					TeamGroup group = (groupId == -1 ? unjoinTeamsTemp : joinTeamsTemp);
		    					group.setId(groupId);
		    					if(g.containsKey("Name"))
		    						group.setName(g.getString("Name"));
		    					if(g.containsKey("JoinTeams")) {
			    					JSONArray teams = g.getJSONArray("JoinTeams");
			    					for(int j = 0; j < teams.size(); j++) {
			    						JSONObject team = teams.getJSONObject(j);
			    						long id = team.getLong("ID");
			    						Team t = TeamManager.getInstance().getTeam(id, false);
			    						boolean newTeam = (t == null);
			    						t = TeamManager.getInstance().fillTeam(t, teams.getJSONObject(j));
			    						t.setGroupID(group.getId());
			    						group.addTeam(t);
			    						if(newTeam)
			    						{
			    							TeamManager.getInstance().fetchMembers(t, false, null);
			    						}
			    					}
		    					}
		    				}
	    				}
		    				// A clone is iterated so removals in TeamManager cannot affect the
		    				// list being walked.
		    				ArrayList<Long> oldTeams = (ArrayList<Long> )joinedTeams.getTeams().clone();
		    				ArrayList<Long> newTeams = joinTeamsTemp.getTeams();
		    				for(int i = 0; i < oldTeams.size(); i++) {
		    					Long id = oldTeams.get(i);
		    					if(!newTeams.contains(id)) {
		    						TeamManager.getInstance().removeTeam(TeamManager.getInstance().getTeam(id, true));
		    					}
		    				}
		    				oldTeams = (ArrayList<Long> )unjoinedTeams.getTeams().clone();
		    				newTeams = unjoinTeamsTemp.getTeams();
		    				for(int i = 0; i < oldTeams.size(); i++) {
		    					Long id = oldTeams.get(i);
		    					if(!newTeams.contains(id)) {
		    						TeamManager.getInstance().removeTeam(TeamManager.getInstance().getTeam(id, true));
		    					}
		    				}
		    				joinedTeams = joinTeamsTemp;
		    				unjoinedTeams = unjoinTeamsTemp;
		    				if (listener != null)
		  								listener.onTeamsLoaded();
		    			
						return true;
    				} catch (Exception e) {
    					e.printStackTrace();
    					return false;
    				}
    			} 
    			return true;
    			
    			}
		});
    }
	/**
	 * Looks up the user's team ids off the main thread, then on the main thread sends each cached
	 * team's id and status version to the batch status endpoint. Teams whose MemberStatusVer
	 * differs have their user states cleared and replaced, and all touched contacts are saved. The
	 * held teamStatusVersion becomes teamStatusVer only if no team lacked MemberStatusVer.
	 */
	private void loadTeamMemberStatus(final long teamStatusVer)
	{
		new AsyncTask<Void, Void, Void>() {
			List<Long> teamIds = null;
			@Override
			protected Void doInBackground(Void... params) {
				if(structure != null)
				{
					teamIds = structure.getUserTeams(LoginInformation.getInstance().userId);
				}
				return null;
			}

			@Override
			protected void onPostExecute(Void result) {
				// No teams means no request, so teamStatusVersion keeps its old value and
				// refreshIfChanged will try again.
				if (teamIds == null || teamIds.size() == 0) {
					return;
				}
				JSONArray teams = new JSONArray();
				for(Long id : teamIds)
				{
					Team t = TeamManager.getInstance().getTeam(id, false);
					if(t != null)
					{
						JSONObject o = new JSONObject();
						o.put("TeamID", t.getId());
						o.put("Ver", t.getStatusVersion());
						teams.add(o);
					}
				}
		    	HashMap<String, Object> params = new HashMap<String, Object>(1);
				params.put("Teams", teams.toJSONString());
	    		ApiHelper.getInstance().addRequest("/api/Team/GetBatchTeamMemberStatus", params, true, true, new ApiHelper.ResultCallback() {
	    			
	    			@Override
	    			public boolean onResult(boolean succ, int responseCode, JSONObject responseObj) {
	    				if (succ && responseObj != null) {
	    					JSONArray joinTeamsTemp = responseObj.getJSONArray("Teams");
	    					List<Contact> friends = new ArrayList<Contact>(200);
	    					// A one-element array acts as a mutable flag that the anonymous save
	    					// callback can read.
	    					final boolean[] stopped = new boolean[1];
    						OnlineUserManager.getInstance().beginBatch();
    						try
    						{
    	    					for (int i = 0; i < joinTeamsTemp.size(); i++) {
    	    						JSONObject teamObj = joinTeamsTemp.getJSONObject(i);
    	    						if(teamObj.containsKey("TeamID"))
    	    						{
    		    						long teamId = teamObj.getLong("TeamID");
    		    						Team t = TeamManager.getInstance().getTeam(teamId, false);
    		    						if(t != null)
    											{
    							    		// Returning here still runs the finally block, so
    							    		// endBatch and the save happen, but the flag stops the
    							    		// version from being recorded.
    							    		if(!teamObj.containsKey("MemberStatusVer"))
    							    		{
    							    			stopped[0] = true;
    							    			return true;
    							    		}
    							    		long mv = teamObj.getLong("MemberStatusVer");
    							    		if(t.getStatusVersion() == mv) continue;
    										t.clearUserState();
    							    		JSONArray status = teamObj.getJSONArray("Status");
    							    		if(status != null) {
    							    			status.toString();
    							    			DebugLog.d();
    											for(int j = 0; j < status.size(); j++) {
    												JSONObject obj = status.getJSONObject(j);
    												Contact c = OnlineUserManager.getInstance().applyStatusJson(obj);
    												friends.add(c);
    											}
    							    		}
    							    		t.setStatusVersion(mv);
    										
    	    						}
    	    					}
    						}
    						}
    						finally
    						{
    								OnlineUserManager.getInstance().endBatch();

    								UserCache.getInstance().saveUsers(friends, new UserCache.Callback() {
    										@Override public void onDone() { 
    											if(!stopped[0])
    												teamStatusVersion = teamStatusVer;
    											if (listener != null)
    												listener.onStatusLoaded();
    										}
    								});
    						}
	    				}
	    				teamIds.clear();
	    				return true;
	    			}
	    		});
			}
		}.execute();
	}
	/**
	 * Loads presence for all contacts. The status array comes from the response when the version
	 * changed or a non-empty array arrived, otherwise from the "Status" cache. Client states of
	 * the device contact, default friends and custom-group members are reset, then each status
	 * entry is applied inside one OnlineUserManager batch, and the touched users are saved.
	 */
	public final void fetchStatus(boolean autoLogin)
    {
    	HashMap<String, Object> params = new HashMap<String, Object>(1);
    	if(autoLogin || !(loadPreference("Status", "") != "")) {
    		statusVersion = -1;
    	}
    	else
    		params.put("Ver", statusVersion);
		ApiHelper.getInstance().addRequest("/api/Statuses/GetAllStatus", params, true, autoLogin, new ApiHelper.ResultCallback() {			
    		@Override
    		public boolean onResult(final boolean succ, final int responseCode, final JSONObject responseObject) {
    			try
    			{
	    			if (succ && responseObject != null) {
    					responseObject.toString();
						DebugLog.d();
	    				try {
	    					final long ver = responseObject.getLong("Ver");
	    					JSONArray status = null;
	    		    		// Same rule as the other fetches: a new token or a non-empty payload
	    		    		// wins, otherwise the cached JSON array is used.
	    		    		if(statusVersion != ver || (responseObject.containsKey("Status") && responseObject.getJSONArray("Status").size() != 0)) {
	    		    			status = responseObject.getJSONArray("Status");
	    		    			statusVersion = ver;
	    		    			savePreference("Status", status.toString());
	    		    		} else 
	    		    			status = JSON.parseArray(loadPreference("Status", "[]"));
    		    			
    						List<Contact> users = new ArrayList<Contact>(200);
    						OnlineUserManager.getInstance().beginBatch();
    						try
    						{
				    			// Resetting before applying means a contact missing from the
				    			// status list ends in the reset state; blacklisted, starred-only
				    			// and stranger contacts are not reset here.
				    			Contact c = OnlineUserManager.getInstance().loadUser(MY_DEVICE_USER_ID, true, true);
				    			if(c != null)
				    			{
				    				c.resetClientStates();
				    			}
				    			for(Long id : friends.getUsers()) {
				    				c = OnlineUserManager.getInstance().loadUser(id, true, true);
				    				if(c != null)
				    					c.resetClientStates();
				    			}
				    			for(OrgGroup g : customGroups) {
				    				for(Long id : g.getUsers() ) {
					    				c = OnlineUserManager.getInstance().loadUser(id, true, true);
					    				if(c != null)
					    					c.resetClientStates();				    					
				    				}
				    			}
    		    			
				    				status.toString();
        			    			DebugLog.d();
				    				for(int j = 0; j < status.size(); j++) {
				    				JSONObject obj = status.getJSONObject(j);
				    				c = OnlineUserManager.getInstance().applyStatusJson(obj);
				    				users.add(c);
				    			}
    						}
    						finally
    						{
    								OnlineUserManager.getInstance().endBatch();
    						}

    								// Sorting waits until the users are saved, so the lists are
    								// ordered with the new states.
    								UserCache.getInstance().saveUsers(users, new UserCache.Callback() {
    										@Override public void onDone() { 
    											friends.sort(context);
    											blacklist.sort(context);
    											starred.sort(context);
    											for(OrgGroup g : customGroups) {
    												g.sort(context);

    											}
    											if(autoLogin) {
    												if (listener != null)
    													listener.onStatusLoaded();
    											}
    											else if (listener != null)
    												listener.onStatusLoaded();
    										}
    								});
    						return true;
						} catch (JSONException e) {
							e.printStackTrace();
							return false;
    					} 
    				}
    				return true;
    			} finally {
    				if (listener != null)
								listener.onStatusLoaded();
    			}
    		}
		});
    }

    /**
     * Compares the server-reported tokens with the held ones and starts only the fetches that
     * differ. A friend or group mismatch triggers fetchFriends, the structure fetch is started
     * with autoLogin true, and the team-status token is passed on so loadTeamMemberStatus can
     * record it after success. The blacklist token is not compared.
     */
    public final void refreshIfChanged(String friendVer, String groupVer, 
    							  long relevancysVer, long teamVer, long statusVer, 
    							  long remarkVer, long structVer, long teamStatusVer) {
    	if(!friendVer.equals(friendVersion) || !groupVer.equals(groupVersion)) {
    		fetchFriends(false);
    	}
    	if(structVer != structureVersion) {
    		fetchOrgStructure(true);
    	}
    	if(relevancysVer != relevancysVersion) {
    		fetchRelevancys(false);
    	}
    	if(teamVer != teamVersion) {
    		fetchJoinTeams(false);
    	}
    	if(statusVer != statusVersion) {
    		fetchStatus(false);
    	}
    	if(remarkVer != remarksVersion) {
    		fetchRemarks(false);
    	}
    	if(teamStatusVer != teamStatusVersion) {
    		loadTeamMemberStatus(teamStatusVer);
    	}
    }
    
    /**
     * Changes the local starred set first, reports success to the callback immediately with status
     * 200 and no body, then uploads the whole set; the callback never sees the upload result.
     */
    public final void addStar(final Contact contact, final ApiHelper.ResultCallback callback) {
        starred.getUsers().add(new Long(contact.userId));
    	if (listener != null)
            listener.onChanged();
		callback.onResult(true, 200, null);	
		saveStarlist();
    }
    
    public final void removeStar(final Contact contact, ApiHelper.ResultCallback callback) {
    	starred.getUsers().remove(new Long(contact.userId));
    	if (listener != null)
            listener.onChanged();
		callback.onResult(true, 200, null);
		saveStarlist();
    }
    
    /**
     * Uploads every starred id as one JSON array string stored under the key "Starlist"; no
     * callback is attached.
     */
    private void saveStarlist() {
		Iterator<Long> i = starred.getUsers().iterator();
		JSONArray array = new JSONArray();
		while (i.hasNext()) {
			Long id = i.next();
			array.add(id);
		}
        HashMap<String, Object> params = new HashMap<String, Object>(2);
        params.put("Key", "Starlist");
        params.put("Value", array.toString());
		ApiHelper.getInstance().addRequest("/api/User/SetUserData", params, true, false, null);
    }
    
    /**
     * Asks for the "Starlist" value and, when present, replaces the starred set with the ids
     * parsed from it; a value that parses to null leaves the set empty.
     */
    private void loadStarlist() {
        HashMap<String, Object> params = new HashMap<String, Object>(2);
        params.put("Key", "Starlist");
        params.put("Ver", -1);
		ApiHelper.getInstance().addRequest("/api/User/GetUserData", params, true, false, new ApiHelper.ResultCallback() {
			@Override
    		public boolean onResult(boolean succ, int responseCode, JSONObject responseObject) {
				if (succ && responseObject != null && responseObject.containsKey("Value")) {
					try {
	    				String value = responseObject.getString("Value");
	    				JSONArray array = JSONArray.parseArray(value);
	    				starred.getUsers().clear();
	    				if (array != null) {
			    			for (int i = 0; i < array.size(); i++) {
			    				long id = array.getLong(i);
	    						starred.getUsers().add(id);
	    				}
	    			}
	    			if (listener != null)
	                    listener.onChanged();
				} catch (JSONException e) {
            		e.printStackTrace();
        		}
    		}
    		return true;
			}
		});
    }
    
    /**
     * The local blacklist changes only after the server reports success; the callback, which may
     * be null, receives the server result either way.
     */
    public final void addBlacklist(final Contact contact, final ApiHelper.ResultCallback callback) {
    	HashMap<String, Object> params = new HashMap<String, Object>(2);
        params.put("Target", contact.userId);
		ApiHelper.getInstance().addRequest("/api/Friendships/AddBlacklist", params, true, false, new ApiHelper.ResultCallback(){
			@Override
			public boolean onResult(boolean success, int statusCode, JSONObject body) {
				if (success) {
		        	blacklist.getUsers().add(new Long(contact.userId));
		        	if (listener != null)
		                listener.onChanged();
				}
				if (callback != null)
					callback.onResult(success, statusCode, body);
		    	return true;
			}
		});
    }
    
    public final void removeBlacklist(final Contact contact, final ApiHelper.ResultCallback callback) {
    	HashMap<String, Object> params = new HashMap<String, Object>(2);
        params.put("Target", contact.userId);
		ApiHelper.getInstance().addRequest("/api/Friendships/RemoveBlacklist", params, true, false, new ApiHelper.ResultCallback(){
			@Override
			public boolean onResult(boolean success, int statusCode, JSONObject body) {
				if (success) {
		        	blacklist.getUsers().remove(new Long(contact.userId));
		        	if (listener != null)
		                listener.onChanged();
				}
				if (callback != null)
					callback.onResult(success, statusCode, body);
		    	return true;
			}
		});
    }
    
    /**
     * Unlike the blacklist methods, a duplicate check keeps the id from being added twice.
     */
    public final void addFriend(final Contact contact, final ApiHelper.ResultCallback callback) {
    	HashMap<String, Object> params = new HashMap<String, Object>(1);
        params.put("Friend", contact.userId);
		ApiHelper.getInstance().addRequest("/api/Friendships/AddFriend", params, true, false, new ApiHelper.ResultCallback(){
			@Override
			public boolean onResult(boolean success, int statusCode, JSONObject body) {
				if (success) {
		        	// Joins the default friends group once the server has accepted.
		        	if (!friends.getUsers().contains(contact.userId))
		        		friends.getUsers().add(new Long(contact.userId));
		        	if (listener != null)
		                listener.onChanged();
				}
				if (callback != null)
					callback.onResult(success, statusCode, body);
		    	return true;
			}
		});
    }
    
    /**
     * Only the default friends group is updated locally; custom groups keep the id. The one-to-one
     * conversation is also removed from the recent list.
     */
    public final void removeFriend(final Contact contact, final ApiHelper.ResultCallback callback) {
    	HashMap<String, Object> params = new HashMap<String, Object>(2);
        params.put("Friend", contact.userId);
        params.put("Unfriend", 1);
		ApiHelper.getInstance().addRequest("/api/Friendships/RemoveFriend", params, true, false, new ApiHelper.ResultCallback(){
			@Override
			public boolean onResult(boolean success, int statusCode, JSONObject body) {
				if (success) {
		        	friends.getUsers().remove(new Long(contact.userId));
		        	RecentMessageStore.getInstance().removeConversation(ChatKind.USER_MESSAGE, contact.userId);
		        	if (listener != null)
		                listener.onChanged();
				}
				if (callback != null)
					callback.onResult(success, statusCode, body);
		    	return true;
			}
		});
    }

    public interface UserInfoCallback {
    	void onResult(boolean success, Contact user);
    }
    
    /**
     * Each returned profile is added to strangers unless it is already listed, and reported to the
     * listener. The callback gets success with the last profile in the array, or null when the
     * array is empty.
     */
    public final void fetchUserInfo(final long userId, final UserInfoCallback callback) {
        HashMap<String, Object> params = new HashMap<String, Object>(1);
        params.put("UID", userId);
		ApiHelper.getInstance().addRequest("/api/User/GetBaseShowInfo", params, true, false, new ApiHelper.ResultCallback() {
			@Override
			public boolean onResult(boolean succ, int responseCode, JSONObject responseObject) {
				if (succ && responseObject != null) {
					responseObject.toString();
					DebugLog.d();
					try {
						JSONArray array = responseObject.getJSONArray("Infos");
						Contact user = null;
						for (int i = 0; i < array.size(); i++) {
							JSONObject o = array.getJSONObject(i);
							user = getUserStore().fromProfileJson(o);
							addToStrangers(user);
							if (listener != null)
								listener.onUserInfo(user);
						}
						if (callback != null)
							callback.onResult(true, user);
						return true;
					} catch (JSONException e) {
						e.printStackTrace();
						if (callback != null)
							callback.onResult(false, null);
						return false;
					}
				}
				if (callback != null)
					callback.onResult(false, null);
				return true;
			}
		});
    }
    
    /**
     * Same flow as fetchUserInfo, but the id is passed as a String and false is given as the third
     * addRequest argument.
     */
    public final void fetchUserInfoById(String userId, final UserInfoCallback callback) {
        HashMap<String, Object> params = new HashMap<String, Object>(1);
        params.put("UID", userId);
		ApiHelper.getInstance().addRequest("/api/User/GetBaseShowInfo", params, false, false, new ApiHelper.ResultCallback() {
			@Override
			public boolean onResult(boolean succ, int responseCode, JSONObject responseObject) {
				if (succ && responseObject != null) {
					responseObject.toString();
					DebugLog.d();
					try {
						JSONArray array = responseObject.getJSONArray("Infos");
						Contact user = null;
						for (int i = 0; i < array.size(); i++) {
							JSONObject o = array.getJSONObject(i);
							user = getUserStore().fromProfileJson(o);
							addToStrangers(user);
							if (listener != null)
								listener.onUserInfo(user);
						}
						if (callback != null)
							callback.onResult(true, user);
						return true;
					} catch (JSONException e) {
						e.printStackTrace();
						if (callback != null)
							callback.onResult(false, null);
						return false;
					}
				}
				if (callback != null)
					callback.onResult(false, null);
				return true;
			}
		});
    }
    
    /**
     * A null remark is sent as "", while the local contact receives the remark unchanged, null
     * included, and only on success. Type 0 matches the user remarks that fetchRemarks applies for
     * T == 0.
     */
    public final void updateRemark(final Contact contact, final String remark, final ApiHelper.ResultCallback callback) {
    	HashMap<String, Object> params = new HashMap<String, Object>(1);
    	params.put("Target", contact.userId);
    	params.put("Remark", remark == null ? "" : remark);
    	params.put("Type", 0);
		ApiHelper.getInstance().addRequest("/api/user/UpdateRemark", params, true, false, new ApiHelper.ResultCallback() {
			@Override
			public boolean onResult(boolean succ, int responseCode, JSONObject responseObject) {
				if (succ) {
					contact.setRemark(remark);
				}
				if (callback != null)
					callback.onResult(succ, responseCode, responseObject);
				return true;
			}
		});
    }
    
    /**
     * Skips users already in the blacklist, starred, default friends or any custom group; the
     * devices group is not checked.
     */
    public final void addToStrangers(Contact user)
	{
		    if(blacklist.hasUser(user)) return;
			if(starred.hasUser(user)) return;
			if(friends.hasUser(user)) return;
			for(int j = 0; j < customGroups.size(); j++) {
				if(customGroups.get(j).hasUser(user)) return;
			}
			strangers.addUser(user);
	}
	
	// State 
	private String getStateKey(String name)
	{
		return HashUtils.md5(AppConfig.getLoginServerUrl(context) + "_" + ApiHelper.getInstance().serverUrl) + "_" + LoginInformation.getInstance().userId + "_" + name;
	}

	/**
	 * Renames the current state file to its backup name, deleting an older backup first; a missing
	 * file leaves any existing backup in place.
	 */
	private void backupFile(String file) {
		File f = new File(context.getFilesDir() + "/" + getStateKey(file));
		if(!f.exists()) return;
		File bf = new File(f.getAbsoluteFile() + STATE_FILE_BACKUP);
		if(bf.exists()) bf.delete();
		f.renameTo(bf);
	}
	
	/**
	 * Writes the version tokens and list counts into the editor, then writes three serialised
	 * files (lists, trees, teams), each after moving the previous copy to backup. The editor is
	 * committed only after all three files are written, so a failure returns false without
	 * updating the stored tokens. The order of writeObject calls must match the reads in load.
	 */
	@Override
	public final boolean save(SharedPreferences preferences, Context context)
	{
    	long saveTime = SystemClock.elapsedRealtime();
		DebugLog.d();
		
		SharedPreferences.Editor editor = preferences.edit();
		
		// Marks the files as written with the current format so load accepts them.
		editor.putLong(STATE_VERSION, INITIAL_VERSION);
		editor.putString(STATE_GROUP_VERSION, groupVersion);
		editor.putString(STATE_FRIEND_VERSION, friendVersion);
		editor.putString(STATE_BLACKLIST_VERSION, blacklistVersion);
		editor.putLong(STATE_BRANCH_VERSION, branchVersion);
		editor.putLong(STATE_BRANCH_INFO_VERSION, branchInfoVersion);
		editor.putLong(STATE_TEAM_VERSION, teamVersion);
		editor.putLong(STATE_STATUS_VERSION, statusVersion);
		editor.putLong(STATE_REMARK_VERSION, remarksVersion);
		editor.putLong(STATE_STRUCTURE_VERSION, structureVersion);
		editor.putLong(STATE_RELEVANCIES_VERSION, relevancysVersion);
		editor.putLong(STATE_TEAM_STATUS_VERSION, teamStatusVersion);
		// Stored so load can compare them with the lists it actually restores.
		editor.putLong(STATE_DEFAULT_GROUP_COUNT, friends.getCount());
		editor.putLong(STATE_CUSTOM_GROUP_COUNT, customGroups.size());
		if(structure != null)
			editor.putLong(STATE_STRUCTURE_COUNT, structure.getCount());
		
		try {
			FileOutputStream file;
			ObjectOutputStream stream;
			backupFile(STATE_FRIEND_FILENAME);
			file = context.openFileOutput(getStateKey(STATE_FRIEND_FILENAME), Context.MODE_PRIVATE);
			stream = new ObjectOutputStream(file);
			stream.writeObject(friends);
			stream.writeObject(customGroups);
			stream.writeObject(blacklist);
			stream.writeObject(strangers);
			stream.writeObject(devices);
			stream.writeObject(starred);
			file.flush();
			file.close();
			
			backupFile(STATE_STRUCTURE_FILENAME);
			file = context.openFileOutput(getStateKey(STATE_STRUCTURE_FILENAME), Context.MODE_PRIVATE);
			stream = new ObjectOutputStream(file);
			stream.writeObject(structure);
			stream.writeObject(structureIds);
			stream.writeObject(blocStructure);
			stream.writeObject(relevancyStructure);
			file.flush();
			file.close();
				
			backupFile(STATE_TEAM_FILENAME);
			file = context.openFileOutput(getStateKey(STATE_TEAM_FILENAME), Context.MODE_PRIVATE);
			stream = new ObjectOutputStream(file);
			stream.writeObject(joinedTeams);
			stream.writeObject(unjoinedTeams);
			stream.writeObject(teamGroups);
			stream.writeObject(joinTeams);
			file.flush();
			file.close();
			
		} catch (Exception e) {
			e.printStackTrace();
			return false;
		}
		
		editor.commit();

    	new StringBuilder("saveState use time ").append(SystemClock.elapsedRealtime() - saveTime);
		DebugLog.d();
		return true;
	}

	/**
	 * Restores what save wrote. Any file that cannot be read from its three sources resets all
	 * tokens and returns false. devices and starred are read leniently, and joinTeams falls back
	 * to an empty group, so files holding fewer objects still load. Afterwards the tokens are read
	 * and invalidated when the restored data looks empty or its counts differ.
	 */
	@Override
	public final boolean load(SharedPreferences preferences, Context context)
	{ 
		contactsVersion = preferences.getLong(STATE_VERSION, 0);
		if (contactsVersion < INITIAL_VERSION)
		{
			resetState();
			return false;
		}

		// Each state file is read from its current copy, then its backup, then the legacy per-user name
		try
		{
			for(int n = 0;n <= 2;n++) {
				FileInputStream file = null;
				try {
					file = context.openFileInput(n == 2 ? LoginInformation.getInstance().userId + "_" + STATE_FRIEND_FILENAME : getStateKey(STATE_FRIEND_FILENAME) + (n > 0 ? STATE_FILE_BACKUP : ""));
					ObjectInputStream stream = new ObjectInputStream(file);
					try {
						friends = (OrgGroup)stream.readObject();
						customGroups = (ArrayList<OrgGroup>)stream.readObject();
						blacklist = (OrgGroup)stream.readObject();
						strangers = (OrgGroup)stream.readObject();
						try {
							devices = (OrgGroup)stream.readObject();
						} catch(Exception e) {}
						try {
							starred = (OrgGroup)stream.readObject();
						} catch(Exception e) { }
					} finally {
						file.close();
					}
					break;
				} catch (Exception e) {
					e.printStackTrace();
					if(file != null) try { file.close(); } catch(Exception e2) {}
	        		// Only the third failure (n == 2) is rethrown; for example a corrupt current
	        		// file with a readable backup loads the backup silently.
	        		if(n > 1)
	        			throw e;
				}
			}
			for(int n = 0;n <= 2;n++) {
				FileInputStream file = null;
				try {
					file = context.openFileInput(n == 2 ? LoginInformation.getInstance().userId + "_" + STATE_STRUCTURE_FILENAME : getStateKey(STATE_STRUCTURE_FILENAME) + (n > 0 ? STATE_FILE_BACKUP : ""));
					ObjectInputStream stream = new ObjectInputStream(file);
					try {
						structure = (OrgNode)stream.readObject();
						structureIds = (List<Long>)stream.readObject();
						blocStructure = (OrgNode)stream.readObject();
						relevancyStructure = (OrgNode)stream.readObject();
					} finally {
						file.close();
					}
					break;
				} catch (Exception e) {
					e.printStackTrace();
					if(file != null) try { file.close(); } catch(Exception e2) {}
	        		if(n > 1)
	        			throw e;
				}
			}
			for(int n = 0;n <= 2;n++) {
				FileInputStream file = null;
				try {
					file = context.openFileInput(n == 2 ? LoginInformation.getInstance().userId + "_" + STATE_TEAM_FILENAME : getStateKey(STATE_TEAM_FILENAME) + (n > 0 ? STATE_FILE_BACKUP : ""));
					ObjectInputStream stream = new ObjectInputStream(file);
					try {
						joinedTeams = (TeamGroup)stream.readObject();
						unjoinedTeams = (TeamGroup)stream.readObject();
						teamGroups = (ArrayList<TeamGroup>)stream.readObject();
						try {
							joinTeams = (TeamGroup)stream.readObject();
						} catch(Exception e) {
							joinTeams = new TeamGroup();
						}
					} finally {
						file.close();
					}
					break;
				} catch (Exception e) {
					e.printStackTrace();
					if(file != null) try { file.close(); } catch(Exception e2) {}
	        		if(n > 1)
	        				throw e;
				}
			}
		}
		catch (Exception e)
		{
			e.printStackTrace();
			DebugLog.event(context, "Contacts loadState", e.toString());
			resetState();
			return false;
		}

		groupVersion = preferences.getString(STATE_GROUP_VERSION, "");
		friendVersion = preferences.getString(STATE_FRIEND_VERSION, "");
		blacklistVersion = preferences.getString(STATE_BLACKLIST_VERSION, "");
		branchVersion = preferences.getLong(STATE_BRANCH_VERSION, -1);
		branchInfoVersion = preferences.getLong(STATE_BRANCH_INFO_VERSION, -1);
		teamVersion = preferences.getLong(STATE_TEAM_VERSION, -1);
		statusVersion = preferences.getLong(STATE_STATUS_VERSION, -1);
		remarksVersion = preferences.getLong(STATE_REMARK_VERSION, -1);
		structureVersion = preferences.getLong(STATE_STRUCTURE_VERSION, -1);
		teamStatusVersion = preferences.getLong(STATE_TEAM_STATUS_VERSION, -1);
		relevancysVersion = preferences.getLong(STATE_RELEVANCIES_VERSION, -1);
        
		// The restored trees differ from whatever the cached merge was built from, so it is
		// rebuilt on demand.
		rootGroup = null;
		if(structure == null)
			structure = new OrgNode();

        // An empty restored tree gets -1 so the next refreshIfChanged fetches it again instead of
        // trusting the stored token.
        if(structure.getCount() == 0) {
        	structureVersion = -1;
        }
        if(relevancyStructure.getCount() == 0) {
        	relevancysVersion = -1;
        }
        
		// Example: the saved default group count was 10 but the restored group has 9, so
		// groupVersion becomes "", which differs from any non-empty server token and makes
		// refreshIfChanged call fetchFriends.
		if(friends.getCount() != preferences.getLong(STATE_DEFAULT_GROUP_COUNT, -1))
			groupVersion = "";
		if(customGroups.size() != preferences.getLong(STATE_CUSTOM_GROUP_COUNT, -1))
			groupVersion = "";
		if(structure.getCount() != preferences.getLong(STATE_STRUCTURE_COUNT, -1))
			structureVersion = -1;
        
		// Restored groups get the fixed negative ids again, as after fetchFriends.
		applyDefaultIds();
	    return true;
	}

	/**
	 * Clears every version token to "" or -1 and marks the format as current; the lists and trees
	 * themselves are left as they are.
	 */
	private void resetState()
	{
		contactsVersion = INITIAL_VERSION;		
		
		groupVersion = "";
		friendVersion = "";
		blacklistVersion = "";
		branchVersion = -1;
		branchInfoVersion = -1;
		teamVersion = -1;
		statusVersion = -1;
		remarksVersion = -1;
		structureVersion = -1;
		relevancysVersion = -1;
		
		groupVersion = "";
		
		branchVersion = -1;


		teamStatusVersion = -1;
	}
	
    /**
     * Callbacks fired from fetch callbacks and local edits: structure and relevancy loads, list
     * changes, team lists, status loads and single user lookups.
     */
    public interface ContactListener 
    {
        public void onStructureLoaded();
        public void onChanged();
		public void onTeamsLoaded();
		public void onStatusLoaded();
		public void onUserInfo(Contact c);
    }

	/**
	 * Removes the stored version keys from the given preferences, empties the three trees, the
	 * structure ids and the starred set, drops the merged root, resets every in-memory token to ""
	 * or -1 and always returns true.
	 */
	@Override
	public final boolean isReady(SharedPreferences preferences, Context context)
	{
		SharedPreferences.Editor editor = preferences.edit();
		
		editor.remove(STATE_GROUP_VERSION);
		editor.remove(STATE_FRIEND_VERSION);
		editor.remove(STATE_BLACKLIST_VERSION);
		editor.remove(STATE_BRANCH_VERSION);
		editor.remove(STATE_BRANCH_INFO_VERSION);
		editor.remove(STATE_TEAM_VERSION);
		editor.remove(STATE_STATUS_VERSION);
		editor.remove(STATE_TEAM_STATUS_VERSION);
		editor.remove(STATE_REMARK_VERSION);
		editor.remove(STATE_STRUCTURE_VERSION);
		editor.commit();
		
		structureIds.clear();
		if(structure != null) structure.clear();
		blocStructure.clear();
		relevancyStructure.clear();
		
		starred.clear();
		
		rootGroup = null;
		
		groupVersion = "";
		friendVersion = "";
		blacklistVersion = "";
		branchVersion = -1;
		structureVersion = -1;
		relevancysVersion = -1;
		branchInfoVersion = -1;
		statusVersion = -1;
		teamVersion = -1;
		remarksVersion = -1;
		teamStatusVersion = -1;
		return true;
	}

}
