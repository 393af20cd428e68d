package com.dalvinor.momentslibrary.moments.store;

import com.dalvinor.momentslibrary.moments.model.Moment;
import com.dalvinor.momentslibrary.moments.model.PraiseInfo;

import java.util.List;

/**
 * Sends the praises PraiseSyncTask found still pending again through PraiseManager.praise. A row
 * keeps its moment's uuid in praiseId and the moment id in praiseCount (PraiseDatabaseHelper.readPraise).
 */
public final class PraiseSyncCallback implements PraiseApi.UnsyncedPraisesCallback {
    final PraiseManager manager;

    public PraiseSyncCallback(PraiseManager manager) {
        this.manager = manager;
    }

    @Override
    public final void onLoaded(List<PraiseInfo> praises) {
        for (PraiseInfo praise : praises) {
            long momentId = praise.praiseCount;
            // A praise given before its moment reached the server takes the id the moment has now.
            if (momentId <= 0) {
                Moment moment = MomentsManager.getInstance().getMoment(null, praise.praiseId);
                momentId = moment == null ? 0 : moment.newsId;
            }
            this.manager.praise(praise.praiseId, momentId, praise);
        }
    }
}
