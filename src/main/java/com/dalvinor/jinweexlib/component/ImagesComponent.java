/*
 * Stacks one SimpleDraweeView per URI of the images array in a FrameLayout and shows only the one
 * at currentIndex, animating it in and any other visible view out. refreshImages does all the
 * work: it shrinks or grows the view list to the array's size, reloads a view only when its URI
 * changes, and runs the show and hide animations. currentIndex comes from the index property or,
 * when pagesName names a PageViewComponent found in the component tree, from that pager's
 * onPageSelected. Border radius is stored by setBorderRadius and applied to views as refreshImages
 * creates them.
 */
package com.dalvinor.jinweexlib.component;

import android.content.Context;
import android.net.Uri;
import android.os.Build;
import android.support.annotation.NonNull;
import android.support.v4.view.animation.FastOutSlowInInterpolator;
import android.text.TextUtils;
import android.view.View;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.ScaleAnimation;
import android.widget.FrameLayout;
import android.widget.ImageView;

import com.alibaba.fastjson.JSONArray;
import com.facebook.drawee.generic.GenericDraweeHierarchy;
import com.facebook.drawee.generic.RoundingParams;
import com.facebook.drawee.view.SimpleDraweeView;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;

import org.apache.weex.WXSDKInstance;
import org.apache.weex.common.Constants;
import org.apache.weex.ui.action.BasicComponentData;
import org.apache.weex.ui.component.WXComponent;
import org.apache.weex.ui.component.WXComponentProp;
import org.apache.weex.ui.component.WXVContainer;
import org.apache.weex.utils.WXViewUtils;

public class ImagesComponent extends WXComponent {
    private JSONArray images;

    private String pagesName;

    public String getPagesName() {
        return pagesName;
    }

    /**
     * Held weakly so this component does not keep the pager alive; the listener is removed before
     * the reference is dropped or replaced.
     */
    private WeakReference<PageViewComponent> pageView;
    private int currentIndex;
    private String animateStyle = "";

    /**
     * Index of the view last animated in, or -1 for none, so a refresh that keeps the same index
     * does not replay its entry animation.
     */
    private int lastIndex = -1;
    private FrameLayout container;

    /**
     * Kept parallel to images: position i displays images[i], and views are added to the host
     * layout in the same order.
     */
    private List<SimpleDraweeView> pageViews = new ArrayList<>();


    public ImagesComponent(WXSDKInstance instance, WXVContainer parent, BasicComponentData basicComponentData) {
        super(instance, parent, basicComponentData);
    }

    @Override
    protected View initComponentHostView(@NonNull Context context) {
        container = createContainer(context);
        return container;
    }

    /**
     * Also assigns the container field, so initComponentHostView's assignment sets the same
     * object.
     */
    private FrameLayout createContainer(@NonNull Context context) {
        container = new FrameLayout(context);

        return container;
    }

