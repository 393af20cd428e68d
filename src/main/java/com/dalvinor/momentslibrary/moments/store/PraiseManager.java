package com.dalvinor.momentslibrary.moments.store;

import android.content.Context;

import com.alibaba.fastjson.JSONObject;
import com.dalvinor.momentslibrary.moments.model.Moment;
import com.dalvinor.momentslibrary.moments.model.PraiseInfo;

import java.util.HashMap;

public final class PraiseManager implements PraiseApi {
    private static PraiseManager instance;
    private PraiseDatabaseHelper cache;
    public Context context;
    public String accountId = null;
    private Object cacheLock = new Object();

    public static PraiseManager getInstance() {
        if (instance == null) {
            instance = new PraiseManager();
        }
        return instance;
    }

    /**
     * Replaces the helper whenever accountId has changed since it was built. This makes each
     * account read and write its own database file.
     */
    public final PraiseDatabaseHelper getCache() {
        synchronized (this.cacheLock) {
            if (this.cache == null || !this.cache.accountId.equals(this.accountId)) {
                if (this.cache != null) {
                    this.cache.close();
                }
                this.cache = new PraiseDatabaseHelper(this.context, this.accountId);
            }
        }
        return this.cache;
    }

    private void setContext(Context context) {
        this.context = context;
    }

    private String getAccountId() {
        return this.accountId;
    }

    private void setAccountId(String accountId) {
        this.accountId = accountId;
    }

    private void fetchPraiseUsers(Moment moment, PraiseApi.PraiseCallback callback) {
        HashMap<String, Object> params = new HashMap<>(2);
        params.put("news_id", moment.newsId);
        // Requests at most 50 praising users for the moment.
        params.put("count", 50);
        ApiHelper.getInstance().request(false, "/news/get_praise_users", params, new PraiseUsersCallback(this, callback, moment));
    }

    private void updateLocalPraise(final String momentUUID, long momentID, final PraiseInfo praiseInfo) {
        // syncEnabled is false, so the saved row ends with syncState 0 and is not queued for
        // upload.
        getCache().savePraise(momentUUID, momentID, praiseInfo, false, false, null);
    }

    /**
     * Saves locally first with syncState 1. If the request below fails or never runs,
     * PraiseSyncTask can still pick the row up later.
     */
    public final void praise(String momentUUID, long momentID, final PraiseInfo praiseInfo) {
        getCache().savePraise(momentUUID, momentID, praiseInfo, true, false, null);
        // A non-positive id means the moment has no server id yet, so the praise stays local and
        // pending.
        if (momentID <= 0) {
            return;
        }
        final String momentUUID2 = momentUUID;
        final long momentID2 = momentID;
        final PraiseInfo praiseInfo2 = praiseInfo;
        HashMap<String, Object> params = new HashMap<>(2);
        params.put("news_id", Long.valueOf(momentID));
        // A null praiseInfo sends 0 here, although savePraise stores nothing for a null
        // praiseInfo.
        params.put("praise", Integer.valueOf(praiseInfo != null && praiseInfo.liked ? 1 : 0));
        ApiHelper.getInstance().request(true, "/news/praise", params, new ApiHelper.UploadCallback() {
            @Override // com.dalvinor.momentslibrary.moments.store.ApiHelper.UploadCallback
            public final void onResult(JSONObject response, boolean success) {
                if (success) {
                    // Rewrites the row with synced true, which sets syncState to 0 and removes it
                    // from the pending set.
                    PraiseManager.this.getCache().savePraise(momentUUID2, momentID2, praiseInfo2, true, true, null);
                }
            }

            @Override // com.dalvinor.momentslibrary.moments.store.ApiHelper.UploadCallback
            public final void onFinish(boolean success) {
            }
        });
    }

    private void loadPraiseInto(Moment moment) {
        moment.praise = getCache().findPraise(moment.uniqueId);
    }

    private void syncPraises() {
        PraiseDatabaseHelper cache = getCache();
        PraiseSyncCallback praiseSyncCallback = new PraiseSyncCallback(this);
        new PraiseSyncTask(cache, praiseSyncCallback).execute(new Object[0]);
    }
}
