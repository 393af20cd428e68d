/*
 * Shows a team's groups as rows of a tree list and lets the user pick at most one, passing it to
 * BranchSelectListener when Send is pressed. BranchAdapter numbers groups depth-first starting
 * from the team's user group at position 0, and resolves each position by walking the tree again.
 * Group clicks and long clicks toggle the adapter's selectedGroup, then post message 1. The
 * handler enables Send only while a group is selected and redraws the list.
 */
package com.beltatra.dialog;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.annotation.NonNull;
import android.util.SparseArray;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseExpandableListAdapter;
import android.widget.Button;

import com.beltatra.app.IMClientApplication;
import com.beltatra.banbi.R;
import com.beltatra.model.OrgGroup;
import com.beltatra.model.Team;
import com.beltatra.view.IOSTreeView;
import com.beltatra.view.ListGroupView;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

/**
 * 分组选择对话框
 */
public final class BranchesDialog extends Dialog implements View.OnClickListener {

    private Context context;
    private IOSTreeView treeView;

    private Team rootGroup;
    private BranchSelectListener listener;
    private BranchAdapter adapter;
    private Button sendButton;
    private Button cancelButton;

    /**
     * Messages arriving before onCreate has built the adapter are ignored.
     */
    private final Handler handler = new Handler(new Handler.Callback() {
        @Override
        public boolean handleMessage(Message message) {
            if (adapter == null) {
                return false;
            }

            switch (message.what) {
                case 1:
                    sendButton.setEnabled(adapter.selectedGroup != null);
                    adapter.notifyDataSetChanged();
                    break;

            }
            return false;
        }
    });

    /**
     * Top ids of chosen groups. The adapter constructor adds the user group's top id, and
     * updateSelection adds or removes ids without duplicates.
     */
    private List<Long> selectedIds = new ArrayList<>();

    public interface BranchSelectListener {
        void onSelect(OrgGroup group);
    }


