/*
 * A scrollable tab strip around a TabLayout that reports the tapped tab's position to a
 * TabSelectionListener. setTabs only stores new titles and flags a rebuild. The next onLayout
 * removes the old tabs and adds new ones with the listener detached, then reattaches it, so the
 * rebuild itself reports no selection.
 */
package com.beltatra.view;

import android.content.Context;
import android.support.design.widget.TabLayout;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.widget.FrameLayout;

import com.beltatra.banbi.R;

import java.util.List;

public class ListTabsView extends FrameLayout {
    private TabLayout tabLayout;
    private List<String> tabTitles;
    private int selectedIndex;
    private TabSelectionListener listener;
    public ListTabsView(Context context) {
        this(context, null);
    }

    public ListTabsView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public ListTabsView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        inflater.inflate(R.layout.list_tabs_item, this, true);
        tabLayout = (TabLayout) findViewById(R.id.tablayout);
        tabLayout.setTabMode(TabLayout.MODE_SCROLLABLE);
        tabLayout.setTabGravity(TabLayout.GRAVITY_FILL);
    }

    public void setTabs(List<String> tabTitles, int selectedIndex) {
        // If the current tabs already carry the same titles in the same order, nothing is stored
        // and no layout is requested. For example, with "A" and "B" showing, setTabs(["A","B"], 1)
        // returns here and the current selection stays.
        if (tabLayout.getTabCount() == tabTitles.size()) {
            boolean equal = true;
            for (int i = 0; i < tabTitles.size(); ++i) {
                if (tabLayout.getTabAt(i).getText().toString().equals(tabTitles.get(i))) {
                    continue;
                }
                equal = false;
                break;
            }
            if (equal) {
                return;
            }
        }
        this.tabTitles = tabTitles;
        this.selectedIndex = selectedIndex;
        // The rebuild is deferred to onLayout, which requestLayout brings about.
        needsRebuild = true;
        requestLayout();
    }

    public void setOnTabSelectedListener(TabSelectionListener listener) {
        this.listener = listener;
    }
    /**
     * Only selections are forwarded. Unselect and reselect do nothing, so tapping the current tab
     * again sends no callback.
     */
    TabLayout.OnTabSelectedListener tabSelectedListener = new TabLayout.OnTabSelectedListener() {
        @Override
        public void onTabSelected(TabLayout.Tab tab) {
            if (listener != null) {
                TabSelectionListener currentListener = listener;
                tab.getText().toString();
                currentListener.onPositionSelected(tab.getPosition());
            }
        }

        @Override
        public void onTabUnselected(TabLayout.Tab tab) {

        }

        @Override
        public void onTabReselected(TabLayout.Tab tab) {

        }
    };
    /**
     * Set by setTabs and cleared at the start of the rebuild, so one request rebuilds only once.
     */
    private boolean needsRebuild = false;
    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        super.onLayout(changed, left, top, right, bottom);
        if (needsRebuild) {
            needsRebuild = false;
            tabLayout.removeAllTabs();
            // Detached while the tabs are added, so adding the selected tab does not call
            // onPositionSelected.
            tabLayout.setOnTabSelectedListener(null);
            for (int i = 0; i < tabTitles.size(); ++i) {
                TabLayout.Tab newTab = tabLayout.newTab().setText(tabTitles.get(i));
                // Only the tab whose index equals selectedIndex is added as selected.
                tabLayout.addTab(newTab, selectedIndex == i);
            }
            tabLayout.setOnTabSelectedListener(tabSelectedListener);
        }
    }

    public interface TabSelectionListener {
        void onPositionSelected(int position);
    }
}
