// Stand-in for the Weex engine's animatable background-colour property of a view.
package org.apache.weex.ui.animation;

import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.util.Property;
import android.view.View;

public class BackgroundColorProperty extends Property<View, Integer> {

    public BackgroundColorProperty() {
        super(Integer.class, "backgroundColor");
    }

    @Override
    public Integer get(View view) {
        Drawable background = view.getBackground();
        return background instanceof ColorDrawable ? ((ColorDrawable) background).getColor() : Color.TRANSPARENT;
    }

    @Override
    public void set(View view, Integer color) {
        Drawable background = view.getBackground();
        if (background instanceof ColorDrawable) {
            ((ColorDrawable) background).setColor(color);
        } else {
            // Weex's BackgroundColorProperty also reads and sets the colour of its border
            // drawable. For any other background it logs an error and leaves the view unchanged,
            // while this stub replaces that background with a plain colour.
            view.setBackgroundColor(color);
        }
    }
}
