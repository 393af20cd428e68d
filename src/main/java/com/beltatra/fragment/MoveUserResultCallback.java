package com.beltatra.fragment;

import android.widget.Toast;

import com.alibaba.fastjson.JSONObject;
import com.beltatra.model.Team;
import com.beltatra.session.ApiHelper;

/**
 * Finishes a user move. If the fragment is attached, it hides the loader, and on success it
 * updates the local groups and shows a toast. It then rebuilds the tree if it exists and returns
 * true.
 */
final class MoveUserResultCallback implements ApiHelper.ResultCallback {

    MoveUserResultCallback(MoveUserConfirmListener parent)
    {
        outer = parent;
    }

    @Override
    public final boolean onResult(boolean success, int errNo, JSONObject msg)
    {
        if(outer.outer.fragment.getActivity() == null)
            return true;
        StructureFragment.dismissLoadingDialog(outer.outer.fragment);
        if(success)
        {
            // For CLASS teams the user is removed from the team's user group with true as the
            // second argument. Other teams remove the user from currentGroup with false.
            if(outer.outer.fragment.getCurrentTeam().getType() == com.beltatra.model.Team.TeamType.CLASS)
                outer.outer.fragment.getCurrentTeam().getUserGroup().removeUser(outer.outer.fragment.currentUser, true);
            else
                outer.outer.fragment.currentGroup.removeUser(outer.outer.fragment.currentUser, false);
            // The user is added to the target only after removal, so the local groups show the
            // move before the tree is rebuilt below.
            outer.group.addUser(outer.outer.fragment.currentUser);
            Toast.makeText(outer.outer.fragment.getActivity(), (new StringBuilder()).append(outer.outer.fragment.currentUser.getDisplayName()).append(" 已移动到 ").append(outer.group.getName()).toString(), android.widget.Toast.LENGTH_SHORT).show();
        }
        // This runs on failure too, so the tree is rebuilt from reloaded teams either way.
        if(outer.outer.fragment.treeView != null)
        {
            StructureFragment.reloadTeams(outer.outer.fragment);
            StructureFragment.dropGoneLevels(outer.outer.fragment);
            outer.outer.fragment.refreshTree();
        }
        return true;
    }

    final MoveUserConfirmListener outer;
}
