/*
 * Extends the Weex list with scroll reporting. A scroll listener on the inner RecyclerView
 * estimates the vertical offset and passes it to registered OnScrolledEvent listeners. It also
 * fires "topChange" when item 0 becomes or stops being the first visible item, and "scrollChange"
 * for offset thresholds, which come from props in Weex units and are stored in device pixels.
 * Flags make topChange and each threshold crossing fire only on a change of state. Setting the
 * "name" prop links this list to the ListRelatedDiv with the same name anywhere in the component
 * tree.
 */
package com.dalvinor.jinweexlib.component;

import android.content.Context;
import android.support.annotation.NonNull;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.View;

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
import org.apache.weex.ui.component.list.WXListComponent;
import org.apache.weex.ui.view.refresh.wrapper.BounceRecyclerView;
import org.apache.weex.utils.WXViewUtils;

public class WXListExComponent extends WXListComponent {

    /**
     * Set by the name prop and matched against ListRelatedDiv names.
     */
    private String listName;
    /**
     * Last reported top state; it starts false, so the first scroll that shows item 0 sends
     * topChange with true.
     */
    private boolean topReached = false;
    private boolean scrollCallbackAlways = false;
    /**
     * In device pixels; leaving both bounds at 0 turns the threshold checks off.
     */
    private int scrollOffsetMin = 0;
    private int scrollOffsetMax = 0;
    /**
     * Remember whether the offset was below min or above max on the last scroll, so each crossing
     * fires once.
     */
    private boolean minReached = false;
    private boolean maxReached = false;

    /**
     * One map is reused for all events, so keys set earlier (onTop, offset) stay in it for later
     * events.
     */
    Map<String,Object> eventParams = new HashMap<>();


    /**
     * Native listeners told of every estimated offset; addOnScrolledEvent refuses duplicates.
     */
    private List<OnScrolledEvent> scrolledListeners = new ArrayList<>();


    public WXListExComponent(WXSDKInstance instance, WXVContainer parent, boolean lazy, BasicComponentData basicComponentData) {
        super(instance, parent, lazy, basicComponentData);
    }

