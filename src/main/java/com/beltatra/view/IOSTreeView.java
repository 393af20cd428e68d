package com.beltatra.view;

import android.content.Context;
import android.graphics.Canvas;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.ExpandableListAdapter;
import android.widget.ExpandableListView;

/**
 * An expandable list whose top group header stays pinned while that group's children scroll under
 * it, and is pushed up by the next group. The adapter says for each position whether the pinned
 * header is gone (0), shown (1) or being pushed up (2), and fills it. Tapping the pinned header
 * toggles its group; the x of the last touch-up is kept for callers that act on where a row was
 * tapped.
 */
public class IOSTreeView extends ExpandableListView implements AbsListView.OnScrollListener {
    public interface TreeHeaderAdapter {
        int getTreeHeaderState(int groupPosition, int childPosition);

        void configureTreeHeader(View header, int groupPosition, int childPosition, int alpha);

        int getHeadViewClickStatus(int groupPosition);

        void onHeadViewClick(int groupPosition, int status);

        void onNeedRefreshData();
    }

    public interface GroupEventListener {
        boolean onGroupClick(int groupPosition);

        boolean onGroupLongClick(int groupPosition);
    }

    private static final int HEADER_GONE = 0;
    private static final int HEADER_VISIBLE = 1;
    private static final int HEADER_PUSHED_UP = 2;

    private View headerView;
    private boolean headerVisible;
    private int headerWidth;
    private int headerHeight;
    private TreeHeaderAdapter treeAdapter;
    private GroupEventListener groupEventListener;
    private float upX;
    private float downX;
    private float downY;

    public IOSTreeView(Context context) {
        this(context, null);
    }

    public IOSTreeView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setOnScrollListener(this);
        setOnGroupClickListener(new OnGroupClickListener() {
            @Override
            public boolean onGroupClick(ExpandableListView parent, View v, int groupPosition, long id) {
                return groupEventListener != null && groupEventListener.onGroupClick(groupPosition);
            }
        });
        setOnItemLongClickListener(new OnItemLongClickListener() {
            @Override
            public boolean onItemLongClick(android.widget.AdapterView<?> parent, View view, int position, long id) {
                long packed = getExpandableListPosition(position);
                if (groupEventListener == null || getPackedPositionType(packed) != PACKED_POSITION_TYPE_GROUP) {
                    return false;
                }
                return groupEventListener.onGroupLongClick(getPackedPositionGroup(packed));
            }
        });
    }

    public void setHeaderView(View view) {
        headerView = view;
        view.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        setFadingEdgeLength(0);
        requestLayout();
    }

    public void setOnGroupEvent(GroupEventListener listener) {
        groupEventListener = listener;
    }

    public float getUpX() {
        return upX;
    }

    @Override
    public void setAdapter(ExpandableListAdapter adapter) {
        super.setAdapter(adapter);
        treeAdapter = adapter instanceof TreeHeaderAdapter ? (TreeHeaderAdapter) adapter : null;
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        if (headerView != null) {
            measureChild(headerView, widthMeasureSpec, heightMeasureSpec);
            headerWidth = headerView.getMeasuredWidth();
            headerHeight = headerView.getMeasuredHeight();
        }
    }

    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        super.onLayout(changed, left, top, right, bottom);
        if (headerView != null) {
            headerView.layout(0, 0, headerWidth, headerHeight);
            configureHeader();
        }
    }

    @Override
    protected void dispatchDraw(Canvas canvas) {
        super.dispatchDraw(canvas);
        if (headerVisible) {
            drawChild(canvas, headerView, getDrawingTime());
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (event.getAction() == MotionEvent.ACTION_DOWN) {
            downX = event.getX();
            downY = event.getY();
        } else if (event.getAction() == MotionEvent.ACTION_UP) {
            upX = event.getX();
            // a tap on the pinned header toggles its group instead of reaching the row below it
            if (headerVisible && downY <= headerHeight && event.getY() <= headerHeight
                    && Math.abs(event.getX() - downX) < headerWidth) {
                int group = getPackedPositionGroup(getExpandableListPosition(getFirstVisiblePosition()));
                if (group >= 0 && treeAdapter != null) {
                    MotionEvent cancel = MotionEvent.obtain(event);
                    cancel.setAction(MotionEvent.ACTION_CANCEL);
                    super.onTouchEvent(cancel);
                    cancel.recycle();
                    treeAdapter.onHeadViewClick(group, treeAdapter.getHeadViewClickStatus(group));
                    if (isGroupExpanded(group)) {
                        collapseGroup(group);
                    } else {
                        expandGroup(group);
                    }
                    setSelectedGroup(group);
                    return true;
                }
            }
        }
        return super.onTouchEvent(event);
    }

    private void configureHeader() {
        if (headerView == null || treeAdapter == null || getExpandableListAdapter() == null) {
            return;
        }
        long packed = getExpandableListPosition(getFirstVisiblePosition());
        int group = getPackedPositionGroup(packed);
        int child = getPackedPositionChild(packed);
        switch (treeAdapter.getTreeHeaderState(group, child)) {
            case HEADER_GONE:
                headerVisible = false;
                break;
            case HEADER_VISIBLE:
                treeAdapter.configureTreeHeader(headerView, group, child, 255);
                if (headerView.getTop() != 0) {
                    headerView.layout(0, 0, headerWidth, headerHeight);
                }
                headerVisible = true;
                break;
            case HEADER_PUSHED_UP:
                View first = getChildAt(0);
                int bottom = first == null ? headerHeight : first.getBottom();
                int y = bottom < headerHeight ? bottom - headerHeight : 0;
                int alpha = bottom < headerHeight ? 255 * (headerHeight + y) / Math.max(headerHeight, 1) : 255;
                treeAdapter.configureTreeHeader(headerView, group, child, alpha);
                if (headerView.getTop() != y) {
                    headerView.layout(0, y, headerWidth, headerHeight + y);
                }
                headerVisible = true;
                break;
        }
    }

    @Override
    public void onScrollStateChanged(AbsListView view, int scrollState) {
    }

    @Override
    public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
        configureHeader();
    }
}
