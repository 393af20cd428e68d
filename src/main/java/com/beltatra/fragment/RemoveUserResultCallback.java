package com.beltatra.fragment;

import android.widget.Toast;

import com.alibaba.fastjson.JSONObject;
import com.beltatra.app.IMClientApplication;
import com.beltatra.session.ApiHelper;
import com.beltatra.session.TeamManager;

/**
 * Finishes a user removal. If the fragment is attached, it hides the loader, shows a success toast
 * naming the user and rebuilds the tree if it exists. On any result it then refetches the team's
 * members.
 */
final class RemoveUserResultCallback implements ApiHelper.ResultCallback {

    RemoveUserResultCallback(RemoveUserConfirmListener parent)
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
            Toast.makeText(outer.fragment.getActivity(), (new StringBuilder()).append(outer.fragment.currentUser.getDisplayName()).append(" 已被移除").toString(), android.widget.Toast.LENGTH_SHORT).show();
        }
        if(outer.fragment.treeView != null)
        {
            StructureFragment.reloadTeams(outer.fragment);
            StructureFragment.dropGoneLevels(outer.fragment);
            outer.fragment.refreshTree();
        }
        TeamManager teamManager = IMClientApplication.getTeamManager();
        // outer.team is the team given when the dialog was built, not re-read from the fragment,
        // so the refetch targets the team the removal was sent for.
        teamManager.fetchMembers(outer.team, true, null);
        return true;
    }

    final RemoveUserConfirmListener outer;
}
