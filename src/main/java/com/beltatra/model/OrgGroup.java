/*
 * Models one node of an organisation tree, where each node holds its own user IDs and child nodes,
 * and lookups, counts, searches and clearing all recurse through the child list. Both lists are
 * final and are locked while read or changed, one node's list at a time as the recursion descends.
 * addGroup sets a child's level to one below this node and renumbers its whole subtree.
 * getGroups(long) also records each visited node's parent, which getBranches then follows upward
 * to build path strings. search walks the tree and collects matching users with a slash-joined
 * path and their duties in the linked team.
 */
package com.beltatra.model;

import android.content.Context;

import com.beltatra.app.IMClientApplication;
import com.beltatra.session.OnlineUserManager;
import com.beltatra.session.TeamManager;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

public class OrgGroup implements Serializable {
	private static final long serialVersionUID = 1L;
	private String name;					// 组名
	private long id;						// 组织ID < 0 :是机构, > 0 是部门
	private long topId = 0;					// 上层组织ID
	private double order;					// 排序值
	private int level;						// 层级
	private boolean expanded;				// 是否是展开状态
	private long teamId;					// 关联团队ID
	private long teamVer;					// 关联团队版本号
	private int userCount = -1;				// 用户数, -1表示未初始化
	/**
	 * These two are transient, so after deserialization they hold 0 rather than -1, because field
	 * initializers do not run for deserialized objects.
	 */
	private transient int lastOnlineCount = -1;		// 最后一次获取的在线数
	private transient int lastCount = -1;			// 最后一次获取的用户数
	private OrgGroup parent = null;			// 上层组织

