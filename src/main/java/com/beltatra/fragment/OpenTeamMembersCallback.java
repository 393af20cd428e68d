package com.beltatra.fragment;

import android.widget.Toast;

import com.alibaba.fastjson.JSONObject;
import com.beltatra.activity.TeamMemberActivity;
import com.beltatra.activity.UserPickerListActivity;
import com.beltatra.app.IMClientApplication;
import com.beltatra.banbi.R;
import com.beltatra.model.Team;
import com.beltatra.session.ApiHelper;
import com.beltatra.session.TeamManager;

/**
 * Handles the reply to a request made for this team, dismissing the loading dialog first. On
 * success it saves the team through TeamManager and opens TeamMemberActivity for it, passing the
 * fragment's canEdit flag and the picker request code. On failure it shows an error toast.
 */
final class OpenTeamMembersCallback implements ApiHelper.ResultCallback {

    OpenTeamMembersCallback(StructureFragment fragment, IMClientApplication application, Team team)
    {
        this.fragment = fragment;
        this.application = application;
        this.team = team;
    }

    @Override
    public final boolean onResult(boolean success, int errNo, JSONObject msg)
    {
        // Returning early when the fragment is detached keeps the code below from using a missing
        // activity and context.
        if(fragment.getActivity() == null)
            return true;
        StructureFragment.dismissLoadingDialog(fragment);
        if(success)
        {
            TeamManager teamManager = IMClientApplication.getTeamManager();
            // The team is saved before the member screen starts.
            teamManager.saveTeam(team);
            TeamMemberActivity.start(fragment.getActivity(), team, fragment.canEdit, false, UserPickerListActivity.pickRequestCode);
        } else
        {
            Toast.makeText(fragment.getContext(), fragment.getContext().getString(R.string.get_team_fail), android.widget.Toast.LENGTH_SHORT).show();
        }
        return true;
    }

    final IMClientApplication application;
    final StructureFragment fragment;
    final Team team;
}
