/*
 * Reacts to the authorizer's result. On success it copies the connection's account, password,
 * server and token into the service and API helper, and derives the cipher keys from the token
 * key. It then queues the login-info request and moves buffered requests and uploads into the live
 * queues before reporting the service authorized. Any other result clears the connecting flag and
 * is routed to re-auth failure, existing-session or login-failure handling.
 */
package com.beltatra.service;

import com.beltatra.session.ApiHelper;
import com.beltatra.session.Authorizer;
import com.beltatra.session.GetLoginInfoRequest;
import com.beltatra.session.LoginInformation;
import com.beltatra.util.CryptoKeys;
import com.beltatra.utils.DebugLog;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.ArrayList;
import java.util.Iterator;

final class AuthStateHandler implements Authorizer.AuthStateListener {
    private final CoreService cs;

    AuthStateHandler(final CoreService cs) {
        this.cs = cs;
    }

    @Override
    public final void onAuthStateChanged(final Authorizer.AuthResult authResult) {
        if (authResult == Authorizer.AuthResult.VALID_SUCCESS) {
            this.cs.loginName = this.cs.connectionManager.accountId;
            this.cs.password = this.cs.connectionManager.password;
            final ApiHelper chatManager = this.cs.chatManager;
            // The server address goes through the authorizer's address mapping before the API
            // helper uses it.
            chatManager.serverUrl = Authorizer.getInstance().applyAddressMapping(this.cs.connectionManager.serverUrl);
            chatManager.tokenId = this.cs.connectionManager.tokenId;
            final long tokenKey = chatManager.tokenKey = this.cs.connectionManager.tokenKey;
            // A new token starts its call count from zero.
            chatManager.callNumber = 0L;
            // Send and receive keys are both taken from the little-endian bytes of the token key
            final ByteBuffer allocate = ByteBuffer.allocate(8);
            allocate.order(ByteOrder.LITTLE_ENDIAN);
            allocate.putLong(tokenKey);
            final byte[] array = allocate.array();
            chatManager.cipher = new CryptoKeys();
            for (int i = 0; i < array.length; ++i) {
                // Masking with 0xFF turns the signed byte into 0..255, so a byte of -1 becomes
                // 255. For a token key of 0x0102, both keys begin 2, 1, followed by six zeros.
                final short sendKey = (short)(array[i] & 0xFF);
                chatManager.cipher.mSendKey[i] = sendKey;
                final short recvKey = (short)(array[i] & 0xFF);
                chatManager.cipher.mRecvKey[i] = recvKey;
            }
            this.cs.sessionManager.setUserId(this.cs.connectionManager.userId);
            final LoginInformation loginInformation = this.cs.sessionManager;
            // Requests login info for the session whose user id was set just above.
            ApiHelper.getInstance().addRequest("/api/user/GetLoginInfo", null, true, false, new GetLoginInfoRequest(loginInformation));
            final ApiHelper chatManager2 = this.cs.chatManager;
            DebugLog.d();
            int x;
            // x records the pending queue's size before the merge. Buffered requests are appended
            // in order and the buffer is emptied, all under the pending queue's lock.
            synchronized (chatManager2.pendingRequests) {
                x = chatManager2.pendingRequests.size();
                final Iterator iterator = chatManager2.bufferedRequests.iterator();
                while (iterator.hasNext()) {
                    ((ArrayList) chatManager2.pendingRequests).add(iterator.next());
                }
                chatManager2.bufferedRequests.clear();
            }
            // Processing is started only when the queue was empty before the merge; a non-empty
            // queue is left as it was.
            if (x == 0) {
                chatManager2.processNextRequest();
            }
            synchronized (chatManager2.pendingUploads) {
                x = chatManager2.pendingUploads.size();
                final Iterator iterator2 = chatManager2.bufferedUploads.iterator();
                while (iterator2.hasNext()) {
                    ((ArrayList) chatManager2.pendingUploads).add(iterator2.next());
                }
                chatManager2.bufferedUploads.clear();
            }
            if (x == 0) {
                chatManager2.processNextUpload();
            }
            this.cs.onAuthorized();
        }
        else if (this.cs.signed && authResult == Authorizer.AuthResult.VALID_FAIL) {
            this.cs.connecting = false;
            this.cs.onReauthFailed();
        }
        else if (authResult == Authorizer.AuthResult.SESSION_ALREADY_EXISTS) {
            this.cs.connecting = false;
            this.cs.onSessionExists();
        }
        else {
            this.cs.connecting = false;
            // No HTTP status or body exists here, so -1 and an empty string are passed.
            this.cs.onLoginFailed(authResult, -1, "");
        }
    }
}
