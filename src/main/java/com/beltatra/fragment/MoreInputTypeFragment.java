/*
 * Shows a paged grid of input-type entries, at most 2 rows by 4 columns per page, and reports the
 * tapped entry to an InputTypeListener. The entries come from a static list that setInputTypes
 * must fill before the view is built. onCreateView splits that list into pages with getPageItems,
 * gives each page its own GridView and GridAdapter, and hands the pages to a ViewPager. PagePoints
 * shows one dot per page when there is more than one page, with dot clicks moving the pager and
 * page changes moving the dot.
 */
package com.beltatra.fragment;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.TextView;

import com.beltatra.banbi.R;
import com.beltatra.utils.DensityUtils;
import com.beltatra.utils.views.PagePoints;

import java.util.ArrayList;
import java.util.List;

public class MoreInputTypeFragment extends Fragment implements AdapterView.OnItemClickListener {
    /**
     * Static, so it is shared by every instance; when it is null, onCreateView returns the bare
     * layout with an empty pager.
     */
    private static ArrayList<InputType> inputTypes;

    /**
     * 2 rows times 4 columns gives 8 entries per page.
     */
    private static final int GRID_ROW = 2;
    private static final int GRID_COL = 4;
    /**
     * Converted to pixels into gridItemSize in onCreateView.
     */
    private static final int GRID_SIZE_DP = 80;
    /** 页面指示器*/
    PagePoints pagePoints;
    ViewPager viewPager;

    /**
     * Rebuilt on each populate; index i holds page i and is handed to the ViewPagerAdapter as is.
     */
    private ArrayList<View> pages; //页面集合

    /** 格子尺寸(px) */
    private int gridItemSize;
    /** 面板高度(px)，由输入栏按键盘高度设定；面板容器已按此高度布局 */
    public int panelHeight;
    /** 每页的适配器*/
    private ArrayList<GridAdapter> gridAdapters;

    private static ArrayList<InputType> getInputTypes() {
        return inputTypes;
    }

    public static void setInputTypes(ArrayList<InputType> inputTypes) {
        MoreInputTypeFragment.inputTypes = inputTypes;
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // With no listener set, taps are ignored.
        if (listener == null) {
            return;
        }
        // The position is relative to the tapped page's own grid, so both the bounds check and the
        // item lookup use that grid's adapter.
        if (position < ((GridAdapter) parent.getAdapter()).getCount()) {
            this.listener.onInputTypeSelected((InputType) parent.getAdapter().getItem(position));
        }
    }

    // 插入input type接口
    public interface InputTypeListener {
        void onInputTypeSelected(InputType inputType);
    }

    /**
     * One grid entry: key identifies it, and icon and name fill the cell's image and label.
     */
    public static final class InputType {
        public String key;
        Drawable icon;
        String name;

        private String getKey() {
            return key;
        }

        private void setKey(String key) {
            this.key = key;
        }

        private Drawable getIcon() {
            return icon;
        }

        private void setIcon(Drawable icon) {
            this.icon = icon;
        }

        private String getName() {
            return name;
        }

        private void setName(String name) {
            this.name = name;
        }
    }

    /**
     * Package-visible; onItemClick does nothing while it is null.
     */
    InputTypeListener listener;

    private InputTypeListener getListener() {
        return listener;
    }

