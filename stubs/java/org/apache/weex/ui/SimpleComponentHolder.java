// Stand-in for the Weex engine's SimpleComponentHolder: builds a registered component through the
// creator given, or by reflection from its class. No component metadata is collected.
package org.apache.weex.ui;

import org.apache.weex.WXSDKInstance;
import org.apache.weex.common.WXException;
import org.apache.weex.ui.action.BasicComponentData;
import org.apache.weex.ui.component.WXComponent;
import org.apache.weex.ui.component.WXVContainer;

import java.lang.reflect.Constructor;
import java.lang.reflect.InvocationTargetException;

public class SimpleComponentHolder implements IFComponentHolder {
    private final Class<? extends WXComponent> componentClass;
    private final ComponentCreator creator;

    public SimpleComponentHolder(Class<? extends WXComponent> clazz, ComponentCreator creator) {
        this.componentClass = clazz;
        this.creator = creator;
    }

    /** For components registered by class alone. */
    public SimpleComponentHolder(Class<? extends WXComponent> clazz) throws WXException {
        this(clazz, new ReflectionCreator(clazz));
    }

    @Override
    public WXComponent createInstance(WXSDKInstance instance, WXVContainer parent, BasicComponentData basicComponentData)
            throws IllegalAccessException, InvocationTargetException, InstantiationException {
        return creator.createInstance(instance, parent, basicComponentData);
    }

    /**
     * Uses the public (WXSDKInstance, WXVContainer, BasicComponentData) constructor, or else the
     * (WXSDKInstance, WXVContainer, boolean lazy, BasicComponentData) one with lazy = false.
     */
    static class ReflectionCreator implements ComponentCreator {
        private Constructor<? extends WXComponent> plain;
        private Constructor<? extends WXComponent> withLazy;

        /**
         * This stub looks up the constructor when the component is registered and throws a checked
         * WXException if none fits. Weex looks it up the first time a component is created, and
         * fails then with an unchecked exception.
         */
        ReflectionCreator(Class<? extends WXComponent> clazz) throws WXException {
            try {
                plain = clazz.getConstructor(WXSDKInstance.class, WXVContainer.class, BasicComponentData.class);
            } catch (NoSuchMethodException e) {
                try {
                    withLazy = clazz.getConstructor(WXSDKInstance.class, WXVContainer.class, boolean.class, BasicComponentData.class);
                } catch (NoSuchMethodException e2) {
                    throw new WXException("No usable constructor in " + clazz.getName());
                }
            }
        }

        @Override
        public WXComponent createInstance(WXSDKInstance instance, WXVContainer parent, BasicComponentData basicComponentData)
                throws IllegalAccessException, InvocationTargetException, InstantiationException {
            if (plain != null) {
                return plain.newInstance(instance, parent, basicComponentData);
            }
            return withLazy.newInstance(instance, parent, false, basicComponentData);
        }
    }
}
