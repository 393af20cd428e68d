package com.beltatra.fragment;

import android.widget.Toast;

import com.alibaba.fastjson.JSONObject;
import com.beltatra.session.ApiHelper;

/**
 * Finishes a group move. If the fragment is still attached, it hides the loading dialog and shows
 * a success toast naming the moved and target groups. If the tree view exists, it then calls
 * reloadTeams, dropGoneLevels and refreshTree in that order. It returns true on every path.
 */
final class MoveGroupResultCallback implements ApiHelper.ResultCallback {

    MoveGroupResultCallback(MoveGroupConfirmListener parent)
    {
        outer = parent;
    }

    @Override
    public final boolean onResult(boolean success, int errNo, JSONObject msg)
    {
        // A detached fragment has no activity to show UI on, so the reply is dropped here.
        if(outer.outer.fragment.getActivity() == null)
            return true;
        StructureFragment.dismissLoadingDialog(outer.outer.fragment);
        if(success)
        {
            Toast.makeText(outer.outer.fragment.getActivity(), (new StringBuilder()).append(outer.outer.fragment.currentGroup.getName()).append(" 已移动到 ").append(outer.group.getName()).toString(), android.widget.Toast.LENGTH_SHORT).show();
        }
        // This runs on failure as well, so the tree is rebuilt whatever the result.
        if(outer.outer.fragment.treeView != null)
        {
            StructureFragment.reloadTeams(outer.outer.fragment);
            StructureFragment.dropGoneLevels(outer.outer.fragment);
            outer.outer.fragment.refreshTree();
        }
        return true;
    }

    final MoveGroupConfirmListener outer;
}
