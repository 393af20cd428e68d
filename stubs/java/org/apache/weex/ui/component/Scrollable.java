// Stand-in for the Weex engine's interface of scrolling containers that report child appear and
// disappear. No stand-in container implements it.
package org.apache.weex.ui.component;

public interface Scrollable {
    void bindAppearEvent(WXComponent component);

    void bindDisappearEvent(WXComponent component);

    void unbindAppearEvent(WXComponent component);

    void unbindDisappearEvent(WXComponent component);
}
