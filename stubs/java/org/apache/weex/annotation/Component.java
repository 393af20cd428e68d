// Stand-in for the Weex engine's annotation on component classes; the stand-in creates no
// component lazily, so lazyload is read nowhere.
package org.apache.weex.annotation;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.TYPE)
public @interface Component {
    boolean lazyload() default true;
}
