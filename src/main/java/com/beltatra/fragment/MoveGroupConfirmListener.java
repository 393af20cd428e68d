package com.beltatra.fragment;

import android.content.DialogInterface;

import com.alibaba.fastjson.JSONArray;
import com.beltatra.app.IMClientApplication;
import com.beltatra.model.OrgGroup;
import com.beltatra.model.Team;
import com.beltatra.session.ApiHelper;
import com.beltatra.session.TeamManager;
import com.beltatra.session.OrgMoveCallback;

import java.util.HashMap;

/**
 * Runs when a group move is confirmed. It shows a loading dialog naming the current group, then
 * posts a move request placing that group under the chosen target. OrgMoveCallback wraps a
 * MoveGroupResultCallback, which later hides the loader and refreshes the tree.
 */
final class MoveGroupConfirmListener implements android.content.DialogInterface.OnClickListener {

    MoveGroupConfirmListener(MoveGroupBranchSelectListener parent, IMClientApplication application, Team team, OrgGroup group)
    {
        outer = parent;
        this.application = application;
        this.team = team;
        this.group = group;
    }

    @Override
    public final void onClick(DialogInterface dialog, int which)
    {
        StructureFragment.showLoadingDialog(outer.fragment, (new StringBuilder()).append("正在移动 ").append(outer.fragment.currentGroup.getName()).toString());
        TeamManager teamManager = IMClientApplication.getTeamManager();
        // currentGroup is read at click time, not when the dialog was built, so it must still be
        // the group the dialog named.
        OrgGroup movedGroup = outer.fragment.currentGroup;
        MoveGroupResultCallback callback = new MoveGroupResultCallback(this);
        // Move the current branch under the picked group
        HashMap<String, Object> params = new HashMap<>(3);
        JSONArray branches = new JSONArray();
        // The id is boxed as a Long and serialized, so Branchs becomes a one-element JSON array
        // string such as [42].
        branches.add(Long.valueOf(movedGroup.getId()));
        params.put("OrgID", team.getId());
        params.put("GroupID", group.getId());
        params.put("Branchs", branches.toJSONString());
        // OrgMoveCallback gets the team, source group, target group and the callback built above.
        ApiHelper.getInstance().addRequest("/api/Org/Moves", params, true, false, new OrgMoveCallback(teamManager, team, movedGroup, group, callback));
    }

    final IMClientApplication application;
    final MoveGroupBranchSelectListener outer;
    /**
     * Target group the branch is moved under. MoveGroupResultCallback reads it again for its
     * toast.
     */
    final OrgGroup group;
    final Team team;
}
