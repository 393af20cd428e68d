package com.dalvinor.jinweexlib.adapter;

import org.apache.weex.appfram.websocket.IWebSocketAdapterFactory;

/**
 * The WebSocket adapter factory handed to the engine at initialize.
 */
public class WebSocketAdapterFactory implements IWebSocketAdapterFactory {
}
