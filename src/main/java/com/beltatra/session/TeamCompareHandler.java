/*
 * Handles the team-compare reply started by a sync. For each listed team known locally, it fetches
 * the team's messages when the server's MaxID exceeds the highest local ID for that team, and
 * otherwise marks local messages read through ReadMaxID; unknown teams are skipped. The team
 * version is then taken from TMV. Whatever the outcome, the finally block starts the user fetch
 * when requested, lowers the sync counter and notifies the listener.
 */
package com.beltatra.session;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONException;
import com.alibaba.fastjson.JSONObject;
import com.beltatra.data.MessageStore;
import com.beltatra.model.Message2;
import com.beltatra.model.Team;
import com.beltatra.utils.DebugLog;

final class TeamCompareHandler implements ApiHelper.ResultCallback {
    final MessageManager outer;
    final boolean fetchUnread;
    final long userStatusId;
    final long teamStatusId;

    TeamCompareHandler(MessageManager outer, boolean needFetchUser, long userStatus, long teamStatus) {
        this.outer = outer;
        this.fetchUnread = needFetchUser;
        this.userStatusId = userStatus;
        this.teamStatusId = teamStatus;
    }

    @Override
    public boolean onResult(boolean succeeded, int statusCode, JSONObject response) {
        try {
            if (succeeded && response != null) {
                response.toString();
                DebugLog.d();
                try {
                    if (response.containsKey("Teams")) {
                        JSONArray teams = response.getJSONArray("Teams");
                        for (int i = 0; i < teams.size(); i++) {
                            JSONObject item = teams.getJSONObject(i);
                            long teamId = item.getLong("TeamID");
                            long readMaxId = item.getLong("ReadMaxID");
                            long maxId = item.getLong("MaxID");
                            Team team = TeamManager.getInstance().getTeam(teamId, false);

                            if (team == null) {
                                continue;
                            }

                            // E.g. MaxID 120 against a local highest of 100 fetches the team;
                            // MaxID 100 only updates read state.
                            if (maxId > MessageStore.getInstance().getMaxMessageId(Message2.ChatKind.TEAM_MESSAGE, teamId)) {
                                // TODO: 对于配置了Alert的队伍，应通知消息。
                                outer.fetchTeamMessages(teamId);
                            } else {
                                MessageManager.markMessagesRead(Message2.ChatKind.TEAM_MESSAGE, teamId, readMaxId);
                            }
                        }
                    }

                    outer.teamMessageVersion = response.getLong("TMV");
                } catch (JSONException e) {
                    e.printStackTrace();
                    // A JSONException returns false, but the finally block still runs.
                    return false;
                }
            }

            return true;
        } finally {
            // The status IDs from syncMessages are passed on as fallback cursors.
            if (fetchUnread) {
                outer.fetchUnreadMessages(userStatusId, teamStatusId);
            }
            outer.pendingRequestCount.decrementAndGet();
            outer.notifyListenerStateChanged();
        }
    }
}
