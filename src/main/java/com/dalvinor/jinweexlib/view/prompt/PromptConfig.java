package com.dalvinor.jinweexlib.view.prompt;

/**
 * Look of a full-screen prompt: a mask over the page with an optional spinner and a title.
 * Sizes are in dp (textSize in sp); an iconSize of 0 shows no spinner.
 */
public class PromptConfig {
    /** true when the status bar shows light text while the prompt is up */
    public boolean lightStatusBar;
    public int maskColor;
    public int iconSize;
    public int iconPadding;
    public int titleColor;
    /** colour of the spinner */
    public int textColor;
    public float textSize;
    public String title;
}
