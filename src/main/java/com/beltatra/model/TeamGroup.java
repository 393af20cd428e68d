/*
 * Groups team ids under a named group with an expanded flag. The ids are kept in a lazily created
 * list without duplicates, and addTeam and delTeam take a Team and work on its id.
 */
package com.beltatra.model;

import java.io.Serializable;
import java.util.ArrayList;

public final class TeamGroup implements Serializable {
	private static final long serialVersionUID = 1L;
	public final static long DEFAULT_TEAM_GROUP_ID = 0;
	public final static long DEFAULT_DISCUSSION_GROUP_ID = -1;
	private long id;
	private String name;
	private ArrayList<Long> teams;
	private boolean expanded;

	public final boolean isExpanded() {
		return expanded;
	}

	public final void setExpanded(boolean expanded) {
		this.expanded = expanded;
	}

	public final long getId() {
		return id;
	}

	public final void setId(long id) {
		this.id = id;
	}

	public final String getName() {
		return name;
	}

	public final void setName(String name) {
		this.name = name;
	}

	/**
	 * Creates the list on first call, so callers never get null. The stored list itself is
	 * returned, so changing it changes the group.
	 */
	public final ArrayList<Long> getTeams() {
		if (teams == null)
			teams = new ArrayList<Long>();
		return teams;
	}

	public final void clear() {
		if (teams != null)
			teams.clear();
	}

	public final void addTeam(Team team) {
		// indexOf compares with equals, so adding an id already present is ignored.
		if (getTeams().indexOf(team.getId()) >= 0) {
			return;
		}

		getTeams().add(Long.valueOf(team.getId()));
	}

	public final void delTeam(Team team) {
		if (getTeams().indexOf(team.getId()) >= 0) {
			// Passing a Long selects remove(Object) rather than remove(int index), so the id
			// itself is removed, not the element at that position.
			getTeams().remove(Long.valueOf(team.getId()));
		}
	}
}