    private BounceRecyclerView createListView(@NonNull Context context){

        // The parent class builds the base list view, and the scroll listener is then attached to
        // its inner RecyclerView.
        BounceRecyclerView bounceRecyclerView = super.initComponentHostView(context);

        bounceRecyclerView.getInnerView().addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(RecyclerView recyclerView, int newState) {
                super.onScrollStateChanged(recyclerView, newState);

            }

            @Override
            public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
                super.onScrolled(recyclerView, dx, dy);

                RecyclerView.LayoutManager layoutManager = recyclerView.getLayoutManager();

                if(layoutManager instanceof LinearLayoutManager){
                    LinearLayoutManager layoutManager1 = (LinearLayoutManager)layoutManager;
                    // On top means item 0 is the first visible position, even if it is only partly
                    // shown.
                    boolean onTop = layoutManager1.findFirstVisibleItemPosition() == 0;

                    // topChange is sent only when this state changes.
                    if(onTop != topReached){
                        topReached = onTop;

                        WXEvent wxEvent = getEvents();
                        String ref = getRef();
                        if(wxEvent.contains("topChange")){
                            eventParams.put("onTop",topReached);
                            getInstance().fireEvent(ref,"topChange",eventParams);
                        }

                    }


                    View firstChild = recyclerView.getChildAt(0);

                    // With no attached child there is nothing to measure.
                    if(firstChild == null){
                        return;
                    }

                    // Despite its name, height holds the count of items up to and including the
                    // first visible one. For example, first visible position 2, item height 100
                    // and a first-child bottom at 40 give 3*100-40 = 260; the estimate assumes
                    // every item has the first child's height.
                    int height = ((LinearLayoutManager)layoutManager).findFirstVisibleItemPosition() + 1;

                    // 估算滚动偏移: 可见项数 * 首项高度 - 首项底部位置
                    int offset = height * firstChild.getHeight() - layoutManager1.getDecoratedBottom(firstChild);


                    // 通知滚动监听
                    for (OnScrolledEvent event:scrolledListeners) {
                        if(event != null){
                            // Listeners always get x as 0 and y as the estimated offset in device
                            // pixels.
                            event.onScrolled(0,offset);

                        }
                    }

                    // Threshold logic runs only when at least one bound is positive.
                    if(scrollOffsetMin > 0 || scrollOffsetMax > 0){

                        // Dropping below min sends lessThanMin once; minReached stays set until
                        // the offset returns to min or above.
                        if(offset < scrollOffsetMin){

                            if(!minReached){
                                WXEvent wxEvent = getEvents();
                                String ref = getRef();
                                if(wxEvent.contains("scrollChange")){
                                    eventParams.put("offset","lessThanMin");
                                    getInstance().fireEvent(ref,"scrollChange",eventParams);
                                }
                            }
                            minReached = true;
                        }else{
                            minReached = false;
                        }

                        // Rising above max sends moreThanMax once, tracked by maxReached in the
                        // same way.
                        if(offset > scrollOffsetMax){

                            if(!maxReached){
                                WXEvent wxEvent = getEvents();
                                String ref = getRef();
                                if(wxEvent.contains("scrollChange")){
                                    eventParams.put("offset","moreThanMax");
                                    getInstance().fireEvent(ref,"scrollChange",eventParams);
                                }
                            }
                            maxReached = true;
                        }else{
                            maxReached = false;
                        }

                        // With scrollCallbackAlways set, every scroll inside min..max (inclusive)
                        // reports the offset converted back to Weex units.
                        if(scrollCallbackAlways && offset >= scrollOffsetMin && offset <= scrollOffsetMax){

                            WXEvent wxEvent = getEvents();
                            String ref = getRef();
                            if(wxEvent.contains("scrollChange")){
                            eventParams.put("offset", WXViewUtils.getWebPxByWidth(offset,getInstance().getInstanceViewPortWidth()));
                            getInstance().fireEvent(ref,"scrollChange",eventParams);
                            }
                        }
                    }

                }else if(layoutManager instanceof GridLayoutManager){
                    ((GridLayoutManager)layoutManager).findFirstVisibleItemPosition();
                }
            }
        });



        return bounceRecyclerView;
    }


    @Override
    protected BounceRecyclerView initComponentHostView(@NonNull Context context) {
        return createListView(context);
    }



    public ListRelatedDiv findListRelatedDiv(WXVContainer wxVContainer){

        // Depth-first: each child is tested as a match before its own children are searched, and
        // the first match in child order wins.
        for (int i = 0;i < wxVContainer.getChildCount();i++){

            WXComponent component = wxVContainer.getChild(i);
            if(component instanceof ListRelatedDiv){
                ListRelatedDiv refreshDiv = (ListRelatedDiv)component;

                // listName must be non-null here; setName calls this only after its empty check.
                if(listName.equals(refreshDiv.getListName())){
                    return refreshDiv;
                }
            }

            if(component instanceof WXVContainer){
                ListRelatedDiv listRelatedDiv = findListRelatedDiv((WXVContainer)component);
                if(listRelatedDiv != null){
                    return listRelatedDiv;
                }
            }



        }

        return null;
    }


    public String getName(){
        return listName;
    }

    @WXComponentProp(name = "name")
    public void setName(String name){
        listName = name;

        if(!TextUtils.isEmpty(listName)){

            WXVContainer parentContainer = getParent();


            // Climbs to the root so that a div anywhere in the page can be found; only components
            // already in the tree at this moment are searched.
            while(parentContainer.getParent() != null){
                parentContainer = parentContainer.getParent();
            }


            ListRelatedDiv refreshDiv = findListRelatedDiv(parentContainer);


            if(refreshDiv != null){
                // Hands this list to the matching div; nothing happens when no div matches.
                refreshDiv.setList(this);
            }
        }
    }

    @WXComponentProp(name = "scrollCallbackAlways")
    public void setScrollCallbackAlways(boolean scrollCallbackAlways){
        this.scrollCallbackAlways = scrollCallbackAlways;
    }

    @WXComponentProp(name = "scrollCallbackOffsetMax")
    public void setScrollCallbackOffsetMax(int offset){
        // The prop is in Weex units and is scaled to device pixels against the viewport width, the
        // same unit as the computed offset.
        this.scrollOffsetMax = (int)WXViewUtils.getRealSubPxByWidth(offset,getInstance().getInstanceViewPortWidth());
    }

    @WXComponentProp(name = "scrollCallbackOffsetMin")
    public void setScrollCallbackOffsetMin(int offset){
        this.scrollOffsetMin = (int)WXViewUtils.getRealSubPxByWidth(offset,getInstance().getInstanceViewPortWidth());
    }


    public void addOnScrolledEvent(OnScrolledEvent event){
        // Listeners are compared with equals, so a listener registered twice is kept once.
        if(!scrolledListeners.contains(event)){
            scrolledListeners.add(event);
        }
    }

    public void removeOnScrolledEvent(OnScrolledEvent event){
        scrolledListeners.remove(event);
    }




    public interface OnScrolledEvent{
        void onScrolled(int x,int y);
    }
}
