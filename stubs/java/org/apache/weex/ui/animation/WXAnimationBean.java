// Stand-in for the Weex engine's animation description, read from JSON by fastjson. Style.init
// turns translate/scale/rotate transforms and a transform origin into property holders and a
// pivot; other transform functions (skew, perspective, matrix) are not supported and are skipped.
package org.apache.weex.ui.animation;

import android.animation.PropertyValuesHolder;
import android.text.TextUtils;
import android.util.Pair;
import android.util.Property;
import android.view.View;

import org.apache.weex.WXSDKInstance;
import org.apache.weex.utils.WXUtils;
import org.apache.weex.utils.WXViewUtils;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class WXAnimationBean {
    public long delay;
    public long duration;
    public String timingFunction;
    public Style styles;

    public static class Style {
        private static final Pattern FUNCTION = Pattern.compile("([a-zA-Z]+)\\s*\\(([^)]*)\\)");

        /**
         * Weex's Style also has an opacity field. This stub has none, so fastjson drops any
         * opacity given in the styles and it is never animated.
         */
        public String backgroundColor;
        public String width;
        public String height;
        public String transformOrigin;
        public String transform;

        private final Map<Property<View, Float>, Float> targets = new LinkedHashMap<>();
        private Pair<Float, Float> pivot;

        /** width and height are the view's size in px; lengths in the strings are in viewport units. */
        public void init(String transformOrigin, String transform, int width, int height, int viewportW, WXSDKInstance instance) {
            targets.clear();
            pivot = parsePivot(transformOrigin, width, height, viewportW);
            if (TextUtils.isEmpty(transform)) {
                return;
            }
            Matcher m = FUNCTION.matcher(transform);
            while (m.find()) {
                String name = m.group(1);
                String[] args = m.group(2).trim().split("[,\\s]+");
                String a0 = args[0];
                String a1 = args.length > 1 ? args[1] : null;
                switch (name) {
                    case "translate":
                        targets.put(View.TRANSLATION_X, length(a0, width, viewportW));
                        if (a1 != null) {
                            targets.put(View.TRANSLATION_Y, length(a1, height, viewportW));
                        }
                        break;
                    case "translateX":
                        targets.put(View.TRANSLATION_X, length(a0, width, viewportW));
                        break;
                    case "translateY":
                        targets.put(View.TRANSLATION_Y, length(a0, height, viewportW));
                        break;
                    case "scale":
                        targets.put(View.SCALE_X, WXUtils.getFloat(a0));
                        targets.put(View.SCALE_Y, WXUtils.getFloat(a1 != null ? a1 : a0));
                        break;
                    case "scaleX":
                        targets.put(View.SCALE_X, WXUtils.getFloat(a0));
                        break;
                    case "scaleY":
                        targets.put(View.SCALE_Y, WXUtils.getFloat(a0));
                        break;
                    case "rotate":
                    case "rotateZ":
                        targets.put(View.ROTATION, degrees(a0));
                        break;
                    case "rotateX":
                        targets.put(View.ROTATION_X, degrees(a0));
                        break;
                    case "rotateY":
                        targets.put(View.ROTATION_Y, degrees(a0));
                        break;
                    default:
                        break;
                }
            }
        }

        /** A new list on each call, one holder per animated property. */
        public List<PropertyValuesHolder> getHolders() {
            List<PropertyValuesHolder> holders = new ArrayList<>();
            for (Map.Entry<Property<View, Float>, Float> e : targets.entrySet()) {
                if (!Float.isNaN(e.getValue())) {
                    holders.add(PropertyValuesHolder.ofFloat(e.getKey(), e.getValue()));
                }
            }
            return holders;
        }

        /** Null when no transform origin was given. */
        public Pair<Float, Float> getPivot() {
            return pivot;
        }

        private static Pair<Float, Float> parsePivot(String origin, int width, int height, int viewportW) {
            if (TextUtils.isEmpty(origin) || TextUtils.isEmpty(origin.trim())) {
                return null;
            }
            String[] parts = origin.trim().split("\\s+");
            String x = parts[0];
            String y = parts.length > 1 ? parts[1] : "center";
            if ("top".equals(x) || "bottom".equals(x) || "left".equals(y) || "right".equals(y)) {
                String t = x;
                x = y;
                y = t;
            }
            return new Pair<>(originPart(x, width, viewportW), originPart(y, height, viewportW));
        }

        private static float originPart(String value, int size, int viewportW) {
            switch (value) {
                case "left":
                case "top":
                    return 0;
                case "right":
                case "bottom":
                    return size;
                case "center":
                    return size / 2f;
                default:
                    return length(value, size, viewportW);
            }
        }

        /** "50%" of size, else a length in viewport units converted to px. */
        private static float length(String value, int size, int viewportW) {
            if (value.endsWith("%")) {
                return size * WXUtils.getFloat(value.substring(0, value.length() - 1)) / 100f;
            }
            return WXViewUtils.getRealPxByWidth(WXUtils.getFloat(value), viewportW);
        }

        /** "45deg", "0.5rad" or a plain number of degrees. */
        private static float degrees(String value) {
            if (value.endsWith("deg")) {
                return WXUtils.getFloat(value.substring(0, value.length() - 3));
            }
            if (value.endsWith("rad")) {
                return (float) Math.toDegrees(WXUtils.getFloat(value.substring(0, value.length() - 3)));
            }
            return WXUtils.getFloat(value);
        }
    }
}
