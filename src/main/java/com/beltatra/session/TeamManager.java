/*
 * Drives team and organization actions against the server and keeps the locally cached teams in
 * step. Each action puts its parameters in a map and queues it with ApiHelper.addRequest or
 * addUploadTask. Its ResultCallback, on success, edits the Team that getTeam takes from TeamCache,
 * persists it with saveTeam or inside the lockSaveDB pair, and broadcasts a BroadcastActions
 * intent through context. init must run first, since context and preferences are null until then;
 * preferences hold team cards and each user's no-auth org list. Member lists and the org tree
 * arrive through parseMembers, which builds the tree with parseGroup.
 */
package com.beltatra.session;

import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.os.Handler;
import android.os.Looper;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.LongSparseArray;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONException;
import com.alibaba.fastjson.JSONObject;
import com.beltatra.app.IMClientApplication;
import com.beltatra.banbi.R;
import com.beltatra.data.TeamCache;
import com.beltatra.data.TeamDatabase;
import com.beltatra.data.TeamSaveTask;
import com.beltatra.data.UserCache;
import com.beltatra.data.UserCache.Callback;
import com.beltatra.data.UserCache.UserRow;
import com.beltatra.model.BroadcastActions;
import com.beltatra.model.Contact;
import com.beltatra.model.Contact.Gender;
import com.beltatra.model.Message2.ChatKind;
import com.beltatra.model.OrgGroup;
import com.beltatra.model.PoiLocation;
import com.beltatra.model.ProfileCard;
import com.beltatra.model.Team;
import com.beltatra.model.Team.TeamType;
import com.beltatra.model.UserIdentities;
import com.beltatra.session.ApiHelper.ResultCallback;
import com.beltatra.session.ApiHelper.UploadType;
import com.beltatra.utils.AppStorage;
import com.beltatra.utils.DebugLog;
import com.beltatra.utils.FileUtils;
import com.beltatra.utils.HashUtils;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import net.sqlcipher.database.SQLiteDatabase;

public final class TeamManager {
    /**
     * Key under which createDiscussion adds the new team's id to the result it hands to its
     * caller.
     */
    public static final String RESULT_ID = "resultID";
    public static final String RESULT_TAG = "resultTag";
    /**
     * Field names of the JSON that toCardJson writes and parseTeamCard reads; TEAM_CARD_INFO names
     * the preferences file that init opens.
     */
    private static final String TEAM_CARD_FIELD_GET_DATE = "cardInfoGetDate";
    private static final String TEAM_CARD_FIELD_INFO = "cardInfo";
    private static final String TEAM_CARD_FIELD_VERSION = "version";
    private static final String TEAM_CARD_INFO = "teamCardInfo";
    /**
     * Created eagerly, so getInstance never returns null, but the instance cannot broadcast or
     * read preferences until init has run.
     */
    private static TeamManager instance = new TeamManager();
    /**
     * Every callback here that broadcasts goes through this context, so it relies on init having
     * run.
     */
    public Context context;
    public SharedPreferences preferences;
    /**
     * Null until getNoAuthOrgs loads it from preferences or fetchNoAuthOrgs fills it; after that,
     * both keep refilling the same list object.
     */
    private List<Long> noAuthOrgs = null;
    private Contact userInfo = new Contact();

    private TeamManager() {

    }

    public static TeamManager getInstance() {
        return instance;
    }

    /**
     * Opens the private preferences file that holds team cards and the no-auth org lists.
     */
    public void init(Context context) {
        this.context = context;
        this.preferences = context.getSharedPreferences(TEAM_CARD_INFO, Context.MODE_PRIVATE);
    }

    /**
     * Writes a team row only when the team exists, has a non-empty name and isn't held by
     * lockSaveDB. It must also have its name-changed flag set, or serializing it must have changed
     * its info MD5. Only the columns belonging to the part that changed are written.
     */
    public static void saveTeam(Team team) {
        TeamCache teamCache;
        TeamDatabase dbHelper;
        teamCache = TeamCache.getInstance();
        if (team != null && team.getName() != null && team.getName().length() != 0 && !team.isLockSaveDB()) {
            // Read before toJSONString so the comparison below detects whether serializing
            // produced different info; if it didn't and the name is unchanged, no database work
            // happens.
            String lastInfoMD5 = team.getLastInfoMD5();
            String jSONString = team.toJSONString();
            if (team.isNameChanged() || !lastInfoMD5.equals(team.getLastInfoMD5())) {
                dbHelper = teamCache.getDbHelper();
                // Writes go through the helper's write lock, and the finally releases it even if
                // the database call throws.
                dbHelper.lockWrite();
                try {
                    // A team not yet stored also gets its teamID column, since its row is inserted
                    // rather than updated.
                    boolean z = !teamCache.existsTeam(team.getId());
                    ContentValues contentValues = new ContentValues();
                    if (z) {
                        contentValues.put("teamID", Long.valueOf(team.getId()));
                    }
                    if (!lastInfoMD5.equals(team.getLastInfoMD5())) {
                        contentValues.put("teamInfo", jSONString);
                    }
                    if (team.isNameChanged()) {
                        contentValues.put("teamName", team.getName());
                        contentValues.put("teamShortName", team.getShortName());
                        contentValues.put("teamPinyin", team.getNamePinYin());
                        contentValues.put("teamOrder", Double.valueOf(team.getOrder()));
                        contentValues.put("teamBGImage", team.getBGImage());
                    }
                    SQLiteDatabase openWritableDatabase = dbHelper.openWritableDatabase();
                    if (z) {
                        try {
                            // If the insert throws, the same values are written as an update keyed
                            // by teamID instead.
                            openWritableDatabase.insert("team", null, contentValues);
                        } catch (Exception e) {
                            openWritableDatabase.update("team", contentValues, "teamID = ?", new String[]{String.valueOf(team.getId())});
                        }
                    } else {
                        openWritableDatabase.update("team", contentValues, "teamID = ?", new String[]{String.valueOf(team.getId())});
                    }
                    // Cleared only after the write returns, so a throwing write leaves the flag
                    // set and the name columns are tried again on the next save.
                    team.setNameChanged(false);
                } finally {
                    dbHelper.unlockWrite();
                }
            }
        }
    }

    /**
     * Chooses the label shown for a team: a discussion when the unjoined root lists it, and
     * otherwise the class or group string according to its type.
     */
    private String getTeamTypeName(Team team) {
        if (ContactManager.getInstance().getUnjoinedTeamRoot().getTeams().contains(Long.valueOf(team.getId()))) {
            return context.getString(R.string.discussion);
        }
        return team.getType() == TeamType.CLASS ? context.getString(R.string.school_class) : context.getString(R.string.group);
    }

    /**
     * createDiscussion adds each new discussion to the unjoined root, which makes this true for
     * it; refreshMemberVersions and inviteJoin branch on the answer.
     */
    public static boolean isDiscussion(Team team) {
        return ContactManager.getInstance().getUnjoinedTeamRoot().getTeams().contains(Long.valueOf(team.getId()));
    }

    /**
     * Callbacks here pass refresh true and use the result directly; refreshMemberVersions passes
     * false and allows for a null result.
     */
    public static Team getTeam(long teamId, boolean refresh) {
        return TeamCache.getInstance().getTeam(teamId, refresh);
    }

    /**
     * Clears both the strong cache and the weak references under the cache lock, so later getTeam
     * calls start from nothing cached.
     */
    public static void clearCache() {
        TeamCache teamCache = TeamCache.getInstance();
        synchronized (teamCache.lock) {
            teamCache.cache.evictAll();
            teamCache.weakRefs.clear();
        }
    }

    /**
     * Blanks the remark of every team still reachable through a weak reference; teams already
     * collected are skipped.
     */
    public static void clearRemarks() {
        TeamCache teamCache = TeamCache.getInstance();
        for (int i = 0; i < teamCache.weakRefs.size(); i++) {
            WeakReference weakReference = (WeakReference) teamCache.weakRefs.valueAt(i);
            if (weakReference != null && weakReference.get() != null) {
                ((Team) weakReference.get()).setRemark("");
            }
        }
    }

