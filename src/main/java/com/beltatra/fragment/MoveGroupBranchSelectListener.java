package com.beltatra.fragment;

import android.app.AlertDialog;
import android.text.TextUtils;

import com.beltatra.app.IMClientApplication;
import com.beltatra.banbi.R;
import com.beltatra.dialog.BranchesDialog;
import com.beltatra.model.OrgGroup;
import com.beltatra.model.Team;

final class MoveGroupBranchSelectListener implements BranchesDialog.BranchSelectListener {

    MoveGroupBranchSelectListener(StructureFragment fragment)
    {
        this.fragment = fragment;
    }

    @Override
    public final void onSelect(OrgGroup orggroup)
    {
        // Requires the fragment to be attached, because a null activity throws here.
        IMClientApplication imclientapplication = (IMClientApplication)fragment.getActivity().getApplication();
        Team team1 = fragment.getCurrentTeam();
        // The picked id is looked up in the current team, and an id not found there ends the
        // method with no dialog.
        OrgGroup orggroup1 = team1.getGroup(orggroup.getId());
        // A group cannot be moved into itself or into one of its own subgroups
        if(orggroup1 != null && orggroup1.getId() != fragment.currentGroup.getId() && fragment.currentGroup.getGroup(orggroup1.getId()) == null)
        {
            android.app.AlertDialog.Builder builder = new android.app.AlertDialog.Builder(fragment.getActivity());
            AlertDialog alertdialog = builder.create();
            alertdialog.setTitle(fragment.getResources().getString(R.string.title_alert));
            // An empty target name falls back to the team name in the message.
            alertdialog.setMessage(String.format(fragment.getString(R.string.string_confirm_move_group), new Object[] {
                fragment.currentGroup.getName(), TextUtils.isEmpty(orggroup1.getName()) ? team1.getName() : orggroup1.getName()
            }));
            // Button -1 is the positive button and -2 the negative one.
            alertdialog.setButton(-1, fragment.getResources().getString(R.string.string_confirm_move_group_ok), new MoveGroupConfirmListener(this, imclientapplication, team1, orggroup1));
            alertdialog.setButton(-2, fragment.getResources().getString(R.string.button_cancel), new MoveGroupCancelListener(this));
            AlertDialog alertdialog1 = alertdialog;
            alertdialog1.setIcon(0x1080027);
            alertdialog1.show();
        }
    }

    final StructureFragment fragment;
}
