// Stand-in for the Weex engine's background drawable: a plain colour; draws no borders or radii.
package org.apache.weex.ui.view.border;

import android.graphics.drawable.ColorDrawable;

public class BorderDrawable extends ColorDrawable {
}
