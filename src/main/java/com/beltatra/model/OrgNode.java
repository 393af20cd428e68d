/*
 * Forms a tree of organisation nodes. Each node keeps child nodes in groups and team IDs in teams,
 * plus display data such as name, level, order and expanded state. The queries recurse through the
 * children, locking each node's list while walking it, so a parent's lock is held while a child's
 * lock is taken. Collecting a user's teams resolves each team ID through TeamManager.
 */
package com.beltatra.model;

import com.beltatra.session.TeamManager;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

public final class OrgNode implements Serializable
{
	private static final long serialVersionUID = 1L;

	private long teamId = 0;
	private long teamVer = 0;
	private int userCount = -1;
	private boolean hideAllOrgs;
	private boolean isStructure;
	private int level;
	private long id;
	private String name;
	private double order;
	private boolean expanded;
	private final ArrayList<OrgNode> groups = new ArrayList<OrgNode>();
	private final ArrayList<Long> teams = new ArrayList<Long>();

	public long getTeamId()
	{
		return this.teamId;
	}

	public void setTeamId(long value)
	{
		this.teamId = value;
	}

	public long getTeamVer()
	{
		return this.teamVer;
	}

	public void setTeamVer(long value)
	{
		this.teamVer = value;
	}

	public int getUserCount()
	{
		return this.userCount;
	}

	public void setUserCount(int value)
	{
		this.userCount = value;
	}

	public boolean isHideAllOrgs()
	{
		return hideAllOrgs;
	}

	public void setHideAllOrgs(boolean value)
	{
		this.hideAllOrgs = value;
	}

	public boolean isStructure()
	{
		return isStructure;
	}

	public void setStructure(boolean value)
	{
		this.isStructure = value;
	}

	public int getLevel()
	{
		return level;
	}

	public void setLevel(int value)
	{
		this.level = value;
	}

	public long getId()
	{
		return id;
	}

	public void setId(long value)
	{
		this.id = value;
	}

	public String getName()
	{
		return name;
	}

	public void setName(String value)
	{
		this.name = value;
	}

	public void setOrder(double value)
	{
		this.order = value;
	}

	public double getOrder()
	{
		return this.order;
	}

	public boolean isExpanded()
	{
		return expanded;
	}

	public void setExpanded(boolean value)
	{
		this.expanded = value;
	}

	public ArrayList<OrgNode> getGroups()
	{
		return groups;
	}

	public ArrayList<Long> getTeams()
	{
		return teams;
	}

	/**
	 * Duplicates are found with indexOf, which relies on equals. OrgNode does not override equals,
	 * so only the same instance is rejected, not another node with the same ID.
	 */
	public void addGroup(OrgNode group)
	{
		synchronized (groups)
		{
			if (groups.indexOf(group) >= 0)
				return;
			groups.add(group);
		}
	}

	public void addTeam(Team team)
	{
		synchronized (teams)
		{
			// Team IDs are compared as boxed Long values, which compare by value, so adding a team
			// whose ID is already listed does nothing.
			if (teams.indexOf(team.getId()) >= 0)
				return;
			teams.add(team.getId());
		}
	}

	/**
	 * Only direct children are checked, by ID, whereas hasGroup searches the whole subtree.
	 */
	public boolean hasBlock(long blockId)
	{
		synchronized (groups)
		{
			for (OrgNode group : groups)
			{
				if (group.getId() == blockId) return true;
			}
		}
		return false;
	}

	public boolean hasGroup(OrgNode group)
	{
		synchronized (groups)
		{
			for (OrgNode item : groups)
			{
				if (item.getId() == group.getId()) return true;
				if (item.hasGroup(group)) return true;
			}
			return false;
		}
	}

	public boolean hasTeam(Team team)
	{
		synchronized (teams)
		{
			if (teams.indexOf(team.getId()) >= 0) return true;
		}
		if (groups != null)
		{
			synchronized (groups)
			{
				for (OrgNode group : groups)
				{
					if (group.hasTeam(team)) return true;
				}
			}
		}
		return false;
	}

	/**
	 * Empties the child lists of the whole subtree, depth first; the teams lists are left as they
	 * are.
	 */
	public void clear()
	{
		if (groups != null)
		{
			synchronized (groups)
			{
				for (OrgNode group : groups)
				{
					group.clear();
				}
				groups.clear();
			}
		}
	}

	/**
	 * Walks this node and then each child, depth first. It adds the ID of every team known to
	 * TeamManager whose member list contains userId; the contains check stops an ID listed under
	 * several nodes from being added twice.
	 */
	private void getUserTeams(OrgNode node, long userId, List<Long> userTeams)
	{
		synchronized (node.teams)
		{
			for (long teamId : node.teams)
			{
				Team team = TeamManager.getInstance().getTeam(teamId, false);
				if (team != null && team.getMemberList().contains(userId) && !userTeams.contains(team.getId()))
				{
					userTeams.add(team.getId());
				}
			}
		}

		if (node.groups != null)
		{
			synchronized (node.groups)
			{
				for (OrgNode group : node.groups)
				{
					this.getUserTeams(group, userId, userTeams);
				}
			}
		}
	}

	public List<Long> getUserTeams(long userId)
	{
		ArrayList<Long> userTeams = new ArrayList<Long>();
		getUserTeams(this, userId, userTeams);
		return userTeams;
	}

	/**
	 * Counts team IDs across the subtree: a root with 2 teams and one child with 3 teams returns
	 * 5.
	 */
	public int getCount()
	{
		int count = teams.size();

		if (groups != null)
		{
			synchronized (groups)
			{
				for (OrgNode group : groups)
				{
					count += group.getCount();
				}
			}
		}
		return count;
	}

	/**
	 * Counts the nodes in the subtree whose teamId is positive: a root with teamId 0 and two
	 * children with 7 and 0 returns 1.
	 */
	public int getTeamCount()
	{
		int count = teamId > 0 ? 1 : 0;

		if (groups != null)
		{
			synchronized (groups)
			{
			for(OrgNode group : groups)
			{
				count += group.getTeamCount();
			}
		}
		}
		return count;
	}
}
