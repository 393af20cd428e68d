/*
 * Shows the recent-conversation list and routes taps on its rows to chats or app screens. The
 * adapter is a filtered copy of the RecentMessageStore's conversations; canScrollDown creates or
 * refreshes it once the core service is bound, and canScrollUp shows an empty-state view when no
 * conversation rows are left. Broadcasts, data-change notices and service connection all lead back
 * to these two methods. A long press offers pinning, to-do marking and deletion, and the user
 * picker result adds or moves a conversation before a chat is opened.
 */
package com.beltatra.fragment;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.widget.SwipeRefreshLayout;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ListView;

import com.beltatra.activity.ChatActivity;
import com.beltatra.activity.MainActivity;
import com.beltatra.activity.UserPickerActivity;
import com.beltatra.activity.WeexLauncher;
import com.beltatra.app.IMClientApplication;
import com.beltatra.banbi.R;
import com.beltatra.model.BroadcastActions;
import com.beltatra.model.Message2;
import com.beltatra.model.Contact;
import com.beltatra.model.Conversation;
import com.beltatra.model.ConversationFlags;
import com.beltatra.model.Team;
import com.beltatra.service.CoreService;
import com.beltatra.session.RecentMessageStore;
import com.beltatra.utils.DebugLog;
import com.beltatra.view.BlankStatusActionView;
import com.beltatra.view.ListItemView;
import com.beltatra.view.ListSearchView;
import com.beltatra.view.UserPickerToolbar;
import com.dalvinor.momentslibrary.moments.view_presenter.moments.MomentsActivity;

import java.util.ArrayList;
import java.util.Date;

public class RecentFragment extends BaseFragment implements SwipeRefreshLayout.OnRefreshListener {
    /**
     * Sent with the user picker launch from the empty-state action and matched again in
     * onActivityResult.
     */
    private static int REQUEST_CODE_PICK_USER = 200;

    private ListView recentListView;
    private RecentAdapter adapter;
    private BlankStatusActionView statusView;
    private SwipeRefreshLayout refreshLayout;
    /**
     * The what value of the delayed message that onRefresh posts to stop the refresh spinner.
     */
    private static final int REFRESH_COMPLETE = 256;

    /**
     * Opens the moments screen for the moments push app and clears that app's unread count once it
     * is launched.
     */
    private void onEnter() {
        getActivity().getApplication();
        Intent intent = new Intent();
        intent.setClass(getActivity(), MomentsActivity.class);
        intent.putExtra("momentsName", IMClientApplication.getAppManager().getMomentsApp().getName());
        intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        startActivity(intent);

        IMClientApplication.getMessageManager().clearUnread(Message2.ChatKind.APP_MESSAGE, IMClientApplication.getAppManager().momentPushAppId);
    }

    private void onExit() {
        getActivity().getApplication();
        // Opens app 197 with no URL and then clears the unread count kept for the same id.
        WeexLauncher.openEx(getActivity(), IMClientApplication.getAppManager().getApp(197L), null, null, null, true, false);
        IMClientApplication.getMessageManager().clearUnread(Message2.ChatKind.APP_MESSAGE, 197L);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_recent, container, false);

