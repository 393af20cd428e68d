package com.beltatra.fragment;

import android.widget.Toast;

import com.alibaba.fastjson.JSONObject;
import com.beltatra.app.IMClientApplication;
import com.beltatra.model.Team;
import com.beltatra.session.ApiHelper;

/**
 * Finishes a group removal. If the fragment is attached, it hides the loader, shows a success
 * toast naming the group and rebuilds the tree if it exists. It then asks TeamManager to fetch the
 * current team's members again, passing true and no callback.
 */
final class RemoveGroupResultCallback implements ApiHelper.ResultCallback {

    RemoveGroupResultCallback(RemoveGroupConfirmListener parent)
    {
        outer = parent;
    }

    @Override
    public final boolean onResult(boolean success, int errNo, JSONObject msg)
    {
        if(outer.fragment.getActivity() == null)
            return true;
        StructureFragment.dismissLoadingDialog(outer.fragment);
        if(success)
        {
            // currentGroup is read here, so the name shown is whatever the fragment holds when the
            // reply arrives.
            Toast.makeText(outer.fragment.getActivity(), (new StringBuilder()).append(outer.fragment.currentGroup.getName()).append(" 已被移除").toString(), android.widget.Toast.LENGTH_SHORT).show();
        }
        if(outer.fragment.treeView != null)
        {
            StructureFragment.reloadTeams(outer.fragment);
            StructureFragment.dropGoneLevels(outer.fragment);
            outer.fragment.refreshTree();
        }
        // The member refetch runs after failures as well as successes.
        Team team = outer.fragment.currentTeam;
        IMClientApplication.getTeamManager().fetchMembers(team, true, null);
        return true;
    }

    final RemoveGroupConfirmListener outer;
}
