/*
 * A Weex component that shows pages in a ComponentViewManager and broadcasts its page changes to
 * registered OnPageViewEvent listeners, such as a bound navigation strip. Pager callbacks become
 * listener calls, a "change" event for the page and a status bar style reset. Setting the name
 * searches the whole component tree for the navigation component and image components whose pages
 * name matches, and binds them to this view. Pages set here are turned into a title list for every
 * listener.
 */
package com.dalvinor.jinweexlib.component;

import android.content.Context;
import android.support.annotation.NonNull;
import android.support.v4.view.ViewPager;
import android.text.TextUtils;
import android.view.View;

import com.alibaba.fastjson.JSONArray;
import com.dalvinor.jinweexlib.componentView.ComponentViewManager;
import com.dalvinor.jinweexlib.module.WeexNavigatorModule;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.weex.WXSDKInstance;
import org.apache.weex.dom.WXEvent;
import org.apache.weex.ui.action.BasicComponentData;
import org.apache.weex.ui.component.WXComponent;
import org.apache.weex.ui.component.WXComponentProp;
import org.apache.weex.ui.component.WXVContainer;
import org.apache.weex.utils.WXViewUtils;

public class PageViewComponent extends WXComponent {
    private ComponentViewManager pageContainer;
    private String name;
    private JSONArray pages;
    Map<String, Object> eventParams = new HashMap<>();

    /**
     * Index last selected or requested; it is -1 until the first one, so an initial index of 0 is
     * still applied.
     */
    private int currentIndex = -1;
    public PageViewComponent(WXSDKInstance instance, WXVContainer parent, BasicComponentData basicComponentData) {
        super(instance, parent, basicComponentData);
    }

    @Override
    protected View initComponentHostView(@NonNull Context context) {
        pageContainer = new ComponentViewManager(context, this);
        pageContainer.addOnPageChangeListener(pageChangeListener);
        pageContainer.setOnRenderEvent(renderListener);
        return pageContainer;
    }

    /**
     * Whether a page renders or fails, the status bar style is reset through the navigator setter
     * registered for this instance, if there is one.
     */
    ComponentViewManager.RenderEventListener renderListener = new ComponentViewManager.RenderEventListener() {
        @Override
        public void onRenderRenderFail() {
            WeexNavigatorModule.NavBarSetter navBarSetter = WeexNavigatorModule.getNavBarSetter(getInstanceId());
            if (navBarSetter != null)
                navBarSetter.resetStatusBarStyle();
        }

        @Override
        public void onRenderRenderSuccess() {
            WeexNavigatorModule.NavBarSetter navBarSetter = WeexNavigatorModule.getNavBarSetter(getInstanceId());
            if (navBarSetter != null)
                navBarSetter.resetStatusBarStyle();
        }
    };


    ViewPager.OnPageChangeListener pageChangeListener = new ViewPager.OnPageChangeListener() {
        @Override
        public void onPageSelected(int position) {
            String className = getClass().getName();// 得到类名字符串
            // Recorded before listeners run, so a listener that calls back into setIndex with the
            // same position returns early instead of moving the pager again.
            currentIndex = position;
            // Each listener gets onChangeIndex and then onPageSelected; null entries are skipped.
            for (OnPageViewEvent event : pageViewEvents) {
                if (event != null)
                    event.onChangeIndex(position);
                if (event != null)
                    event.onPageSelected(position);
            }
            WXEvent events = getEvents();
            String mViewRef = getRef();
            // The event carries the position both as data and as an attrs change, and is fired
            // only when a handler is bound and the view is on screen.
            if (events.contains("change")) {
                if (WXViewUtils.onScreenArea(getHostView())) {
                    eventParams.put("index", position);
                    Map<String, Object> domChanges = new HashMap<String, Object>();
                    Map<String, Object> attrsChanges = new HashMap<String, Object>();
                    attrsChanges.put("index", position);
                    domChanges.put("attrs", attrsChanges);
                    getInstance().fireEvent(mViewRef, "change", eventParams, domChanges);
                }
            }
            WeexNavigatorModule.NavBarSetter navBarSetter = WeexNavigatorModule.getNavBarSetter(getInstanceId());
            if (navBarSetter != null)
                navBarSetter.resetStatusBarStyle();
        }

        @Override
        public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
            // Returns before dividing, so a pager with no width yet produces no scroll callbacks.
            if (pageContainer.getWidth() == 0)
                return;
            // The pixel offset over the container width, e.g. 540 pixels on a 1080-wide pager
            // gives 0.5. The two-argument callback gets this value and the three-argument one gets
            // the pager's own fraction and pixels.
            float percent = (float) positionOffsetPixels / pageContainer.getWidth();
            String className = getClass().getName();// 得到类名字符串
            for (OnPageViewEvent event : pageViewEvents) {
                if (event != null) {
                    event.onPageScrolled(position, percent);
                    event.onPageScrolled(position, positionOffset, positionOffsetPixels);
                }
            }
        }

