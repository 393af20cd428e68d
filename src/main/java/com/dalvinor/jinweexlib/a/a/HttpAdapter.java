/*
 * Implements Weex's HTTP adapter on top of OkHttp. The constructor builds a single OkHttpClient
 * with a 10 MB disk cache under the app cache directory and 10-second connect, read and write
 * timeouts. sendRequest turns each WXRequest into an OkHttp Request, with headers taken from the
 * request's paramMap plus keep-alive, and queues it to run asynchronously. Bodies for POST and
 * other methods are wrapped in ProgressRequestBody. The listener gets onHttpStart before the call
 * is queued, and HttpCallback later reports the outcome to it through onHttpFinish.
 */
package com.dalvinor.jinweexlib.a.a;

import android.content.Context;
import android.text.TextUtils;

import com.dalvinor.jinweexlib.a.a.a.ProgressRequestBody;
import com.dalvinor.jinweexlib.sdk.JINWeexSDKEngine;

import java.io.File;
import java.net.HttpURLConnection;
import java.security.KeyManagementException;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.security.cert.X509Certificate;
import java.util.Set;
import java.util.concurrent.TimeUnit;

import javax.net.ssl.HostnameVerifier;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSession;
import javax.net.ssl.TrustManager;
import javax.net.ssl.X509TrustManager;

import okhttp3.Cache;
import okhttp3.Callback;
import okhttp3.Headers;
import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;

import org.apache.weex.adapter.IWXHttpAdapter;
import org.apache.weex.common.WXRequest;

/**
 * Weex HTTP 适配器
 */
public final class HttpAdapter implements IWXHttpAdapter{

    private static final String METHOD_GET = "GET";

    private static final String METHOD_POST = "POST";

    /**
     * error code when exception occur.
     */
    public static final int ERROR_CODE = -100;

    /**
     * Built once in the constructor and shared by every sendRequest call, so its cache and
     * timeouts apply to all requests from this adapter.
     */
    private OkHttpClient client;

    public HttpAdapter(Context context){
        // If getCacheDir returns null, cache stays null and the client is built with no response
        // cache.
        Cache cache = null;
        File cacheDir = context.getCacheDir();
        if(cacheDir != null){
            File responseCacheDir = new File(cacheDir, "HttpResponseCache");
            // 10 * 1024 * 1024 = 10,485,760 bytes is the most OkHttp will keep in this directory.
            cache = new Cache(responseCacheDir, 10 * 1024 * 1024);
        }

        // When JINWeexSDKEngine.isValidSecureCertificate() is false, the builder comes from
        // getBypassSSLOKHttpClientBuilder instead of a plain one; the cache and timeouts below are
        // applied in either case.
        OkHttpClient.Builder mBuilder = JINWeexSDKEngine.isValidSecureCertificate() ? new OkHttpClient.Builder() : getBypassSSLOKHttpClientBuilder();
        mBuilder.cache(cache)
                .connectTimeout(10, TimeUnit.SECONDS)
                .readTimeout(10, TimeUnit.SECONDS)
                .writeTimeout(10, TimeUnit.SECONDS);

        client = mBuilder.build();
    }

    /**
     * Methods are matched without regard to case, so "get" and "Post" work. A null or empty method
     * is sent as GET, and any other string is passed to OkHttp unchanged, with a body.
     */
    @Override
    public void sendRequest(WXRequest request, OnHttpListener listener) {

        Request okRequest = null;

        // The listener may be null; every callback path checks it.
        if(listener != null){
            listener.onHttpStart();
        }

        // equalsIgnoreCase(null) returns false, so a null method falls past both checks into the
        // isEmpty branch and becomes GET.
        if (METHOD_GET.equalsIgnoreCase(request.method)) {
            Request.Builder requestBuilder = new Request.Builder().headers(buildHeaders(request)).url(request.url);

            requestBuilder.method(METHOD_GET,null);

            okRequest = requestBuilder.build();
        }else if(METHOD_POST.equalsIgnoreCase(request.method)){
            Request.Builder requestBuilder = new Request.Builder().headers(buildHeaders(request)).url(request.url);

            // A null body is replaced by an empty byte array because OkHttp's Request.Builder
            // refuses a POST with no body.
            ProgressRequestBody provider = new ProgressRequestBody(request.body == null ? RequestBody.create(null, new byte[0]) : RequestBody.create(MediaType.parse(request.body),request.body));
            requestBuilder.method(METHOD_POST, provider);

            okRequest = requestBuilder.build();
        } else if(TextUtils.isEmpty(request.method)){
            //set default method to get
            Request.Builder requestBuilder = new Request.Builder().headers(buildHeaders(request)).method(METHOD_GET,null).url(request.url);

            okRequest = requestBuilder.build();
        } else{
            Request.Builder requestBuilder = new Request.Builder().headers(buildHeaders(request)).url(request.url);
            ProgressRequestBody provider = new ProgressRequestBody(request.body == null ? RequestBody.create(null, new byte[0]) : RequestBody.create(MediaType.parse(request.body),request.body));
            requestBuilder.method(request.method, provider);

            okRequest = requestBuilder.build();
        }

        // Each call gets its own HttpCallback tied to this listener. OkHttp runs enqueued calls on
        // its dispatcher threads, so the listener hears the result off the calling thread.
        Callback call = createCallback(listener);
        client.newCall(okRequest).enqueue(call);
    }

    /**
     * 处理请求结果回调
     */
    private Callback createCallback(final OnHttpListener listener) {
        return new HttpCallback(this, listener);
    }

    /**
     * 构建请求头
     */
    private static Headers buildHeaders(WXRequest request) {
        // Uses add rather than set, so repeated names are kept. Connection: keep-alive is appended
        // after the caller's entries, so a paramMap key "Connection" results in two values.
        Headers.Builder headerBuilder = new Headers.Builder();

        if(request.paramMap != null) {
            Set<String> keySet = request.paramMap.keySet();
            for(String key : keySet) {
                headerBuilder.add(key, request.paramMap.get(key));
            }
        }

        headerBuilder.add("Connection", "keep-alive");

        return headerBuilder.build();
    }

    /**
     * HTTP_OK is 200, so the range is 200 to 299 inclusive: 204 passes, while 304 and 404 fail.
     * HttpCallback uses this to decide whether to read the body.
     */
    static boolean isSuccessCode(int code) {
        return code >= HttpURLConnection.HTTP_OK
                && code <= 299;
    }

    /**
     * 构建不校验证书和主机名的客户端
     */
    private OkHttpClient.Builder getBypassSSLOKHttpClientBuilder() {

        X509TrustManager x509TrustManager = new X509TrustManager() {
            @Override
            public void checkClientTrusted(X509Certificate[] chain, String authType) {
            }

            @Override
            public void checkServerTrusted(X509Certificate[] chain, String authType) {
            }

            @Override
            public X509Certificate[] getAcceptedIssuers() {
                return new X509Certificate[0];
            }
        };

        SSLContext sslContext = null;
        try {
            sslContext = SSLContext.getInstance("SSL");
            sslContext.init(null, new TrustManager[]{x509TrustManager}, new SecureRandom());
        } catch (NoSuchAlgorithmException e) {
            e.printStackTrace();
        } catch (KeyManagementException e) {
            e.printStackTrace();
        }

        HostnameVerifier hostnameVerifier = new HostnameVerifier() {
            @Override
            public boolean verify(String hostname, SSLSession session) {
                return true;
            }
        };

        return new OkHttpClient.Builder()
                .sslSocketFactory(sslContext.getSocketFactory(), x509TrustManager)
                .hostnameVerifier(hostnameVerifier);
    }


}
