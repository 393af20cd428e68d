/*
 * A Weex component that shows a tab strip and keeps it in step with a PageViewComponent it is
 * bound to by name. Tab taps are pushed into the bound page view and reported to the page as a
 * "change" event. The page view's scroll, selection and title callbacks come back into the strip
 * through a listener registered on that page view. The binding is held weakly, can be made from
 * either side once both names are set, and is torn down in destroy by removing the listener.
 */
package com.dalvinor.jinweexlib.component;

import android.content.Context;
import android.support.annotation.NonNull;
import android.text.TextUtils;
import android.view.View;

import com.alibaba.fastjson.JSONArray;
import com.dalvinor.jinweexlib.componentView.TabLayoutView;
import com.dalvinor.jinweexlib.componentView.TabStripView;

import java.lang.ref.WeakReference;
import java.util.HashMap;
import java.util.Map;

import org.apache.weex.WXSDKInstance;
import org.apache.weex.dom.WXEvent;
import org.apache.weex.ui.action.BasicComponentData;
import org.apache.weex.ui.component.WXComponent;
import org.apache.weex.ui.component.WXComponentProp;
import org.apache.weex.ui.component.WXVContainer;
import org.apache.weex.utils.WXResourceUtils;
import org.apache.weex.utils.WXUtils;
import org.apache.weex.utils.WXViewUtils;

public class PageNavigationComponent extends WXComponent {
    /**
     * Created in initComponentHostView, so setters such as setTabMode and setTitles, which call it
     * directly, need the host view to exist first.
     */
    private TabLayoutView navigationView;                   // 导航条View
    private String pagesName;                               // 绑定的分页组件名称
    /**
     * Held weakly so this component does not keep the page view alive; every use checks both the
     * reference and its target.
     */
    private WeakReference<PageViewComponent> pageView;      // 绑定的分页组件对象

    public PageNavigationComponent(WXSDKInstance instance, WXVContainer parent, BasicComponentData basicComponentData) {
        super(instance, parent, basicComponentData);
    }

    /**
     * Reused for every "change" event, so the "index" entry is overwritten on each tab selection
     * rather than a new map being built.
     */
    Map<String, Object> eventParams = new HashMap<>();

    @Override
    protected View initComponentHostView(@NonNull Context context) {
        navigationView = new TabLayoutView(context);
        navigationView.setOnTabSelectedListener(tabListener);
        return navigationView;
    }


    /**
     * Handles taps on a tab. It moves the bound page view to the same index, then reports the tap
     * to the page. The index goes out both as event data and as an attrs change, so the page-side
     * index attribute follows the tap.
     */
    TabStripView.TabSelectListener tabListener = new TabStripView.TabSelectListener() {
        @Override
        public void onTabSelected(int index) {
            if (pageView != null && pageView.get() != null)
                pageView.get().setIndex(index);
            WXEvent events = getEvents();
            String mViewRef = getRef();
            // Nothing is fired when no "change" handler is bound or the strip is off screen, but
            // the page view has already been moved above.
            if (events.contains("change")) {
                if (WXViewUtils.onScreenArea(getHostView())) {
                    eventParams.put("index", index);
                    Map<String, Object> domChanges = new HashMap<String, Object>();
                    Map<String, Object> attrsChanges = new HashMap<String, Object>();
                    attrsChanges.put("index", index);
                    domChanges.put("attrs", attrsChanges);
                    getInstance().fireEvent(mViewRef, "change", eventParams, domChanges);
                }
            }
        }

        @Override
        public void onTabUnselected(int index) {

        }

        @Override
        public void onTabReselected(int index) {

        }
    };

