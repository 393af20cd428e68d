/*
 * Handles /api/Team/GetMobileCardTeamInfo for a team card that TeamManager.getTeamCard or
 * fetchTeamCard requested with the cached card. When the server's "InfoVer" differs from the
 * cached version, a new card holding that version, the whole response and the current time is
 * stored through saveCard. Every outcome ends in a teamCardInfo broadcast carrying the team id,
 * the cached version and whether a usable body arrived.
 */
package com.beltatra.session;

import android.content.Intent;
import android.os.Bundle;

import com.alibaba.fastjson.JSONException;
import com.alibaba.fastjson.JSONObject;
import com.beltatra.model.BroadcastActions;
import com.beltatra.model.ProfileCard;
import com.beltatra.session.ApiHelper.ResultCallback;
import com.beltatra.utils.DebugLog;

import java.util.Date;

final class FetchTeamCardCallback implements ResultCallback {
    final TeamManager teamManager;
    final ProfileCard card;
    final long teamId;
    FetchTeamCardCallback(TeamManager teamManager,ProfileCard card, long teamId) {
        this.teamManager = teamManager;
        this.card = card;
        this.teamId = teamId;
    }

    @Override
    public boolean onResult(boolean success, int code, final JSONObject result) {
        // Stays false for a transport failure or a missing body, so listeners then see success
        // false.
        boolean isValid=false;
        if(success && result!=null) {
            try {
                isValid=true;
                result.toString();
                DebugLog.d();
                // When the versions are equal, nothing is stored, but the broadcast in the finally
                // still fires.
                if (result.getLong("InfoVer") != card.profileId) {
                    ProfileCard card2 = new ProfileCard();
                    card2.setProfileId(result.getLong("InfoVer"));
                    card2.setData(result);
                    // Stamping the fetch time lets getTeamCard and fetchTeamCard skip a new
                    // request for the next 5000 ms.
                    card2.createTime=new Date();
                    teamManager.saveCard(teamId,card2);
                }
            } catch (JSONException e) {
                e.printStackTrace();
                // The finally below still broadcasts before this returns, with isValid already
                // true.
                return false;
            }
            finally {
                Intent intent = new Intent(BroadcastActions.teamCardInfo());
                Bundle bundle = new Bundle();
                bundle.putLong(BroadcastActions.teamId(), teamId);
                // The version broadcast is the cached one the request was made with, not the one
                // just stored.
                bundle.putLong(BroadcastActions.cardVer(), card.profileId);
                bundle.putBoolean(BroadcastActions.success(), isValid);
                intent.putExtras(bundle);
                teamManager.context.sendBroadcast(intent);
            }
        }
        else {
            // The failure path sends the same broadcast, with success false.
            Intent intent = new Intent(BroadcastActions.teamCardInfo());
            Bundle bundle = new Bundle();
            bundle.putLong(BroadcastActions.teamId(), teamId);
            bundle.putLong(BroadcastActions.cardVer(), card.profileId);
            bundle.putBoolean(BroadcastActions.success(), isValid);
            intent.putExtras(bundle);
            teamManager.context.sendBroadcast(intent);
        }
        return true;
    }
}
