/*
 * Exposes a TagsView as a Weex leaf component and forwards each prop to it. Colour props are
 * parsed from CSS strings. Size props (font size, spacing, max width) are scaled from Weex units
 * to device pixels against the instance viewport width. The tags prop becomes a list of strings.
 * Every setter writes into the view held in tagsView, so initComponentHostView must run before any
 * prop is applied.
 */
package com.dalvinor.jinweexlib.component;

import android.content.Context;
import android.support.annotation.NonNull;
import android.text.TextUtils;
import android.view.View;

import com.alibaba.fastjson.JSONArray;
import com.dalvinor.jinweexlib.componentView.TagsView;

import java.util.ArrayList;
import java.util.List;

import org.apache.weex.WXSDKInstance;
import org.apache.weex.ui.action.BasicComponentData;
import org.apache.weex.ui.component.WXComponent;
import org.apache.weex.ui.component.WXComponentProp;
import org.apache.weex.ui.component.WXVContainer;
import org.apache.weex.utils.WXResourceUtils;
import org.apache.weex.utils.WXUtils;
import org.apache.weex.utils.WXViewUtils;

/**
 * 标签
 */

public class TagsComponent extends WXComponent {

    /**
     * The same object as the host view; set once in createTagsView and read by every prop setter.
     */
    private TagsView tagsView;

    public TagsComponent(WXSDKInstance instance, WXVContainer parent, BasicComponentData basicComponentData) {
        super(instance, parent, basicComponentData);
    }

    @Override
    protected View initComponentHostView(@NonNull Context context) {
        return createTagsView(context);
    }

    private TagsView createTagsView(@NonNull Context context){
        tagsView = new TagsView(context);
        return tagsView;
    }

    @WXComponentProp(name = "color")
    public void setColor(String color){
        // An empty string keeps the previous colour.
        if(TextUtils.isEmpty(color)){
            return;
        }

        int colorValue = WXResourceUtils.getColor(color);
        // Integer.MIN_VALUE marks a string WXResourceUtils could not parse, so such input is
        // ignored.
        if(colorValue != Integer.MIN_VALUE){
            tagsView.setTextColor(colorValue);
        }

    }

    @WXComponentProp(name = "fontSize")
    public void setFontSize(String valueString){
        if(getHostView() == null || valueString == null){
            return;
        }

        // WXUtils.getFloat parses the prop text, getRealSubPxByWidth scales it from the viewport
        // width to screen pixels, and the cast drops the fraction.
        tagsView.setTextSize((int) WXViewUtils.getRealSubPxByWidth(WXUtils.getFloat(valueString), getInstance()
                .getInstanceViewPortWidth()));
    }

    @WXComponentProp(name = "tags")
    public void setTags(JSONArray tags){

        List<String> tagsList = new ArrayList<>();
        // A null array passes an empty list, which clears the tags; each element is read through
        // getString.
        if(tags != null){
            for (int i = 0;i < tags.size();i++){
                tagsList.add(tags.getString(i));
            }
        }

        tagsView.setTags(tagsList);
    }


    @WXComponentProp(name = "tagColor")
    public void setTagColor(String color){
        if(TextUtils.isEmpty(color)){
            return;
        }

        int colorValue = WXResourceUtils.getColor(color);
        if(colorValue != Integer.MIN_VALUE){
            tagsView.setTagColor(colorValue);
        }
    }

    @WXComponentProp(name = "moreColor")
    public void setMoreColor(String color){
        if(TextUtils.isEmpty(color)){
            return;
        }

        int colorValue = WXResourceUtils.getColor(color);
        if(colorValue != Integer.MIN_VALUE){
            tagsView.setMoreTextColor(colorValue);
        }
    }

    @WXComponentProp(name = "align")
    public void setAlign(String align){
        if(getHostView() == null || align == null){
            return;
        }

        // Any value other than left, center or right leaves the alignment unchanged.
        if(align.equals("left")){
            tagsView.setAlign(TagsView.Align.LEFT);
        }else if(align.equals("center")){
            tagsView.setAlign(TagsView.Align.CENTER);
        }else if(align.equals("right")){
            tagsView.setAlign(TagsView.Align.RIGHT);
        }
    }

    @WXComponentProp(name = "space")
    public void setSpace(String valueString){
        if(getHostView() == null || valueString == null){
            return;
        }

        // Same conversion as fontSize, from Weex units to whole device pixels.
        tagsView.setSpace((int) WXViewUtils.getRealSubPxByWidth(WXUtils.getFloat(valueString), getInstance()
                .getInstanceViewPortWidth()));
    }


    @WXComponentProp(name = "maxWidth")
    public void setMaxWidth(String valueString){
        if(getHostView() == null || valueString == null){
            return;
        }

        // Same unit conversion as space and fontSize.
        tagsView.setMaxWidth((int) WXViewUtils.getRealSubPxByWidth(WXUtils.getFloat(valueString), getInstance()
                .getInstanceViewPortWidth()));
    }








}
