/*
 * Defines the contract between a screen and a Weex page. WeexPage renders a bundle URL into a
 * WXSDKInstance, sends events to it, and mirrors the host Activity's lifecycle. RenderCallback
 * carries render results back to the screen.
 */
package com.dalvinor.jinweexlib.b;

import android.content.Context;
import android.view.View;

import java.util.Map;

import org.apache.weex.WXSDKInstance;
import org.apache.weex.ui.component.NestedContainer;

/**
 * 将Weex渲染视图抽离成管理类进行统一管理
 */
public interface WeexHost {

    /**
     * 渲染结果回调
     */
    interface RenderCallback {
        /**
         * In WeexPageImpl, each of these methods is called from the matching IWXRenderListener
         * event.
         */
        void onWeexViewCreated(View view);
        void onRenderSuccess(int width, int height);
        void onRefreshSuccess(int width, int height);
        /**
         * Also receives WeexPageImpl.NETWORK_ERROR with an empty message when ResourceCache fails
         * to load the bundle.
         */
        void onWeexViewCreatedException(String errCode, String msg);
    }

    /**
     * Weex渲染视图和生命周期抽离成具体管理类，
     * 包含每个视图实例需要管理的所有属性和方法，
     * 相类似于ViewController管理于UIViewController
     */
    interface WeexPage {
        /**
         * 具体渲染方法
         */
        void render(String url,
                    String params,
                    Context context,
                    WXSDKInstance currentInstance,
                    NestedContainer container,
                    boolean fullScreen);

        /**
         * 给weex侧派发事件
         */
        void fireEvent2(String eventName, Map<String,Object> params);

        /**
         * get weex sdk instance id
         */
        String getInstanceId();

        /**
         * get weex sdk instance
         */
        WXSDKInstance getInstance();

        /**
         * WeexPageImpl leaves this empty.
         */
        void onLoad();

        /**
         * 视图显示事件
         */
        void onViewAppear();

        /**
         * 视图消失事件
         */
        void onViewDisappear();

        /**
         * 对Activity的生命周期onStart()的映射
         */
        void onActivityStart();

        /**
         * 对Activity的生命周期onStop()的映射
         */
        void onActivityStop();

        /**
         * 对Activity的生命周期onResume()的映射
         */
        void onActivityResume();

        /**
         * 对Activity的生命周期onPause()的映射
         */
        void onActivityPause();

        /**
         * 对Activity的生命周期onDestroy()的映射
         */
        void destroy();

    }

}
