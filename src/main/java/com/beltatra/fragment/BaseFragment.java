/*
 * Base for fragments that reload when chosen broadcasts arrive and hold the bound core service. In
 * onStart it builds the subclass's IntentFilter and a receiver once and registers the receiver
 * with the activity; onStop unregisters it. Broadcasts go to the subclass, which calls
 * scheduleLoad; a DebounceTask then calls onDataChanged only while the service is bound. Each
 * start after the first also schedules a load, to catch changes broadcast while stopped.
 */
package com.beltatra.fragment;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.support.v4.app.Fragment;

import com.beltatra.service.CoreService;
import com.beltatra.service.ServiceListener;
import com.beltatra.utils.DebounceTask;
import com.beltatra.utils.DebugLog;

public abstract class BaseFragment extends Fragment implements ServiceListener {
    private static final String EXTRA_LAZY_LOAD = "lazyLoad";

    protected CoreService.CoreBinder coreService;

    private DebounceTask lazyLoader;

    private IntentFilter intentFilter;

    private BroadcastReceiver receiver;
    /**
     * When false, onStart registers no receiver, so the subclass gets no broadcasts.
     */
    protected boolean lazyLoad = true;
    /**
     * Delay handed to DebounceTask.schedule by every scheduleLoad call.
     */
    protected int lazyDelay = 200;
    /**
     * Called from the debounced task, and only while coreService is non-null.
     */
    protected abstract void onDataChanged();
    protected abstract void addFilterActions(IntentFilter intentFilter);

    protected abstract void onBroadcastReceived(Context context, Intent intent);

    private boolean firstStart = true;

    private void registerReceiver2() {

        if (!lazyLoad)
            return;

        if (intentFilter == null) {
            intentFilter = new IntentFilter();
            addFilterActions(intentFilter);
        }

        if (receiver == null) {
            receiver = new BroadcastReceiver() {
                @Override
                public void onReceive(Context context, Intent intent) {
                    onBroadcastReceived(context, intent);
                }
            };
        }

        // With no actions the receiver is discarded, so onStop finds null and does not unregister
        // something that was never registered.
        if (intentFilter.countActions() > 0) {
            getActivity().registerReceiver(receiver, intentFilter);
        } else {
            receiver = null;
        }
    }

    private void onEnter() {

        if (receiver != null) {
            getActivity().unregisterReceiver(receiver);
        }
    }

    /**
     * One DebounceTask is created on first use and reused for every later call.
     */
    public final void scheduleLoad() {
        if (lazyLoader == null) {
            lazyLoader = new DebounceTask() {
                @Override
                protected void onTriggered() {
                    // A load triggered after the service disconnects is dropped, so subclasses can
                    // rely on coreService in onDataChanged.
                    if (coreService != null) {
                        onDataChanged();
                    }
                }
            };
        }
        lazyLoader.schedule(lazyDelay);
    }

    @Override
    public void onServiceConnected2(CoreService.CoreBinder coreService) {
        this.coreService = coreService;
    }

    @Override
    public void onServiceDisconnected2() {
        this.coreService = null;
    }

    private boolean onExit() {
        // Returns the loaded flag, which only canScrollUp sets.
        return loaded;
    }

    private void canScrollUp() {
        loaded = true;
    }

    private void canScrollDown() {
        // shown is set once; later calls return early.
        if (shown)
            return;
        shown = true;

    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public void onStart() {
        super.onStart();

        if (lazyLoad) {
            if (intentFilter == null) {
                intentFilter = new IntentFilter();
                addFilterActions(intentFilter);
            }

            if (receiver == null) {
                receiver = new BroadcastReceiver() {
                    @Override
                    public void onReceive(Context context, Intent intent) {
                        onBroadcastReceived(context, intent);
                    }
                };
            }

            if (intentFilter.countActions() > 0) {
                getActivity().registerReceiver(receiver, intentFilter);
            } else {
                receiver = null;
            }
        }

        // The first start is skipped; later starts reload because broadcasts sent while stopped
        // were missed with the receiver unregistered.
        if (firstStart == false) {
            scheduleLoad();

        }
        firstStart = false;
    }

    @Override
    public void onStop() {
        super.onStop();

        // The receiver is null when lazyLoad is off or no actions were added, and then nothing is
        // unregistered.
        if (receiver != null) {
            getActivity().unregisterReceiver(receiver);
        }
    }

    protected abstract void clearData();

    @Override
    public void setUserVisibleHint(boolean isVisibleToUser) {
        super.setUserVisibleHint(isVisibleToUser);
        getClass().getName();
        DebugLog.d();
    }

    public boolean loaded = false;
    public boolean shown = false;
}
