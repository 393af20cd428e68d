// Stand-in for the Weex engine's WebSocket adapter factory type. The stand-in engine runs no
// script and so opens no script WebSocket; the factory is only kept in the InitConfig.
package org.apache.weex.appfram.websocket;

public interface IWebSocketAdapterFactory {
}