    /**
     * Casts getHostView to FrameLayout, so it relies on the host view already existing; a null
     * images array counts as 0 and removes every view.
     */
    private void refreshImages() {
        int count = images != null ? images.size() : 0;
        // Views are removed from the end, so the remaining ones keep their positions and their
        // tags.
        while (pageViews.size() > count) {

            SimpleDraweeView imageView = pageViews.get(pageViews.size() - 1);
            pageViews.remove(pageViews.size() - 1);
            ((FrameLayout) getHostView()).removeView(imageView);
            // If the shown view was removed, lastIndex is reset so that view's position animates
            // in again once it exists. Example: with 5 views and lastIndex 4, shrinking to 3
            // removes view 4, leaves 4 views, and 4 >= 4 resets lastIndex to -1.
            if (lastIndex >= pageViews.size()) {
                lastIndex = -1;
            }
        }
        while (pageViews.size() < count) {

            // New views fill the container, crop to the centre and start invisible, so nothing
            // shows until the entry animation runs.
            SimpleDraweeView imageView = new SimpleDraweeView(getContext());
            ((FrameLayout) getHostView()).addView(imageView, new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT));
            imageView.setScaleType(ImageView.ScaleType.CENTER_CROP);
            imageView.setVisibility(View.INVISIBLE);

            GenericDraweeHierarchy hierarchy = imageView.getHierarchy();
            RoundingParams params = hierarchy.getRoundingParams();
            if (params == null) {
                params = new RoundingParams();
            }
            // Rounding is read from radiusKey and cornerRadius at creation time; per-corner keys
            // are ignored, as in FrescoImageComponent.
            switch (radiusKey) {
                case Constants.Name.BORDER_TOP_LEFT_RADIUS:
                case Constants.Name.BORDER_TOP_RIGHT_RADIUS:
                case Constants.Name.BORDER_BOTTOM_LEFT_RADIUS:
                case Constants.Name.BORDER_BOTTOM_RIGHT_RADIUS:
                    break;
                case Constants.Name.BORDER_RADIUS:
                    params.setCornersRadius(
                            WXViewUtils.getRealSubPxByWidth(
                                    cornerRadius,
                                    getInstance()
                                            .getInstanceViewPortWidth()));
                    break;
            }
            hierarchy.setRoundingParams(params);
            // The 350 ms image fade matches the 350 ms show and hide animations below.
            hierarchy.setFadeDuration(350);

            pageViews.add(imageView);
        }
        int index = 0;
        for (final SimpleDraweeView imageView : pageViews) {
            // The tag holds the URI string already set on the view, so a view reloads only when
            // a later images array gives it a different URI.
            // images is non-null here, because views exist only when count is greater than 0.
            String uri = images.getString(index);
            Object tag = imageView.getTag();
            if (tag == null || !tag.equals(uri)) {
                imageView.setTag(uri);
                imageView.setImageURI(Uri.parse(uri));
            }
            // Entry runs only when lastIndex differs; for example setIndex(2) called twice
            // animates on the first call only, because the second sees lastIndex 2.
            if (index == currentIndex) {
                if (lastIndex != currentIndex) {
                    lastIndex = currentIndex;
                    // "scale" in any letter case grows the view from 0 to 1 around its centre; any
                    // other value, including the default empty string, fades alpha from 0 to 1.
                    if (animateStyle.equalsIgnoreCase("scale")) {
                        ScaleAnimation scaleAnimation = new ScaleAnimation(0, 1, 0, 1, Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF, 0.5f);

                        // The FastOutSlowIn curve is set only on Lollipop and later; older
                        // versions keep the default interpolator.
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                            scaleAnimation.setInterpolator(new FastOutSlowInInterpolator());
                        }
                        scaleAnimation.setDuration(350);
                        imageView.clearAnimation();
                        imageView.setAnimation(scaleAnimation);
                        scaleAnimation.setAnimationListener(new Animation.AnimationListener() {
                            @Override
                            public void onAnimationStart(Animation animation) {
                                // Made visible and brought to front when the animation starts, so
                                // the incoming image draws above every other stacked view.
                                imageView.setVisibility(View.VISIBLE);
                                imageView.bringToFront();
                            }

                            @Override
                            public void onAnimationEnd(Animation animation) {

                            }

                            @Override
                            public void onAnimationRepeat(Animation animation) {

                            }
                        });

                        scaleAnimation.startNow();
                    } else {
                        AlphaAnimation alphaAnimation = new AlphaAnimation(0, 1);
                        alphaAnimation.setDuration(350);
                        imageView.clearAnimation();
                        imageView.setAnimation(alphaAnimation);
                        alphaAnimation.setAnimationListener(new Animation.AnimationListener() {
                            @Override
                            public void onAnimationStart(Animation animation) {
                                imageView.setVisibility(View.VISIBLE);
                                imageView.bringToFront();
                            }

                            @Override
                            public void onAnimationEnd(Animation animation) {

                            }

                            @Override
                            public void onAnimationRepeat(Animation animation) {

                            }
                        });
                        alphaAnimation.startNow();
                    }
                }

            } else {
                // Only views that are still visible get an exit animation, so views that are
                // already hidden are not animated again on every refresh.
                if (imageView.getVisibility() == View.VISIBLE) {
                    if (animateStyle.equalsIgnoreCase("scale")) {
                        ScaleAnimation scaleAnimation = new ScaleAnimation(1, 0, 1, 0, Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF, 0.5f);
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                            scaleAnimation.setInterpolator(new FastOutSlowInInterpolator());
                        }
                        scaleAnimation.setDuration(350);
                        imageView.clearAnimation();
                        imageView.setAnimation(scaleAnimation);
                        scaleAnimation.setAnimationListener(new Animation.AnimationListener() {
                            @Override
                            public void onAnimationStart(Animation animation) {

                            }

                            @Override
                            public void onAnimationEnd(Animation animation) {
                                imageView.setVisibility(View.INVISIBLE);
                            }

                            @Override
                            public void onAnimationRepeat(Animation animation) {

                            }
                        });
                        scaleAnimation.startNow();
                    } else {
                        // Alpha 1 to 1 keeps the outgoing view fully opaque for 350 ms while the
                        // incoming view fades in above it; the listener then hides it at the end.
                        AlphaAnimation alphaAnimation = new AlphaAnimation(1, 1);
                        alphaAnimation.setDuration(350);
                        imageView.clearAnimation();
                        imageView.setAnimation(alphaAnimation);
                        alphaAnimation.setAnimationListener(new Animation.AnimationListener() {
                            @Override
                            public void onAnimationStart(Animation animation) {

                            }

                            @Override
                            public void onAnimationEnd(Animation animation) {
                                imageView.setVisibility(View.INVISIBLE);
                            }

                            @Override
                            public void onAnimationRepeat(Animation animation) {

                            }
                        });
                        alphaAnimation.startNow();
                    }
                }

            }
            index++;
        }
    }


    @Override
    public void destroy() {
        // If the pager still exists, the listener is removed first so the pager stops calling into
        // this destroyed component.
        super.destroy();
        if (pageView != null && pageView.get() != null) {
            pageView.get().removeOnPageViewEvent(pageViewListener);
        }
        if (pageView != null) {
            pageView.clear();
        }
        pageView = null;
    }

    /**
     * Depth-first over all descendants, returning the first PageViewComponent whose name equals
     * pagesName, or null if none matches. It calls equals on pagesName, so pagesName must be
     * non-null; setPagesName only calls this after checking that.
     */
    public PageViewComponent findPageView(WXVContainer root) {
        for (int i = 0; i < root.getChildCount(); i++) {
            WXComponent child = root.getChild(i);
            if (child instanceof PageViewComponent) {
                PageViewComponent listComponent = (PageViewComponent) child;
                if (this.pagesName.equals(listComponent.getName())) {
                    return listComponent;
                }
            }
            if (child instanceof WXVContainer) {
                PageViewComponent listComponent = findPageView((WXVContainer) child);
                if (listComponent != null) {
                    return listComponent;
                }
            }
        }
        return null;
    }

    @WXComponentProp(name = "animateStyle")
    public void setAnimateStyle(String animateStyle) {
        // Only affects transitions started by later refreshes; this call does not run
        // refreshImages.
        this.animateStyle = animateStyle;
    }


    @WXComponentProp(name = "images")
    public void setImages(JSONArray images) {
        this.images = images;
        refreshImages();
    }

    @WXComponentProp(name = "index")
    public void setIndex(int index) {
        // No range check: an index outside 0..count-1 matches no view, so every visible view
        // animates out and none animates in.
        this.currentIndex = index;
        refreshImages();
    }

    public void setPageView(PageViewComponent listComponent) {
        // A null pager is ignored and the existing binding kept. Otherwise the old listener is
        // removed before the new one is added, so only one pager drives currentIndex.
        if (listComponent != null) {
            if (pageView != null && pageView.get() != null) {
                pageView.get().removeOnPageViewEvent(pageViewListener);
            }
            if (pageView != null) {
                pageView.clear();
            }
            pageView = new WeakReference<PageViewComponent>(listComponent);
            listComponent.addOnPageViewEvent(pageViewListener);
        }
    }

    @WXComponentProp(name = "pagesName")
    public void setPagesName(String pagesName) {
        // Walks up to the tree root and searches from there, so the named pager must already be in
        // the tree when this property is set; if none is found, setPageView(null) leaves any
        // earlier binding in place.
        this.pagesName = pagesName;
        if (!TextUtils.isEmpty(this.pagesName)) {
            WXVContainer root = getParent();
            while (root.getParent() != null) {
                root = root.getParent();
            }
            setPageView(findPageView(root));
        }
    }

    /**
     * Only page selection matters: it replaces currentIndex, like the index property, and
     * refreshes the views.
     */
    PageViewComponent.OnPageViewEvent pageViewListener = new PageViewComponent.OnPageViewEvent() {
        @Override
        public void onChangeTitles(JSONArray titles) {

        }

        @Override
        public void onChangeIndex(int index) {

        }

        @Override
        public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

        }

        @Override
        public void onPageScrolled(int position, float positionOffset) {

        }

        @Override
        public void onPageSelected(int position) {
            currentIndex = position;
            refreshImages();
        }

        @Override
        public void onPageScrollStateChanged(int state) {

        }
    };
    /**
     * Written only by setBorderRadius and read only when refreshImages creates views, so a radius
     * set later does not reach views that already exist.
     */
    private String radiusKey = "";
    private float cornerRadius = 0f;

    @Override
    public void setBorderRadius(String key, float result) {
        radiusKey = key;
        cornerRadius = result;
    }
}