        recentListView = (ListView) view.findViewById(R.id.listView_recent_messages);
        refreshLayout = (SwipeRefreshLayout) view.findViewById(R.id.id_swipe);
        refreshLayout.setOnRefreshListener(this);
        // The four colours cycle in the swipe-to-refresh spinner.
        refreshLayout.setColorSchemeResources(android.R.color.holo_blue_bright, android.R.color.holo_orange_light, android.R.color.holo_green_light, android.R.color.holo_red_light);
        if (getActivity() instanceof MainActivity) {
            // Only a MainActivity host gets the search header, so the header count can be 0 or 1,
            // and every row position must be offset by it.
            recentListView.addHeaderView(new ListSearchView(getActivity()));
        }
        recentListView.setOnItemClickListener(itemClickListener);
        recentListView.setOnItemLongClickListener(itemLongClickListener);
        statusView = (BlankStatusActionView) view.findViewById(R.id.view_status);
        statusView.setVisibility(View.GONE);
        new StringBuilder("onCreateView binder = ").append(coreService);
        DebugLog.d();
        // The adapter is dropped because this list view is new. canScrollDown builds a fresh one
        // only if the core service is already bound; otherwise onServiceConnected2 does it.
        adapter = null;
        canScrollDown();
        return view;
    }

    private AdapterView.OnItemClickListener itemClickListener = new AdapterView.OnItemClickListener() {

        @Override
        public final void onItemClick(AdapterView<?> parent, View view, int position, long id) {

            // A tap on the search header is ignored here; it has no conversation behind it.
            if (position < recentListView.getHeaderViewsCount())
                return;

            getActivity().getApplication();
            // Positions include header rows, so with one header, position 1 maps to conversation
            // 0.
            final Conversation conversation = adapter.getConversationAt(position - recentListView.getHeaderViewsCount());
            // Moments rows return here after onEnter.
            if (conversation.getCategory() == Message2.ChatKind.APP_MESSAGE && conversation.getCategoryID() == IMClientApplication.getAppManager().momentPushAppId) {
                onEnter();
                return;
            }
            // Checked before the general app branch, so app 197 always goes to onExit, even if its
            // message carries a URL.
            if (conversation.getCategory() == Message2.ChatKind.APP_MESSAGE && conversation.getCategoryID() == 197L) {
                onExit();
                return;
            }
            if (conversation.getCategory() == Message2.ChatKind.APP_MESSAGE) {
                Message2 message = conversation.getMessage(getActivity().getApplicationContext());
                // An app message opens its openAppUrl only if the payload and a non-empty URL are
                // present; otherwise it falls through to the normal chat screen.
                if (message != null && message.getSystemPayload() != null && !TextUtils.isEmpty(message.getSystemPayload().openAppUrl)) {
                    WeexLauncher.openEx(getActivity(), IMClientApplication.getAppManager().getApp(conversation.getCategoryID()), message.getSystemPayload().openAppUrl, null, null, true, false);
                    IMClientApplication.getMessageManager().clearUnread(Message2.ChatKind.APP_MESSAGE, conversation.getCategoryID());
                    return;
                }

            }
            ChatActivity.start(getActivity(), conversation.getCategory(), conversation.getCategoryID());
        }
    };

    private AdapterView.OnItemLongClickListener itemLongClickListener = new AdapterView.OnItemLongClickListener() {

        @Override
        public final boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
            final ArrayList<String> itemArray = new ArrayList<>();
            // Rows that are not ListItemView, such as the search header, consume the long press
            // without showing a menu.
            if (!(view instanceof ListItemView))
                return true;

            final ListItemView listItemView = (ListItemView) view;
            final Conversation conversation = listItemView.getRecentMessage();
            IMClientApplication app = (IMClientApplication) getActivity().getApplication();
            // The flags are read once, when the menu opens, and the choice handler below works
            // from this snapshot.
            final ConversationFlags flags = IMClientApplication.getRecentMessageStore().getAlert(conversation);
            if (flags != null && flags.isAlwaysOnTop()) {
                // The first menu entry toggles pinning, so its label depends on the current pinned
                // state.
                itemArray.add(getActivity().getString(R.string.unset_recent_message_top));
            } else {
                itemArray.add(getActivity().getString(R.string.set_recent_message_top));
            }

            if (conversation.isTodo()) {
                itemArray.add(getActivity().getString(R.string.unset_recent_message_todo));
            } else {
                itemArray.add(getActivity().getString(R.string.set_recent_message_todo));
            }
            // The order of entries fixes the indexes used below: 0 toggles pinning, 1 toggles
            // to-do, 2 deletes.
            itemArray.add(getActivity().getString(R.string.delete_recent_message));
            new AlertDialog.Builder(getActivity())
                    .setTitle(listItemView.getFirstText().getText().toString())
                    .setItems(itemArray.toArray(new String[]{}), new DialogInterface.OnClickListener(){

                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            dialog.dismiss();

                            if(which == 0) {
                                if (adapter != null) {
                                    RecentMessageStore source = IMClientApplication.getRecentMessageStore();
                                    // Pinning is inverted from the snapshot, while the
                                    // do-not-alert setting is passed through unchanged, so only
                                    // the pin changes.
                                    boolean isTop = (flags != null && flags.isAlwaysOnTop()) ? false : true;
                                    boolean isDisable =  (flags != null && flags.isDoNotAlert()) ? true : false;
                                    source.context.getApplicationContext();
                                    // The store key is built from the user, team or app the
                                    // conversation points at; other categories leave the flags as
                                    // they are.
                                    switch (conversation.getCategory()) {
                                        case USER_MESSAGE:
                                            source.setAlert(RecentMessageStore.userKey(IMClientApplication.getOnlineUserManager().loadUser(conversation.getCategoryID(), false, true)), isTop, isDisable);
                                            break;
                                        case TEAM_MESSAGE:
                                            source.setAlert(RecentMessageStore.teamKey(IMClientApplication.getTeamManager().getTeam(conversation.getCategoryID(),false)), isTop, isDisable);
                                            break;
                                        case APP_MESSAGE:
                                            source.setAlert(RecentMessageStore.appKey(IMClientApplication.getAppManager().getApp(conversation.getCategoryID())), isTop, isDisable);
                                            break;
                                        default:
                                            break;
                                    }
                                    adapter.notifyDataSetChanged();
                                }
                            }
                            if(which == 1) {
                                // The to-do state changes on the conversation object itself; the
                                // refresh after it runs the adapter's filter again.
                                conversation.setTodo(!conversation.isTodo());
                                if (adapter != null) {
                                    adapter.notifyDataSetChanged();
                                }
                            }
                            if(which == 2) {
                                if (adapter != null && adapter.source != null) {
                                    // Removes the conversation from the store, and the refresh
                                    // then drops it from the filtered list.
                                    adapter.source.removeConversation(conversation.getCategory(), conversation.getCategoryID());
                                    adapter.notifyDataSetChanged();
                                }
                            }

                        }
                    }).create().show();
            return true;
        }
    };

    @Override
    protected final void addFilterActions(IntentFilter filter) {
        // Each of these broadcasts leads to onBroadcastReceived and a new load.
        filter.addAction(BroadcastActions.loginResult());
        filter.addAction(BroadcastActions.userBaseInfoReady());
        filter.addAction(BroadcastActions.recentMessagesChanged());
        filter.addAction(BroadcastActions.companyReady());
        filter.addAction(BroadcastActions.friendReady());
        filter.addAction(BroadcastActions.teamReady());
        filter.addAction(BroadcastActions.structureReady());
        filter.addAction(BroadcastActions.appsReady());
    }

    @Override
    protected final void onBroadcastReceived(Context context, Intent intent) {
        new StringBuilder("onBroadcastReceiver intent = ").append(intent);
        DebugLog.d();
        // Every listed broadcast is handled the same way, without looking at the intent's action.
        scheduleLoad();
    }

    @Override
    protected final void onDataChanged() {
        // Skipped while detached, since canScrollDown needs the activity to reach the store.
        if (getActivity() == null) {
            return;
        }

        canScrollDown();
    }

    @Override
    public void onStart() {
        super.onStart();
    }

    @Override
    public void onStop() {
        super.onStop();
    }

    @Override
    public final void onServiceConnected2(CoreService.CoreBinder binder) {
        super.onServiceConnected2(binder);
        new StringBuilder("onServiceConnected binder = ").append(binder);
        DebugLog.d();
        // With no list view created yet, only the empty-state check runs; the adapter is built
        // later from onCreateView.
        if (recentListView != null) {
            canScrollDown();
        } else {
            canScrollUp();
        }
    }

    @Override
    public final void onServiceDisconnected2() {
        super.onServiceDisconnected2();
        DebugLog.d();
    }

    @Override
    protected final void clearData() {

    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (resultCode != Activity.RESULT_OK) {
            return;
        }
        if (requestCode == REQUEST_CODE_PICK_USER) {

            getActivity().getApplication();
            // The picker leaves its result in UserPickerToolbar's static objects, and only the
            // first one is used.
            if (UserPickerToolbar.getObjects().size() > 0) {
                if (UserPickerToolbar.getObjects().get(0) instanceof Long) {
                    getContext().getApplicationContext();
                    final Contact contact = IMClientApplication.getOnlineUserManager().loadUser((Long) UserPickerToolbar.getObjects().get(0), true, true);
                    final RecentMessageStore recentMessages = IMClientApplication.getRecentMessageStore();
                    try {
                        Conversation found = null;
                        // The search and the change happen under the store's lock, so other users
                        // of that lock cannot change the list in between.
                        synchronized (recentMessages.lock) {
                            for (Conversation recentMessage : recentMessages.messages) {
                                if (recentMessage.getCategory() == Message2.ChatKind.USER_MESSAGE && recentMessage.getCategoryID() == contact.userId) {
                                    found = recentMessage;
                                    break;
                                }
                            }

                            if (found != null) {
                                found.setDate(new Date());
                                // An existing conversation is moved to the end with the current
                                // date instead of being added twice.
                                recentMessages.messages.remove(found);
                                recentMessages.messages.add(found);
                            } else {
                                found = new Conversation();
                                found.setCategory(Message2.ChatKind.USER_MESSAGE);
                                found.setCategoryID(contact.userId);
                                found.setDate(new Date());
                                recentMessages.messages.add(found);
                            }
                        }
                    }finally {
                        // Runs even if the block above throws, so the list is sorted and trimmed
                        // and the store is marked dirty after any change to it.
                        recentMessages.sortAndTrim();
                        recentMessages.dirty = true;
                   }

                    ChatActivity.start(getActivity(), contact);
                } else if (UserPickerToolbar.getObjects().get(0) instanceof Team) {
                    final Team team = (Team) UserPickerToolbar.getObjects().get(0);
                    ChatActivity.start(getActivity(), team);
                    // For a team the chat opens first, and the store then updates that team's
                    // conversation with touchTeamMessage.
                    IMClientApplication.getRecentMessageStore().touchTeamMessage(team);
                }
            }
        }
    }

    private void canScrollUp() {
        if (statusView == null)
            return;
        // The empty state shows only when an adapter with a source exists and the list holds
        // header rows alone; for example, one header and no conversations give a count of 1 and a
        // header count of 1.
        if (adapter == null || adapter.source == null || recentListView.getCount() != recentListView.getHeaderViewsCount()) {
            statusView.setVisibility(View.GONE);
            return;
        }

        // Set up only when the view is not visible yet, so repeated calls from getCount do not
        // rebuild its listener each time.
        if (statusView.getVisibility() != View.VISIBLE) {
            // The action is set up but its button stays hidden, so the picker is reached only if
            // something else makes the button visible.
            statusView.setActionButtonVisible(false);
            statusView.setActionButtonText(getResources().getString(R.string.send_message));
            statusView.setAction(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    UserPickerActivity.launchFromFragment(RecentFragment.this, REQUEST_CODE_PICK_USER, "", true, 1, 1);
                }
            });
            statusView.setStatusText(getString(R.string.no_message));
            statusView.setVisibility(View.VISIBLE);
        }
    }

    private void canScrollDown() {

        // Needs both a bound core service and an attached activity; without them only the
        // empty-state check below runs.
        if (coreService != null && getActivity() != null) {
            getActivity().getApplication();
            if (adapter == null) {
                adapter = new RecentAdapter(IMClientApplication.getRecentMessageStore());
                recentListView.setAdapter(adapter);
            } else {
                // If the application gives back a different store instance, the adapter is pointed
                // at it before refreshing.
                if (adapter.source != IMClientApplication.getRecentMessageStore()) {
                    adapter.setSource(IMClientApplication.getRecentMessageStore());
                }
                adapter.notifyDataSetChanged();
            }
        }

        canScrollUp();
    }

    /**
     * Lists a filtered copy of the store's conversations; every refresh rebuilds that copy from
     * the store.
     */
    public final class RecentAdapter extends BaseAdapter {
        RecentMessageStore source;
        /**
         * Held apart from source.messages so that filtering never removes entries from the store
         * itself.
         */
        private ArrayList<Conversation> conversations;

        @Override
        public final Object getItem(int position) {
            return getConversationAt(position);
        }

        public RecentAdapter(RecentMessageStore source) {
            setSource(source);
        }

        private RecentMessageStore getSource() {
            return source;
        }

        public final void setSource(RecentMessageStore source) {
            this.source = source;
            filterConversations();
        }

        @Override
        public final void notifyDataSetChanged() {
            // Filtering runs before the notice, so the list always redraws from a fresh copy of
            // the store.
            filterConversations();
            super.notifyDataSetChanged();
        }

        // Hides app 197, app 1, conversations without a target, disabled teams and teams the current user has left
        private void filterConversations() {
            getActivity().getApplication();
            // clone makes a shallow copy, so removals here leave the store's list untouched while
            // the Conversation objects are shared.
            conversations = (ArrayList<Conversation>) source.messages.clone();
            // Walking from the end means each removal shifts only entries that were already
            // checked.
            for (int index = conversations.size() - 1; index >= 0; index--) {
                if (conversations.get(index).getCategory() == Message2.ChatKind.APP_MESSAGE && conversations.get(index).getCategoryID() == 197) {
                    conversations.remove(index);
                } else if (conversations.get(index).getCategory() == Message2.ChatKind.APP_MESSAGE && conversations.get(index).getCategoryID() == 1L) {
                    conversations.remove(index);
                } else {
                    Object target = conversations.get(index).getTarget(getActivity());
                    if (target == null) {
                        conversations.remove(index);
                    } else if (target instanceof Team) {
                        Team team = (Team) target;
                        if (team.getType() == Team.TeamType.DISABLE) {
                            conversations.remove(index);
                        } else if (!team.getMemberList().contains(new Long(IMClientApplication.getLoginInformation().userId))) {
                            conversations.remove(index);
                        }
                    }
                }
            }
        }

        @Override
        public final int getCount() {
            int count = conversations.size();
            // Every count query also updates the empty-state view, which keeps it in step with
            // what the list shows.
            canScrollUp();
            return count;
        }

        public final Conversation getConversationAt(int position) {
            return conversations.get(position);
        }

        @Override
        public final long getItemId(int position) {
            // The id combines category and target, for example category value 2 with id 5 gives 2
            // * 31 + 5 = 67.
            return getConversationAt(position).getCategory().value() * 31 + getConversationAt(position).getCategoryID();
        }

        @Override
        public final View getView(int position, View convertView, ViewGroup parent) {
            if (convertView == null) {
                convertView = new ListItemView(getActivity().getBaseContext());
            }
            ListItemView listItemView = (ListItemView) convertView;
            // The flag is true only for the last row; with three rows, only position 2 gets it.
            listItemView.setRecentMessage(getConversationAt(position), position + 1 == getCount());
            return listItemView;
        }
    }


    @Override
    public void onRefresh() {

        getActivity().getApplication();
        // The spinner is not tied to this refresh; the delayed message below stops it after 2000
        // ms whatever the refresh does.
        IMClientApplication.getLoginInformation().refresh(500, true);
        refreshHandler.sendEmptyMessageDelayed(REFRESH_COMPLETE, 2000);
    }

    private final Handler refreshHandler = new Handler(new Handler.Callback() {

        @Override
        public boolean handleMessage(Message msg) {
            // Other what values are ignored, and returning false lets the Handler pass the message
            // on to its own handling.
            if (msg.what == REFRESH_COMPLETE) {
                refreshLayout.setRefreshing(false);
            }
            return false;
        }
    });

    private void reload() {
        scheduleLoad();
    }
}
