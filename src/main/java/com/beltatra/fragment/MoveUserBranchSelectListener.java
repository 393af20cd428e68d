package com.beltatra.fragment;

import android.app.AlertDialog;

import com.beltatra.app.IMClientApplication;
import com.beltatra.banbi.R;
import com.beltatra.dialog.BranchesDialog;
import com.beltatra.model.OrgGroup;
import com.beltatra.model.Team;

final class MoveUserBranchSelectListener implements BranchesDialog.BranchSelectListener {

    MoveUserBranchSelectListener(StructureFragment fragment)
    {
        this.fragment = fragment;
    }

    @Override
    public final void onSelect(OrgGroup orggroup)
    {
        // Throws if the fragment is no longer attached to an activity.
        IMClientApplication imclientapplication = (IMClientApplication)fragment.getActivity().getApplication();
        Team team1 = fragment.getCurrentTeam();
        // Only groups of the current team are accepted, and an unknown id shows no dialog.
        OrgGroup orggroup1 = team1.getGroup(orggroup.getId());
        if(orggroup1 == null)
            return;
        android.app.AlertDialog.Builder builder = new android.app.AlertDialog.Builder(fragment.getActivity());
        AlertDialog alertdialog = builder.create();
        alertdialog.setTitle(fragment.getResources().getString(R.string.title_alert));
        // The message takes the user's display name first and the target group name second.
        alertdialog.setMessage(String.format(fragment.getString(R.string.string_confirm_move_duty), new Object[] {
            fragment.currentUser.getDisplayName(), orggroup1.getName()
        }));
        // Button -1 is the positive button that starts the move, and -2 is the negative one.
        alertdialog.setButton(-1, fragment.getResources().getString(R.string.string_confirm_move_duty_ok), new MoveUserConfirmListener(this, imclientapplication, team1, orggroup1));
        alertdialog.setButton(-2, fragment.getResources().getString(R.string.button_cancel), new MoveUserCancelListener(this));
        AlertDialog alertdialog1 = alertdialog;
        alertdialog1.setIcon(0x1080027);
        alertdialog1.show();
    }

    final StructureFragment fragment;
}
