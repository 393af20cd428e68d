package com.beltatra.service;

/**
 * A screen part that follows the bound CoreService: it gets the binder on connect and loses it on
 * disconnect.
 */
public interface ServiceListener {
    void onServiceConnected2(CoreService.CoreBinder coreService);

    void onServiceDisconnected2();
}
