package com.beltatra.fragment;

import android.content.DialogInterface;

import com.beltatra.app.IMClientApplication;
import com.beltatra.model.OrgGroup;
import com.beltatra.model.Team;
import com.beltatra.session.TeamManager;

/**
 * Runs when a user move is confirmed. It shows a loading dialog naming the current user, then asks
 * TeamManager.moveUser to move that user from fragment.currentGroup to the chosen group.
 * MoveUserResultCallback handles the reply.
 */
final class MoveUserConfirmListener implements android.content.DialogInterface.OnClickListener {

    MoveUserConfirmListener(MoveUserBranchSelectListener parent, IMClientApplication application, Team team, OrgGroup group)
    {
        outer = parent;
        this.application = application;
        this.team = team;
        this.group = group;
    }

    @Override
    public final void onClick(DialogInterface dialog, int which)
    {
        StructureFragment.showLoadingDialog(outer.fragment, (new StringBuilder()).append("正在移动 ").append(outer.fragment.currentUser.getDisplayName()).toString());
        TeamManager teamManager = IMClientApplication.getTeamManager();
        // The source group and the user are read from the fragment at click time, so they must
        // still match what the dialog showed.
        OrgGroup fromGroup = outer.fragment.currentGroup;
        MoveUserResultCallback callback = new MoveUserResultCallback(this);
        teamManager.moveUser(team, fromGroup, group, outer.fragment.currentUser, callback);
    }

    final IMClientApplication application;
    final MoveUserBranchSelectListener outer;
    final OrgGroup group;
    final Team team;
}