        @Override
        public void onPageScrollStateChanged(int state) {
            for (OnPageViewEvent event : pageViewEvents) {
                if (event != null)
                    event.onPageScrollStateChanged(state);
            }
        }
    };

    @Override
    public void destroy() {
        super.destroy();
        // Empties the adapter's page holders from the end, destroying each, then unregisters the
        // container's component callbacks from its context. Listeners are not cleared here; a
        // bound navigation component removes itself in its own destroy.
        if (pageContainer != null) {
            ComponentViewManager container = pageContainer;
            if (container.pageAdapter != null) {
                ComponentViewManager.PageAdapter adapter = container.pageAdapter;
                // release the cached pages, last one first
                while (adapter.pageHolders.size() > 0) {
                    ComponentViewManager.PageHolder holder = adapter.pageHolders.get(adapter.pageHolders.size() - 1);
                    adapter.pageHolders.remove(holder);
                    holder.destroy();
                }
            }
            container.getContext().unregisterComponentCallbacks(container.componentCallbacks);
        }
    }

    @WXComponentProp(name = "name")
    public void setName(String name) {
        this.name = name;
        // Binding is done from this side too, so it works whichever of name or pagesName is set
        // first. Only the first matching navigation component is bound, but every matching image
        // component is.
        if (!TextUtils.isEmpty(this.name)) {
            WXVContainer container = getParent();
            while (container.getParent() != null) {
                container = container.getParent();
            }
            PageNavigationComponent navigationComponent = findNavigationComponent(container);
            if (navigationComponent != null) {
                navigationComponent.setPageView(this);
            }
            List<ImagesComponent> imagesComponents = new ArrayList<ImagesComponent>();
            findImagesComponent(container, imagesComponents);
            for (ImagesComponent item : imagesComponents) {
                item.setPageView(this);
            }

        }
    }

    public String getName() {
        return name;
    }

    /**
     * Depth-first collection into the given list of every ImagesComponent whose pages name equals
     * this name; name must be set before calling.
     */
    public void findImagesComponent(WXVContainer parent, List<ImagesComponent> components) {
        for (int i = 0; i < parent.getChildCount(); i++) {
            WXComponent component = parent.getChild(i);
            if (component instanceof ImagesComponent) {
                ImagesComponent childtComponent = (ImagesComponent) component;
                if (name.equals(childtComponent.getPagesName())) {
                    components.add(childtComponent);
                }
            }
            if (component instanceof WXVContainer) {
                findImagesComponent((WXVContainer) component, components);
            }
        }
    }

    /**
     * Returns the first PageNavigationComponent, in depth-first child order, whose pagesName
     * equals this name, or null.
     */
    public PageNavigationComponent findNavigationComponent(WXVContainer parent) {
        for (int i = 0; i < parent.getChildCount(); i++) {
            WXComponent component = parent.getChild(i);
            if (component instanceof PageNavigationComponent) {
                PageNavigationComponent childtComponent = (PageNavigationComponent) component;
                if (name.equals(childtComponent.getPagesName())) {
                    return childtComponent;
                }
            }
            if (component instanceof WXVContainer) {
                PageNavigationComponent common = findNavigationComponent((WXVContainer) component);
                if (common != null) {
                    return common;
                }
            }
        }
        return null;
    }

    @WXComponentProp(name = "pages")
    public void setPages(JSONArray pages) {
        this.pages = pages;
        // Relies on the host view having been created; the titles go out to current listeners
        // right after.
        pageContainer.setPages(this.pages);
        dispatchTitles(this.pages);
    }

    @WXComponentProp(name = "pageVisible")
    public void setPageVisible(boolean pageVisible) {
        pageContainer.setPageVisible(pageVisible);
    }

    @WXComponentProp(name = "index")
    public void setIndex(int index) {
        // Skips a repeat of the current index, which also stops a tab tap caused by this view's
        // own selection from setting the pager again.
        if (currentIndex == index) {
            return;
        }
        currentIndex = index;
        pageContainer.setCurrentItem(currentIndex, false);
    }

    @Override
    protected void onFinishLayout() {
        super.onFinishLayout();
    }

    /**
     * Listener list; addOnPageViewEvent keeps it free of duplicates.
     */
    private List<OnPageViewEvent> pageViewEvents = new ArrayList<>();

    /**
     * Builds a new array of each page's "title" value in page order and sends it to each listener.
     * For example, pages [{"title":"A"},{"title":"B"}] give ["A","B"]. Nothing is sent while pages
     * is null.
     */
    private void dispatchTitles(JSONArray pages) {
        for (OnPageViewEvent event : pageViewEvents) {
            if (this.pages != null && event != null) {
                JSONArray titles = new JSONArray();
                for (int i = 0; i < pages.size(); i++) {
                    titles.add(pages.getJSONObject(i).getString("title"));
                }
                event.onChangeTitles(titles);
            }
        }
    }

    /**
     * Callbacks a bound component receives; on every scroll the offset arrives through both
     * onPageScrolled forms.
     */
    public interface OnPageViewEvent {
        void onChangeTitles(JSONArray titles);

        void onChangeIndex(int index);

        void onPageSelected(int position);

        void onPageScrolled(int position, float positionOffset);
        void onPageScrolled(int position, float positionOffset, int positionOffsetPixels);

        void onPageScrollStateChanged(int state);
    }

    public void addOnPageViewEvent(OnPageViewEvent event) {
        // An already registered listener is ignored; a new one gets the current titles at once
        // instead of waiting for the next pages change.
        if (pageViewEvents.contains(event) == false) {
            pageViewEvents.add(event);
            dispatchTitles(this.pages);
        }
    }

    public void removeOnPageViewEvent(OnPageViewEvent event) {
        pageViewEvents.remove(event);
    }
}