    /**
     * Receives the bound page view's callbacks; it is added in setPageView and removed there or in
     * destroy, and each handler does nothing before the host view exists.
     */
    PageViewComponent.OnPageViewEvent pageViewListener = new PageViewComponent.OnPageViewEvent() {
        @Override
        public void onPageScrolled(int position, float percent) {

        }

        @Override
        public void onPageScrolled(int position, float percent, int positionPx) {
            // Drives the indicator during a drag. It records position and fraction, converts the
            // fraction to pixels using the width of the tab at that position, and scrolls the
            // strip there. For percent 0.25 and a tab 200 pixels wide the offset is 50. With no
            // tabs the offset stays 0, so getChildAt is never called on an empty container.
            if (navigationView != null) {
                TabStripView tabStrip = navigationView;
                tabStrip.currentPosition = position;
                tabStrip.currentOffset = percent;
                int tabCount = tabStrip.tabCount;
                int offset;
                if (tabCount > 0) {
                    offset = (int) (percent * tabStrip.tabContainer.getChildAt(position).getWidth());
                } else {
                    offset = 0;
                }
                // The last argument is true only when the offset works out to 0.
                tabStrip.scrollToTab(position, offset, offset == 0);
                tabStrip.invalidate();
            }
        }

        @Override
        public void onPageScrollStateChanged(int state) {
            if (navigationView != null) {
                TabStripView tabStrip = navigationView;
                // 0: scrolling has settled, snap to the current tab
                if (state == 0) {
                    tabStrip.scrollToTab(tabStrip.currentPosition, 0, true);
                }
            }
        }

        @Override
        public void onPageSelected(int position) {
            // Selects the tab for the page the pager settled on; onChangeIndex below is left
            // empty, so selection is handled once, here.
            if (navigationView != null)
                navigationView.selectTab(position);
        }

        @Override
        public void onChangeTitles(JSONArray titles) {
            if (navigationView != null) {
                // Titles are built from the page view's "title" fields and arrive on binding and
                // whenever its pages change.
                navigationView.setTitles(titles);
            }
        }

        @Override
        public void onChangeIndex(int index) {

        }
    };

    @Override
    public void destroy() {
        super.destroy();
        if (pageView != null && pageView.get() != null)
            pageView.get().removeOnPageViewEvent(pageViewListener);
        if (pageView != null)
            pageView.clear();
        pageView = null;
    }

    /**
     * 设置选择索引
     *
     * @param index
     */
    @WXComponentProp(name = "index")
    public void setIndex(int index) {
        // An "index" value that arrives before the host view exists is dropped.
        if (navigationView != null)
            navigationView.setIndex(index);
    }

    //region 属性设置
    @WXComponentProp(name = "tabMode")
    public void setTabMode(boolean tabMode) {
        navigationView.setTabMode(tabMode);
    }

    @WXComponentProp(name = "middleMode")
    public void setMiddleMode(boolean middleMode) {
        navigationView.setMiddleMode(middleMode);
    }

    @WXComponentProp(name = "indicatorColor")
    public void setIndicatorColor(String indicatorColor) {
        // Empty strings are ignored and Integer.MIN_VALUE is treated as a colour that failed to
        // parse, so an invalid value leaves the current colour in place.
        if (getHostView() != null && !TextUtils.isEmpty(indicatorColor)) {
            int color = WXResourceUtils.getColor(indicatorColor);
            if (color != Integer.MIN_VALUE) {
                navigationView.setIndicatorColor(color);
            }

        }
    }

    @WXComponentProp(name = "indicatorHeight")
    public void setIndicatorHeight(String indicatorHeight) {
        if (getHostView() != null && indicatorHeight != null) {
            float mIndicatorHeight = WXUtils.getFloat(indicatorHeight);
            // Converts a Weex length to device pixels scaled against the instance viewport width,
            // truncated to int; the same conversion is used for font sizes and spacing below.
            int mHeight = (int) WXViewUtils.getRealSubPxByWidth(mIndicatorHeight, getInstance().getInstanceViewPortWidth());
            navigationView.setIndicatorHeight(mHeight);
        }
    }

    @WXComponentProp(name = "color")
    public void setColor(String color) {
        if (getHostView() != null && !TextUtils.isEmpty(color)) {
            int textColor = WXResourceUtils.getColor(color);
            if (textColor != Integer.MIN_VALUE) {
                navigationView.setColor(textColor);
            }

        }
    }

