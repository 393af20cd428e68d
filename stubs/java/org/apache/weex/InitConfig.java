// Stand-in for the Weex engine's InitConfig: carries the adapters given to WXSDKEngine.initialize.
// The HTTP and WebSocket adapters are kept but never called, since the stand-in runs no script.
package org.apache.weex;

import org.apache.weex.adapter.IWXHttpAdapter;
import org.apache.weex.adapter.IWXImgLoaderAdapter;
import org.apache.weex.adapter.URIAdapter;
import org.apache.weex.appfram.websocket.IWebSocketAdapterFactory;

/**
 * Weex's InitConfig also has getters for the HTTP adapter and the WebSocket adapter factory; this
 * stub stores both and gives no way to read them back.
 */
public class InitConfig {
    private final IWXImgLoaderAdapter imgAdapter;
    private final URIAdapter uriAdapter;
    private final IWebSocketAdapterFactory webSocketAdapterFactory;
    private final IWXHttpAdapter httpAdapter;

    private InitConfig(Builder builder) {
        imgAdapter = builder.imgAdapter;
        uriAdapter = builder.uriAdapter;
        webSocketAdapterFactory = builder.webSocketAdapterFactory;
        httpAdapter = builder.httpAdapter;
    }

    public IWXImgLoaderAdapter getImgAdapter() {
        return imgAdapter;
    }

    public URIAdapter getURIAdapter() {
        return uriAdapter;
    }

    public static class Builder {
        private IWXImgLoaderAdapter imgAdapter;
        private URIAdapter uriAdapter;
        private IWebSocketAdapterFactory webSocketAdapterFactory;
        private IWXHttpAdapter httpAdapter;

        public Builder setImgAdapter(IWXImgLoaderAdapter adapter) {
            imgAdapter = adapter;
            return this;
        }

        public Builder setURIAdapter(URIAdapter adapter) {
            uriAdapter = adapter;
            return this;
        }

        public Builder setWebSocketAdapterFactory(IWebSocketAdapterFactory factory) {
            webSocketAdapterFactory = factory;
            return this;
        }

        public Builder setHttpAdapter(IWXHttpAdapter adapter) {
            httpAdapter = adapter;
            return this;
        }

        public InitConfig build() {
            return new InitConfig(this);
        }
    }
}