	public long getTopId() {
		// Combines the stored parent ID with this node's ID as topId * 31 + id; for example, topId
		// 2 and id 5 give 67. getGroupCount compares this combined value, not the raw topId,
		// against the caller's list.
		return topId * 31 + id;
	}
	public void setTopId(long topId) {
		this.topId = topId;
	}
	private final ArrayList<Long> users = new ArrayList<Long>();
	private final ArrayList<OrgGroup> groups = new ArrayList<OrgGroup>();
	public long getTeamVer() {
		return teamVer;
	}
	public void setTeamVer(long teamVer) {
		this.teamVer = teamVer;
	}
	public int getUserCount() {
		return userCount;
	}
	public void setUserCount(int userCount) {
		this.userCount = userCount;
	}
	public int getLastOnlineCount() {
		return lastOnlineCount;
	}
	public void setLastOnlineCount(int lastOnlineCount) {
		this.lastOnlineCount = lastOnlineCount;
	}
	public int getLastCount() {
		return lastCount;
	}
	public void setLastCount(int lastCount) {
		this.lastCount = lastCount;
	}
	public long getTeamId() {
		return teamId;
	}
	public void setTeamId(long teamId) {
		this.teamId = teamId;
	}
	public int getLevel() {
		return level;
	}
	public void setLevel(int level) {
		this.level = level;
	}
	public long getId() {
		return id;
	}
	public void setId(long id) {
		this.id = id;
	}
	public String getName() {
		if (name == null) {
			return "";
		}
		return name;
	}
	public void setName(String name) {
		this.name = name;
	}
	public void setOrder(double order) {
		this.order = order;
	}
	public double getOrder() {
		return order;
	}
	public boolean isExpanded() {
		return expanded;
	}
	public void setExpanded(boolean expanded) {
		this.expanded = expanded;
	}
	public ArrayList<Long> getUsers() {
		return users;
	}
	public ArrayList<OrgGroup> getGroups() {
		return groups;
	}
	// 驗證域內指定ID是否是自身，如果不是，查找部門內存在
	public boolean hasOrg(long orgId) {
		// orgId is matched against the negated ID, so passing 5 matches a node stored with id -5;
		// children are checked the same way at every depth.
		if (-getId() == orgId) {
			return true;
		}
		synchronized(groups) {
			for (OrgGroup group : groups) {
				if (-group.getId() == orgId) {
					return true;
				}
				if (group.hasOrg(orgId)) {
					return true;
				}
			}
		}
		return false;
	}
	/**
	 * 获取指定机构ID的机构实体
	 * @param orgId		机构ID
	 * @return			机构实体
	 */
	public OrgGroup getGroup(long orgId) {
		// Depth-first search by raw ID, unlike hasOrg, which negates. Returns the first match,
		// checking this node before its children, or null when nothing matches.
		if (getId() == orgId) {
			return this;
		}
		synchronized(groups) {
			for (OrgGroup group : groups) {
				if (group.getId() == orgId) {
					return group;
				}
				OrgGroup _ret = group.getGroup(orgId);
				if (_ret != null) {
					return _ret;
				}
			}
		}
		return null;
	}
	/**
	 * Only descendants are compared by ID; this node itself is never matched against g.
	 */
	public boolean hasGroup(OrgGroup g) {
		synchronized(groups) {
			for (OrgGroup group : groups) {
				if (group.getId() == g.getId()) {
					return true;
				}
				if (group.hasGroup(g)) {
					return true;
				}
			}
		}
		return false;
	}
	public boolean hasUser(long userId) {
		synchronized(users) {
			// indexOf boxes the long and compares with Long.equals, so matching is by value.
			if (users.indexOf(userId) >= 0) {
				return true;
			}
		}
		if (groups != null) {
			synchronized (groups) {
				for (OrgGroup group : groups) {
					if (group.hasUser(userId)) {
						return true;
					}
				}
			}
		}
		return false;
	}
	public boolean hasUser(Contact contact) {
		synchronized(users) {
			if (users.indexOf(contact.userId) >= 0) {
				return true;
			}
		}
		if (groups != null) {
			synchronized (groups) {
				for (OrgGroup group : groups) {
					if (group.hasUser(contact)) {
						return true;
					}
				}
			}
		}
		return false;
	}
	public void addUser(Contact contact) {
		synchronized(users) {
			// Duplicates are ignored, so each user ID appears at most once in this node's own
			// list; other nodes may still hold the same ID.
			if (getUsers().indexOf(contact.userId) >= 0) {
				return;
			}
			getUsers().add(contact.userId);
		}
	}
	public void addUser(long contactId){
		synchronized(users) {
			if (getUsers().indexOf(contactId) >= 0) {
				return;
			}
			getUsers().add(contactId);
		}
	}
	public void removeUser(Contact contact, boolean cascadingOrg) {
		synchronized(users) {
		if (getUsers().indexOf(contact.userId) >= 0) {
			getUsers().remove(Long.valueOf(contact.userId));
		}
		}
		// With cascadingOrg false only this node's list changes; with true the removal repeats
		// down every descendant.
		if (!cascadingOrg) {
			return;
		}
		synchronized(groups) {
		for (OrgGroup group : groups) {
			group.removeUser(contact, cascadingOrg);
		}
		}
	}
	public void addGroup(OrgGroup group) {
		synchronized(groups) {
			// indexOf relies on equals, which this class does not override, so only the same
			// instance is skipped; a distinct object with the same ID is still added.
			if (getGroups().indexOf(group) >= 0) {
				return;
			}
			getGroups().add(group);
			// The child's level is set before updateLevel so that the grandchildren get level + 2
			// and so on; for example, adding under a level-1 node makes the child 2 and its
			// children 3.
			group.setLevel(getLevel() + 1);
			updateLevel(group);
		}
	}
	private void updateLevel(OrgGroup group) {
		for (OrgGroup g : group.getGroups()) {
			g.setLevel(group.getLevel() + 1);
			updateLevel(g);
		}
	}
	/**
	 * Counts user entries in this node and every descendant; a user listed in several nodes is
	 * counted once per node.
	 */
	public int getCount() {
		int count = (users == null) ? 0 : users.size();
		if (groups != null) {
		synchronized(groups) {
			for (OrgGroup g : groups) {
				count += g.getCount();
			}
		}
		}
		return count;
	}
	private void addUsersToList(ArrayList<Long> usersList) {
		if (users != null) {
			usersList.addAll(users);
		}
		if (groups != null) {
			synchronized(groups) {
				for (OrgGroup g : groups) {
					g.addUsersToList(usersList);
				}
			}
		}
	}
	// 获取包括子部门在内的所有用户
	public ArrayList<Long> getAllUsers() {
		// The capacity only reserves space; the list keeps one entry per node holding a user, so
		// it can contain duplicates.
		ArrayList<Long> usersList = new ArrayList<Long>(10000);
		addUsersToList(usersList);
		return usersList;
	}
	public void clear() {
		if (users != null) {
			synchronized(users) {
				users.clear();
			}
		}
		if (groups != null) {
			synchronized (groups) {
				for (OrgGroup g : groups) {
					// Children are cleared before the child list itself, so their users and
					// subtrees are emptied as well as detached.
					g.clear();
				}
				groups.clear();
			}
		}
	}
	/**
	 * Counts this node's users that appear in the online user manager's set, then adds the same
	 * count for each descendant; a user in several nodes counts once per node.
	 */
	public int getOnlineCount(Context context) {
		int count = 0;
		if (users != null) {
			synchronized(users) {
				context.getApplicationContext();
				for (Long userId : users) {
					OnlineUserManager oum = IMClientApplication.getOnlineUserManager();
					if (oum.onlineUserIds.contains(userId)) {
						count += 1;
					}
				}
			}
		}
		if (groups != null) {
			synchronized(groups) {
				for (OrgGroup g : groups) {
					count += g.getOnlineCount(context);
				}
			}
		}
		return count;
	}
	public int getGroupCount(boolean withSelf, boolean isUser, List<Long> userOrgs) {
		// One is counted for this node when withSelf is true. Children are counted when withSelf
		// is true or isUser is false. When isUser is true and withSelf is false, children are
		// counted only if getTopId() is in userOrgs, and userOrgs is read only in that case.
		// Recursive calls pass withSelf false, so the check applies at every lower level. For
		// example, withSelf true, isUser false and two children each with one child give 1 + 2 + 1
		// + 1 = 5.
		int count = (withSelf ? 1 : 0);
		if (withSelf || (isUser && userOrgs.contains(new Long(getTopId()))) || isUser == false) {
			if (groups != null) {
				synchronized (groups) {
					count += groups.size();
					for (OrgGroup group : groups) {
						count += group.getGroupCount(false, isUser, userOrgs);
					}
				}
			}
		}
		return count;
	}
	/**
	 * Orders only this node's own user IDs, not those of descendants, by each contact's sort
	 * string loaded through the online user manager.
	 */
	public void sort(final Context context) {
		if (users == null) {
			return;
		}
		synchronized (users) {
			IMClientApplication app = (IMClientApplication)context.getApplicationContext();
			try {
				Collections.sort(users, new Comparator() {
					@Override
					public int compare(Object o1, Object o2) {
						return compareContacts((Long)o1, (Long)o2);
					}
					private int compareContacts(Long long1, Long long2) {
						OnlineUserManager onlineUserManager = IMClientApplication.getOnlineUserManager();
						Contact c1 = onlineUserManager.loadUser(long1, true, true);
						onlineUserManager = IMClientApplication.getOnlineUserManager();
						Contact c2 = onlineUserManager.loadUser(long2, true, true);
						// Equal sort strings give 0 at once; otherwise the compareTo result is
						// reduced to -1 or 1.
						if (c1.getSortStringValue().equals(c2.getSortStringValue())) {
							return 0;
						}
						int ret = c1.getSortStringValue()
								.compareTo(c2.getSortStringValue());
						if (ret > 0) {
							return 1;
						} else if (ret < 0) {
							return -1;
						}
						return 0;
					}
				});
			} catch (IllegalArgumentException e) {
				e.printStackTrace();
			}
		}
	}
	/**
	 * 获取指定用户所在的机构路径列表
	 * @param userId		用户ID
	 * @return				机构路径列表
	 */
	public ArrayList<String> getBranches(long userId) {
		ArrayList<String> branches = new ArrayList<String>();
		
		// getGroups must run first because it sets each node's parent link during its walk, and
		// the loop below follows those links.
		List<OrgGroup> list = getGroups(userId);
		for (OrgGroup g : list) {
			String val = null;
			// Climbs from the matching node toward the root, prepending each name followed by a
			// newline. The root has no parent, so its name is left out. For example, root > A > B
			// with the user in B gives A, a newline, then B; a user held directly by the root
			// produces no entry.
			while((g = (g != null) ? g : null) != null && g.parent != null) {
				if (val == null) {
					val = g.getName();
				} else {
					val = g.getName() + "\n" + val;
				}
				g = g.parent;
			}
			if (val != null) {
				branches.add(val);
			}
		}
		
		return branches;
	}
	/**
	 * 获取指定用户ID所在的机构实体列表
	 * @param userId	用户ID
	 * @return			机构实体列表
	 */
	public ArrayList<OrgGroup> getGroups(long userId) {
		ArrayList<OrgGroup> list = new ArrayList<OrgGroup>();
		getGroups(userId, list, null);
		return list;
	}
	private void getGroups(long userId, ArrayList<OrgGroup> list, OrgGroup parent) {
		// The root is called with null, so its parent is reset to null and every descendant's
		// parent is set to the node it was reached from.
		this.parent = parent;
		if (getUsers().indexOf(userId) >= 0) {
			list.add(this);
		}
		if (groups != null) {
			synchronized (groups) {
				for (OrgGroup g : groups) {
					g.getGroups(userId, list, this);
				}
			}
		}
	}
	