    @WXComponentProp(name = "selectedColor")
    public void setSelectedColor(String color) {
        if (getHostView() != null && !TextUtils.isEmpty(color)) {
            int textColor = WXResourceUtils.getColor(color);
            if (textColor != Integer.MIN_VALUE) {
                navigationView.setSelectedColor(textColor);
            }

        }
    }

    @WXComponentProp(name = "fontSize")
    public void setFontSize(String fontSize) {
        if (getHostView() != null && fontSize != null) {
            float mFontSize = WXUtils.getFloat(fontSize);
            int mSize = (int) WXViewUtils.getRealSubPxByWidth(mFontSize, getInstance().getInstanceViewPortWidth());
            navigationView.setTextSize(mSize);
        }
    }

    @WXComponentProp(name = "selectedFontSize")
    public void setSelectedFontSize(String fontSize) {
        if (getHostView() != null && fontSize != null) {
            float mFontSize = WXUtils.getFloat(fontSize);
            int mSize = (int) WXViewUtils.getRealSubPxByWidth(mFontSize, getInstance().getInstanceViewPortWidth());
            navigationView.setSelectedTextSize(mSize);
        }
    }

    @WXComponentProp(name = "spacing")
    public void setSpacing(String spacing) {
        if (getHostView() != null && spacing != null) {
            float mSpacing = WXUtils.getFloat(spacing);
            int mSize = (int) WXViewUtils.getRealSubPxByWidth(mSpacing, getInstance().getInstanceViewPortWidth());
            navigationView.setSpacing(mSize);
        }
    }

    @WXComponentProp(name = "titles")
    public void setTitles(JSONArray titles) {
        // Re-applies this component's layout and events before the tabs are rebuilt from the
        // titles array.
        applyLayoutAndEvent(this);
        navigationView.setTitles(titles);
    }
    //endregion

    //region 交互组件支持
    @WXComponentProp(name = "pagesName")
    public void setPagesName(String name) {
        // Climbs to the root container and searches the whole tree for the page view with this
        // name. If none exists yet, setPageView ignores the null and any earlier binding stays;
        // the page view's own name setter makes the link when it is set later.
        this.pagesName = name;

        if (!TextUtils.isEmpty(this.pagesName)) {
            WXVContainer container = getParent();
            while (container.getParent() != null) {
                container = container.getParent();
            }

            setPageView(findPageView(container));
        }
    }

    /**
     * Depth-first search in child order that returns the first PageViewComponent whose name equals
     * pagesName, testing a component before descending into it; pagesName must be set before
     * calling.
     */
    public PageViewComponent findPageView(WXVContainer parent) {
        for (int i = 0; i < parent.getChildCount(); i++) {
            WXComponent component = parent.getChild(i);
            if (component instanceof PageViewComponent) {
                PageViewComponent childtComponent = (PageViewComponent) component;
                if (pagesName.equals(childtComponent.getName())) {
                    return childtComponent;
                }
            }
            if (component instanceof WXVContainer) {
                PageViewComponent common = findPageView((WXVContainer) component);
                if (common != null) {
                    return common;
                }
            }
        }
        return null;
    }

    /**
     * Moves the listener from any previous page view to the new one, so only one page view drives
     * this strip. The page view ignores duplicate listeners and sends its current titles when one
     * is added. A null view is ignored.
     */
    public void setPageView(PageViewComponent view) {
        if (view == null)
            return;

        if (pageView != null && pageView.get() != null)
            pageView.get().removeOnPageViewEvent(pageViewListener);

        if (pageView != null)
            pageView.clear();
        pageView = new WeakReference<PageViewComponent>(view);
        view.addOnPageViewEvent(pageViewListener);
    }
    //endregion

    public String getPagesName() {
        return pagesName;
    }

    public TabLayoutView getNavigationView() {
        return navigationView;
    }

    @Override
    protected void onFinishLayout() {
        super.onFinishLayout();
    }
}
