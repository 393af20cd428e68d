// Stand-in for the Weex engine's annotation naming the attribute a component setter takes.
// The stand-in engine applies no attributes, so it reads this nowhere.
package org.apache.weex.ui.component;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.METHOD)
public @interface WXComponentProp {
    String name();
}