    private void setListener(InputTypeListener listener) {
        this.listener = listener;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState){
        View baseView = inflater.inflate(R.layout.fragment_more_input_type, container, false);
        viewPager = (ViewPager) baseView.findViewById(R.id.more_input_type_pager);
        pagePoints = (PagePoints) baseView.findViewById(R.id.more_input_type_points);

        if (inputTypes == null) {
            return baseView;
        }

        this.gridItemSize = DensityUtils.dpToPx(getActivity().getBaseContext(), GRID_SIZE_DP);
        // 获取页数
        int pageItemSize = GRID_ROW * GRID_COL;
        int pageCount;
        // Ceiling division. Example: 10 entries give 10 / 8 = 1 with remainder 2, so 2 pages; 16
        // entries give exactly 2. An empty list gives 0 pages and takes the else branch below.
        if(inputTypes.size() % pageItemSize == 0){
            pageCount = inputTypes.size() / pageItemSize;
        }else{
            pageCount = inputTypes.size() / pageItemSize + 1;
        }
        // 每页显示的数据
        pages = new ArrayList<View>();
        gridAdapters = new ArrayList<GridAdapter>();
        // Each page gets its own GridView over its own slice, and every grid reports clicks to
        // this fragment, so a single onItemClick serves all pages.
        for (int i = 0; i < pageCount; ++ i) {
            // 每个page都是一个grid view
            GridView view = new GridView(getActivity().getBaseContext());
            GridAdapter adapter = new GridAdapter(getActivity().getBaseContext(), MoreInputTypeFragment.getPageItems(i));
            view.setAdapter(adapter);
            gridAdapters.add(adapter);

            //添加item点击监听
            view.setOnItemClickListener(this);

            //配置列数
            view.setNumColumns(GRID_COL);
            //设置间距
            view.setHorizontalSpacing(0);
            //每个item的空间自动按高度大小分配
            view.setStretchMode(GridView.STRETCH_COLUMN_WIDTH);
            view.setLayoutParams(new GridView.LayoutParams(GridView.LayoutParams.MATCH_PARENT, GridView.LayoutParams.WRAP_CONTENT));
            view.setGravity(Gravity.CENTER);

            pages.add(view);

        }
        ViewPagerAdapter viewPagerAdapter = new ViewPagerAdapter(pages);
        // A single page hides the indicator but keeps its space, since INVISIBLE, unlike GONE,
        // still takes part in layout.
        if(pageCount == 1){
            pagePoints.setVisibility(View.INVISIBLE);
        }else{
            pagePoints.setVisibility(View.VISIBLE);
            pagePoints.setPageCount(pageCount);
            //初始状态
            pagePoints.setPageIndex(0);
            pagePoints.setOnPointClick(new PagePoints.OnPointClickListener() {
                @Override
                public void onPointClick(int pageIndex) {
                    viewPager.setCurrentItem(pageIndex);
                }
            });
        }
        viewPager.setAdapter(viewPagerAdapter);
        // Keeps the indicator in step with swipes; dot clicks drive the pager the other way
        // through setCurrentItem.
        viewPager.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrolled(int arg0, float arg1, int arg2) {

            }

            @Override
            public void onPageSelected(int arg0) {
                //绘制页面指示器
                pagePoints.setPageIndex(arg0);
            }

            @Override
            public void onPageScrollStateChanged(int arg0) {

            }
        });

        return baseView;
    }

    private void setCurrentPage(int currentPage) {
        this.currentPage = currentPage;
    }

    int currentPage = 0;
    /** 填充数据 */

    private void populatePages(){
        // Builds the pages the same way as onCreateView, but it uses viewPager and pagePoints, so
        // it can only run after onCreateView has found them.
        if(inputTypes == null){
            return;
        }
        // 80F is the same size as GRID_SIZE_DP.
        this.gridItemSize = DensityUtils.dpToPx(getActivity().getBaseContext(), 80F);
        // 获取页数
        int pageItemSize = GRID_ROW * GRID_COL;
        int pageCount;
        if(inputTypes.size() % pageItemSize == 0){
            pageCount = inputTypes.size() / pageItemSize;
        }else{
            pageCount = inputTypes.size() / pageItemSize + 1;
        }
        // 每页显示的数据
        pages = new ArrayList<View>();
        gridAdapters = new ArrayList<GridAdapter>();
        for (int i = 0; i < pageCount; ++ i) {
            // 每个page都是一个grid view
            GridView view = new GridView(getActivity().getBaseContext());
            GridAdapter adapter = new GridAdapter(getActivity().getBaseContext(), MoreInputTypeFragment.getPageItems(i));
            view.setAdapter(adapter);
            gridAdapters.add(adapter);

            //添加item点击监听
            view.setOnItemClickListener(this);

            //配置列数
            view.setNumColumns(GRID_COL);
            //设置间距
            view.setHorizontalSpacing(0);
            //每个item的空间自动按高度大小分配
            view.setStretchMode(GridView.STRETCH_COLUMN_WIDTH);
            view.setLayoutParams(new GridView.LayoutParams(GridView.LayoutParams.MATCH_PARENT, GridView.LayoutParams.WRAP_CONTENT));
            view.setGravity(Gravity.CENTER);

            pages.add(view);

        }
        ViewPagerAdapter viewPagerAdapter = new ViewPagerAdapter(pages);
        if(pageCount == 1){
            pagePoints.setVisibility(View.INVISIBLE);
        }else{
            pagePoints.setVisibility(View.VISIBLE);
            pagePoints.setPageCount(pageCount);
            //初始状态
            pagePoints.setPageIndex(0);
            pagePoints.setOnPointClick(new PagePoints.OnPointClickListener() {
                @Override
                public void onPointClick(int pageIndex) {
                    viewPager.setCurrentItem(pageIndex);
                }
            });
        }
        viewPager.setAdapter(viewPagerAdapter);
        viewPager.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrolled(int arg0, float arg1, int arg2) {

            }

            @Override
            public void onPageSelected(int arg0) {
                //绘制页面指示器
                pagePoints.setPageIndex(arg0);
            }

            @Override
            public void onPageScrollStateChanged(int arg0) {

            }
        });
    }

    /** 获取当前页的数据 */
    private static ArrayList<InputType> getPageItems(int page) {
        // Page p covers indexes p*8 up to (p+1)*8, stopping at the end of the list. Example: with
        // 10 entries, page 1 holds indexes 8 and 9.
        ArrayList<InputType> items = new ArrayList<InputType>();
        for (int i = page * GRID_ROW * GRID_COL; i < inputTypes.size() && i < (page + 1) * GRID_ROW * GRID_COL; ++ i)
            items.add(inputTypes.get(i));

        return items;
    }

    public class ViewPagerAdapter extends PagerAdapter {

        private List<View> pageViews;

        public ViewPagerAdapter(ArrayList<View> pageViews) {
            this.pageViews = pageViews;
        }


        @Override
        public int getCount() {
            return pageViews.size();
        }

        @Override
        public int getItemPosition(Object object) {
            // The inherited PagerAdapter result is POSITION_UNCHANGED, so a data-set change keeps
            // the existing page views.
            return super.getItemPosition(object);
        }

        @Override
        public Object instantiateItem(ViewGroup container, int position) {

            // The pages are prebuilt, so instantiation only attaches them; the view itself is
            // returned as the key object, which isViewFromObject compares by identity.
            container.addView(pageViews.get(position));
            return pageViews.get(position);
        }

        @Override
        public void destroyItem(ViewGroup container, int position, Object object) {
            // Only detaches the view; it stays in pageViews and is attached again if the page
            // comes back.
            container.removeView(pageViews.get(position));
        }

        @Override
        public boolean isViewFromObject(View arg0, Object arg1) {

            return arg0 == arg1;
        }
    }
    /** 每页grid view的适配器 */
    public final class GridAdapter extends BaseAdapter {
        private Context context;
        LayoutInflater inflater;
        private ArrayList<InputType> items;


        public GridAdapter(Context context, ArrayList<InputType> items) {
            this.context = context;
            this.items = items;
            inflater = LayoutInflater.from(context);
        }

        @Override
        public final int getCount() {

            return this.items.size();

        }

        @Override
        public final Object getItem(int position) {

            return this.items.get(position);
        }

        @Override
        public final long getItemId(int position) {

            // The position within the page serves as the id, so ids repeat across pages.
            return position;
        }

        @Override
        public final View getView(int position, View convertView, ViewGroup parent) {
            ViewHolder holder;
            // ViewHolder keeps the icon and label views in the row's tag, so recycled rows skip
            // findViewById.
            if (convertView == null) {

                convertView = inflater.inflate(R.layout.grid_list_input_type, null);
                holder = new ViewHolder();
                holder.icon = (ImageView) convertView.findViewById(R.id.image_action);
                holder.label = (TextView) convertView.findViewById(R.id.text_action);
                convertView.setTag(holder);
            } else {
                holder = (ViewHolder) convertView.getTag();
            }

            InputType item = (InputType)this.getItem(position);

            // Reads the entry through InputType's private getters, which the enclosing class can
            // reach.
            holder.icon.setImageDrawable(item.getIcon());
            holder.label.setText(item.getName());
            return convertView;
        }

    }

    /**
     * Per-row cache of the icon and label views, stored in the row's tag by GridAdapter.getView.
     */
    public final class ViewHolder {
        ImageView icon;
        TextView label;
    }
}