    /**
     * Copies server team JSON onto team, fetching it by "ID" when team is null. Absent keys give
     * 0, "", false, the TEAM type or a null location, and a "Creater" of 1 makes the signed-in
     * user the owner. For example, {"ID":42,"Creater":0,"Name":"A"} yields number 0, no school and
     * the TEAM type. A JSONException is printed and the team is returned as filled so far; it is
     * saved only when every field was read.
     */
    public static Team fillTeam(Team team, JSONObject jSONObject) {
        try {
            long longValue = jSONObject.getLong("ID").longValue();
            if (team == null) {
                team = getTeam(longValue, true);
            }
            if (jSONObject.getLong("Creater").longValue() == 1) {
                team.setOwner(LoginInformation.getInstance().getCurrentUser().userId);
            }
            team.setNumber(jSONObject.containsKey("Number") ? jSONObject.getLong("Number").longValue() : 0);
            team.setName(jSONObject.getString("Name"));
            team.setSchoolId(jSONObject.containsKey("SchoolID") ? jSONObject.getLong("SchoolID").longValue() : 0);
            team.setSchoolName(jSONObject.containsKey("SchoolName") ? jSONObject.getString("SchoolName") : "");
            team.setCertified(jSONObject.containsKey("Certified") ? jSONObject.getBoolean("Certified").booleanValue() : false);
            team.setType(jSONObject.containsKey("OrgType") ? Team.TeamType.valueOf(jSONObject.getIntValue("OrgType")) : Team.TeamType.TEAM);
            team.setIdentity(jSONObject.containsKey("Identity") ? jSONObject.getString("Identity") : "");
            team.setLocation(jSONObject.containsKey("Address") ? PoiLocation.fromJSONObject(jSONObject.getString("Address")) : null);
            team.setPhoto(jSONObject.containsKey("Photo") ? jSONObject.getString("Photo") : "");
            team.setMaxMembers(jSONObject.containsKey("MaxMember") ? jSONObject.getIntValue("MaxMember") : 0);
            team.setPosition(jSONObject.containsKey("Order") ? jSONObject.getDouble("Order").doubleValue() : 0.0d);
            saveTeam(team);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return team;
    }

    /**
     * Loads the list once per instance from the JSON that fetchNoAuthOrgs stored under
     * "NoAuthOrgs_" plus the signed-in user id. Any exception while parsing leaves an empty,
     * non-null list, so no further load is attempted until fetchNoAuthOrgs replaces the contents.
     */
    public final List<Long> getNoAuthOrgs() {
        if (noAuthOrgs == null) {
            noAuthOrgs = new ArrayList();
            String string = preferences.getString("NoAuthOrgs_" + LoginInformation.getInstance().userId, "");
            try {
                JSONArray jSONArray = JSON.parseObject(string).getJSONArray("Orgs");
                if (jSONArray != null) {
                    for (int i = 0; i < jSONArray.size(); i++) {
                        noAuthOrgs.add(jSONArray.getLong(i));
                    }
                }
            } catch (Exception e) {
            }
        }
        return noAuthOrgs;
    }

    /**
     * Asks the server for the current no-auth orgs and refills the shared list. The whole response
     * is stored under the same per-user key that getNoAuthOrgs reads. orgAuthInfo is broadcast on
     * every path, including after a parse error.
     */
    public final void fetchNoAuthOrgs() {
        HashMap hashMap = new HashMap(0);
        ApiHelper.getInstance().addRequest("/api/Team/GetNoAuthOrgs", hashMap, true, false, new ResultCallback() {
            @Override
            public final boolean onResult(boolean success, int code, JSONObject data) {
                if (success && data != null) {
                    try {
                        data.toString();
                        DebugLog.d();
                        JSONArray jSONArray = data.getJSONArray("Orgs");
                        if (noAuthOrgs == null) {
                            noAuthOrgs = new ArrayList();
                        }
                        // Cleared and refilled in place, so any holder of the list returned by
                        // getNoAuthOrgs sees the new ids.
                        noAuthOrgs.clear();
                        for (int i = 0; i < jSONArray.size(); i++) {
                            noAuthOrgs.add(Long.valueOf(jSONArray.getLong(i).longValue()));
                        }
                        SharedPreferences.Editor edit = preferences.edit();
                        edit.putString("NoAuthOrgs_" + LoginInformation.getInstance().userId, data.toJSONString());
                        // commit writes synchronously on the callback's thread.
                        edit.commit();
                        return true;
                    } catch (JSONException e) {
                        e.printStackTrace();
                    } finally {
                        // Runs after the return above as well, so the success path also
                        // broadcasts.
                        context.sendBroadcast(new Intent(BroadcastActions.orgAuthInfo()));
                    }
                } else {
                    context.sendBroadcast(new Intent(BroadcastActions.orgAuthInfo()));
                    return true;
                }
                // Reached only after a JSONException, and reports false back to ApiHelper.
                return false;
            }
        });
    }

    /**
     * Forgets a team locally, as used after a quit or disband succeeds. The team leaves the cache
     * and the weak references under the lock, and a TeamSaveTask for it is queued on the cache
     * executor. Every contact root and team group then drops it, ContactManager.teamVersion
     * becomes -1, its team conversation is removed and teamReady is broadcast.
     */
    public final void removeTeam(Team team) {
        TeamCache teamCache;
        teamCache = TeamCache.getInstance();
        if (team != null) {
            synchronized (teamCache.lock) {
                teamCache.cache.remove(team.getId());
                teamCache.weakRefs.remove(Long.valueOf(team.getId()));
            }
            if (team != null) {
                TeamDatabase dbHelper = teamCache.getDbHelper();
                teamCache.executor.execute(new TeamSaveTask(teamCache, dbHelper, team));
            }
        }
        ContactManager.getInstance().getJoinedTeamRoot().delTeam(team);
        ContactManager.getInstance().getUnjoinedTeamRoot().delTeam(team);
        for (int i = 0; i < ContactManager.getInstance().teamGroups.size(); i++) {
            ContactManager.getInstance().teamGroups.get(i).delTeam(team);
        }
        ContactManager.getInstance().teamVersion = -1;
        // beginUpdate and endUpdate bracket the removal, and the finally keeps them paired if the
        // removal throws.
        RecentMessageStore.getInstance().beginUpdate();
        try {
            RecentMessageStore.getInstance().removeConversation(ChatKind.TEAM_MESSAGE, team.getId());
        } finally {
            RecentMessageStore.getInstance().endUpdate();
        }

        context.sendBroadcast(new Intent(BroadcastActions.teamReady()));
        RecentMessageStore.getInstance().removeConversation(ChatKind.TEAM_MESSAGE, team.getId());
    }

    /**
     * For team 42 the key is "team_card_42".
     */
    private static String cardKey(long teamId) {
        return "team_card_" + teamId;
    }

    /**
     * Serializes a card as {"version":…,"cardInfo":…,"cardInfoGetDate":…}. The date is written
     * only when set, so a card without one is refetched at the next getTeamCard with refresh.
     */
    private static String toCardJson(ProfileCard profileCard) {
        JSONObject jSONObject = new JSONObject();
        try {
            jSONObject.put(TEAM_CARD_FIELD_VERSION, Long.valueOf(profileCard.profileId));
            jSONObject.put(TEAM_CARD_FIELD_INFO, profileCard.data);
            if (profileCard.createTime != null) {
                jSONObject.put(TEAM_CARD_FIELD_GET_DATE, profileCard.createTime);
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return jSONObject.toString();
    }

    /**
     * Rebuilds a card from stored text; absent fields stay at the card's defaults, and any parse
     * exception sets the version to -1.
     */
    private static ProfileCard parseTeamCard(String str) {
        ProfileCard profileCard = new ProfileCard();
        try {
            JSONObject parseObject = JSON.parseObject(str);
            if (parseObject != null) {
                if (parseObject.containsKey(TEAM_CARD_FIELD_VERSION)) {
                    profileCard.setProfileId(parseObject.getLong(TEAM_CARD_FIELD_VERSION).longValue());
                }
                if (parseObject.containsKey(TEAM_CARD_FIELD_INFO)) {
                    profileCard.setData(parseObject.getJSONObject(TEAM_CARD_FIELD_INFO));
                }
                if (parseObject.containsKey(TEAM_CARD_FIELD_GET_DATE)) {
                    profileCard.createTime = parseObject.getDate(TEAM_CARD_FIELD_GET_DATE);
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
            profileCard.setProfileId(-1);
        }
        return profileCard;
    }

    /**
     * commit has written the card by the time this returns, so the next getTeamCard reads it.
     */
    void saveCard(long teamId, ProfileCard profileCard) {
        SharedPreferences.Editor edit = preferences.edit();
        edit.putString(cardKey(teamId), toCardJson(profileCard));
        edit.commit();
    }

    /**
     * Returns the stored card at once. With refresh, it also queues a request carrying the stored
     * version, unless the card was fetched less than 5000 ms away from now in either direction.
     * Example: fetched 3 s ago, no request; fetched 6 s ago or never, a request whose answer
     * FetchTeamCardCallback stores and broadcasts.
     */
    public final ProfileCard getTeamCard(long teamId, boolean refresh) {
        ProfileCard parseTeamCard = parseTeamCard(preferences.getString(cardKey(teamId), ""));
        if (refresh && (parseTeamCard.createTime == null || Math.abs(new Date().getTime() - parseTeamCard.createTime.getTime()) >= 5000)) {
            HashMap hashMap = new HashMap(2);
            hashMap.put("TeamID", Long.valueOf(teamId));
            hashMap.put("InfoVer", Long.valueOf(parseTeamCard.profileId));
            ApiHelper.getInstance().addRequest("/api/Team/GetMobileCardTeamInfo", hashMap, true, false, new FetchTeamCardCallback(this, parseTeamCard, teamId));
        }
        return parseTeamCard;
    }

    /**
     * Renames a branch, taking ParentID from the team's tree. A group with no parent is refused at
     * once with false, -1 and null, so resultCallback must be non-null on that path.
     */
    private void updateBranch(Team team, OrgGroup orgGroup, String str, ResultCallback resultCallback) {
        OrgGroup parentGroup = team.getParentGroup(orgGroup.getId());
        if (parentGroup == null) {
            resultCallback.onResult(false, -1, null);
            return;
        }
        HashMap hashMap = new HashMap(5);
        hashMap.put("ID", Long.valueOf(orgGroup.getId()));
        hashMap.put("OrgID", Long.valueOf(team.getId()));
        hashMap.put("ParentID", Long.valueOf(parentGroup.getId()));
        hashMap.put("Name", str);
        ApiHelper.getInstance().addRequest("/api/Org/UpdateBranch", hashMap, true, false, new UpdateBranchCallback(this, team, orgGroup, str, resultCallback));
    }

    /**
     * Sends the duty for the contact in one group, together with the team's school id;
     * SetUserDutyCallback records it locally on success.
     */
    private void setUserDuty(Team team, OrgGroup orgGroup, Contact contact, String str, ResultCallback resultCallback) {
        HashMap hashMap = new HashMap(5);
        hashMap.put("school_id", Long.valueOf(team.getSchoolId()));
        hashMap.put("org_id", Long.valueOf(team.getId()));
        hashMap.put("branch_id", Long.valueOf(orgGroup.getId()));
        hashMap.put("target_uid", Long.valueOf(contact.userId));
        hashMap.put("duty", str);
        ApiHelper.getInstance().addRequest("/api/Org/SetUserDuty", hashMap, true, false, new SetUserDutyCallback(this, team, orgGroup, contact, str, resultCallback));
    }

    /**
     * Removes the user from the whole team. On transport success, the id leaves the manager and
     * member lists and the org tree of a freshly fetched team, under the save lock. updateUser
     * falls back to this when the user holds at most one post.
     */
    public final void removeClassUser(Team team, Contact contact, ResultCallback resultCallback) {
        HashMap hashMap = new HashMap(3);
        hashMap.put("school_id", Long.valueOf(team.getSchoolId()));
        hashMap.put("org_id", Long.valueOf(team.getId()));
        hashMap.put("target_uid", Long.valueOf(contact.userId));
        ApiHelper.getInstance().addRequest("/api/Org/RemoveClassUser", hashMap, true, false, new ResultCallback() {
            @Override
            public final boolean onResult(boolean success, int code, JSONObject result) {
                if (success) {
                    Team team2 = getTeam(team.getId(), true);
                    team2.lockSaveDB();
                    team2.getManagerList().remove(new Long(contact.userId));
                    team2.getMemberList().remove(new Long(contact.userId));
                    team2.getUserGroup().removeUser(contact, true);
                    team2.unLockSaveDB();
                }
                if (resultCallback != null) {
                    resultCallback.onResult(success, code, result);
                }
                return true;
            }
        });
    }

    /**
     * Branchs is a JSON array text holding the one group id, for example "[17]"; OrgRemoveCallback
     * applies the answer.
     */
    private void removeBranch(Team team, OrgGroup orgGroup, ResultCallback resultCallback) {
        HashMap hashMap = new HashMap(3);
        JSONArray jSONArray = new JSONArray();
        jSONArray.add(Long.valueOf(orgGroup.getId()));
        hashMap.put("OrgID", Long.valueOf(team.getId()));
        hashMap.put("Branchs", jSONArray.toJSONString());
        ApiHelper.getInstance().addRequest("/api/Org/Removes", hashMap, true, false, new OrgRemoveCallback(this, team, orgGroup, resultCallback));
    }

    /**
     * Moves orgGroup under orgGroup2, sent as GroupID, using the same one-element Branchs array as
     * removeBranch.
     */
    private void moveBranch(Team team, OrgGroup orgGroup, OrgGroup orgGroup2, ResultCallback resultCallback) {
        HashMap hashMap = new HashMap(3);
        JSONArray jSONArray = new JSONArray();
        jSONArray.add(Long.valueOf(orgGroup.getId()));
        hashMap.put("OrgID", Long.valueOf(team.getId()));
        hashMap.put("GroupID", Long.valueOf(orgGroup2.getId()));
        hashMap.put("Branchs", jSONArray.toJSONString());
        ApiHelper.getInstance().addRequest("/api/Org/Moves", hashMap, true, false, new OrgMoveCallback(this, team, orgGroup, orgGroup2, resultCallback));
    }

    /**
     * j is the parent group id. When the team has no such group, the caller is told false, -1 and
     * null at once, so it must be non-null.
     */
    public void addBranch(Team team, String str, long j, ResultCallback resultCallback) {
        OrgGroup group = team.getGroup(j);
        if (group == null) {
            resultCallback.onResult(false, -1, null);
            return;
        }
        HashMap hashMap = new HashMap(3);
        hashMap.put("OrgID", Long.valueOf(team.getId()));
        hashMap.put("Name", str);
        hashMap.put("ParentID", Long.valueOf(j));
        ApiHelper.getInstance().addRequest("/api/Org/AddBranch", hashMap, true, false, new AddBranchRequest(this, team, group, str, resultCallback));
    }

    /**
     * Sends exactly one identifier, chosen in the order OpenID, Mobile, EMail, ID; when all four
     * are null, none is sent. The password goes as its MD5, and Post holds one entry placing the
     * user under group j, e.g. [{"ParentID":12}]. Class teams also get j as Identity. A missing
     * group reports false, -1 and null at once.
     */
    private void addUser(Team team, String str, String str2, String str3, String str4, String str5, String str6, long j, ResultCallback resultCallback) {
        OrgGroup group = team.getGroup(j);
        if (group == null) {
            resultCallback.onResult(false, -1, null);
            return;
        }
        HashMap hashMap = new HashMap(3);
        hashMap.put("OrgID", Long.valueOf(team.getId()));
        hashMap.put("DisplayName", str5);
        hashMap.put("Password", HashUtils.md5(str6));
        hashMap.put("Sex", Integer.valueOf(255));
        if (str != null) {
            hashMap.put("OpenID", str);
        } else if (str2 != null) {
            hashMap.put("Mobile", str2);
        } else if (str3 != null) {
            hashMap.put("EMail", str3);
        } else if (str4 != null) {
            hashMap.put("ID", str4);
        }
        JSONArray jSONArray = new JSONArray();
        JSONObject jSONObject = new JSONObject();
        jSONObject.put("ParentID", Long.valueOf(j));
        jSONArray.add(jSONObject);
        hashMap.put("Post", jSONArray.toJSONString());
        if (team.getType() == TeamType.CLASS) {
            hashMap.put("Identity", Long.valueOf(j));
        }
        ApiHelper.getInstance().addRequest("/api/Org/AddUser", hashMap, true, false, new AddUserRequest(this, team, group, resultCallback));
    }

    /**
     * Removes the contact from one group while keeping its other posts. The server receives the
     * complete remaining post list, each post with its duty. A user with one post or none is
     * instead removed from the team through removeClassUser.
     */
    public final void updateUser(Team team, OrgGroup orgGroup, Contact contact, ResultCallback resultCallback) {
        List groups = team.getUserGroup().getGroups(contact.userId);
        if (groups.size() <= 1) {
            removeClassUser(team, contact, resultCallback);
            return;
        }
        JSONArray jSONArray = new JSONArray();
        // The walk goes from the end, so Post comes out reversed: for posts in groups 3, 5 and 8
        // and removal from 5, Post is [{"ParentID":8},{"ParentID":3}] plus any duties.
        for (int size = groups.size() - 1; size >= 0; size--) {
            OrgGroup orgGroup2 = (OrgGroup) groups.get(size);
            if (orgGroup2.getId() != orgGroup.getId()) {
                String duty = team.getUserTeamDuties().getDuty(orgGroup2.getId(), contact.userId);
                JSONObject jSONObject = new JSONObject();
                jSONObject.put("ParentID", Long.valueOf(orgGroup2.getId()));
                if (!TextUtils.isEmpty(duty)) {
                    jSONObject.put("Duty", duty);
                }
                jSONArray.add(jSONObject);
            }
        }
        HashMap hashMap = new HashMap(3);
        hashMap.put("OrgID", Long.valueOf(team.getId()));
        hashMap.put("UID", Long.valueOf(contact.userId));
        hashMap.put("Post", jSONArray.toJSONString());
        ApiHelper.getInstance().addRequest("/api/Org/UpdateUser", hashMap, true, false, new ResultCallback() {
            @Override
            public final boolean onResult(boolean success, int code, JSONObject result) {
                // Same non-negative "ret" test as the org callbacks; on success only the single
                // group entry is removed locally.
                if (success && result != null && result.getIntValue("ret") >= 0) {
                    Team team2 = getTeam(team.getId(), true);
                    OrgGroup group = team2.getGroup(orgGroup.getId());
                    if (group != null) {
                        team2.lockSaveDB();
                        group.removeUser(contact, false);
                        team2.unLockSaveDB();
                    }
                }
                if (resultCallback != null) {
                    resultCallback.onResult(!success || result == null || result.getIntValue("ret") < 0 ? false : true, code, result);
                }
                return true;
            }
        });
    }

    /**
     * Moves the contact from orgGroup to orgGroup2. For class teams, the request carries the
     * target id as Identity. For other teams, Post lists every current post except the source,
     * with its duty, followed by the target. Example: posts in 3 and 5, moving from 5 to 9, give
     * Post [{"ParentID":3},{"ParentID":9}].
     */
    public final void moveUser(Team team, OrgGroup orgGroup, OrgGroup orgGroup2, Contact contact, ResultCallback resultCallback) {
        HashMap hashMap = new HashMap(3);
        hashMap.put("OrgID", Long.valueOf(team.getId()));
        hashMap.put("UID", Long.valueOf(contact.userId));
        JSONArray jSONArray;
        JSONObject jSONObject;
        if (team.getType() == TeamType.CLASS) {
            hashMap.put("Identity", Long.valueOf(orgGroup2.getId()));
            jSONArray = new JSONArray();
            jSONObject = new JSONObject();
            jSONObject.put("ParentID", Long.valueOf(orgGroup2.getId()));
            jSONArray.add(jSONObject);
        } else {
            List groups = team.getUserGroup().getGroups(contact.userId);
            jSONArray = new JSONArray();
            for (int size = groups.size() - 1; size >= 0; size--) {
                OrgGroup orgGroup3 = (OrgGroup) groups.get(size);
                if (orgGroup3.getId() == orgGroup2.getId()) {
                    // A post already held in the target stops the move before any request is sent;
                    // the caller hears false with code 200, so it must be non-null.
                    resultCallback.onResult(false, 200, null);
                    return;
                } else if (orgGroup3.getId() != orgGroup.getId()) {
                    String duty = team.getUserTeamDuties().getDuty(orgGroup3.getId(), contact.userId);
                    JSONObject jSONObject2 = new JSONObject();
                    jSONObject2.put("ParentID", Long.valueOf(orgGroup3.getId()));
                    if (!TextUtils.isEmpty(duty)) {
                        jSONObject2.put("Duty", duty);
                    }
                    jSONArray.add(jSONObject2);
                }
            }
            jSONObject = new JSONObject();
            jSONObject.put("ParentID", Long.valueOf(orgGroup2.getId()));
            jSONArray.add(jSONObject);
            hashMap.put("Post", jSONArray.toJSONString());
        }
        ApiHelper.getInstance().addRequest("/api/Org/UpdateUser", hashMap, true, false, new ResultCallback() {
            @Override
            public final boolean onResult(boolean success, int code, JSONObject result) {
                if (success && result != null && result.getIntValue("ret") >= 0) {
                    Team team2 = getTeam(team.getId(), true);
                    OrgGroup group = team2.getGroup(orgGroup.getId());
                    OrgGroup toGroup = team2.getGroup(orgGroup2.getId());
                    // Local changes need both groups in the refreshed team; otherwise nothing
                    // changes locally, though the caller can still hear true.
                    if (!(group == null || toGroup == null)) {
                        team2.lockSaveDB();
                        // A class member is removed from the whole tree before being added to the
                        // target, while other teams keep the user's remaining posts and drop only
                        // the source.
                        if (team2.getType() == TeamType.CLASS) {
                            team2.getUserGroup().removeUser(contact, true);
                        } else {
                            group.removeUser(contact, false);
                        }
                        toGroup.addUser(contact);
                        team2.unLockSaveDB();
                    }
                }
                if (resultCallback != null) {
                    resultCallback.onResult(!success || result == null || result.getIntValue("ret") < 0 ? false : true, code, result);
                }
                return true;
            }
        });
    }

    /**
     * Works in two steps: the file is uploaded to teams/<id>/photos/<md5>.jpg, and only after that
     * succeeds is /api/team/UploadPhoto called with the team id and the MD5. When that call
     * succeeds, the team's photo becomes "<md5>.jpg". The caller hears from whichever step ends
     * the chain.
     */
    public final void uploadPhoto(Team team, String md5, String filePath, ResultCallback resultCallback) {
        HashMap hashMap = new HashMap(2);
        String remotePath = "teams/" + team.getId() + "/photos/" + md5 + ".jpg";
        ApiHelper.getInstance().addUploadTask(0L, false, "", md5, null, remotePath, null, filePath, null, UploadType.MD5, new ResultCallback() {
            @Override
            public final boolean onResult(boolean success, int code, JSONObject result) {
                if (!success) {
                    if (resultCallback != null) {
                        resultCallback.onResult(success, code, result);
                    }
                } else {
                    // The map is created before the upload but filled only here, once the file
                    // upload has succeeded.
                    hashMap.put("Data", "{}");
                    hashMap.put("TeamID", Long.valueOf(team.getId()));
                    hashMap.put("MD5", md5);
                    ApiHelper.getInstance().addRequest("/api/team/UploadPhoto", hashMap, true, false, new ResultCallback() {
                        @Override
                        public final boolean onResult(boolean success2, int code2, JSONObject result2) {
                            if (success2) {
                                new StringBuilder().append(remotePath);
                                DebugLog.d();
                                team.lockSaveDB();
                                team.setPhoto(md5 + ".jpg");
                                team.unLockSaveDB();
                            }
                            if (resultCallback != null) {
                                resultCallback.onResult(success2, code2, result2);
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
     * Saves the bitmap as a JPEG and makes it the team's photo (uploadPhoto). Blocks the calling
     * worker thread until the server has answered; true when both steps succeeded.
     */
    public final Boolean updateTeamLogo(final Team team, Bitmap bitmap) {
        return uploadBlocking(bitmap, (md5, path, result) -> uploadPhoto(team, md5, path, result));
    }

    /**
     * Saves the bitmap as a JPEG and makes it the team's background image, stored under its MD5.
     * Blocks like updateTeamLogo.
     */
    public final Boolean uploadTeamBgImage(final Team team, Bitmap bitmap) {
        return uploadBlocking(bitmap, (md5, path, result) -> fetchBgImageFor(team, md5, path, result));
    }

    /** An upload of the JPEG at path, stored under its MD5, that answers result. */
    private interface Upload {
        void start(String md5, String path, ResultCallback result);
    }

    /**
     * Saves the bitmap as a JPEG, starts the upload on the main thread and blocks the calling
     * worker thread until the server has answered; true when both steps succeeded.
     */
    private static Boolean uploadBlocking(Bitmap bitmap, final Upload upload) {
        // A bitmap that can't be written yields false without any network call.
        final String path = saveJpeg(bitmap);
        if (path == null)
            return false;
        final String md5 = HashUtils.md5File(path);
        final BlockingResult result = new BlockingResult();
        // The upload starts on the main looper while this thread waits. Callers must therefore not
        // be on the main thread: the posted start would queue behind the blocked wait, and the
        // call would return false after two minutes.
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                upload.start(md5, path, result);
            }
        });
        // Blocks until the chain reports its outcome or the wait times out.
        return result.await();
    }

    /**
     * Stores the JPEG bytes in a file and makes it the team's photo (uploadPhoto, under its MD5).
     */
    public final void setTeamAvatar(Team team, byte[] jpeg, ResultCallback resultCallback) {
        // A new image file holds the bytes so the upload can hash and read it; a write failure
        // reports false, -1 and null and sends nothing.
        File file = AppStorage.getInstance().createImageFile();
        try {
            FileOutputStream out = new FileOutputStream(file);
            try {
                out.write(jpeg);
            } finally {
                out.close();
            }
        } catch (IOException e) {
            e.printStackTrace();
            if (resultCallback != null)
                resultCallback.onResult(false, -1, null);
            return;
        }
        uploadPhoto(team, HashUtils.md5File(file.getAbsolutePath()), file.getAbsolutePath(), resultCallback);
    }

    /**
     * Compresses at JPEG quality 95 into a new image file and returns its path, or null if writing
     * failed.
     */
    private static String saveJpeg(Bitmap bitmap) {
        File file = AppStorage.getInstance().createImageFile();
        try {
            FileOutputStream out = new FileOutputStream(file);
            try {
                bitmap.compress(Bitmap.CompressFormat.JPEG, 95, out);
            } finally {
                out.close();
            }
            return file.getAbsolutePath();
        } catch (IOException e) {
            e.printStackTrace();
            return null;
        }
    }

    /**
     * Hands a request's outcome to a thread that waits for it (at most two minutes).
     */
    private static final class BlockingResult implements ResultCallback {
        /**
         * Released by the first onResult; later calls only overwrite success.
         */
        private final CountDownLatch done = new CountDownLatch(1);
        /**
         * volatile, so the value written before countDown is visible to the thread waiting in
         * await.
         */
        private volatile boolean success;

        @Override
        public boolean onResult(boolean success, int code, JSONObject result) {
            this.success = success;
            done.countDown();
            return true;
        }

        Boolean await() {
            try {
                // A timeout and an interrupt both give false, whatever the request reports later.
                return done.await(2, TimeUnit.MINUTES) && success;
            } catch (InterruptedException e) {
                return false;
            }
        }
    }

    /**
     * Starts a background upload, where str is the MD5 and str2 the file path. The file is hashed
     * again, and that hash fills the remote-path argument that uploadPhoto fills with
     * teams/<id>/photos/<md5>.jpg. UploadBgImageCallback then registers str as the team's
     * background.
     */
    private void fetchBgImageFor(Team team, String str, String str2, ResultCallback resultCallback) {
        String fileMd5 = HashUtils.md5File(str2);
        ApiHelper.getInstance().addUploadTask(0, false, "", str, null, fileMd5, null, str2, null, UploadType.MD5, new UploadBgImageCallback(this, resultCallback, str, team));
    }

    /**
     * Asks for the team's current background; FetchBgImageCallback stores it only when it changed.
     */
    public final void fetchBgImage(Team team, ResultCallback resultCallback) {
        HashMap hashMap = new HashMap(1);
        hashMap.put("TeamID", Long.valueOf(team.getId()));
        ApiHelper.getInstance().addRequest("/api/Team/GetBgImage", hashMap, true, false, new FetchBgImageCallback(this, team, resultCallback));
    }

    /**
     * Uses the same 5000 ms throttle as getTeamCard but doesn't read preferences; the card's fetch
     * time and version come from the caller.
     */
    private void fetchTeamCard(long teamId, ProfileCard profileCard) {
        if (profileCard.createTime != null && Math.abs(new Date().getTime() - profileCard.createTime.getTime()) < 5000) {
            return;
        }
        HashMap hashMap = new HashMap(2);
        hashMap.put("TeamID", Long.valueOf(teamId));
        hashMap.put("InfoVer", Long.valueOf(profileCard.profileId));
        ApiHelper.getInstance().addRequest("/api/Team/GetMobileCardTeamInfo", hashMap, true, false, new FetchTeamCardCallback(this, profileCard, teamId));
    }

    /**
     * Coordinates come from getBaiduLat and getBaiduLng. On success, the location is set on the
     * in-memory team only, without saveTeam.
     */
    public final void setTeamAddress(Team team, PoiLocation location, ResultCallback resultCallback) {
        HashMap hashMap = new HashMap(1);
        hashMap.put("TeamID", Long.valueOf(team.getId()));
        hashMap.put("Lat", location.getBaiduLat());
        hashMap.put("Lng", location.getBaiduLng());
        hashMap.put("Address", location.getAddress());
        hashMap.put("Name", location.getName());
        hashMap.put("City", location.getCity());
        ApiHelper.getInstance().addRequest("/api/Team/SetTeamAddress", hashMap, true, false, new ResultCallback() {
            @Override
            public final boolean onResult(boolean success, int code, JSONObject result) {
                if (success) {
                    team.setLocation(location);
                }
                if (resultCallback != null) {
                    resultCallback.onResult(success, code, result);
                }
                return true;
            }
        });
    }

    /**
     * QuitTeamTask removes the team locally once the server agrees.
     */
    public void quitTeam(Team team, ResultCallback resultCallback) {
        HashMap hashMap = new HashMap(1);
        hashMap.put("TeamID", Long.valueOf(team.getId()));
        ApiHelper.getInstance().addRequest("/api/Team/QuitTeam", hashMap, true, false, new QuitTeamTask(this, team, resultCallback));
    }

    /**
     * The password is sent as given, and DisbandTeamTask decides from "Result" whether the team is
     * removed.
     */
    public void disbandTeam(Team team, String password, ResultCallback resultCallback) {
        HashMap hashMap = new HashMap(2);
        hashMap.put("TeamID", Long.valueOf(team.getId()));
        hashMap.put("Password", password);
        ApiHelper.getInstance().addRequest("/api/Team/DisbandTeam", hashMap, true, false, new DisbandTeamTask(this, resultCallback, team));
    }

    /**
     * Creates a discussion for the listed users, sent as comma-separated ids: users 5 and 9 give
     * "5,9". On Result 1, the team is created locally, owned by the signed-in user, saved, its
     * members fetched, added to the unjoined root (which makes isDiscussion true) and to recent
     * messages, and its id is returned under RESULT_ID. Result -1 and every other value report
     * failure with a message under resultTag.
     */
    public final void createDiscussion(String name, List<Contact> list, ResultCallback callback) {
        StringBuilder stringBuilder;
        int i;
        stringBuilder = new StringBuilder();
        i = 1;
        Iterator it = list.iterator();
        while (it.hasNext()) {
            Contact contact = (Contact) it.next();
            // The counter starts at 1, so a comma precedes every id after the first.
            if (i > 1) {
                stringBuilder.append(",");
            }
            stringBuilder.append(String.valueOf(contact.userId));
            i++;
        }
        HashMap hashMap = new HashMap(2);
        hashMap.put("Name", name);
        hashMap.put("Users", stringBuilder.toString());
        ApiHelper.getInstance().addRequest("/api/Team/CreateDiscussion", hashMap, true, false, new ResultCallback() {
            @Override
            public final boolean onResult(boolean success, int code, JSONObject result) {
                long longValue;
                boolean created = false;
                if (success) {
                    try {
                        if (result.getIntValue("Result") != 1) {
                            if (result.getIntValue("Result") == -1) {
                                result.put("resultTag", context.getString(R.string.too_many_discussion));
                            } else {
                                result.put("resultTag", context.getString(R.string.create_discussion_fail));
                            }
                        } else {
                            longValue = result.getLong("ID");
                            Team team = getTeam(longValue, true);
                            team.setGroupID(-1);
                            team.setId(longValue);
                            context.getApplicationContext();

                            team.setOwner(IMClientApplication.getLoginInformation().userId);
                            team.setName(name);
                            saveTeam(team);
                            // Members are requested right away so the new discussion's lists fill
                            // in; no caller waits on that request.
                            fetchMembers(team, false, null);
                            context.getApplicationContext();

                            IMClientApplication.getContactManager().getUnjoinedTeamRoot().addTeam(team);
                            context.getApplicationContext();

                            // beginUpdate and endUpdate bracket the touch, and the finally keeps
                            // them paired.
                            IMClientApplication.getRecentMessageStore().beginUpdate();
                            try {
                                context.getApplicationContext();

                                IMClientApplication.getRecentMessageStore().touchTeamMessage(team);
                            }
                            finally {
                                context.getApplicationContext();
                                IMClientApplication.getRecentMessageStore().endUpdate();
                            }

                            result.put(TeamManager.RESULT_ID, Long.valueOf(longValue));
                            created = success;
                        }
                    } catch (JSONException e) {
                        // A JSONException leaves created false, and the caller is still called.
                        e.printStackTrace();
                    }
                } else {
                    created = success;
                }
                if (callback != null) {
                    callback.onResult(created, code, result);
                }
                return true;
            }
        });
    }

    /**
     * Invites the listed users, sent as comma-separated ids as in createDiscussion. On success, a
     * discussion gets the ids appended to its member list at once and its letter sections reset
     * for rebuilding. For every team type, the joined teams are then fetched again.
     */
    public final void inviteJoin(Team team, List<Contact> list, ResultCallback resultCallback) {
        StringBuilder stringBuilder;
        int i;
        stringBuilder = new StringBuilder();
        // This counter starts at 0, so the test is i > 0; either way, a comma goes before every id
        // after the first.
        i = 0;
        Iterator it = list.iterator();
        while (it.hasNext()) {
            Contact contact = (Contact) it.next();
            if (i > 0) {
                stringBuilder.append(",");
            }
            stringBuilder.append(String.valueOf(contact.userId));
            i++;
        }
        HashMap hashMap = new HashMap(2);
        hashMap.put("TeamID", Long.valueOf(team.getId()));
        hashMap.put("Users", stringBuilder.toString());
        ApiHelper.getInstance().addRequest("/api/Team/InviteJoin", hashMap, true, false, new ResultCallback() {
            @Override
            public final boolean onResult(boolean success, int code, JSONObject result) {
                if (success) {
                    if (TeamManager.isDiscussion(team)) {
                        for (Contact contact1 : list) {
                            team.getMemberList().add(Long.valueOf(contact1.userId));
                        }
                        team.setLetterSections(null);
                    }
                    TeamManager.this.context.getApplicationContext();
                    IMClientApplication.getContactManager().fetchJoinTeams(false);
                }
                if (resultCallback != null) {
                    resultCallback.onResult(success, code, result);
                }
                return true;
            }
        });
    }

    /**
     * On success, the new name is set and saved, and teamReady is broadcast so team lists reload.
     */
    public final void updateTeamName(Team team, String name, ResultCallback resultCallback) {
        HashMap hashMap = new HashMap(2);
        hashMap.put("TeamID", Long.valueOf(team.getId()));
        hashMap.put("Name", name);
        ApiHelper.getInstance().addRequest("/api/Team/UpdateTeamName", hashMap, true, false, new ResultCallback() {
            @Override
            public final boolean onResult(boolean success, int code, JSONObject result) {
                if (success) {
                    team.setName(name);
                    saveTeam(team);

                    context.sendBroadcast(new Intent(BroadcastActions.teamReady()));
                }
                if (resultCallback != null) {
                    resultCallback.onResult(success, code, result);
                }
                return true;
            }
        });
    }

    /**
     * KickMemberCallback applies the removal locally once the server confirms.
     */
    public void kickMember(Team team, Contact contact, ResultCallback resultCallback) {
        HashMap hashMap = new HashMap(2);
        hashMap.put("TeamID", Long.valueOf(team.getId()));
        hashMap.put("Member", Long.valueOf(contact.userId));
        ApiHelper.getInstance().addRequest("/api/Team/KickMemeber", hashMap, true, false, new KickMemberCallback(this, team, contact, resultCallback));
    }

    /**
     * SetAdminCallback and CancelAdminCallback keep the local manager list in step with these two
     * requests.
     */
    public void setAdmin(Team team, Contact contact, ResultCallback resultCallback) {
        HashMap hashMap = new HashMap(2);
        hashMap.put("TeamID", Long.valueOf(team.getId()));
        hashMap.put("Member", Long.valueOf(contact.userId));
        ApiHelper.getInstance().addRequest("/api/Team/SetAdmin", hashMap, true, false, new SetAdminCallback(this, team, contact, resultCallback));
    }

    public void cancelAdmin(Team team, Contact contact, ResultCallback resultCallback) {
        HashMap hashMap = new HashMap(2);
        hashMap.put("TeamID", Long.valueOf(team.getId()));
        hashMap.put("Member", Long.valueOf(contact.userId));
        ApiHelper.getInstance().addRequest("/api/Team/CancelAdmin", hashMap, true, false, new CancelAdminCallback(this, team, contact, resultCallback));
    }

    /**
     * Gag "1" sets the member's flag on this endpoint, and GagMemberCallback adds the id to the
     * gag list.
     */
    public void gagMember(Team team, Contact contact, ResultCallback resultCallback) {
        HashMap hashMap = new HashMap(2);
        hashMap.put("TeamID", Long.valueOf(team.getId()));
        hashMap.put("Member", Long.valueOf(contact.userId));
        hashMap.put("Gag", "1");
        ApiHelper.getInstance().addRequest("/api/Team/ChangeMemberGag", hashMap, true, false, new GagMemberCallback(this, team, contact, resultCallback));
    }

    /**
     * Same endpoint with Gag "0"; UngagMemberCallback removes the id from the gag list.
     */
    public void ungagMember(Team team, Contact contact, ResultCallback resultCallback) {
        HashMap hashMap = new HashMap(2);
        hashMap.put("TeamID", Long.valueOf(team.getId()));
        hashMap.put("Member", Long.valueOf(contact.userId));
        hashMap.put("Gag", "0");
        ApiHelper.getInstance().addRequest("/api/Team/ChangeMemberGag", hashMap, true, false, new UngagMemberCallback(this, team, contact, resultCallback));
    }

    /**
     * Fills orgGroup from one org JSON node and recurses into "Branchs", with i as the depth, 0 at
     * the root. Absent ID, Name and Order become 0, "" and 0.0. Posts add users and sync duties,
     * and child groups are created, attached, parsed and finally sorted by ascending Order.
     */
    private void parseGroup(Team team, JSONObject jSONObject, OrgGroup orgGroup, int i) throws JSONException {
        int i2 = 0;
        // Clearing first lets a reused group be refilled without keeping old users or children.
        orgGroup.clear();
        orgGroup.setId(jSONObject.containsKey("ID") ? jSONObject.getLong("ID").longValue() : 0);
        orgGroup.setName(jSONObject.containsKey("Name") ? jSONObject.getString("Name") : "");
        orgGroup.setOrder(jSONObject.containsKey("Order") ? jSONObject.getDouble("Order").doubleValue() : 0.0d);
        orgGroup.setLevel(i);
        // The team's current tree is still in place while a new one is parsed, so a group keeps
        // its expanded state across refreshes.
        OrgGroup group = team.getGroup(orgGroup.getId());
        if (group != null) {
            orgGroup.setExpanded(group.isExpanded());
        }
        int i3;
        JSONObject jSONObject2;
        long longValue;
        String str;
        double d;
        JSONArray jSONArray = jSONObject.getJSONArray("Posts");
        if (jSONArray != null) {
            List<UserOrder> arrayList = new ArrayList<>(jSONArray.size());
            for (i3 = 0; i3 < jSONArray.size(); i3++) {
                jSONObject2 = jSONArray.getJSONObject(i3);
                longValue = jSONObject2.getLong("U").longValue();
                // "D" carries the duty; an absent "D" removes any duty stored for that user and
                // group, so duties follow the server exactly.
                str = jSONObject2.containsKey("D") ? jSONObject2.getString("D") : null;
                d = jSONObject2.containsKey("O") ? jSONObject2.getDouble("O").doubleValue() : 0.0d;
                UserOrder userOrder = new UserOrder();
                userOrder.userId = longValue;
                userOrder.order = d;
                arrayList.add(userOrder);
                if (str != null) {
                    team.getUserTeamDuties().addDuty(orgGroup.getId(), longValue, str);
                } else {
                    team.getUserTeamDuties().removeDuty(orgGroup.getId(), longValue);
                }
            }
            // Users are added by ascending "O", a missing value counting as 0. Collections.sort is
            // stable, so equal orders keep the server's order. Example: user 7 with O 2.0 and user
            // 4 with O 1.0 are added as 4, then 7.
            Collections.sort(arrayList, new Comparator() {
                private int compareOrder(UserOrder s1, UserOrder s2) {
                    if (s1.order < s2.order) {
                        return -1;
                    }
                    if (s1.order > s2.order) {
                        return 1;
                    }
                    return 0;
                }

                @Override
                public final int compare(Object s1, Object s2) {
                    return compareOrder((UserOrder) s1, (UserOrder) s2);
                }
            });
            for (UserOrder userOrder : arrayList) {
                orgGroup.addUser(userOrder.userId);
            }
        }
        JSONArray jSONArray2 = jSONObject.getJSONArray("Branchs");
        if (jSONArray2 != null) {
            while (true) {
                int i4 = i2;
                if (i4 >= jSONArray2.size()) {
                    break;
                }
                OrgGroup orgGroup2 = new OrgGroup();
                orgGroup.addGroup(orgGroup2);
                // The child is attached before it is parsed, and its level is one more than its
                // parent's.
                parseGroup(team, jSONArray2.getJSONObject(i4), orgGroup2, i + 1);
                i2 = i4 + 1;
            }
            // Children are ordered by ascending Order once all of them are parsed, with ties
            // keeping the server's order.
            Collections.sort(orgGroup.getGroups(), new Comparator() {
                private int compareOrder(OrgGroup s1, OrgGroup s2) {
                    if (s1.getOrder() < s2.getOrder()) {
                        return -1;
                    }
                    if (s1.getOrder() > s2.getOrder()) {
                        return 1;
                    }
                    return 0;
                }

                @Override
                public final int compare(Object s1, Object s2) {
                    return compareOrder((OrgGroup) s1, (OrgGroup) s2);
                }
            });
        }
    }

    /**
     * Each key is a team id as text and each value the server's version for it; only cached teams
     * are checked. Discussions compare the members version alone, while other teams compare
     * membersVersion*31 + orgVersion (4 and 2 give 126). A mismatch fetches members. A match still
     * forces a full refetch for a non-TEAM team whose org tree is empty while its member list
     * isn't.
     */
    private void refreshMemberVersions(JSONObject jSONObject) {
        Iterator it = jSONObject.keySet().iterator();
        while (it.hasNext()) {
            String str = (String) it.next();
            try {
                long longValue = jSONObject.getLong(str).longValue();
                // With refresh false, teams not in the cache come back null and are skipped.
                Team team = getTeam(Long.parseLong(str), false);
                if (team != null) {
                    if (isDiscussion(team)) {
                        if (team.getMembersVersion() != longValue) {
                            fetchMembers(team, false, null);
                        }
                    } else if ((team.getMembersVersion() * 31) + team.getOrgVersion() != longValue) {
                        fetchMembers(team, false, null);
                    } else if (team.getType() != TeamType.TEAM && team.getUserGroup().getCount() == 0 && team.getMemberList().size() > team.getUserGroup().getCount()) {
                        fetchMembers(team, true, null);
                    }
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Fetches members for many teams in one request. Teams whose member list is longer than their
     * org tree's count first get both versions reset to -1. downloadingTeams is broadcast before
     * sending and again after each team is parsed; on failure, each team gets teamMemberFail.
     */
    public final void batchFetchMembers(final ArrayList<Team> list, boolean z) {
        JSONArray jSONArray = new JSONArray();
        for (Team team : list) {
            if (team.getMemberList().size() > team.getUserGroup().getCount()) {
                team.setMembersVersion(-1);
                team.setOrgVersion(-1);
            }
            JSONObject jSONObject = new JSONObject();
            jSONObject.put("TeamID", Long.valueOf(team.getId()));
            jSONObject.put("MembersVer", Long.valueOf(team.getMembersVersion()));
            jSONObject.put("OrgVer", Long.valueOf(team.getOrgVersion()));
            jSONArray.add(jSONObject);
        }
        HashMap hashMap = new HashMap(1);
        hashMap.put("Teams", jSONArray.toJSONString());
        Intent intent = new Intent(BroadcastActions.downloadingTeams());
        intent.putExtras(new Bundle());
        context.sendBroadcast(intent);
        ApiHelper.getInstance().addRequest("/api/Team/GetBatchTeamMembers", hashMap, true, z, new ResultCallback() {
            @Override
            public final boolean onResult(boolean success, int code, JSONObject result) {
                if (success && result != null) {
                    JSONArray jSONArray = result.getJSONArray("Teams");
                    // Entries without TeamID, or matching no listed team, are ignored.
                    for (int i = 0; i < jSONArray.size(); i++) {
                        JSONObject jSONObject = jSONArray.getJSONObject(i);
                        if (jSONObject.containsKey("TeamID")) {
                            long longValue = jSONObject.getLong("TeamID").longValue();
                            Iterator it = list.iterator();
                            while (it.hasNext()) {
                                Team team = (Team) it.next();
                                if (team.getId() == longValue) {
                                    // A parse error makes the callback return false at once,
                                    // leaving later teams in the answer unparsed and without a
                                    // broadcast.
                                    if (TeamManager.this.parseMembers(jSONObject, team)) {
                                        return false;
                                    }
                                    Intent intent2 = new Intent(BroadcastActions.downloadingTeams());
                                    intent2.putExtras(new Bundle());
                                    TeamManager.this.context.sendBroadcast(intent2);
                                }
                            }
                        }
                    }
                } else {
                    Iterator it2 = list.iterator();
                    while (it2.hasNext()) {
                        Team team2 = (Team) it2.next();
                        Intent intent = new Intent(BroadcastActions.teamMemberFail());
                        Bundle bundle = new Bundle();
                        bundle.putLong(BroadcastActions.teamId(), team2.getId());
                        intent.putExtras(bundle);
                        TeamManager.this.context.sendBroadcast(intent);
                    }
                }
                return true;
            }
        });
    }

    /**
     * Skips the request when the last fetch was less than 3000 ms away from now in either
     * direction. z resets both versions to -1 before they are sent, and TeamMembersCallback parses
     * the answer.
     */
    public final void fetchMembers(Team team, boolean z, ResultCallback resultCallback) {
        if (team == null || team.getLastGetMembersTime() == null || ((double) Math.abs(new Date().getTime() - team.getLastGetMembersTime().getTime())) >= 3000.0d) {
            if (z) {
                team.setMembersVersion(-1);
                team.setOrgVersion(-1);
            }
            HashMap hashMap = new HashMap(3);
            hashMap.put("TeamID", Long.valueOf(team.getId()));
            hashMap.put("MembersVer", Long.valueOf(team.getMembersVersion()));
            hashMap.put("OrgVer", Long.valueOf(team.getOrgVersion()));
            new StringBuilder("GetTeamMembers:").append(hashMap.toString());
            DebugLog.d();
            ApiHelper.getInstance().addRequest("/api/Team/GetTeamMembers", hashMap, true, false, new TeamMembersCallback(this, team, resultCallback));
        }
    }

    /**
     * Applies a members answer to team and returns true only on a JSONException, which callers
     * treat as failure. The team stays locked for saving throughout, and the fetch time is stamped
     * first, so fetchMembers' 3000 ms throttle also applies after a failed parse. Members are
     * rebuilt only when "MembersVer" differs, and the org tree only when "OrgVer" and "Org" are
     * present and the version differs; teamMemberReady is broadcast when either was rebuilt.
     */
    boolean parseMembers(JSONObject jSONObject, Team team) {
        team.lockSaveDB();
        team.setLastGetMembersTime(new Date());
        try {
            JSONArray jSONArray;
            JSONObject itemObj;
            LongSparseArray longSparseArray = new LongSparseArray();
            // Maps each identity ID to its Name; the map is handed to setTeamMembers.
            if (jSONObject.containsKey("Identitys")) {
                jSONArray = jSONObject.getJSONArray("Identitys");
                for (int i2 = 0; i2 < jSONArray.size(); i2++) {
                    itemObj = jSONArray.getJSONObject(i2);
                    longSparseArray.put(itemObj.getLong("ID").longValue(), itemObj.getString("Name"));
                }
            }
            int i3;
            if (team.getMembersVersion() != jSONObject.getLong("MembersVer").longValue()) {
                // Family relations are rebuilt from scratch for each new members version.
                team.getFamilyRelations().clear();
                if (jSONObject.containsKey("FamilyRelations")) {
                    jSONArray = jSONObject.getJSONArray("FamilyRelations");
                    for (i3 = 0; i3 < jSONArray.size(); i3++) {
                        itemObj = jSONArray.getJSONObject(i3);
                        team.getFamilyRelations().addRelation(itemObj.getLong("Children").longValue(), itemObj.getLong("Parent").longValue(), itemObj.getString("ParentDuty"));
                    }
                }
                ArrayList arrayList = new ArrayList();
                ArrayList arrayList2 = new ArrayList();
                ArrayList arrayList3 = new ArrayList();
                LongSparseArray longSparseArray2 = new LongSparseArray();
                LongSparseArray longSparseArray3 = new LongSparseArray();
                LongSparseArray longSparseArray4 = new LongSparseArray();
                LongSparseArray longSparseArray5 = new LongSparseArray();
                LongSparseArray longSparseArray6 = new LongSparseArray();
                if (jSONObject.containsKey("Members")) {
                    jSONArray = jSONObject.getJSONArray("Members");
                    List arrayList4 = new ArrayList(jSONArray.size());
                    OnlineUserManager.getInstance().beginBatch();
                    try {
                        for (i3 = 0; i3 < jSONArray.size(); i3++) {
                            JSONObject jSONObject2 = jSONArray.getJSONObject(i3);
                            long longValue = jSONObject2.getLong("U").longValue();
                            arrayList.add(Long.valueOf(longValue));
                            if (jSONObject2.containsKey("IDE")) {
                                longSparseArray3.put(longValue, new UserIdentities(jSONObject2.getJSONArray("IDE")));
                            }
                            if (jSONObject2.containsKey("A")) {
                                // An "A" of 2 also makes the user the owner; any non-zero "A" puts
                                // the id in the second list passed to setTeamMembers.
                                int intValue = jSONObject2.getIntValue("A");
                                if (intValue == 2) {
                                    team.setOwner(longValue);
                                }
                                if (intValue != 0) {
                                    arrayList2.add(Long.valueOf(longValue));
                                }
                            }
                            // A "G" of 1 puts the id in the third list passed to setTeamMembers.
                            if (jSONObject2.containsKey("G") && jSONObject2.getIntValue("G") == 1) {
                                arrayList3.add(Long.valueOf(longValue));
                            }
                            // A non-empty "N" is kept for the member and also used as its display
                            // name for the letter sections.
                            if (jSONObject2.containsKey("N") && jSONObject2.getString("N").length() > 0) {
                                longSparseArray2.put(longValue, jSONObject2.getString("N"));
                                longSparseArray4.put(longValue, jSONObject2.getString("N"));
                            }
                            // Each member becomes a UserRow for UserCache, with fields copied from
                            // their keys as they stand; missing keys become 0, "", 0.0 or
                            // Gender.UNKNOWN.
                            UserRow userRow = UserCache.getInstance().new UserRow();
                            userRow.userId = longValue;
                            userRow.number = jSONObject2.containsKey("NO") ? jSONObject2.getLong("NO").longValue() : 0;
                            userRow.name = jSONObject2.containsKey("D") ? jSONObject2.getString("D") : "";
                            userRow.sign = jSONObject2.containsKey("PY") ? jSONObject2.getString("PY") : "";
                            userRow.photo = jSONObject2.containsKey("P") ? jSONObject2.getString("P") : "";
                            userRow.sex = jSONObject2.containsKey("S") ? Gender.valueOf(jSONObject2.getIntValue("S")) : Gender.UNKNOWN;
                            userRow.phone = jSONObject2.containsKey("M") ? jSONObject2.getString("M") : "";
                            userRow.pinyin = jSONObject2.containsKey("TE") ? jSONObject2.getString("TE") : "";
                            userRow.companySign = jSONObject2.containsKey("CO") ? jSONObject2.getString("CO") : "";
                            userRow.position = jSONObject2.containsKey("PS") ? jSONObject2.getDouble("PS").doubleValue() : 0.0d;
                            userRow.bgImage = jSONObject2.containsKey("IN") ? jSONObject2.getString("IN") : "";
                            userRow.level = jSONObject2.containsKey("LN") ? jSONObject2.getDouble("LN").doubleValue() : 0.0d;
                            arrayList4.add(userRow);
                            longSparseArray5.put(longValue, Double.valueOf(userRow.position));
                            longSparseArray6.put(longValue, userRow.sign);
                            // Without "N", the display name falls back to "D": a member with N
                            // "Ann" sorts as Ann, while one without uses its D.
                            if (longSparseArray4.indexOfKey(longValue) < 0) {
                                longSparseArray4.put(longValue, userRow.name);
                            }
                            // A contact already loaded is updated in place, so objects already
                            // holding it see the new profile.
                            Contact loadUser = OnlineUserManager.getInstance().loadUser(Long.valueOf(longValue), false, false);
                            if (loadUser != null) {
                                loadUser.setName(userRow.name);
                                loadUser.setTimestamp(userRow.number);
                                loadUser.setNamePinyin(userRow.sign);
                                loadUser.parseKey(userRow.photo);
                                loadUser.setSex(userRow.sex);
                                loadUser.setAlias(userRow.phone);
                                loadUser.setNickname(userRow.pinyin);
                                loadUser.setRealName(userRow.companySign);
                                loadUser.setPosition(userRow.position);
                                loadUser.setDistance(userRow.level);
                                loadUser.setMotto(userRow.bgImage);
                            }
                        }
                    } finally {
                        // endBatch pairs with beginBatch even if a member entry throws. The rows
                        // parsed so far are then saved, and the save's completion broadcasts
                        // teamMemberReady for the team.
                        OnlineUserManager.getInstance().endBatch();
                        UserCache.getInstance().saveContacts(arrayList4, new Callback() {
                            @Override
                            public final void onDone() {
                                Intent intent = new Intent(BroadcastActions.teamMemberReady());
                                Bundle bundle = new Bundle();
                                bundle.putLong(BroadcastActions.teamId(), team.getId());
                                intent.putExtras(bundle);
                                context.sendBroadcast(intent);
                            }
                        });
                    }
                }
                // Members are ordered by "PS" descending, a missing value counting as 0.0:
                // positions 3.0, 1.5 and none keep that order.
                Collections.sort(arrayList, new Comparator() {
                    private int comparePositions(Long s1, Long s2) {
                        double doubleValue = longSparseArray5.indexOfKey(s1.longValue()) >= 0
                                ? ((Double) longSparseArray5.get(s1.longValue())).doubleValue() : 0.0d;
                        double doubleValue2 = longSparseArray5.indexOfKey(s2.longValue()) >= 0
                                ? ((Double) longSparseArray5.get(s2.longValue())).doubleValue() : 0.0d;
                        if (doubleValue2 > doubleValue) {
                            return 1;
                        }
                        if (doubleValue > doubleValue2) {
                            return -1;
                        }
                        return 0;
                    }

                    @Override
                    public final int compare(Object s1, Object s2) {
                        return comparePositions((Long) s1, (Long) s2);
                    }
                });
                // The new lists replace the old ones together, after sorting, and the letter
                // sections are built from the same sorted ids.
                team.setTeamMembers(arrayList, arrayList2, arrayList3, longSparseArray2, longSparseArray, longSparseArray3);
                team.setLetterSections(Team.getLetterSections(context, arrayList, team.getRemarksPinYin(), longSparseArray4, longSparseArray6, longSparseArray5));
                // The version is stored last, so a parse that throws earlier leaves the old
                // version and the next fetch asks again.
                team.setMembersVersion(jSONObject.getLong("MembersVer").longValue());
                i3 = 1;
            } else {
                i3 = 0;
            }
            int i5;
            // The org tree is skipped when either key is missing or the versions match; from here,
            // i5 carries the members flag and i3 the org flag.
            if (!jSONObject.containsKey("OrgVer") || !jSONObject.containsKey("Org") || team.getOrgVersion() == jSONObject.getLong("OrgVer").longValue()) {
                i5 = i3;
                i3 = 0;
            } else {
                OrgGroup orgGroup = new OrgGroup();
                itemObj = jSONObject.getJSONObject("Org");
                // Duties are cleared because parseGroup adds back every duty present in the new
                // tree.
                team.getUserTeamDuties().clear();
                parseGroup(team, itemObj, orgGroup, 0);
                // The tree is built in a separate group and swapped in whole, so the old tree
                // stays readable by parseGroup during the parse.
                team.setUserGroup(orgGroup);
                team.setOrgVersion(jSONObject.getLong("OrgVer").longValue());
                i5 = i3;
                i3 = 1;
            }
            if (!(i5 == 0 && i3 == 0)) {
                Intent intent = new Intent(BroadcastActions.teamMemberReady());
                Bundle bundle = new Bundle();
                bundle.putLong(BroadcastActions.teamId(), team.getId());
                intent.putExtras(bundle);
                context.sendBroadcast(intent);
            }
        } catch (JSONException e) {
            e.printStackTrace();
            return true;
        } finally {
            // Unlocking in the finally releases the save lock on every return path, including the
            // parse error.
            team.unLockSaveDB();
        }
        return false;
    }
    /**
     * Pairs a user id with its post order so parseGroup can sort posts before adding users.
     */
    private final class UserOrder {
        long userId;
        double order;

        private UserOrder() {
        }
    }

}
