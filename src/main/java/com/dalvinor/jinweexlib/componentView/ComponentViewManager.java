/*
 * Shows a list of nested Weex pages in a ViewPager and renders each one only when it becomes
 * current. setPages turns the JSON entries into PageHolders. instantiateItem and onPageSelected
 * pass a holder's renderTask to schedule, which posts it while the pager is visible and otherwise
 * parks it in pendingTasks until setPageVisible(true). A static list of weak references lets
 * showPages and onTrimMemory reach every live manager. releaseHiddenPages destroys all pages
 * except the current one.
 */
package com.dalvinor.jinweexlib.componentView;

import android.content.ComponentCallbacks;
import android.content.ComponentCallbacks2;
import android.content.Context;
import android.content.res.Configuration;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.dalvinor.jinweexlib.b.WeexHost;
import com.dalvinor.jinweexlib.b.WeexPageImpl;
import com.dalvinor.jinweexlib.component.PageViewComponent;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

/**
 * The pager of a "pages" component: one nested Weex page per entry of pages ({title, url,
 * params}). A page is rendered when the pager first shows it; while the pages are hidden
 * (pageVisible false) the renders wait in pendingTasks until pagesHelper.show().
 */
public class ComponentViewManager extends ViewPager {

    public interface RenderEventListener {
        void onRenderRenderFail();

        void onRenderRenderSuccess();
    }

    /**
     * Held weakly so this static list does not keep a pager alive; liveManagers drops the cleared
     * entries.
     */
    private static final List<WeakReference<ComponentViewManager>> managers = new ArrayList<>();

    private final PageViewComponent component;
    private RenderEventListener renderEventListener;
    private boolean pageVisible = true;
    public PageAdapter pageAdapter;
    /**
     * Renders asked for while the pager is hidden; each task appears at most once.
     */
    Collection<DeferredTask> pendingTasks = new ArrayList<>();

    public ComponentCallbacks componentCallbacks = new ComponentCallbacks() {
        @Override
        public void onConfigurationChanged(Configuration newConfig) {
        }

        @Override
        public void onLowMemory() {
            // Low memory drops the rendered content of every page except the current one.
            releaseHiddenPages();
        }
    };

    public ComponentViewManager(Context context, PageViewComponent component) {
        super(context);
        this.component = component;
        pageAdapter = new PageAdapter();
        setAdapter(pageAdapter);
        addOnPageChangeListener(new SimpleOnPageChangeListener() {
            @Override
            public void onPageSelected(int position) {
                // Skips a selected position that has no holder.
                if (position < pageAdapter.pageHolders.size()) {
                    schedule(pageAdapter.pageHolders.get(position).renderTask);
                }
            }
        });
        // Registered on the context given, so that context's low-memory calls reach this pager.
        context.registerComponentCallbacks(componentCallbacks);
        synchronized (managers) {
            managers.add(new WeakReference<>(this));
        }
    }

    public void setOnRenderEvent(RenderEventListener listener) {
        renderEventListener = listener;
    }

    public void setPages(JSONArray pages) {
        pageAdapter.setPages(pages);
    }

    /** Hidden pages are not rendered; showing them runs the renders that waited. */
    public void setPageVisible(boolean pageVisible) {
        this.pageVisible = pageVisible;
        // INVISIBLE hides the pager but keeps its layout space.
        setVisibility(pageVisible ? VISIBLE : INVISIBLE);
        if (pageVisible) {
            // The pending list is copied and emptied first, so each waiting task is scheduled once
            // from the copy and none is left in pendingTasks.
            List<DeferredTask> tasks = new ArrayList<>(pendingTasks);
            pendingTasks.clear();
            for (DeferredTask task : tasks) {
                schedule(task);
            }
        }
    }

    void schedule(DeferredTask task) {
        if (!pageVisible) {
            // DeferredTask does not override equals, so contains compares identity: each holder's
            // single renderTask is parked once, however often it is asked for.
            if (!pendingTasks.contains(task)) {
                pendingTasks.add(task);
            }
            return;
        }
        // While queued is set, a second request for the same task is not posted again.
        if (!task.queued) {
            task.queued = true;
            post(new DeferredCallback(task));
        }
    }

    /** Releases every page but the current one; a page renders again when it is shown. */
    private void releaseHiddenPages() {
        for (int i = 0; i < pageAdapter.pageHolders.size(); i++) {
            // With pages 0 to 3 and page 2 current, pages 0, 1 and 3 are destroyed.
            if (i != getCurrentItem()) {
                pageAdapter.pageHolders.get(i).destroy();
            }
        }
    }

