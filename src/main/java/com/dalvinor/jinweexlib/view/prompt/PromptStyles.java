package com.dalvinor.jinweexlib.view.prompt;

import android.content.Context;
import android.graphics.Color;

/**
 * The prompt styles a page can ask for, and showing them. Style 0 waits with a spinner, style 2
 * shows only its title on a light mask, the default style only its title on a dark mask.
 */
public class PromptStyles {

    public static PromptConfig createDefaultStyle() {
        PromptConfig config = new PromptConfig();
        config.maskColor = Color.argb(153, 0, 0, 0);
        config.titleColor = Color.WHITE;
        config.textColor = Color.WHITE;
        config.textSize = 15;
        config.lightStatusBar = true;
        return config;
    }

    public static PromptConfig createStyle0() {
        PromptConfig config = createDefaultStyle();
        config.iconSize = 36;
        config.iconPadding = 12;
        return config;
    }

    public static PromptConfig createStyle2() {
        PromptConfig config = createDefaultStyle();
        config.maskColor = Color.argb(230, 255, 255, 255);
        config.titleColor = Color.DKGRAY;
        config.textColor = Color.DKGRAY;
        config.lightStatusBar = false;
        return config;
    }

    /** Shows the prompt until it is dismissed. */
    public static void show(Context context, PromptConfig config) {
        PromptManager.getInstance().show(context, config, 0);
    }

    /** Shows the prompt for time milliseconds. */
    public static void show(Context context, PromptConfig config, int time) {
        PromptManager.getInstance().show(context, config, time);
    }
}