	/**
	 * 查找指定字串的用户
	 * @param context		上下文
	 * @param keyword		关键字
	 * @return				用户列表
	 */
	public List<SearchResult2> search(Context context, String keyword){
		// A null or empty keyword returns null rather than an empty list.
		if(keyword==null||keyword.length()==0){
			return null;
		}
		List<SearchResult2> users = new ArrayList<SearchResult2>();
		
		// Matching is case-insensitive: the keyword is lowercased here, and names are lowercased
		// before contains. The root's own name starts the path only when its ID is positive.
		search(context, keyword.toLowerCase(), (getId() > 0) ? getName() : "", users);
		
		return users;
	}
	/**
	 * This is an inner, non-static class, so each result keeps a reference to the OrgGroup that
	 * created it.
	 */
	public final class SearchResult2 {
		Long userId;
		String path;
		String duty;
		private Long getUserId() {
			return userId;
		}
		private String getPath() {
			return path;
		}
		private String getDuty2() {
			return (duty == null) ? "" : duty;
		}
	}
	// 將自身的用戶列表加入到查詢結果中
	private void addUsersToSearchResult(Context context, String path, List<SearchResult2> result){
		synchronized(users){
			for(Long id : users){				
				SearchResult2 sr = new SearchResult2();
				sr.userId = id;
				// Paths are built from "/name" segments, so the leading slash is dropped; for
				// example, "/Sales/East" becomes "Sales/East".
				sr.path = (path.startsWith("/") ? path.substring(1) : path);
				sr.duty = "";
				// Duties are looked up only when this node is linked to a team. Each group in that
				// team's user tree that holds the user adds its non-empty duty, and the duties are
				// joined with commas.
				if (getTeamId() > 0) {
					context.getApplicationContext();
					TeamManager teamManager = IMClientApplication.getTeamManager();
					Team team = teamManager.getTeam(getTeamId(), false);
					if (team != null) {
						ArrayList<OrgGroup> groups = team.getUserGroup().getGroups(sr.userId);
						String disp = "";
						for (OrgGroup g : groups) {
							String _duty = team.getUserTeamDuties().getDuty(g.getId(), sr.userId);
							if (_duty != null && _duty.length() != 0) {
								if (disp.length() > 0) {
									disp += ",";
								}
								disp += _duty;
							}
						}
						sr.duty = disp;
					}
				}
				result.add(sr);
			}			
		}
		synchronized(groups){
			for (OrgGroup g : groups) {
				// Every descendant adds all of its users, with its own name appended to the path,
				// whether or not that name matches.
				g.addUsersToSearchResult(context, path + "/" + g.getName(), result);
			}
		}
	}
	// 在本机构中检索用户
	private void search(Context context, String keyword, String path, List<SearchResult2> result){
		//检查机构名称
		if (getId() > 0 && getName().toLowerCase().contains(keyword) == true) {
			addUsersToSearchResult(context, path, result);
		} else {
			if (groups != null) {
				synchronized(groups){
					for (OrgGroup g : groups) {
						if (g.getName().toLowerCase().contains(keyword)) {
							g.addUsersToSearchResult(context, path + "/" + g.getName(), result);
						} else {
							g.search(context, keyword, path + "/" + g.getName(), result);
						}
					}
				}
			}
		}
	}
}
