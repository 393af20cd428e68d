package com.beltatra.fragment;

import android.content.DialogInterface;

import com.alibaba.fastjson.JSONArray;
import com.beltatra.app.IMClientApplication;
import com.beltatra.model.OrgGroup;
import com.beltatra.model.Team;
import com.beltatra.session.ApiHelper;
import com.beltatra.session.TeamManager;
import com.beltatra.session.OrgRemoveCallback;

import java.util.HashMap;

/**
 * Runs when a group removal is confirmed. It shows a loading dialog naming fragment.currentGroup,
 * then posts a removal request for that one branch of fragment.currentTeam. OrgRemoveCallback
 * wraps RemoveGroupResultCallback for the reply.
 */
final class RemoveGroupConfirmListener implements DialogInterface.OnClickListener {

    RemoveGroupConfirmListener(StructureFragment fragment, IMClientApplication application)
    {
        this.fragment = fragment;
        this.application = application;
    }

    @Override
    public final void onClick(DialogInterface dialog, int which)
    {
        StructureFragment.showLoadingDialog(fragment, (new StringBuilder()).append("正在移除 ").append(fragment.currentGroup.getName()).toString());
        TeamManager teamManager = IMClientApplication.getTeamManager();
        // Team and group are read from the fragment at click time, while the move listeners
        // receive the team in their constructor.
        Team team = fragment.currentTeam;
        OrgGroup group = fragment.currentGroup;
        RemoveGroupResultCallback callback = new RemoveGroupResultCallback(this);
        // Remove the current branch from the organization
        HashMap<String, Object> params = new HashMap<>(3);
        JSONArray branches = new JSONArray();
        // Branchs is a one-element JSON array string, so id 42 becomes [42]. No GroupID is sent
        // here, unlike in a move.
        branches.add(Long.valueOf(group.getId()));
        params.put("OrgID", team.getId());
        params.put("Branchs", branches.toJSONString());
        ApiHelper.getInstance().addRequest("/api/Org/Removes", params, true, false, new OrgRemoveCallback(teamManager, team, group, callback));
    }

    final IMClientApplication application;
    final StructureFragment fragment;
}
