package com.beltatra.activity;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.widget.ExpandableListView;
import android.widget.Toast;

import com.beltatra.app.IMClientApplication;
import com.beltatra.model.AppInfo;
import com.beltatra.model.Contact;
import com.beltatra.model.Team;
import com.beltatra.model.TextGroup;
import com.beltatra.view.ListItemView;
import com.beltatra.view.ListSearchResultUserItemView;
import com.beltatra.view.UserPickerToolbar;

import java.util.ArrayList;

final class SearchActivity$5 implements ExpandableListView.OnChildClickListener {
    private final SearchActivity activity;

    SearchActivity$5(SearchActivity activity) {
        this.activity = activity;
    }

    /**
     * Always consumes the click. In picker mode it toggles the tapped row's selection; otherwise
     * it opens the tapped result.
     */
    public final boolean onChildClick(ExpandableListView parent, View view, int groupPosition, int childPosition, long id) {
        Object child = activity.resultAdapter.getChild(groupPosition, childPosition);
        if (activity.userPickerMode) {
            ListItemView listItemView = null;
            if (view instanceof ListItemView) {
                listItemView = (ListItemView) view;
            }

            ListSearchResultUserItemView searchResultUserItemView = null;
            if (view instanceof ListSearchResultUserItemView) {
                searchResultUserItemView = (ListSearchResultUserItemView) view;
            }

            // The chosen flag on the tapped view decides whether the tap removes or adds.
            if (listItemView != null && listItemView.chosen) {
                UserPickerToolbar.remove(child);
                activity.pickerToolbar.refresh();
                listItemView.setChoose(false);
            } else if (searchResultUserItemView != null && searchResultUserItemView.chosen) {
                UserPickerToolbar.remove(child);
                activity.pickerToolbar.refresh();
                searchResultUserItemView.setChoose(false);
            } else {
                // Users listed as unselectable by the toolbar are refused before anything is
                // added.
                if (child instanceof Contact && activity.pickerToolbar.getUnSelectAbleUsers() != null && activity.pickerToolbar.getUnSelectAbleUsers().contains(((Contact) child).userId)) {
                    Toast.makeText(activity, activity.getString(R.string.unable_choose_this_user), Toast.LENGTH_SHORT).show();
                    return true;
                }

                // A limit of 0 or less means no limit. Example: limit 3 with 3 already picked
                // shows the toast and adds nothing.
                if (UserPickerToolbar.getObjects().size() >= activity.pickerToolbar.getMaxLimit() && activity.pickerToolbar.getMaxLimit() > 0) {
                    if (activity.pickerToolbar.getMaxLimit() != 1) {
                        Toast.makeText(activity, String.format(activity.getString(R.string.choose_user_limit), activity.pickerToolbar.getMaxLimit()), Toast.LENGTH_SHORT).show();
                        return true;
                    }

                    // With a limit of one, the new choice replaces the previous one
                    UserPickerToolbar.clearObjects();
                }

                // Users are added by id, teams by object.
                if (child instanceof Contact) {
                    UserPickerToolbar.addUser(((Contact) child).userId);
                }

                if (child instanceof Team) {
                    UserPickerToolbar.add(child);
                }

                activity.pickerToolbar.refresh();
                if (listItemView != null) {
                    listItemView.setChoose(true);
                }

                if (searchResultUserItemView != null) {
                    searchResultUserItemView.setChoose(true);
                }
            }
        } else if (child instanceof Contact) {
            if (activity.atPickerMode) {
                // Sends the result back on the same intent that started the screen, with the user
                // id under "userAtId".
                Intent resultIntent = activity.getIntent();
                resultIntent.putExtra("userAtId", ((Contact) child).userId);
                activity.setResult(Activity.RESULT_OK, resultIntent);
                activity.finish();
            } else {
                activity.finish();
                UserInfoActivity.startFromUser(activity, (Contact) child);
            }
        } else if (child instanceof Team) {
            activity.finish();
            activity.getApplication();
            ArrayList<Long> teams = IMClientApplication.getContactManager().getJoinedTeamRoot().getTeams();
            Team team = (Team) child;
            // A team not yet joined, of type ORG, CLASS or GROUP, opens its info page. Any other
            // team opens a chat.
            if (!teams.contains(team.getId()) && (team.getType() == Team.TeamType.ORG || team.getType() == Team.TeamType.CLASS || team.getType() == Team.TeamType.GROUP)) {
                OrgInfoActivity.start2(activity, team.getId(), false);
            } else {
                ChatActivity.start(activity, team);
            }
        } else if (child instanceof AppInfo) {
            AppInfo appInfo = (AppInfo) child;
            activity.getApplication();
            // Apps that are not chat apps and have a URL type open through WeexLauncher. All other
            // apps open a chat.
            if (!IMClientApplication.getAppManager().isSubscribed(appInfo) && appInfo.getAppConfig().urlType != AppInfo.UrlType.NONE) {
                WeexLauncher.open(activity, appInfo, null, null, null, false);
            } else {
                ChatActivity.start(activity, appInfo);
            }
        } else if (child instanceof TextGroup) {
            TextGroup textGroup = (TextGroup) child;
            // The placeholder "[%keyword%]" is replaced with the lowercased keyword from the last
            // search.
            String url = textGroup.searchUrl.replace("[%keyword%]", activity.resultAdapter.keyword);
            WeexLauncher.open(activity, null, url, null, null, false);
        }

        return true;
    }
}
