/*
 * Decides, after an API call fails, whether the call should be retried, and logs the failure and
 * clears the service's connecting flag first. An unsigned service reports a login failure. A
 * signed one treats 401, 422 or a 200 with no body as a rejected session, and retries only if
 * reconnecting succeeds.
 */
package com.beltatra.service;

import android.content.Intent;

import com.beltatra.model.BroadcastActions;
import com.beltatra.session.ApiHelper;
import com.beltatra.session.Authorizer;
import com.beltatra.utils.DebugLog;

final class ApiErrorCallback implements ApiHelper.ErrorCallback {
    private final CoreService cs;

    ApiErrorCallback(final CoreService cs) {
        this.cs = cs;
    }

    @Override
    public final boolean shouldRetry(final String api, final int status, final String response) {
        DebugLog.event(this.cs.getApplicationContext(), "onCallAPIFail", api + " " + status + "  " + response);
        this.cs.connecting = false;
        boolean onAuthStateChanged = false;
        if (!this.cs.signed) {
            this.cs.onLoginFailed(Authorizer.AuthResult.VALID_SUCCESS, status, response);
        }
        else if (status != 422 && status != 401 && (status != 200 || response != null)) {
            onAuthStateChanged = false;
        }
        else {
            // The session is no longer accepted by the server
            final Intent intent = new Intent(BroadcastActions.httpClientUnauthorized());
            this.cs.getApplicationContext().sendBroadcast(intent);
            onAuthStateChanged = this.cs.tryReconnect();
        }
        return onAuthStateChanged;
    }
}
