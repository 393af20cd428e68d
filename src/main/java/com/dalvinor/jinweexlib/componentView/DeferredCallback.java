/*
 * A Runnable that runs a deferred task at most once, only while it is still queued and absent from
 * its manager's pending tasks.
 */
package com.dalvinor.jinweexlib.componentView;

final class DeferredCallback implements Runnable {
    final ComponentViewManager.DeferredTask task;
    
    @Override
    public final void run() {
        if(!task.queued)
            return;
        task.queued=false;
        if(task.manager.pendingTasks.contains(task))
            return;
        task.execute();
    }

    DeferredCallback(ComponentViewManager.DeferredTask task) {
        this.task=task;
    }
}
