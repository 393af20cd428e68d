package com.beltatra.fragment;

import android.content.DialogInterface;

import com.beltatra.app.IMClientApplication;
import com.beltatra.model.OrgGroup;
import com.beltatra.model.Team;
import com.beltatra.session.TeamManager;

/**
 * Runs when removal of fragment.currentUser is confirmed. It shows a loading dialog naming the
 * user, then calls TeamManager.updateUser with the given team, the current group and that user.
 * RemoveUserResultCallback handles the reply.
 */
final class RemoveUserConfirmListener implements android.content.DialogInterface.OnClickListener {

    RemoveUserConfirmListener(StructureFragment fragment, IMClientApplication application, Team team)
    {
        this.fragment = fragment;
        this.application = application;
        this.team = team;
    }

    @Override
    public final void onClick(DialogInterface dialog, int which)
    {
        StructureFragment.showLoadingDialog(fragment, (new StringBuilder()).append("正在移除 ").append(fragment.currentUser.getDisplayName()).toString());
        TeamManager teamManager = IMClientApplication.getTeamManager();
        OrgGroup group = fragment.currentGroup;
        RemoveUserResultCallback callback = new RemoveUserResultCallback(this);
        // The removal request goes through updateUser, with the group read from the fragment at
        // click time.
        teamManager.updateUser(team, group, fragment.currentUser, callback);
    }

    final IMClientApplication application;
    final StructureFragment fragment;
    final Team team;
}
