// Stand-in for the Baidu location client (not served by any registry): it has no location source;
// while started it reports the fixed fix that the manifest's STAND_IN_LOCATION ("lat,lng") gives,
// on the main thread, at once and then every scan span (once when the span is under a second).
// Without that setting no fix comes.
package com.baidu.location;

import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;

import java.util.ArrayList;
import java.util.List;

public class LocationClient {

    private final Context context;
    private final List<BDLocationListener> listeners = new ArrayList<>();
    private final Handler handler = new Handler(Looper.getMainLooper());
    private final Runnable report = new Runnable() {
        @Override
        public void run() {
            BDLocation fix = fixedFix();
            if (!started || fix == null) return;
            for (BDLocationListener listener : new ArrayList<>(listeners)) {
                listener.onReceiveLocation(fix);
            }
            if (started && option != null && option.scanSpan >= 1000) handler.postDelayed(this, option.scanSpan);
        }
    };
    private LocationClientOption option;
    private boolean started;

    public LocationClient(Context context) {
        this.context = context;
    }

    public void registerLocationListener(BDLocationListener listener) {
        listeners.add(listener);
    }

    public void setLocOption(LocationClientOption option) {
        this.option = option;
    }

    public void start() {
        started = true;
        handler.removeCallbacks(report);
        handler.post(report);
    }

    public void stop() {
        started = false;
        handler.removeCallbacks(report);
    }

    public String getVersion() {
        return "stand-in";
    }

    private BDLocation fixedFix() {
        try {
            Bundle meta = context.getPackageManager().getApplicationInfo(context.getPackageName(), PackageManager.GET_META_DATA).metaData;
            String[] parts = meta == null || meta.getString("STAND_IN_LOCATION") == null ? new String[0] : meta.getString("STAND_IN_LOCATION").split(",");
            return parts.length == 2 ? new BDLocation(Double.parseDouble(parts[0].trim()), Double.parseDouble(parts[1].trim())) : null;
        } catch (PackageManager.NameNotFoundException | NumberFormatException e) {
            return null;
        }
    }
}
