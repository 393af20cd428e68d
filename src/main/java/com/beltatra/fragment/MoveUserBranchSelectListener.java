package com.beltatra.fragment;

import android.app.AlertDialog;
import android.content.DialogInterface;

import com.beltatra.app.IMClientApplication;
import com.beltatra.banbi.R;
import com.beltatra.dialog.BranchesDialog;
import com.beltatra.model.OrgGroup;
import com.beltatra.model.Team;

/**
 * Receives the group picked as the new place for fragment.currentUser and looks it up in the
 * current team. It then shows a confirm dialog naming the user and the target. Confirming hands
 * the team and target to MoveUserConfirmListener; cancelling does nothing.
 */
final class MoveUserBranchSelectListener implements BranchesDialog.BranchSelectListener {

    MoveUserBranchSelectListener(StructureFragment fragment)
    {
        this.fragment = fragment;
    }

    @Override
    public final void onSelect(OrgGroup picked)
    {
        IMClientApplication application = (IMClientApplication)fragment.getActivity().getApplication();
        Team team = fragment.getCurrentTeam();
        // The lookup is by id against getCurrentTeam, so a pick from outside that team returns
        // null.
        OrgGroup group = team.getGroup(picked.getId());
        // Only a failed lookup stops the flow; any group found in the team is offered as a target.
        if(group == null)
            return;
        android.app.AlertDialog.Builder builder = new android.app.AlertDialog.Builder(fragment.getActivity());
        AlertDialog dialog = builder.create();
        dialog.setTitle(fragment.getResources().getString(R.string.title_alert));
        dialog.setMessage(String.format(fragment.getString(R.string.string_confirm_move_duty), fragment.currentUser.getDisplayName(), group.getName()));
        // The positive button starts the move.
        dialog.setButton(DialogInterface.BUTTON_POSITIVE, fragment.getResources().getString(R.string.string_confirm_move_duty_ok), new MoveUserConfirmListener(this, application, team, group));
        dialog.setButton(DialogInterface.BUTTON_NEGATIVE, fragment.getResources().getString(R.string.button_cancel), new MoveUserCancelListener(this));
        dialog.setIcon(android.R.drawable.ic_dialog_alert);
        dialog.show();
    }

    final StructureFragment fragment;
}
