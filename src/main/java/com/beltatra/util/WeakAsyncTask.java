package com.beltatra.util;

import android.os.AsyncTask;

import java.lang.ref.WeakReference;

/**
 * WeakAsyncTask: A subclass of AsyncTask that holds a weak reference to an
 * Object (called weak target).
 * weak reference provide a way to access an object without protecting it from
 * garbage collection.
 *
 * The task does no work and delivers no result once the target has been
 * collected.
 */
public abstract class WeakAsyncTask<WeakTarget> extends AsyncTask {

    /**
     * Only a weak reference is kept, so a running task does not keep the target alive.
     */
    public WeakAsyncTask(WeakTarget target) {
        targetRef = new WeakReference<WeakTarget>(target);
    }

    /**
     * get the target, or null if it has been collected.
     */
    private WeakTarget getTarget() {
        return targetRef.get();
    }

    /**
     * Runs on the background thread, holding the target strongly only for this call.
     */
    abstract protected Object computeInBackground(WeakTarget target);

    /**
     * Runs on the main thread, and only while the target is still reachable.
     */
    abstract protected void deliverResult(WeakTarget target, Object result);

    protected void onPrepare() {
    }

    @Override
    protected Object doInBackground(Object[] params) {
        WeakTarget target = targetRef.get();
        // A target already collected skips the work; onPostExecute then also sees null and
        // delivers nothing.
        if (target == null) {
            return null;
        }
        return computeInBackground(target);
    }

    @Override
    public void onPreExecute() {
        WeakTarget target = targetRef.get();
        if (target != null) {
            onPrepare();
        }
    }

    @Override
    protected void onPostExecute(Object result) {
        WeakTarget target = targetRef.get();
        if (target != null) {
            deliverResult(target, result);
        }
    }

    /**
     * the reference to weak target
     */
    public WeakReference<WeakTarget> targetRef;
}
