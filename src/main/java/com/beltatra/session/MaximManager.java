/*
 * Holds a per-user list of mottos, either text with an author or a dated image with an optional
 * link and delay, and chooses which one to show next. fetchMottos pulls the list from the server
 * and replaces the cache, then save writes it to a private file while the show index and last-pick
 * time go to preferences. pickMaxim chooses an entry by date window and rotating index, and may
 * schedule a fetch when the list runs out or is empty. init must run first, because save and load
 * lock on preferences and read files through Context.
 */
package com.beltatra.session;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.support.annotation.NonNull;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONException;
import com.alibaba.fastjson.JSONObject;
import com.beltatra.app.IMClientApplication;
import com.beltatra.core.UserConfig;
import com.beltatra.utils.AppStorage;
import com.beltatra.utils.DateUtil;
import com.beltatra.utils.DebounceTask;
import com.beltatra.utils.HashUtils;
import com.beltatra.utils.ImageDownloader;

import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;

public final class MaximManager {
    private static MaximManager instance = new MaximManager();

    /**
     * Set once by init; later init calls keep the first context.
     */
    public Context Context;

    public SharedPreferences preferences;

    public static MaximManager getInstance() {
        return instance;
    }

    private MaximManager() {}


    private static final String STATE_MAXIMS_FILENAME = "maxims.bin";
    public List<Maxim> maxims = new ArrayList<>();
    /**
     * Position in the list pickMaxim builds, not in maxims; it wraps to 0 once it reaches that
     * list's size.
     */
    public int lastShowIndex = 0;
    public long lastGetMaximDate = 0;

    private static final String MAXIM_STRINGS = "maximStrings";

    private long getLastGetMaximDate() {
        return lastGetMaximDate;
    }

    /**
     * Set by pickMaxim when the list is exhausted or empty, and cleared only after a successful
     * fetch; while set, fetchMottos uses the shorter retry intervals.
     */
    private boolean needFetch = false;