    public BranchesDialog(@NonNull Context context, Team rootTeam, BranchSelectListener listener) {
        super(context, R.style.branchesDialog);

        this.context = context;
        this.rootGroup = rootTeam;
        this.listener = listener;
    }


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.dialog_branches);

        this.sendButton = (Button) findViewById(R.id.button_send);
        cancelButton = (Button) findViewById(R.id.button_cancel);

        cancelButton.setOnClickListener(this);
        sendButton.setOnClickListener(this);

        // Send stays disabled until the handler sees a selected group.
        sendButton.setEnabled(false);

        treeView = (IOSTreeView) findViewById(R.id.tree_view);
        adapter = new BranchAdapter();

        treeView.setGroupIndicator(null);
        treeView.setAdapter(adapter);

        // Click and long click both toggle the same selection.
        treeView.setOnGroupEvent(new IOSTreeView.GroupEventListener() {
            @Override
            public boolean onGroupClick(int groupPosition) {
                selectGroup(groupPosition);
                return true;
            }

            @Override
            public boolean onGroupLongClick(int groupPosition) {
                selectGroup(groupPosition);
                return true;
            }
        });
    }

    private void selectGroup(int groupPosition) {
        if (adapter == null) {
            return;
        }

        // Groups are compared by reference. Tapping the selected row clears the selection; tapping
        // another row moves it.
        if (adapter.getGroupAt(groupPosition) == adapter.selectedGroup) {
            adapter.selectedGroup = null;
        } else {
            adapter.selectedGroup = adapter.getGroupAt(groupPosition);
        }
        handler.sendEmptyMessage(1);
    }


    @Override
    public void onClick(View view) {

        if (view == cancelButton) {
            dismiss();
        }

        if (view == sendButton) {
            if (listener != null && adapter != null) {
                // Cancel only dismisses. Send reports the adapter's current selection, then
                // dismisses.
                listener.onSelect(adapter.selectedGroup);
            }
            dismiss();
        }
    }

    /**
     * Boxing to Long makes remove pick remove(Object), so it removes the matching id rather than
     * treating the value as an index.
     */
    private void updateSelection(OrgGroup orgGroup, boolean checked) {
        if (checked) {
            if (!selectedIds.contains(orgGroup.getTopId())) {
                selectedIds.add(new Long(orgGroup.getTopId()));
            }
        } else {
            if (selectedIds.contains(orgGroup.getTopId())) {
                selectedIds.remove(new Long(orgGroup.getTopId()));
            }
        }
    }

    private static boolean canSelect() {
        return true;
    }

    private static boolean canExpand() {
        return true;
    }

    /**
     * 树形分组的适配器
     */
    private final class BranchAdapter extends BaseExpandableListAdapter implements IOSTreeView.TreeHeaderAdapter {

        /**
         * Indent per tree level, multiplied by the level difference in bindGroupView.
         */
        private static final int LEVEL_MARGIN_WIDTH = 16;

        /**
         * Shadows the outer Team field. This is the OrgGroup from getUserGroup, and the Team is
         * reached as BranchesDialog.this.rootGroup.
         */
        private OrgGroup rootGroup;
        /**
         * Last header click status per group position, defaulting to 0 when not set.
         */
        private SparseArray<Integer> headClickStates = new SparseArray<>();
        private OrgGroup selectedGroup = null;
        /**
         * -1 means not counted yet. The count is computed once per adapter and then reused.
         */
        private int cachedGroupCount = -1;
        private IMClientApplication appContext;

        public BranchAdapter() {
            this.appContext = (IMClientApplication) context.getApplicationContext();
            this.rootGroup = BranchesDialog.this.rootGroup.getUserGroup();

            if (!selectedIds.contains(rootGroup.getTopId())) {
                selectedIds.add(new Long(rootGroup.getTopId()));
            }
        }


        @Override
        public void onNeedRefreshData() {
        }


        @Override
        public int getGroupCount() {
            if (cachedGroupCount == -1) {
                cachedGroupCount = rootGroup.getGroupCount(true, false, null);
            }
            return cachedGroupCount;
        }


        /**
         * Preorder walk: the group at nextLevel is that position, and each descendant takes the
         * next number. It returns the OrgGroup when found; otherwise it returns the last number
         * used, as an Integer, so the caller can continue. Example: root with children A (child
         * A1) and B gives root 0, A 1, A1 2, B 3. Asking for 3 visits A (1), recurses into A1 (2),
         * gets 2 back, then B becomes 3 and is returned.
         */
        private Object findGroup(OrgGroup group, Integer nextLevel, int groupPosition) {
            if (groupPosition == nextLevel) {
                return group;
            } else {
                List<OrgGroup> groups = group.getGroups();

                for (Iterator<OrgGroup> iterator = groups.iterator(); iterator.hasNext(); ) {
                    OrgGroup nextGroup = iterator.next();
                    nextLevel++;
                    if (nextLevel == groupPosition) {
                        return nextGroup;
                    }

                    Object result = findGroup(nextGroup, nextLevel, groupPosition);

                    if (result instanceof OrgGroup) {
                        return result;
                    } else {
                        nextLevel = (Integer) result;
                    }
                }
            }

            return nextLevel;
        }

        /**
         * Negative positions and positions past the last group return null, because findGroup then
         * yields an Integer instead of a group.
         */
        public OrgGroup getGroupAt(int groupPosition) {
            if (groupPosition < 0) return null;

            Object result = findGroup(rootGroup, 0, groupPosition);

            if (result instanceof OrgGroup) {
                return (OrgGroup) result;
            }

            return null;
        }


        private void bindGroupView(int groupPosition, ListGroupView groupView) {
            OrgGroup group = getGroupAt(groupPosition);

            groupView.setChecked(selectedGroup == group);

            if (group == null) {
                return;
            }

            groupView.getUserGroup();

            // Rows are always drawn expanded and tagged with their position.
            groupView.setExpanded(true, false);
            groupView.setTag(new Integer(groupPosition));
            groupView.setShowCount(false);
            groupView.setUserGroup(group);

            // Example: in a CLASS team, a group two levels below the user group is indented 16 ×
            // (2 − 1) = 16. In other teams it would be 32.
            groupView.setIndentation(LEVEL_MARGIN_WIDTH * (group.getLevel() - this.rootGroup.getLevel() -
                    (BranchesDialog.this.rootGroup.getType() == Team.TeamType.CLASS ? 1 : 0)));

            groupView.setForwardVisible(false);

            // Row 0 is titled with the team's name instead of the user group's own title.
            if (groupPosition == 0) {
                groupView.setTitles(BranchesDialog.this.rootGroup.getName(), 0);
            }
        }


        @Override
        public Object getChild(int groupPosition, int childPosition) {

            return null;
        }


        @Override
        public long getChildId(int groupPosition, int childPosition) {
            return 0;
        }


        @Override
        public View getChildView(int groupPosition, int childPosition, boolean isLastChild, View convertView, ViewGroup parent) {

            return null;
        }


        @Override
        public int getChildrenCount(int groupPosition) {

            return 0;
        }


        @Override
        public Object getGroup(int groupPosition) {
            return getGroupAt(groupPosition);
        }

        @Override
        public View getGroupView(int groupPosition, boolean b, View view, ViewGroup viewGroup) {

            // Type 0 rows get a ListGroupView bound to their group. Type 1 gets a blank View.
            int type = getGroupType(groupPosition);

            if (type == 0) {
                if (view == null) {
                    view = new ListGroupView(context);
                }

                bindGroupView(groupPosition, (ListGroupView) view);
            } else {
                if (view == null) {
                    view = new View(context);
                }
            }

            return view;
        }


        @Override
        public long getGroupId(int groupPosition) {

            return groupPosition;
        }


        @Override
        public boolean hasStableIds() {

            return true;
        }


        @Override
        public boolean isChildSelectable(int i, int j) {
            return true;
        }


        @Override
        public int getGroupType(int groupPosition) {

            // For CLASS teams, position 0 (the user group) is type 1 and shows as a blank view.
            // Every other case is type 0.
            if (BranchesDialog.this.rootGroup.getType() == Team.TeamType.CLASS) {
                if (groupPosition == 0) {
                    return 1;
                } else {
                    return 0;
                }
            }

            return 0;
        }


        @Override
        public int getTreeHeaderState(int groupPosition, int childPosition) {

            return 0;
        }


        /**
         * The floating header reuses the row binding for whichever group position it shows.
         * Negative positions are skipped.
         */
        @Override
        public void configureTreeHeader(View headView, int groupPosition, int childPosition, int alpha) {
            if (groupPosition < 0) {
                return;
            }

            bindGroupView(groupPosition, (ListGroupView) headView);
        }


        @Override
        public void onHeadViewClick(int groupPosition, int status) {
            headClickStates.put(groupPosition, status);
        }


        @Override
        public int getHeadViewClickStatus(int groupPosition) {

            return headClickStates.get(groupPosition, 0);
        }
    }
}
