/*
 * Passes the authorizer's login-start notice straight to the service's onLoginStarted.
 */
package com.beltatra.service;

import com.beltatra.session.Authorizer;

final class LoginStartHandler implements Authorizer.LoginStartListener {
    private final CoreService cs;

    LoginStartHandler(final CoreService cs) {
        this.cs = cs;
    }

    @Override
    public final void onLoginStart() {
        this.cs.onLoginStarted();
    }
}
