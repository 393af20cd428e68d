package com.beltatra.utils;

import com.dalvinor.momentslibrary.utils.DelayedTrigger;

/**
 * Runs onTriggered once, a delay after schedule, on the scheduling thread's Looper (the moments
 * library's DelayedTrigger); cancel drops a pending run.
 */
public abstract class DebounceTask extends DelayedTrigger {
    protected abstract void onTriggered();

    @Override
    protected final void onTrigger() {
        onTriggered();
    }

    public final void cancel() {
        reset();
    }
}
