package com.beltatra.fragment;

import android.content.DialogInterface;

import com.beltatra.app.IMClientApplication;
import com.beltatra.model.OrgGroup;
import com.beltatra.model.Team;
import com.beltatra.session.TeamManager;

/**
 * Confirm handler that moves the current user from the current group to the picked group.
 */
final class StructureFragment$6$1 implements android.content.DialogInterface.OnClickListener {

    StructureFragment$6$1(StructureFragment$6 parent, IMClientApplication imclientapplication, Team team1, OrgGroup orggroup1)
    {
        outer = parent;
        application = imclientapplication;
        team = team1;
        group = orggroup1;
    }

    @Override
    public final void onClick(DialogInterface dialog, int which)
    {
        StructureFragment.access$3800(outer.fragment, (new StringBuilder()).append("正在移动 ").append(outer.fragment.currentUser.getDisplayName()).toString());
        TeamManager teammanager = IMClientApplication.getTeamManager();
        Team team1 = team;
        OrgGroup orggroup = outer.fragment.currentGroup;
        OrgGroup orggroup1 = group;
        StructureFragment$6$1$1 callback = new StructureFragment$6$1$1(this);
        // This call only sends the request, and the callback updates the local groups after a
        // successful move.
        teammanager.moveUser(team1, orggroup, orggroup1, outer.fragment.currentUser, callback);
    }

    final IMClientApplication application;
    final StructureFragment$6 outer;
    final OrgGroup group;
    final Team team;
}
