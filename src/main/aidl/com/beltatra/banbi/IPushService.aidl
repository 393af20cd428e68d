package com.beltatra.banbi;

// The push service's remote face: CorePushService implements it, TitleFragment binds to it.
interface IPushService {
    boolean isConnected();
    void setSigned(boolean signed);
    boolean getConnecting();
    void reconnect();
    void setArguments(boolean signed, String ip, int port, long uid, String tokenId, long tokenKey);
}
