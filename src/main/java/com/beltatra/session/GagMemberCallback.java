/*
 * Completes /api/Team/ChangeMemberGag with Gag "1". On transport success, the contact's id is
 * added to the team's gag list, the team is persisted with saveTeam and teamMemberReady is
 * broadcast with the team id. The caller then hears the outcome unchanged.
 */
package com.beltatra.session;

import android.content.Intent;
import android.os.Bundle;

import com.alibaba.fastjson.JSONObject;
import com.beltatra.model.BroadcastActions;
import com.beltatra.model.Contact;
import com.beltatra.model.Team;
import com.beltatra.session.ApiHelper.ResultCallback;

public final class GagMemberCallback implements ResultCallback {
    final Team team;
    final Contact contact;
    final ResultCallback callback;
    final TeamManager teamManager;
    public GagMemberCallback(TeamManager teamManager,Team team, Contact contact, ResultCallback callback) {
        this.teamManager = teamManager;
        this.team=team;
        this.contact = contact;
        this.callback = callback;
    }

    @Override
    public boolean onResult(boolean success, int code, JSONObject result) {
        // Only transport success is checked, and the captured team is edited directly rather than
        // a re-fetched copy.
        if (success) {
            // The contains check keeps each id once, so repeating the call leaves a single entry.
            if (!team.getGagList().contains(contact.userId))
                team.getGagList().add(new Long(contact.userId));
            TeamManager.saveTeam(team);

            Intent intent = new Intent(BroadcastActions.teamMemberReady());
            Bundle bundle = new Bundle();
            bundle.putLong(BroadcastActions.teamId(), team.getId());
            intent.putExtras(bundle);
            teamManager.context.sendBroadcast(intent);
        }
        if (callback != null)
            callback.onResult(success, code, result);
        return true;
    }
}
