package com.dalvinor.momentslibrary.moments.store;

import com.dalvinor.momentslibrary.moments.model.PraiseInfo;

import java.util.List;

/**
 * Callback types of the praise store. PraiseManager implements this interface so it can name them
 * unqualified.
 */
public interface PraiseApi {
    interface PraiseCallback {
        void onResult(boolean success);
    }

    interface UnsyncedPraisesCallback {
        void onLoaded(List<PraiseInfo> praises);
    }
}
