/*
 * Serializable pair of per-conversation switches, always-on-top and do-not-alert, both off for a
 * new instance.
 */
package com.beltatra.model;

import java.io.Serializable;

public final class ConversationFlags implements Serializable {
    /**
     * Fixed at 1 so that stored instances still deserialize while the fields stay compatible.
     */
    private static final long serialVersionUID = 1L;

    private boolean alwaysOnTop = false;

    private boolean doNotAlert = false;

    public final boolean isAlwaysOnTop() {
        return this.alwaysOnTop;
    }

    public final boolean isDoNotAlert() {
        return this.doNotAlert;
    }

    public final void setAlwaysOnTop(final boolean value) {
        this.alwaysOnTop = value;
    }

    public final void setDoNotAlert(final boolean value) {
        this.doNotAlert = value;
    }
}