    /**
     * Throttles by time since the last successful request: with needFetch set it waits 60 minutes
     * if entries are cached, or 30 if none, otherwise 6 hours. Math.abs keeps a clock set
     * backwards from blocking requests forever. A lastRequestTime of 0 means no request has
     * succeeded yet, so the first call always goes out.
     */
    public final void fetchMottos() {
        if (lastRequestTime != 0) {
            long delta = Math.abs(System.currentTimeMillis() - lastRequestTime);
            if (needFetch) {
                if (delta < (maxims.size() > 0 ? MIN_REQUEST_INTERVAL_IF_HAVE_IMAGES : MIN_REQUEST_INTERVAL_IF_NO_IMAGES)) {
                    return;
                }
            } else {
                if (delta < MIN_REQUEST_INTERVAL) {
                    return;
                }
            }
        }
        HashMap<String, Object> requestBody = new HashMap<>(2);
        requestBody.put("Identity", ContactManager.getInstance().getCertifiedTeamIdentities());
        ApiHelper.getInstance().addRequest("/api/User/GetMottos", requestBody, true, false, new ApiHelper.ResultCallback() {
            @Override
            public boolean onResult(boolean ok, int statusCode, JSONObject jResult) {
                if (ok) {
                    // Stamped only on success, so failed requests are not throttled and can retry
                    // at once.
                    lastRequestTime = System.currentTimeMillis();
                    try {
                        JSONArray maximObjects = jResult.getJSONArray("Mottos");
                        // An empty Mottos array keeps the cached list rather than wiping it.
                        if (maximObjects.size() > 0) {
                            maxims.clear();
                            for (int i = 0; i < maximObjects.size(); i ++) {
                                JSONObject maximObject = maximObjects.getJSONObject(i);
                                Maxim m = new Maxim();
                                // MottoType 2 marks an image entry, and a Type of 0 makes it
                                // fullscreen; any other MottoType is read as text.
                                if (maximObject.containsKey("MottoType") && maximObject.getInteger("MottoType") == 2) {
                                    m.setImageMode(true);
                                    m.setImageFile(maximObject.getString("File"));
                                    m.setFullscreenMode(maximObject.getIntValue("Type") == 0);
                                    if (maximObject.containsKey("Start")) {
                                        m.setStartDate(DateUtil.parseDateTime(maximObject.getString("Start")));
                                    }
                                    if (maximObject.containsKey("End")) {
                                        m.setEndDate(DateUtil.parseDateTime(maximObject.getString("End")));
                                    }
                                    if (maximObject.containsKey("Url")) {
                                        m.setLink(maximObject.getString("Url"));
                                    }
                                    if (maximObject.containsKey("WaitingTime")) {
                                        m.setDelaySeconds(maximObject.getInteger("WaitingTime"));
                                    }
                                } else {
                                    m.setImageMode(false);
                                    m.setMaxim(maximObject.getString("Content"));
                                    m.setFrom(maximObject.getString("Author"));
                                }
                                maxims.add(m);
                            }
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                    // Saves and prefetches even if parsing threw, so whatever was built is kept.
                    needFetch = false;
                    save();
                    prefetchImage();
                }
                return true;
            }
        });
    }

    /**
     * Looks at the current entry without moving the index, and downloads its image only if it is
     * an image entry whose file is not already stored. Passing false also stops pickMaxim from
     * calling back into this method.
     */
    public final void prefetchImage() {
        Maxim maxim = pickMaxim(false);
        if (maxim == null) {
            return;
        }
        if (!maxim.isImageMode()) {
            return;
        }
        if (AppStorage.getInstance().imageExists(maxim.getImageFile())) {
            return;
        }
        Context.getApplicationContext();
        ImageDownloader.getInstance().displayImage(
                IMClientApplication.getLoginInformation().buildPhotoUrl(maxim.getImageFile()), maxim.getImageFile(), null, true, new ImageDownloader.BitmapCallback() {
            @Override
            public Bitmap fetchBitmap(String fn) {
                return null;
            }

            @Override
            public void onResult(boolean ok, Bitmap bitmap) {
            }
        });
    }

    private Maxim nextMaxim() {
        return pickMaxim(true);
    }

    /**
     * Builds the candidate list, returns the entry at lastShowIndex, and advances the index only
     * when keepShowIndex is true. It saves state on every call and can schedule a fetch 500 ms
     * later. Returns null when nothing fits today.
     */
    public final Maxim pickMaxim(boolean keepShowIndex) {
        // s and e become the start and end of today, to the second; milliseconds keep the current
        // value.
        Date s = new Date();
        Date e = new Date();
        s.setHours(0);
        s.setMinutes(0);
        s.setSeconds(0);
        e.setHours(23);
        e.setMinutes(59);
        e.setSeconds(59);
        List<Maxim> availableMaxims = new ArrayList<>();
        boolean hasExpiredMaxims = false;
        // Dated entries ending before the end of today take precedence over all others
        for (Maxim maxim : maxims) {
            // Only entries with both dates enter this first pass, and entries starting after today
            // are skipped.
            if (maxim.getEndDate() == null || maxim.getStartDate() == null) {
                continue;
            }
            if (maxim.getStartDate().after(e)) {
                continue;
            }
            // An entry ending before the end of today goes to the front, so ended entries come out
            // in reverse list order. Example: A ends yesterday, B ends next week and C ends at
            // 10:00 today. The list grows to [A], then [A,B], then [C,A,B].
            if (maxim.getEndDate() != null && maxim.getEndDate().before(e)) {
                hasExpiredMaxims = true;
                availableMaxims.add(0, maxim);
                continue;
            }
            if (!hasExpiredMaxims) {
                availableMaxims.add(maxim);
            }
        }
        // Once an ended entry exists, entries ending after today are dropped, so [C,A,B] becomes
        // [C,A]. B entered only because it came before the first ended entry.
        if (hasExpiredMaxims) {
            for (int i = availableMaxims.size() - 1; i >= 0; i --) {
                Maxim maxim = availableMaxims.get(i);
                if (maxim.getEndDate() == null || maxim.getEndDate().after(e)) {
                    availableMaxims.remove(i);
                }
            }
        }
        // Fallback: take every entry not starting after today and not ended before today began,
        // undated ones included.
        if (availableMaxims.size() == 0) {
            for (Maxim maxim : maxims) {
                if (maxim.getStartDate() != null && maxim.getStartDate().after(e)) {
                    continue;
                }
                if (maxim.getEndDate() != null && maxim.getEndDate().before(s)) {
                    continue;
                }
                availableMaxims.add(maxim);
            }
        }
        Maxim maxim = null;
        if (availableMaxims.size() > 0) {
            // Running past the end wraps to the first entry and asks for fresh data. For example,
            // with index 3 and two candidates, the entry at 0 is returned.
            if (lastShowIndex >= availableMaxims.size()) {
                lastShowIndex = 0;
                needFetch = true;
            }
            maxim = availableMaxims.get(lastShowIndex);
            if (keepShowIndex) {
                lastShowIndex ++;
            }
        } else {
            needFetch = true;
        }
        if (keepShowIndex) {
            lastGetMaximDate = System.currentTimeMillis();
        }
        save();
        if (keepShowIndex) {
            prefetchImage();
        }
        // needFetch stays set until a fetch succeeds, so each pick schedules one again;
        // fetchMottos' interval check limits the actual requests.
        if (needFetch) {
            (new DebounceTask() {
                @Override
                protected final void onTriggered() {
                    fetchMottos();
                }
            }).schedule(500);
        }
        return maxim;
    }


    /**
     * Same selection as the first half of pickMaxim, but it only returns the candidate list,
     * leaving the index and needFetch untouched.
     */
    @NonNull
    private List<Maxim> getAvailableMaxims() {
        Date s = new Date();
        Date e = new Date();
        s.setHours(0);
        s.setMinutes(0);
        s.setSeconds(0);
        e.setHours(23);
        e.setMinutes(59);
        e.setSeconds(59);
        List<Maxim> availableMaxims = new ArrayList<>();
        boolean hasExpiredMaxims = false;
        for (Maxim maxim : maxims) {
            if (maxim.getEndDate() == null || maxim.getStartDate() == null) {
                continue;
            }
            if (maxim.getStartDate().after(e)) {
                continue;
            }
            if (maxim.getEndDate() != null && maxim.getEndDate().before(e)) {
                hasExpiredMaxims = true;
                availableMaxims.add(0, maxim);
                continue;
            }
            if (!hasExpiredMaxims) {
                availableMaxims.add(maxim);
            }
        }
        if (hasExpiredMaxims) {
            for (int i = availableMaxims.size() - 1; i >= 0; i --) {
                Maxim maxim = availableMaxims.get(i);
                if (maxim.getEndDate() == null || maxim.getEndDate().after(e)) {
                    availableMaxims.remove(i);
                }
            }
        }
        if (availableMaxims.size() == 0) {
            for (Maxim maxim : maxims) {
                if (maxim.getStartDate() != null && maxim.getStartDate().after(e)) {
                    continue;
                }
                if (maxim.getEndDate() != null && maxim.getEndDate().before(s)) {
                    continue;
                }
                availableMaxims.add(maxim);
            }
        }
        return availableMaxims;
    }


    /**
     * Opens the preferences that hold the show index and last-pick time.
     */
    public void init(Context context) {
        if (Context != null) {
            return;
        }
        Context = context;
        preferences = Context.getSharedPreferences(MAXIM_STRINGS, android.content.Context.MODE_PRIVATE);
    }

    /**
     * Hashing the user prefix with the name gives each user a separate cache file.
     */
    public final String getStorageKey(String fn) {
        return HashUtils.md5(UserConfig.getUserPrefix(Context) + "_" + fn);
    }

    /**
     * Restores index and timestamp from preferences, then replaces maxims with the deserialized
     * list. Any read or cast failure is printed and leaves the current list in place.
     */
    private void load() {
        synchronized (this.preferences) {
            this.lastShowIndex = this.preferences.getInt("lastShowIndex", 0);
            this.lastGetMaximDate = this.preferences.getLong("lastGetMaximDate", 0);
            try {
                FileInputStream fir = Context.openFileInput(getStorageKey(MaximManager.STATE_MAXIMS_FILENAME));
                try {
                    ObjectInputStream ois = new ObjectInputStream(fir);
                    this.maxims = (List<Maxim>) ois.readObject();
                } finally {
                    fir.close();
                }
            } catch (Exception ex) {
                ex.printStackTrace();
            }
        }
    }

    /**
     * Locks on preferences so concurrent saves do not interleave. The list is written through Java
     * serialization, so Maxim must be Serializable. A file error is printed, and the preference
     * values are still committed after it.
     */
    public final void save() {
        synchronized (this.preferences) {
            SharedPreferences.Editor editor = preferences.edit();
            editor.putInt("lastShowIndex", lastShowIndex);
            editor.putLong("lastGetMaximDate", lastGetMaximDate);
            try {
                FileOutputStream fos = Context.openFileOutput(getStorageKey(STATE_MAXIMS_FILENAME), android.content.Context.MODE_PRIVATE);
                ObjectOutputStream oos = new ObjectOutputStream(fos);
                oos.writeObject(maxims);
                fos.flush();
                fos.close();
            } catch (Exception ex) {
                ex.printStackTrace();
            }
            editor.commit();
        }
    }

    /**
     * Empties the list and saves it, so the file on disk is emptied too.
     */
    private void clear() {
        maxims.clear();
        save();
    }

    private long lastRequestTime = 0;
    /**
     * 30 minutes, or 1,800,000 ms.
     */
    private static final long MIN_REQUEST_INTERVAL_IF_NO_IMAGES = 30 * 60 * 1000;
    /**
     * 60 minutes, or 3,600,000 ms.
     */
    private static final long MIN_REQUEST_INTERVAL_IF_HAVE_IMAGES = 60 * 60 * 1000;
    /**
     * 6 hours, or 21,600,000 ms, used when no refresh was requested.
     */
    private static final long MIN_REQUEST_INTERVAL = 6 * 3600 * 1000;
}
