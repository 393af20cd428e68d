package com.dalvinor.momentslibrary.moments.store;

/**
 * Why a moments operation failed: the request never got an answer (NETWORK_ERROR), the server
 * refused it (SERVER_ERROR), or the local store failed (UNKNOWN_ERROR).
 */
public enum ErrorCode {
    UNKNOWN_ERROR, NETWORK_ERROR, SERVER_ERROR
}