    private static List<ComponentViewManager> liveManagers() {
        List<ComponentViewManager> result = new ArrayList<>();
        synchronized (managers) {
            // Walking backwards means remove(i) shifts only entries that were already visited.
            for (int i = managers.size() - 1; i >= 0; i--) {
                ComponentViewManager manager = managers.get(i).get();
                if (manager == null) {
                    managers.remove(i);
                } else {
                    result.add(manager);
                }
            }
        }
        return result;
    }

    public static void onTrimMemory(int level) {
        // Levels below TRIM_MEMORY_RUNNING_LOW, such as RUNNING_MODERATE, are ignored; RUNNING_LOW
        // and higher levels such as UI_HIDDEN release hidden pages in every live manager.
        if (level < ComponentCallbacks2.TRIM_MEMORY_RUNNING_LOW) {
            return;
        }
        for (ComponentViewManager manager : liveManagers()) {
            manager.releaseHiddenPages();
        }
    }

    /** Shows the pages of every "pages" component of the instance. */
    public static void showPages(String instanceId) {
        for (ComponentViewManager manager : liveManagers()) {
            // A null instanceId matches no manager.
            if (instanceId != null && instanceId.equals(manager.component.getInstanceId())) {
                manager.setPageVisible(true);
            }
        }
    }

    /** A render of one page, run later on the UI thread by a DeferredCallback. */
    static class DeferredTask {
        boolean queued;
        final ComponentViewManager manager;
        final PageHolder holder;

        DeferredTask(ComponentViewManager manager, PageHolder holder) {
            this.manager = manager;
            this.holder = holder;
        }

        void execute() {
            holder.render();
        }
    }

    public class PageHolder implements WeexHost.RenderCallback {
        final FrameLayout view;
        final JSONObject page;
        final DeferredTask renderTask;
        private WeexHost.WeexPage presenter;

        PageHolder(JSONObject page) {
            this.page = page;
            view = new FrameLayout(getContext());
            renderTask = new DeferredTask(ComponentViewManager.this, this);
        }

        void render() {
            // A presenter exists only between render and destroy, so repeated renders of one page
            // create a single WeexPageImpl.
            if (presenter == null) {
                presenter = new WeexPageImpl(this);
                // The page's "url" and "params" entries are read as strings and rendered with the
                // component's instance.
                presenter.render(page.getString("url"), page.getString("params"), getContext(), component.getInstance(), null, false);
            }
        }

        public void destroy() {
            if (presenter != null) {
                presenter.destroy();
                presenter = null;
            }
            // The emptied FrameLayout stays in the pager until a later render fills it again.
            view.removeAllViews();
        }

        @Override
        public void onWeexViewCreated(View weexView) {
            // Earlier content is removed so a re-render replaces the views rather than stacking
            // them.
            view.removeAllViews();
            view.addView(weexView);
        }

        @Override
        public void onRenderSuccess(int width, int height) {
            if (renderEventListener != null) {
                renderEventListener.onRenderRenderSuccess();
            }
        }

        @Override
        public void onRefreshSuccess(int width, int height) {
        }

        @Override
        public void onWeexViewCreatedException(String errCode, String msg) {
            if (renderEventListener != null) {
                renderEventListener.onRenderRenderFail();
            }
        }
    }

    public class PageAdapter extends PagerAdapter {
        public List<PageHolder> pageHolders = new ArrayList<>();

        void setPages(JSONArray pages) {
            for (PageHolder holder : pageHolders) {
                holder.destroy();
            }
            pageHolders.clear();
            // Tasks of the destroyed holders are dropped so that showing the pager later does not
            // render them.
            pendingTasks.clear();
            // A null array leaves the pager with no pages.
            if (pages != null) {
                for (int i = 0; i < pages.size(); i++) {
                    pageHolders.add(new PageHolder(pages.getJSONObject(i)));
                }
            }
            // getItemPosition now reports the old holders as POSITION_NONE, so the pager removes
            // their views and instantiates the new ones.
            notifyDataSetChanged();
        }

        @Override
        public int getCount() {
            return pageHolders.size();
        }

        @Override
        public boolean isViewFromObject(View view, Object object) {
            // Identity test: each holder owns exactly one FrameLayout.
            return ((PageHolder) object).view == view;
        }

        @Override
        public Object instantiateItem(ViewGroup container, int position) {
            PageHolder holder = pageHolders.get(position);
            container.addView(holder.view);
            // Only the current page is scheduled here; neighbours the pager builds ahead stay
            // empty until onPageSelected schedules them.
            if (position == getCurrentItem()) {
                schedule(holder.renderTask);
            }
            return holder;
        }

        @Override
        public void destroyItem(ViewGroup container, int position, Object object) {
            container.removeView(((PageHolder) object).view);
        }

        @Override
        public int getItemPosition(Object object) {
            return pageHolders.contains(object) ? POSITION_UNCHANGED : POSITION_NONE;
        }
    }
}
