// Stand-in for the Weex engine's WXSDKEngine: keeps the InitConfig and registers modules and
// components by name. It runs no JavaScript; the registrations can be looked up by name.
package org.apache.weex;

import android.app.Application;
import android.text.TextUtils;

import org.apache.weex.adapter.IWXImgLoaderAdapter;
import org.apache.weex.adapter.URIAdapter;
import org.apache.weex.common.WXException;
import org.apache.weex.common.WXModule;
import org.apache.weex.ui.IFComponentHolder;
import org.apache.weex.ui.SimpleComponentHolder;
import org.apache.weex.ui.component.WXComponent;

import java.util.HashMap;
import java.util.Map;

public class WXSDKEngine {
    private static InitConfig config;
    private static final Map<String, IFComponentHolder> components = new HashMap<>();
    private static final Map<String, Class<? extends WXModule>> modules = new HashMap<>();

    public static void initialize(Application app, InitConfig initConfig) {
        config = initConfig;
    }

    static URIAdapter getURIAdapter() {
        return config != null ? config.getURIAdapter() : null;
    }

    public static IWXImgLoaderAdapter getIWXImgLoaderAdapter() {
        return config != null ? config.getImgAdapter() : null;
    }

    /** Registers a component class; it is built by reflection through its public constructor. */
    public static boolean registerComponent(String type, Class<? extends WXComponent> clazz) throws WXException {
        if (clazz == null) {
            throw new WXException("Component class for \"" + type + "\" is null");
        }
        return registerComponent(new SimpleComponentHolder(clazz), false, type);
    }

    /** appendTree is accepted and not used: the stand-in lays out no DOM tree. */
    public static synchronized boolean registerComponent(IFComponentHolder holder, boolean appendTree, String... names) throws WXException {
        if (holder == null) {
            throw new WXException("Component holder is null");
        }
        for (String name : names) {
            if (TextUtils.isEmpty(name)) {
                throw new WXException("Component name is empty");
            }
            components.put(name, holder);
        }
        return true;
    }

    /** The holder registered for a component type, or null. */
    public static synchronized IFComponentHolder getComponent(String type) {
        return components.get(type);
    }

    /** The module class registered under a name, or null. */
    public static synchronized Class<? extends WXModule> getModule(String moduleName) {
        return modules.get(moduleName);
    }

    public static synchronized boolean registerModule(String moduleName, Class<? extends WXModule> moduleClass) throws WXException {
        if (TextUtils.isEmpty(moduleName) || moduleClass == null) {
            throw new WXException("Module name or class missing: " + moduleName);
        }
        modules.put(moduleName, moduleClass);
        return true;
    }
}
