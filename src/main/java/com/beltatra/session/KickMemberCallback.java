/*
 * Completes /api/Team/KickMemeber, sent by TeamManager.kickMember. On transport success, the
 * contact is dropped from the team's member list and from its org tree, and the letter sections
 * are reset. The team is then saved and teamMemberReady is broadcast with the team id, before the
 * caller hears the unchanged outcome.
 */
package com.beltatra.session;

import android.content.Intent;
import android.os.Bundle;

import com.alibaba.fastjson.JSONObject;
import com.beltatra.model.BroadcastActions;
import com.beltatra.model.Contact;
import com.beltatra.model.Team;
import com.beltatra.session.ApiHelper.ResultCallback;

public final class KickMemberCallback implements ResultCallback {
    final Team team;
    final Contact contact;
    final ResultCallback callback;
    final TeamManager teamManager;
    public KickMemberCallback(TeamManager teamManager,Team team, Contact contact, ResultCallback callback) {
        this.teamManager = teamManager;
        this.team=team;
        this.contact = contact;
        this.callback = callback;
    }

    @Override
    public boolean onResult(boolean success, int code, final JSONObject result) {
        if (success) {
            // Boxing the id makes this remove the entry equal to the id, not one at that index; an
            // absent id changes nothing.
            team.getMemberList().remove(new Long(contact.userId));
            // The letter sections are rebuilt from the new member list when next read.
            team.setLetterSections(null);
            // Removes the contact from the org tree rooted at the team's user group, keeping the
            // tree in step with the member list.
            team.getUserGroup().removeUser(contact, true);
            // saveTeam writes only if the team isn't locked and its serialized info or name
            // changed.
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
