package com.beltatra.fragment;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.text.TextUtils;

import com.beltatra.app.IMClientApplication;
import com.beltatra.banbi.R;
import com.beltatra.dialog.BranchesDialog;
import com.beltatra.model.OrgGroup;
import com.beltatra.model.Team;

/**
 * Receives the group picked as the new parent for fragment.currentGroup and looks that group up in
 * the current team. For a valid target it shows a confirm dialog. Its positive button hands the
 * team and target to MoveGroupConfirmListener, and its negative button does nothing.
 */
final class MoveGroupBranchSelectListener implements BranchesDialog.BranchSelectListener {

    MoveGroupBranchSelectListener(StructureFragment fragment)
    {
        this.fragment = fragment;
    }

    @Override
    public final void onSelect(OrgGroup picked)
    {
        IMClientApplication application = (IMClientApplication)fragment.getActivity().getApplication();
        Team team = fragment.getCurrentTeam();
        // The pick is looked up again by id in the current team, so a group outside that team
        // gives null and nothing is shown.
        OrgGroup group = team.getGroup(picked.getId());
        // A group cannot be moved into itself or into one of its own subgroups
        if(group != null && group.getId() != fragment.currentGroup.getId() && fragment.currentGroup.getGroup(group.getId()) == null)
        {
            android.app.AlertDialog.Builder builder = new android.app.AlertDialog.Builder(fragment.getActivity());
            AlertDialog dialog = builder.create();
            dialog.setTitle(fragment.getResources().getString(R.string.title_alert));
            // A target whose name is empty is shown under the team's name instead.
            dialog.setMessage(String.format(fragment.getString(R.string.string_confirm_move_group), fragment.currentGroup.getName(), TextUtils.isEmpty(group.getName()) ? team.getName() : group.getName()));
            // The confirm listener keeps the resolved team and target. The group being moved is
            // read from fragment.currentGroup later, when the button is pressed.
            dialog.setButton(DialogInterface.BUTTON_POSITIVE, fragment.getResources().getString(R.string.string_confirm_move_group_ok), new MoveGroupConfirmListener(this, application, team, group));
            dialog.setButton(DialogInterface.BUTTON_NEGATIVE, fragment.getResources().getString(R.string.button_cancel), new MoveGroupCancelListener(this));
            dialog.setIcon(android.R.drawable.ic_dialog_alert);
            dialog.show();
        }
    }

    final StructureFragment fragment;
}
