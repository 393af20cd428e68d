/*
 * Keeps one process-wide connection to CoreService: it starts the service when it is not listed as
 * running, binds to it, and listens for the core-service-ready broadcast while bound. The binder
 * received on connection is stored statically and handed to every registered listener, on
 * connection and again on each ready broadcast. The bound flag is set as soon as a bind is
 * requested, so it means a requested or live binding; unbind undoes both the binding and the
 * receiver registration.
 */
package com.beltatra.service;

import android.app.ActivityManager;
import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.os.IBinder;

import com.beltatra.model.BroadcastActions;

import java.util.ArrayList;
import java.util.List;

public final class ServiceConnector {
    private static ServiceConnector instance;
    public static CoreService.CoreBinder binder;

    public boolean bound;
    Application application;
    public List<ServiceListener> listeners;
    Intent serviceIntent;
    private ConnectionReceiver receiver;
    private IntentFilter filter;

    ServiceConnection connection;

    /**
     * Created on the first call; the application passed to later calls is ignored.
     */
    public static ServiceConnector getInstance(Application app) {
        if(instance == null) {
            instance = new ServiceConnector(app);
        }
        return instance;
    }

    private ServiceConnector(Application app) {
        listeners = new ArrayList<ServiceListener>();

        this.connection = new ServiceConnection() {
            public final void onServiceConnected(ComponentName componentName, IBinder iBinder) {
                // The cast assumes the service returns a CoreService.CoreBinder from onBind.
                binder = (CoreService.CoreBinder) iBinder;
                ServiceConnector.this.bound = true;
                // Listeners are told in the order they were added.
                for (ServiceListener onConnected : ServiceConnector.this.listeners) {
                    onConnected.onConnected(binder);
                }
            }

            public final void onServiceDisconnected(ComponentName componentName) {
                // Clearing bound lets the next ensureServiceRunning call register and bind again.
                ServiceConnector.this.bound = false;
                ServiceConnector.this.unbind();
            }
        };
        application = app;
        bound = false;

        receiver = new ConnectionReceiver();
        filter = new IntentFilter();
        // The receiver reacts only to the core-service-ready action; it is registered in
        // ensureServiceRunning.
        filter.addAction(BroadcastActions.coreServiceReady());
        serviceIntent = new Intent(application, CoreService.class);
    }

    public interface ServiceListener {
        void onConnected(CoreService.CoreBinder binder);

        void onDisconnected();
    }

    private final class ConnectionReceiver extends BroadcastReceiver {
        private ConnectionReceiver() {
        }

        /**
         * On the ready broadcast, an existing connection replays the current binder to every
         * listener (a bind still pending tells them once connected); otherwise it binds again.
         */
        public final void onReceive(Context context, Intent intent) {
            if (ServiceConnector.this.bound) {
                if (binder != null) {
                    for (ServiceListener onConnected : ServiceConnector.this.listeners) {
                        onConnected.onConnected(binder);
                    }
                }
                return;
            }
            ServiceConnector.this.application.bindService(ServiceConnector.this.serviceIntent, ServiceConnector.this.connection, Context.BIND_AUTO_CREATE);
        }

    }

    private void removeListener(ServiceListener listener){
        // onDisconnected is called only for a listener that was registered, so removing an unknown
        // one does nothing.
        if(listeners.contains(listener)) {
            listeners.remove(listener);
            listener.onDisconnected();
        }
    }

    private void addListener(ServiceListener listener) {
        // A listener is stored at most once, but it is told about the binder on every call.
        if (!listeners.contains(listener)) {
            listeners.add(listener);
        }

        // A listener added while connected gets the binder at once; otherwise starting the service
        // is requested (a bind still pending tells it once connected).
        if (bound && binder != null) {
            listener.onConnected(binder);
        } else {
            ensureServiceRunning();
        }
    }
    public final void reset() {
        // Listeners are dropped without an onDisconnected call, the static binder is cleared, and
        // the service is then started and bound afresh.
        listeners.clear();
        binder = null;
        unbind();
        ensureServiceRunning();
    }

    public final void ensureServiceRunning() {
        if (!isServiceRunning(CoreService.class.getName())) {
            // Starting may throw, for example when the platform refuses a background start; the
            // error is printed and binding still goes ahead.
            try {
                application.startService(serviceIntent);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        if (!bound) {
            application.registerReceiver(receiver, filter);
            application.bindService(serviceIntent, connection, Context.BIND_AUTO_CREATE);
            // Set before the connection arrives, so repeated calls while a bind is pending neither
            // register the receiver nor bind a second time.
            bound = true;
        }
    }

    final void unbind() {
        // Guarded by bound so the receiver is unregistered only after ensureServiceRunning
        // registered it.
        if (bound) {
            bound = false;
            application.unbindService(connection);
            application.unregisterReceiver(receiver);
        }
    }

    private boolean isServiceRunning(String serviceName) {
        ActivityManager am = (ActivityManager)application.getSystemService(Context.ACTIVITY_SERVICE);
        // Only the first 100 running services are checked; an empty list counts as not running.
        List<ActivityManager.RunningServiceInfo>  services = am.getRunningServices(100);

        if (services.size() <= 0) {
            return false;
        }
        boolean found = false;
        for(int i = 0; i < services.size(); i++)
        {
            if( services.get(i).service.getClassName().equals(serviceName) ) {
                found = true;
                break;
            }
        }
        return found;
    }
}
