/*
 * Row of page-indicator dots held in a centred horizontal container. setPageCount rebuilds one
 * 12dp-wide ImageView per page and leaves no dot selected. setPageIndex then swaps the unselected
 * and selected images between the old and the new dot. Tapping a dot reports its position to the
 * OnPointClickListener.
 */
package com.beltatra.utils.views;

import android.content.Context;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.beltatra.banbi.R;
import com.beltatra.utils.DensityUtils;

import java.util.ArrayList;

//页点项
public class PagePoints extends LinearLayout implements View.OnClickListener
{
    public interface OnPointClickListener{
        public void onPointClick(int pointIndex);
    }
    public OnPointClickListener getOnPointClick() {
        return onPointClick;
    }
    public void setOnPointClick(OnPointClickListener onPointClick) {
        this.onPointClick = onPointClick;
    }
    private OnPointClickListener onPointClick;

    //页数
    private int pageCount;
    //当前第几页
    private int pageIndex;

    /**
     * Dots in page order; the list index is the page index that onClick reports and setPageIndex
     * uses.
     */
    private ArrayList<ImageView> pointViews=new ArrayList<ImageView>();
    private LinearLayout pointContainer;

    public PagePoints(Context context)
    {
        this(context,null);
    }

    public PagePoints(Context context,AttributeSet attr,int defaultStyle)
    {
        this(context,attr);
    }

    public PagePoints(Context context,AttributeSet attr)
    {
        super(context, attr);
        pointContainer=new LinearLayout(context);
        pointContainer.setOrientation(LinearLayout.HORIZONTAL);
        pointContainer.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT,LinearLayout.LayoutParams.MATCH_PARENT));
        pointContainer.setGravity(Gravity.CENTER);
        this.addView(pointContainer);
    }

    public int getPageCount()
    {
        return pageCount;
    }

    /**
     * Does nothing when the count is unchanged, so the current selection survives repeated calls.
     * Otherwise every old dot is removed and pageIndex becomes -1, meaning no dot is highlighted
     * until setPageIndex runs. A count of zero leaves an empty row.
     */
    public void setPageCount(int pageCount)
    {
        if(this.pageCount==pageCount) {
            return;
        }
        this.pageCount=pageCount;
        this.pageIndex=-1;
        removePointViews();
        //绘制view
        for(int i=0;i<pageCount;i++)
        {
            ImageView img=new ImageView(getContext());
            LinearLayout.LayoutParams imgParams=new LinearLayout.LayoutParams(DensityUtils.dpToPx(getContext(),12.0F),LinearLayout.LayoutParams.MATCH_PARENT);
            imgParams.gravity= Gravity.CENTER;
            img.setScaleType(ImageView.ScaleType.CENTER);
            img.setImageResource(R.drawable.page_point_unselect);
            img.setOnClickListener(this);
            pointContainer.addView(img,i,imgParams);
            pointViews.add(img);
        }
    }

    public int getPageIndex()
    {
        return pageIndex;
    }

    /**
     * Ignores indexes past the last dot and repeats of the current index; otherwise the previously
     * selected dot, if there is one, is reset before the new one is highlighted.
     */
    public void setPageIndex(int pageIndex)
    {
        if(pageIndex >= pointViews.size()){
            return;
        }
        if(this.pageIndex==pageIndex) {
            return;
        }
        //恢复前一个
        if(this.pageIndex>=0)
            pointViews.get(this.pageIndex).setImageResource(R.drawable.page_point_unselect);
        this.pageIndex=pageIndex;
        pointViews.get(this.pageIndex).setImageResource(R.drawable.page_point_select);
    }

    /**
     * Removes only the dots this view added, then empties the list so indexes restart at 0.
     */
    private  void removePointViews()
    {
        int i=0;
        //清除原来的
        for(i=0;i<pointViews.size();i++)
        {
            pointContainer.removeView(pointViews.get(i));
        }
        pointViews.clear();
    }

    /**
     * indexOf gives the tapped dot's position; a view not in the list would yield -1.
     */
    @Override
    public void onClick(View v) {
        if(onPointClick!=null){
            onPointClick.onPointClick(pointViews.indexOf(v));
        }
    }
}
