/*
 * Runs the app's calls to a remote service as two queues on one shared state. API requests go out
 * one at a time as POST bodies, encrypted when a token is set, and their replies are decrypted,
 * unpacked and parsed into JSON for each caller's callback. File uploads first ask the server for
 * a target address, then send one or two files to it in turn. For both queues, only the head item
 * is worked on; success or final failure removes the head and starts the next, and transient
 * failures are retried later through a Handler. The token, the key pair inside the cipher and the
 * call counter are shared by every request, and save and load persist them between runs.
 */
package com.beltatra.session;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.SystemClock;
import android.util.Base64;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONException;
import com.alibaba.fastjson.JSONObject;
import com.beltatra.app.IMClientApplication;
import com.beltatra.model.AppConfig;
import com.beltatra.model.BroadcastActions;
import com.beltatra.util.CryptoKeys;
import com.beltatra.util.DigestUtil;
import com.beltatra.util.IoUtils;
import com.beltatra.util.LenientSSLSocketFactory;
import com.beltatra.utils.DebugLog;
import com.beltatra.utils.FileUtils;
import com.beltatra.utils.HashUtils;
import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.AsyncHttpResponseHandler;

import java.io.ByteArrayInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.SocketTimeoutException;
import java.net.URL;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.security.KeyStore;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import org.apache.http.Header;
import org.apache.http.HttpStatus;
import org.apache.http.entity.ByteArrayEntity;
import org.apache.http.params.HttpProtocolParams;

/**
 * API辅助类
 */
public final class ApiHelper implements StateStore {

    /**
     * Tag passed to DebugLog.error when a request fails or throws.
     */
    private static final String TAG = "APIHelper";

    /**
     * Preference keys for the four values that save writes and load reads back. If one is renamed,
     * load falls back to its default ("" or 0) for state saved under the old key.
     */
    private static final String STATE_TOKEN_ID = "APIHelper_TokenID";
    private static final String STATE_TOKEN_KEY = "APIHelper_TokenKey";
    private static final String STATE_CALL_NUMBER = "APIHelper_CallNumber";
    private static final String STATE_SERVER_URL = "APIHelper_ServerURL";
    /**
     * File in the app's private storage that holds the serialized cipher. save writes it, load
     * reads it, and isReady deletes it.
     */
    private static final String STATE_OBJECTS_FILENAME = "apiObjects.bin";

    /**
     * Bundle key for the requestId carried by a HANDLE_MESSAGE_CALL_NEXT_API message. The handler
     * uses it to remove the head only if the head is still that same request.
     */
    private static final String HANDLE_MESSAGE_DATA_API_ID = "API_ID";
    /**
     * Message codes for messageHandler. 1 removes a finished request and sends the next. 2 starts
     * the file transfer thread. 3 moves the current upload on to its next part or finishes it. 4
     * reports a failed transfer.
     */
    private static final int HANDLE_MESSAGE_CALL_NEXT_API = 1;
    private static final int HANDLE_MESSAGE_UPLOAD_CLOUD_FILE = 2;
    private static final int HANDLE_MESSAGE_CHECK_UPLOAD_MISSION = 3;
    private static final int HANDLE_MESSAGE_CHECK_UPLOAD_FAIL = 4;

    /**
     * Built eagerly when the class loads. The constructor is private, so getInstance and the
     * static methods use this one object.
     */
    private static ApiHelper instance = new ApiHelper();

    /**
     * Needed before any request or upload runs, because createClient, openFileOutput and
     * sendBroadcast all dereference it.
     */
    public Context context;
    /**
     * Consulted when a request or upload fails. When shouldRetry returns true, the failure handler
     * returns early. The item stays at the queue head with no callback and no scheduled resend, so
     * the queue only moves again when something calls processNextRequest or processNextUpload.
     */
    public ErrorCallback errorCallback;
    
    /**
     * Sent both as the TokenID header and as the first body field. When it is null or empty, the
     * body goes out unencrypted.
     */
    public String tokenId; // user token
    /**
     * Also part of the signed string in requestUploadUrl. load restores it directly, without
     * rebuilding the cipher from it.
     */
    public long tokenKey; // seeds the send/receive keys
    /**
     * Increased before every send, retries included, and sent as the NO header. setTokenKey resets
     * it to 0.
     */
    public long callNumber; // call number
    /**
     * Request names and "/OSS/GetUploadUrl" are appended to it with no separator added, so the
     * name must supply any slash it needs.
     */
    public String serverUrl; // service url
    /**
     * The head entry is the request currently in flight and stays in the list until its reply is
     * handled. This list's monitor also guards bufferedRequests.
     */
    public final ArrayList<ApiRequest> pendingRequests = new ArrayList<ApiRequest>();
    /**
     * Holds requests parked by moveQueuesToBuffers. Nothing in it is sent until
     * moveBufferedRequests appends it back to pendingRequests.
     */
    public final ArrayList<ApiRequest> bufferedRequests = new ArrayList<ApiRequest>();

    /**
     * The key arrays are copied before each encrypted send and put back on every failure path. A
     * failed exchange therefore leaves the keys as they were before it.
     */
    public CryptoKeys cipher = new CryptoKeys(); // 通信加密解密秘钥

    /**
     * Created lazily in sendRequest and reused for every API request. Headers added to it stay set
     * for later calls on the same client.
     */
    AsyncHttpClient mainClient;
    
    /**
     * Builds the socket factory over an empty, freshly loaded default-type key store with the
     * browser-compatible hostname verifier. If any step throws, it returns null, and createClient
     * then keeps the client's default factory.
     */
    public static LenientSSLSocketFactory createSslFactory() {
        LenientSSLSocketFactory sslFactory = null;
        try {
            KeyStore trustStore = KeyStore.getInstance(KeyStore.getDefaultType());
            trustStore.load(null, null);
            sslFactory = new LenientSSLSocketFactory(trustStore);
            sslFactory.setHostnameVerifier(LenientSSLSocketFactory.BROWSER_COMPATIBLE_HOSTNAME_VERIFIER);
        } catch (Exception e1) {
            e1.printStackTrace();
        }
        return sslFactory;
    }
    
    /**
     * Returns a new client with user agent "android" on every call. Only when AppConfig reports
     * the certificate as not valid does it install the factory from createSslFactory (when one
     * could be built) and turn off Expect: 100-continue.
     */
    public static AsyncHttpClient createClient(Context context)
    {
        AsyncHttpClient client = new AsyncHttpClient();
        client.setUserAgent("android");
        if(!AppConfig.isValidSecureCertificate(context.getApplicationContext())){
            LenientSSLSocketFactory sslFactory = createSslFactory();
            if(sslFactory != null){
                client.setSSLSocketFactory(sslFactory);
            }
            HttpProtocolParams.setUseExpectContinue(client.getHttpClient().getParams(), false);
        }
        return client;
    }

    /**
     * Private, so the static instance field holds the only object.
     */
    private ApiHelper() {
        
    }

    /**
     * Reverse geocoding of "lat,lng" (BaiduMapActivity) through the map web service whose address
     * is the setting GEOCODE_URL, with "{location}" replaced; its JSON answer goes to the callback.
     * An empty address means no such service, and the callback hears a failure.
     */
    public static void geocode(String location, final ResultCallback callback) {
        String url = AppConfig.getGeocodeUrl(instance.context);
        if (url.length() == 0) {
            callback.onResult(false, 0, null);
            return;
        }
        // Uri.encode percent-encodes the comma in "lat,lng" before it replaces the placeholder.
        // Each geocode call builds its own client rather than reusing mainClient.
        createClient(instance.context).get(url.replace("{location}", Uri.encode(location)), new AsyncHttpResponseHandler() {
            @Override
            public void onSuccess(int statusCode, Header[] headers, byte[] responseBody) {
                JSONObject result = null;
                try {
                    // The body is decoded with the platform default charset. On a JSONException,
                    // result stays null, so the callback gets success false but still receives the
                    // real status code.
                    result = JSON.parseObject(new String(responseBody));
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                callback.onResult(result != null, statusCode, result);
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, byte[] responseBody, Throwable error) {
                // The callback hears the library's status code here, which is 0 when no HTTP
                // response was received.
                callback.onResult(false, statusCode, null);
            }
        });
    }
    
    public static ApiHelper getInstance() {
        return instance;
    }
    
    /**
     * allowRetryExceptionClass is static in AsyncHttpClient, so registering SocketTimeoutException
     * affects retry decisions for every client in the process, not just this object's.
     */
    private void setContext(Context context) {
        this.context = context;
        AsyncHttpClient.allowRetryExceptionClass(SocketTimeoutException.class);
    }
    
    private ErrorCallback getErrorCallback() {
        return errorCallback;
    }
    
    private void setErrorCallback(ErrorCallback errorCallback) {
        this.errorCallback = errorCallback;
    }
    
    private String getTokenId() {
        return tokenId;
    }
    
    private void setTokenId(String tokenId) {
        this.tokenId = tokenId;
    }
    
    private long getTokenKey() {
        return tokenKey;
    }
    
    /**
     * Resets callNumber to 0 and replaces the cipher with a fresh CryptoKeys. It then copies the
     * key's 8 little-endian bytes into the first 8 slots of both the send and receive keys. For
     * example, tokenKey 0x01FF puts 255, 1, 0, 0, 0, 0, 0, 0 into both arrays; the & 0xff turns a
     * byte of -1 into 255 rather than -1.
     */
    private void setTokenKey(long tokenKey) {
        this.tokenKey = tokenKey;
        this.callNumber = 0;
        ByteBuffer byteBuffer = ByteBuffer.allocate(8);
        byteBuffer.order(ByteOrder.LITTLE_ENDIAN);
        byteBuffer.putLong(tokenKey);
        byte[] bytes = byteBuffer.array();
        cipher = new CryptoKeys();
        for (int i = 0; i < bytes.length; i++) {
            this.cipher.mSendKey[i] = (short) (bytes[i] & 0xff);
            this.cipher.mRecvKey[i] = (short) (bytes[i] & 0xff);
        }
        
    }
    
    private String getServerUrl() {
        return serverUrl;
    }
    
    /**
     * Stores the address already passed through Authorizer's mapping. sendRequest applies the
     * mapping again to this stored value on every send.
     */
    private void setServerUrl(String serverUrl) {
        this.serverUrl = Authorizer.getInstance().applyAddressMapping(serverUrl);
    }
    
    /**
     * 继续上传，发送信息
     */
    private void moveBufferedRequests()
    {
        DebugLog.d();
        int count = 0;
        synchronized (pendingRequests) {
            count = pendingRequests.size();
            for (ApiRequest request : bufferedRequests)
            {
                pendingRequests.add(request);
            }
            bufferedRequests.clear();
        }
        if (count == 0)
        {
            processNextRequest();
        }
        synchronized (pendingUploads) {
            count = pendingUploads.size();
            for (UploadTask task : bufferedUploads)
            {
                pendingUploads.add(task);
            }
            bufferedUploads.clear();
        }
        if (count == 0)
        {
            processNextUpload();
        }
    }
    
    /**
     * The in-flight head is moved to the buffer along with the rest. Its HTTP call is not
     * cancelled here, and moveBufferedRequests later sends it again from the start.
     */
    public final void moveQueuesToBuffers()
    {
        DebugLog.d();
        synchronized (pendingRequests) {
            for (ApiRequest request : pendingRequests)
            {
                bufferedRequests.add(request);
            }
            pendingRequests.clear();
        }
        synchronized (pendingUploads) {
            for (UploadTask task : pendingUploads)
            {
                bufferedUploads.add(task);
            }
           pendingUploads.clear();
        }
    }

    /**
     * Empties the pending and buffered lists of both kinds and cancels calls on mainClient and
     * uploadClient. Callbacks of dropped requests and uploads are not invoked.
     */
    public final void cancelAllRequests()
    {
        synchronized (pendingRequests) {
            bufferedRequests.clear();
            pendingRequests.clear();
        }
        if (mainClient != null)
        {
            mainClient.cancelAllRequests(true);
        }
        synchronized (pendingUploads) {
            bufferedUploads.clear();
            pendingUploads.clear();
        }
        if (uploadClient != null)
        {
            uploadClient.cancelAllRequests(true);
        }
    }
    
    /**
     * 加入HTTP请求
     * @param name http路径
     * @param params 参数表
     * @param checkDuplicate  是否验证
     * @param notifyOnDone 是否通知完成
     * @param callback 请求回调函数
     * @return 是否加入队列
     */
    public final boolean addRequest(String name, HashMap<String, Object> params, boolean checkDuplicate, boolean notifyOnDone, ResultCallback callback) {
        // Never inserts at the front; every request goes to the back of the queue.
        return addRequestWithOptions(name, params, checkDuplicate, notifyOnDone, false, callback);
    }
    
    /**
     * With checkDuplicate set, a queued request with the same name counts as a duplicate in two
     * cases: both params maps are null, or both have the same size and every key maps to an equal
     * non-null value. The flag is set again for each queued entry. The scan stops early only when
     * one side's params is null or the sizes differ. A duplicate is rejected with false.
     */
    public final boolean addRequestWithOptions(String name, HashMap<String, Object> params, boolean checkDuplicate, boolean notifyOnDone, boolean addToFront, ResultCallback callback) {
        if (checkDuplicate) {
            boolean duplicate = false;
            synchronized (pendingRequests) {
                for (ApiRequest request : pendingRequests)
                {
                    if (request.name.equals(name))
                    {
                        if (params != null || request.params != null)
                        {
                            if (params != null && request.params != null && params.size() == request.params.size())
                            {
                                boolean different = false;
                                for(Map.Entry<String, Object> entry : params.entrySet()) {
                                    Object key = entry.getKey();
                                    Object val = entry.getValue();
                                    if (!request.params.containsKey(key) || request.params.get(key) == null ||!request.params.get(key).equals(val)) {
                                        different = true;
                                        break;
                                    }
                                }
                                duplicate = !different;
                            }
                            else
                            {
                                duplicate = false;
                                break;
                            }
                        }
                        else
                        {
                            duplicate = true;
                        }
                    }
                    else
                    {
                        duplicate = false;
                    }
                }
            }
            if (duplicate)
            {
                return false;
            }
        }
        
        ApiRequest req = new ApiRequest();
        req.name = name;
        req.params = params;
        req.callback = callback;
        req.notifyOnDone = notifyOnDone;
        synchronized (pendingRequests) {
            // Inserting at index 1 keeps the in-flight head first, so the new request is sent
            // right after it. For example, [A, B] plus front C gives [A, C, B]. With zero or one
            // entry, appending puts it in that same slot anyway.
            if (addToFront && pendingRequests.size() > 1)
            {
                pendingRequests.add(1, req);
            }
            else
            {
                pendingRequests.add(req);
            }
            // A size of exactly 1 means the list was empty before this add, so nothing is in
            // flight and sending starts now. This runs while holding the list's lock.
            if (pendingRequests.size() == 1)
            {
                processNextRequest();
            }
        }
        return true;
    }
    
    /**
     * Sends the head without removing it. The head is removed only after its reply, its final
     * failure or a send exception is handled, and that is what lets the next request start.
     */
    public final void processNextRequest() {
        ApiRequest request;
        synchronized (pendingRequests) {
            if (pendingRequests.size() == 0)
            {
                return;
            }
            
            request = pendingRequests.get(0);
        }
        try {
            sendRequest(request);
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }
    }
    
    /**
     * The body is "TokenID=<id>" followed by "&key=value" for each non-null pair. Values are
     * URI-encoded and keys are not. HashMap iteration order decides the field order. For example,
     * tokenId "t1" with {a: "x y"} gives "TokenID=t1&a=x%20y".
     */
    private void sendRequest(final ApiRequest request) throws UnsupportedEncodingException {
        // Both counters rise on every attempt. After the first send, retries is 1, and the failure
        // rule in onFailure allows one resend before giving up.
        ++callNumber;
        ++request.retries;
        String requestString = "TokenID=" + tokenId;
        if (request.params != null)
        {
            for(Map.Entry<String, Object> entry : request.params.entrySet()) {
                Object key = entry.getKey();
                Object val = entry.getValue();
                if (key != null && val != null) {
                    requestString = requestString + "&" + key.toString() + "=" + Uri.encode(val.toString());
                }
            }
        }
        byte[] requestData = requestString.getBytes("utf-8");
        final short[] sendKey;
        final short[] recvKey;
        if (tokenId != null && tokenId.length() > 0)
        {
            // The keys are copied before Encrypt runs. The reply handler and failure handler can
            // then roll the cipher back to the state this request started from.
            sendKey = this.cipher.mSendKey.clone();
            recvKey = this.cipher.mRecvKey.clone();
            // Encrypts requestData in place, so the entity built below carries the encrypted
            // bytes.
            cipher.Encrypt(requestData, 0, requestData.length);
        }
        else
        {
            sendKey = null;
            recvKey = null;
        }
        final ByteArrayEntity requestEntity = new ByteArrayEntity(requestData);
        if(mainClient == null){
            mainClient = createClient(context);
        }
        // These headers are set on the shared client, so the values for this call replace those of
        // the previous call.
        mainClient.addHeader("TokenID", tokenId);
        mainClient.addHeader("NO", Long.toString(callNumber));
        
        // Connect timeout is 8 seconds and response timeout is 12 seconds, in milliseconds.
        mainClient.setConnectTimeout(8000);
        mainClient.setResponseTimeout(12000);
        
        try {
            new StringBuilder().append(request.name).append("  TokenID = ").append(tokenId);
            DebugLog.d();
            // The URL is the mapped server address followed by the request name. Because mapping
            // happens here at send time, a changed mapping takes effect on the next send.
            mainClient.post(null, Authorizer.getInstance().applyAddressMapping(serverUrl) + request.name, requestEntity, "application/octet-stream", new AsyncHttpResponseHandler() {
                @Override
                public void onSuccess(int statusCode, Header[] headers, byte[] responseBody) {
                    handleResponse(statusCode, responseBody, sendKey, recvKey, request);
                }
                
                @Override
                public void onFailure(int statusCode, Header[] headers, byte[] responseBody, Throwable error) {
                    
                    DebugLog.error(TAG, request.name + " onFailure statusCode = " + statusCode);
                    
                    //error happened, stop all requests in the queue;
                    if(statusCode == 0) {
                        mainClient.cancelAllRequests(true);
                    }
                    
                    // Puts back the keys from before the encrypted send, so the resend or the next
                    // request encrypts from the same starting state.
                    if (sendKey != null && recvKey != null)
                    {
                        cipher.mSendKey = sendKey.clone();
                        cipher.mRecvKey = recvKey.clone();
                    }
                    
                    // Gives up on 404, 401 or 422, or once two attempts have been made. Otherwise
                    // it resends the same head later. For example, a first 500 with retries 1 is
                    // resent after 1000 ms; a second failure with retries 2 is final.
                    if (statusCode == HttpStatus.SC_NOT_FOUND || statusCode == HttpStatus.SC_UNAUTHORIZED || statusCode == HttpStatus.SC_UNPROCESSABLE_ENTITY || request.retries >= 2) {//404 不用重试
                        // The error callback can take over only before the second attempt and
                        // never on 404. When it does, the request stays at the head with no
                        // callback and no scheduled resend.
                        if (errorCallback != null && errorCallback.shouldRetry(request.name, statusCode, responseBody == null ? "" : new String(responseBody)) && request.retries < 2 && statusCode != HttpStatus.SC_NOT_FOUND)
                        {
                            return;
                        }
                        if (request.callback != null)
                        {
                            request.callback.onResult(false, statusCode, null);
                        }
                        synchronized (pendingRequests) {
                            pendingRequests.remove(request);
                        }
                        processNextRequest();
                    }
                    else
                    {
                        // Waits 1000 ms times the attempt count and then calls processNextRequest.
                        // That call resends the same request, because it is still at index 0.
                        mainHandler.postDelayed(new Runnable() {
                            
                            @Override
                            public void run() {
                                processNextRequest();
                            }
                        }, 1000 * request.retries);
                    }
                }
            });
        } catch (Exception e) {
            // A synchronous exception from post drops the request without calling its callback and
            // moves on to the next one.
            e.printStackTrace();
            DebugLog.error(TAG, request.name + " exception " + e.toString());
            synchronized (pendingRequests) {
                pendingRequests.remove(request);
            }
            processNextRequest();
        }
    }
    
    private void handleResponse(int statusCode, byte[] responseBody, short[] sendKeyBackup, short[] recvKeyBackup, ApiRequest request) {
        // Copies the reply into a fresh array and decrypts it in place. Decrypt runs even when the
        // request went out unencrypted because the token was empty.
        ByteBuffer byteBuffer = ByteBuffer.allocate(responseBody.length);
        byteBuffer.put(responseBody);
        byte[] decodeResult = byteBuffer.array();
        cipher.Decrypt(decodeResult, 0, decodeResult.length);
        String result = null;
        try {
            // The decrypted bytes are decoded with the platform default charset, and any "GZIP:"
            // sections are expanded by unpackGzip before parsing.
            result = unpackGzip(new String(decodeResult));
        } catch (Exception e2) {
            e2.printStackTrace();
            result = null;
            // An unpack failure rolls the keys back, the same way a transport failure does.
            if (sendKeyBackup != null && recvKeyBackup != null)
            {
                cipher.mSendKey = sendKeyBackup.clone();
                cipher.mRecvKey = recvKeyBackup.clone();
            }
            if (errorCallback != null && errorCallback.shouldRetry(request.name, statusCode, result) && request.retries < 2)
            {
                return;
            }
            if (request.callback != null)
            {
                request.callback.onResult(false, statusCode, null);
            }
            
            // With notifyOnDone, removal goes through messageHandler. There the head is removed
            // only if its requestId still matches, and that removal runs on the handler's looper
            // after this callback returns. Without it, the request is removed directly.
            if (request.notifyOnDone)
            {
                Message message = new Message();
                message.what = HANDLE_MESSAGE_CALL_NEXT_API;
                Bundle data = new Bundle();
                data.putString(HANDLE_MESSAGE_DATA_API_ID, request.requestId);
                message.setData(data);
                messageHandler.sendMessage(message);
            }
            else
            {
                synchronized (pendingRequests) {
                    pendingRequests.remove(request);
                }
                processNextRequest();
            }
            return;
        }
        
        new StringBuilder().append(request.name).append(" success result = \n").append(result);
        DebugLog.d();
        
        try {
            
            JSONObject resultObj;
            // A reply that is a top-level JSON array is wrapped as {"array": [...]}, so callbacks
            // always receive a JSONObject.
            if (result.startsWith("["))
            {
                resultObj = new JSONObject();
                resultObj.put("array", JSONArray.parse(result));
            }
            else
            {
                resultObj = JSON.parseObject(result);
            }
            // A reply that parses to null rolls the keys back and offers the error callback a
            // takeover. If the callback declines, the caller gets success false with a null
            // result.
            if (resultObj == null)
            {
                if (sendKeyBackup != null && recvKeyBackup != null)
                {
                    cipher.mSendKey = sendKeyBackup.clone();
                    cipher.mRecvKey = recvKeyBackup.clone();
                }
                if (errorCallback != null && errorCallback.shouldRetry(request.name, statusCode, null) && request.retries < 2)
                {
                    return;
                }
            }
            if (request.callback != null)
            {
                request.callback.onResult(resultObj != null, statusCode, resultObj);
            }
            if (request.notifyOnDone)
            {
                Message message = new Message();
                message.what = HANDLE_MESSAGE_CALL_NEXT_API;
                Bundle data = new Bundle();
                data.putString(HANDLE_MESSAGE_DATA_API_ID, request.requestId);
                message.setData(data);
                messageHandler.sendMessage(message);
            }
            else
            {
                synchronized (pendingRequests) {
                    pendingRequests.remove(request);
                }
                processNextRequest();
            }
        } catch (Exception e1) {
            
            // Any exception while parsing or running the caller's callback is handled like a
            // failed reply. The keys are restored, the error callback may take over, and otherwise
            // the caller hears failure and the queue moves on.
            new StringBuilder().append(request.name).append(" exception when process success result ").append(e1.toString());
            DebugLog.d();
            DebugLog.d();
            DebugLog.d();
            if (sendKeyBackup != null && recvKeyBackup != null)
            {
                cipher.mSendKey = sendKeyBackup.clone();
                cipher.mRecvKey = recvKeyBackup.clone();
            }
            if (errorCallback != null && errorCallback.shouldRetry(request.name, statusCode, null) && request.retries < 2)
            {
                return;
            }
            if (request.callback != null)
            {
                request.callback.onResult(false, statusCode, null);
            }
            
            if (request.notifyOnDone)
            {
                Message message = new Message();
                message.what = HANDLE_MESSAGE_CALL_NEXT_API;
                Bundle data = new Bundle();
                data.putString(HANDLE_MESSAGE_DATA_API_ID, request.requestId);
                message.setData(data);
                messageHandler.sendMessage(message);
            }
            else
            {
                synchronized (pendingRequests) {
                    pendingRequests.remove(request);
                }
                processNextRequest();
            }
            return;
        }
    }
    
    /**
     * The number sent as the type query parameter when asking for an upload address. valueOf(int)
     * maps any value other than 1 to MD5, so unknown codes never throw.
     */
    public enum UploadType {
        MD5(0), HEADIMAGE(1);
        private int value = 0; 
        private UploadType(int value) {
           this.value = value;
        }
        public static UploadType valueOf(int value) {
            switch (value) {
            case 0:
                return MD5;
            case 1:
                return HEADIMAGE;
            default:
                return MD5;
            }
        }
        public int value() {
           return this.value;
        }
    }
    
    /**
     * One upload job covering a first file and an optional second file. The second file is sent
     * only after the first succeeds, each with its own upload address. Progress for the two parts
     * is counted separately and summed by getUploadProgress.
     */
    private final class UploadTask {
        boolean isFileTypeFlagged;
        long teamId;
        String taskKey;
        String fileMd5;
        String secondFileMd5;
        String fileName;
        String secondFileName;
        String filePath;
        String secondFilePath;
        
        UploadType uploadType;
        ResultCallback callback;
        /**
         * Filled from the Data field of the first part's address reply, or "" when that field is
         * absent. finishUpload passes it to the callback as md5Data.
         */
        String md5Data = "";
        /**
         * Raised on every upload address request, and shared by both parts. If the first part
         * succeeds on its first try, the second part starts at 2, leaving one more attempt before
         * handleUploadFailure gives up.
         */
        int retryCount = 0;
        boolean isSecondPart = false;
        /**
         * Time of the last progress broadcast, compared against elapsedRealtime to limit how often
         * broadcasts are sent.
         */
        long lastBroadcastTime = 0;
        long uploadedBytes = 0;
        long secondUploadedBytes = 0;
        /**
         * Computed once, at the first transfer of either part, as the combined length of both
         * files.
         */
        long totalBytes = 0;
    }
    
    /**
     * requestId is a random UUID for each request. HANDLE_MESSAGE_CALL_NEXT_API uses it to tell
     * whether the head is still the request that finished.
     */
    final class ApiRequest {
        String name;
        HashMap<String, Object> params;
        ResultCallback callback;
        int retries = 0;
        boolean notifyOnDone = false;
        String requestId = UUID.randomUUID().toString();
    }
    
    /**
     * Set when an upload address reply arrives. Message codes 2, 3 and 4 act on whichever task it
     * holds when they run.
     */
    private UploadTask currentUpload;
    public final ArrayList<UploadTask> pendingUploads = new ArrayList<UploadTask>();
    public final ArrayList<UploadTask> bufferedUploads = new ArrayList<UploadTask>();
    
    /**
     * ossClient fetches upload addresses and uploadClient sends file bodies in uploadFileAsync.
     * Both are created on first use.
     */
    private AsyncHttpClient ossClient, uploadClient;
    
    /**
     * Static and created without a Looper argument, so it binds to the looper of the thread that
     * loads this class. Delayed retries for both queues run there.
     */
    static Handler mainHandler = new Handler();
    
    /**
     * Runs on the same looper as mainHandler. Removing a finished request and advancing an upload
     * therefore happen one message at a time on that thread.
     */
    final Handler messageHandler = new Handler(new Handler.Callback() {
        
        @Override
        public boolean handleMessage(Message msg) {
            switch (msg.what) {
            case HANDLE_MESSAGE_CALL_NEXT_API:
                synchronized (pendingRequests) {
                    // The id check keeps a late message from removing a different request that has
                    // since become the head.
                    if (pendingRequests.size() > 0 && pendingRequests.get(0).requestId.equals(msg.getData().getString(HANDLE_MESSAGE_DATA_API_ID)))
                    {
                        pendingRequests.remove(0);
                    }
                }
                processNextRequest();
                break;
                
            case HANDLE_MESSAGE_UPLOAD_CLOUD_FILE:
            {
                new Thread(new Runnable() {
                    
                    @Override
                    public void run() {
                        // The reply and task are read once when the thread starts. A later address
                        // reply that replaces uploadResponse or currentUpload does not affect this
                        // transfer.
                        JSONObject response = uploadResponse;
                        UploadTask task = currentUpload;
                        FileInputStream inputStream = null;
                        DataOutputStream dos = null;
                        HttpURLConnection conn = null;
                        try
                        {
                            // When the reply has Rapid equal to 1, no bytes are sent and the task
                            // moves on as though this part had been uploaded.
                            if (response.containsKey("Rapid") && (response.getIntValue("Rapid") == 1))
                            {
                                Message message = new Message();
                                message.what = HANDLE_MESSAGE_CHECK_UPLOAD_MISSION;
                                messageHandler.sendMessage(message);
                                return;
                            }
                            String fileName = task.isSecondPart ? task.secondFilePath : task.filePath;
                            File uploadFile = new File(fileName);
                            inputStream = new FileInputStream(uploadFile);
                            
                            // The target URL, HTTP method and headers all come from the address
                            // reply. The URL also goes through the address mapping first.
                            URL url = new URL(IMClientApplication.getAuthorizer().applyAddressMapping(response.getString("Url")));

                            conn = (HttpURLConnection)url.openConnection();
                            conn.setDoInput(true);
                            conn.setDoOutput(true);
                            conn.setUseCaches(false);
                            conn.setRequestMethod(response.getString("Method").toUpperCase());
                            JSONObject headers = response.getJSONObject("Headers");
                            Set<String> keys = headers.keySet();
                            for(String key : keys){
                                  conn.setRequestProperty(key, headers.getString(key));
                            }
                            // From API 19 on, the length is declared up front, so the connection
                            // streams the file instead of buffering the whole body before sending.
                            if(android.os.Build.VERSION.SDK_INT >= 19){
                                conn.setFixedLengthStreamingMode(uploadFile.length());
                            }
                            
                            
                            dos = new DataOutputStream(conn.getOutputStream());
                            // The file is read in chunks of at most 8192 bytes, sized by
                            // available(). The loop ends when a read returns 0 or less.
                            int bufferSize = Math.min(inputStream.available(), 8192);
                            byte[] buffer = new byte[bufferSize];
                            int bytesRead = inputStream.read(buffer, 0, bufferSize);
                            
                            if (task.totalBytes <= 0)
                            {
                                task.totalBytes = new File(task.filePath).length();
                                if (task.secondFilePath != null)
                                {
                                    task.totalBytes += new File(task.secondFilePath).length();
                                }
                            }
                            
                            // Only the counter for the part being sent is reset. A retried part
                            // therefore starts again from 0 without losing the first part's total.
                            if (!task.isSecondPart)
                            {
                                task.uploadedBytes = 0;
                            }
                            else
                            {
                                task.secondUploadedBytes = 0;
                            }
                            while (bytesRead > 0)
                            {
                                dos.write(buffer, 0, bufferSize);
                                dos.flush();
                                if (!task.isSecondPart)
                                {
                                    task.uploadedBytes += bytesRead;
                                }
                                else
                                {
                                    task.secondUploadedBytes += bytesRead;
                                }
                                // Broadcasts at most once every 200 ms, carrying only the taskKey.
                                // Receivers are expected to call getUploadProgress for the figure.
                                if (SystemClock.elapsedRealtime() - task.lastBroadcastTime >= 200) 
                                {
                                    task.lastBroadcastTime = SystemClock.elapsedRealtime();
                                    Intent broadcast = new Intent(BroadcastActions.fileUploadProgressChanged());
                                    Bundle bundle = new Bundle();
                                    bundle.putString(BroadcastActions.fileUploadMissionId(), task.taskKey);
                                    broadcast.putExtras(bundle);
                                    context.sendBroadcast(broadcast);
                                }
                                bufferSize = Math.min(inputStream.available(), 8192);
                                bytesRead = inputStream.read(buffer, 0, bufferSize);
                            }
                            
                            int serverResponseCode = conn.getResponseCode();
                            String serverResponseMessage = conn.getResponseMessage();
                            new StringBuilder("uploadFile fileName = ").append(fileName).append("\n HTTP Response is : ").append(serverResponseMessage).append(": ").append(serverResponseCode);
                            DebugLog.d();
                            
                            // Only HTTP 200 counts as success. Any other status goes to the
                            // failure path through message code 4.
                            if(serverResponseCode == 200){
                                Message message = new Message();
                                message.what = HANDLE_MESSAGE_CHECK_UPLOAD_MISSION;
                                messageHandler.sendMessage(message);
                            } else {
                                Message message = new Message();
                                message.what = HANDLE_MESSAGE_CHECK_UPLOAD_FAIL;
                                messageHandler.sendMessage(message);
                            }
                            inputStream.close();
                            dos.flush();
                            dos.close();
                            
                        } catch (Exception e) {
                            e.printStackTrace();
                            Message message = new Message();
                            message.what = HANDLE_MESSAGE_CHECK_UPLOAD_FAIL;
                            messageHandler.sendMessage(message);
                        } finally {
                            IoUtils.closeQuietly(inputStream);
                            IoUtils.closeQuietly(dos);
                            if (conn != null) {
                                conn.disconnect();
                            }
                        }
                        ;
                    }
                }).start();
                break;
            }
            case HANDLE_MESSAGE_CHECK_UPLOAD_MISSION:
                // Starts the second part or finishes the task that the last address reply belonged
                // to.
                uploadOrFinish(currentUpload);
                break;

            case HANDLE_MESSAGE_CHECK_UPLOAD_FAIL:
                // Status -1 marks a failure with no HTTP status, such as an I/O error or non-200
                // reply in the transfer thread.
                handleUploadFailure(-1, null, currentUpload);
                break;
            }
            return false;
        }
    });
    
    /**
     * success is false on any failure. statusCode may be 0 when there was no response or -1 for a
     * local upload error. result is null whenever success is false.
     */
    public interface ResultCallback {
        public boolean onResult(boolean success, int statusCode, JSONObject result);
    }
    
    /**
     * methodname is the request name for API calls and the taskKey for uploads. body may be "" or
     * null.
     */
    public interface ErrorCallback {
        public boolean shouldRetry(String methodname, int statusCode, String body);
    }
    
    /**
     * Walks the list from the end so removing an entry does not shift entries not yet visited, and
     * every task with the key is removed. Index 0 may be mid-transfer, so calls on both upload
     * clients are cancelled.
     */
    private void cancelUploadTask(String taskKey) {
        synchronized (pendingUploads) {
            for (int i = pendingUploads.size() - 1; i >= 0; i--) {
                if (pendingUploads.get(i).taskKey.equals(taskKey)) {
                    pendingUploads.remove(i);
                    // the first task may be uploading right now
                    if (i == 0) {
                        if (ossClient != null) {
                            ossClient.cancelAllRequests(true);
                        }
                        if (uploadClient != null) {
                            uploadClient.cancelAllRequests(true);
                        }
                    }
                }
            }
        }
    }
    
    /**
     * Appends the task and starts it only if the queue was empty. Otherwise it waits behind the
     * task in progress.
     */
    public final void addUploadTask(long teamId, 
                                    boolean isFileTypeFlagged,
                                    String taskKey, 
                                    String fileMd5, 
                                    String secondFileMd5, 
                                    String fileName, 
                                    String secondFileName, 
                                    String filePath, 
                                    String secondFilePath, 
                                    UploadType uploadType, 
                                    ResultCallback callback) {
        UploadTask task = new UploadTask();
        task.isFileTypeFlagged = isFileTypeFlagged;
        task.teamId = teamId;
        task.taskKey = taskKey;
        task.fileMd5 = fileMd5;
        task.secondFileMd5 = secondFileMd5;
        task.fileName = fileName;
        task.secondFileName = secondFileName;
        task.filePath = filePath;
        task.secondFilePath = secondFilePath;
        task.uploadType = uploadType;
        task.callback = callback;
        
        synchronized (pendingUploads) {
            pendingUploads.add(task);
            if (pendingUploads.size() == 1) {
                processNextUpload();
            }
        }
    }    
    
    /**
     * Returns the fraction done over both parts. For example, 300 of 1000 bytes gives 0.3. An
     * unknown key, or a task whose total is not yet computed, gives 0. The list is read without
     * taking its lock.
     */
    public final float getUploadProgress(String taskKey)
    {
        for (UploadTask upload : pendingUploads)
        {
            if (upload.taskKey.equals(taskKey))
            {
                if (upload.totalBytes <= 0)
                {
                    return 0.0f;
                }
                return (float)(upload.secondUploadedBytes + upload.uploadedBytes) / (float)upload.totalBytes;
            }
        }
        return 0.0f;
    }
    
    /**
     * Works on the head without removing it, and is also how retries resend. Each call requests a
     * fresh upload address for whichever part the head is on.
     */
    public final void processNextUpload() {
        UploadTask task;
        synchronized (pendingUploads) {
            if (pendingUploads.size() == 0) {
                return;
            }
            task = pendingUploads.get(0);
        }
        try {
            requestUploadUrl(task);
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }
    }
    
    /**
     * Reads the whole current part into memory, sized by available(), and sends it with PUT or
     * otherwise POST. Headers from the reply are set URI-encoded on the shared uploadClient, and a
     * content-type header also sets the entity's type. With no such header, getContentType()
     * returns null, and the resulting exception is reported as a -1 failure.
     */
    private void uploadFileAsync(final UploadTask task, final JSONObject response) {
        try {
            if (response.containsKey("Rapid") && (response.getIntValue("Rapid") == 1))
            {
                uploadOrFinish(task);
                return;
            }
            FileInputStream inputStream = new FileInputStream(new File(task.isSecondPart ? task.secondFilePath : task.filePath));
            byte[] data = new byte[inputStream.available()];
            inputStream.read(data);
            inputStream.close();
            ByteArrayEntity entity = new ByteArrayEntity(data);
            if(uploadClient == null) {
                uploadClient = createClient(context);
            }
            String url = Authorizer.getInstance().applyAddressMapping(response.getString("Url"));
            JSONObject headers = response.getJSONObject("Headers");
            Set<String> keys = headers.keySet();
            for(String key : keys){
                uploadClient.addHeader(key, Uri.encode(headers.getString(key)));
                if(key.toLowerCase().equals("content-type")) {
                    entity.setContentType(headers.getString(key));
                }
            }
            
            AsyncHttpResponseHandler handler = new AsyncHttpResponseHandler() {
                @Override
                public void onSuccess(int statusCode, Header[] responseHeaders, byte[] responseBody) {
                    new StringBuilder("uploadFile onSuccess ").append(new String(responseBody));
                    DebugLog.d();
                    uploadOrFinish(task);
                }
                
                @Override
                public void onFailure(int statusCode, Header[] responseHeaders, byte[] responseBody, Throwable error) {
                    String res = "";
                    if(responseBody != null) {
                        res = new String(responseBody);
                    }
                    DebugLog.d();
                    handleUploadFailure(statusCode, responseBody, task);
                }
                
                @Override
                public void onProgress(long bytesWritten, long totalSize) {
                    super.onProgress(bytesWritten, totalSize);
                    new StringBuilder("uploadFile onProgress bytesWritten ").append(bytesWritten).append(" totalSize ").append(totalSize);
                    DebugLog.d();
                    if (task.totalBytes <= 0)
                    {
                        task.totalBytes = new File(task.filePath).length();
                        if (task.secondFilePath != null)
                        {
                            task.totalBytes += new File(task.secondFilePath).length();
                        }
                    }
                    if (!task.isSecondPart)
                    {
                        // The library reports cumulative bytes written, so the value is assigned
                        // rather than added.
                        task.uploadedBytes = bytesWritten;
                    }
                    else
                    {
                        task.secondUploadedBytes = bytesWritten;
                    }
                    // This path broadcasts at most every 500 ms, compared with 200 ms in the
                    // streaming paths.
                    if (SystemClock.elapsedRealtime() - task.lastBroadcastTime >= 500) 
                    {
                        task.lastBroadcastTime = SystemClock.elapsedRealtime();
                        Intent broadcast = new Intent(BroadcastActions.fileUploadProgressChanged());
                        Bundle bundle = new Bundle();
                        bundle.putString(BroadcastActions.fileUploadMissionId(), task.taskKey);
                        broadcast.putExtras(bundle);
                        context.sendBroadcast(broadcast);
                    }
                }
            };

            DebugLog.d();
            if(response.getString("Method").toUpperCase().equals("PUT")) {
                uploadClient.put(context, url, entity, entity.getContentType().getValue(), handler);
            } else {
                uploadClient.post(context, url, entity, entity.getContentType().getValue(), handler);
            }
            
        } catch (Exception e) {
            e.printStackTrace();
            handleUploadFailure(-1, null, task);
        }
    }

    /**
     * The last parsed address reply. The transfer thread started by message code 2 reads it.
     */
    private JSONObject uploadResponse;
    
    /**
     * Does the same transfer as the message code 2 thread, but on the calling thread, which it
     * blocks until the server answers. On Android's main thread, network I/O like this throws.
     */
    private void uploadFileDirect(final UploadTask task, final JSONObject response)
    {
        try {
            if (response.containsKey("Rapid") && (response.getIntValue("Rapid") == 1))
            {
                Message message = new Message();
                message.what = HANDLE_MESSAGE_CHECK_UPLOAD_MISSION;
                messageHandler.sendMessage(message);
                return;
            }
            String fileName = task.isSecondPart ? task.secondFilePath : task.filePath;
            File uploadFile = new File(fileName);
            FileInputStream inputStream = new FileInputStream(uploadFile);
            
            URL url = new URL(IMClientApplication.getAuthorizer().applyAddressMapping(response.getString("Url")));
            
            HttpURLConnection conn = (HttpURLConnection)url.openConnection();
            conn.setDoInput(true);
            conn.setDoOutput(true);
            conn.setUseCaches(false);
            conn.setRequestMethod(response.getString("Method").toUpperCase());
            JSONObject headers = response.getJSONObject("Headers");
            Set<String> keys = headers.keySet();
            for(String key : keys){
                  conn.setRequestProperty(key, headers.getString(key));
            }
            if(android.os.Build.VERSION.SDK_INT >= 19){
                conn.setFixedLengthStreamingMode(uploadFile.length());
            }
            
            
            DataOutputStream dos = new DataOutputStream(conn.getOutputStream());
            int bufferSize = Math.min(inputStream.available(), 8192);
            byte[] buffer = new byte[bufferSize];
            int bytesRead = inputStream.read(buffer, 0, bufferSize);
            
            if (task.totalBytes <= 0)
            {
                task.totalBytes = new File(task.filePath).length();
                if (task.secondFilePath != null)
                {
                    task.totalBytes += new File(task.secondFilePath).length();
                }
            }
            
            if (!task.isSecondPart)
            {
                task.uploadedBytes = 0;
            }
            else
            {
                task.secondUploadedBytes = 0;
            }
            while (bytesRead > 0)
            {
                dos.write(buffer, 0, bufferSize);
                dos.flush();
                if (!task.isSecondPart)
                {
                    task.uploadedBytes += bytesRead;
                }
                else
                {
                    task.secondUploadedBytes += bytesRead;
                }
                if (SystemClock.elapsedRealtime() - task.lastBroadcastTime >= 200) 
                {
                    task.lastBroadcastTime = SystemClock.elapsedRealtime();
                    Intent broadcast = new Intent(BroadcastActions.fileUploadProgressChanged());
                    Bundle bundle = new Bundle();
                    bundle.putString(BroadcastActions.fileUploadMissionId(), task.taskKey);
                    broadcast.putExtras(bundle);
                    context.sendBroadcast(broadcast);
                }
                bufferSize = Math.min(inputStream.available(), 8192);
                bytesRead = inputStream.read(buffer, 0, bufferSize);
            }
            
            int serverResponseCode = conn.getResponseCode();
            String serverResponseMessage = conn.getResponseMessage();
            new StringBuilder("uploadFile fileName = ").append(fileName).append("\n HTTP Response is : ").append(serverResponseMessage).append(": ").append(serverResponseCode);
            DebugLog.d();
            
            if(serverResponseCode == 200){
                Message message = new Message();
                message.what = HANDLE_MESSAGE_CHECK_UPLOAD_MISSION;
                messageHandler.sendMessage(message);
            } else {
                Message message = new Message();
                message.what = HANDLE_MESSAGE_CHECK_UPLOAD_FAIL;
                messageHandler.sendMessage(message);
            }
            inputStream.close();
            dos.flush();
            dos.close();
            
        } catch (Exception e) {
            e.printStackTrace();
            Message message = new Message();
            message.what = HANDLE_MESSAGE_CHECK_UPLOAD_FAIL;
            messageHandler.sendMessage(message);
        }
        ;
    }
    
    /**
     * After a first part finishes, a task with a second file switches to that part and requests a
     * new address for it. Otherwise the task is complete.
     */
    private void uploadOrFinish(UploadTask task) {
        if (!task.isSecondPart && task.secondFilePath != null)
        {
            try {
                task.isSecondPart = true;
                requestUploadUrl(task);
                return;
            } catch (UnsupportedEncodingException e) {
                e.printStackTrace();
                handleUploadFailure(-1, null, task);
                return;
            }
        }
        finishUpload(task);
    }
    
    /**
     * Builds a GET to /OSS/GetUploadUrl signed with an MD5 over
     * "tokenId+tokenKey+encodedName+fileMD5+guid". guid is the MD5 of a random UUID, so each
     * attempt's signature differs. For example, tokenId "t" and tokenKey 5 sign
     * "t+5+<name>+<fileMD5>+<guid>".
     */
    private void requestUploadUrl(final UploadTask task) throws UnsupportedEncodingException {
        task.retryCount++;
        String guid = HashUtils.md5(UUID.randomUUID().toString());
        String fileName = task.isSecondPart ? task.secondFileName : task.fileName;
        // The stored hex digest is decoded to bytes and re-encoded with DigestUtil before it is
        // signed and sent.
        String fileMD5 = DigestUtil.encode(HashUtils.decodeHex(task.isSecondPart ? task.secondFileMd5 : task.fileMd5));
        String md5 = HashUtils.md5(String.format("%s+%d+%s+%s+%s", tokenId, tokenKey, FileUtils.encodeName(fileName), fileMD5, guid));
        String url = serverUrl + "/OSS/GetUploadUrl";
        url += String.format("?tokenID=%s", tokenId);
        url += String.format("&type=%d", task.uploadType.value());
        url += String.format("&fileName=%s", Uri.encode(fileName));
        url += String.format("&guid=%s", guid);
        url += String.format("&md5=%s", md5);
        url += String.format("&fileMD5=%s", Uri.encode(fileMD5));
        // team_id is sent only for positive ids, and file_type=1 only when the flag is set.
        if (task.teamId > 0) {
            url += String.format("&team_id=%s", String.valueOf(task.teamId));
        }
        if (task.isFileTypeFlagged) {
            url += "&file_type=1";
        }
        new StringBuilder("call uploadRequest fileMD5 ").append(fileMD5).append(" ossUrl ").append(url);
        DebugLog.d();
        
        if(ossClient == null) {
            ossClient = createClient(context);
        }
        ossClient.get(null, url, new AsyncHttpResponseHandler(){
            @Override
            public void onSuccess(int statusCode, Header[] headers, byte[] responseBody) {
                try {
                    // Stores the reply and task for messageHandler, then hands the transfer over
                    // with message code 2. md5Data is taken only from the first part's reply.
                    uploadResponse = JSON.parseObject(new String(responseBody));
                    currentUpload = task;
                    if (!task.isSecondPart)
                    {
                        currentUpload.md5Data = uploadResponse.containsKey("Data") ? uploadResponse.getString("Data") : ""; 
                    }
                    
                    Message message = new Message();
                    message.what = HANDLE_MESSAGE_UPLOAD_CLOUD_FILE;
                    messageHandler.sendMessage(message);
                } catch (JSONException e) {
                    e.printStackTrace();
                    handleUploadFailure(statusCode, responseBody, task);
                }
            }
            
            @Override
            public void onFailure(int statusCode, Header[] headers, byte[] responseBody, Throwable error) {
                handleUploadFailure(statusCode, responseBody, task);
            }
        });
    }    
    
    /**
     * Reports status 200 with md5Data, removes the task and starts the next queued one.
     */
    private void finishUpload(UploadTask task)
    {
        if (task.callback != null)
        {
            JSONObject data = new JSONObject();
            data.put("md5Data", task.md5Data);
            task.callback.onResult(true, 200, data);
        }
        synchronized (pendingUploads) {
            pendingUploads.remove(task);
        }
        processNextUpload();
    }
    
    /**
     * While fewer than three address requests have been made, the head is retried after 1000 ms
     * times that count, 1 s and then 2 s. isSecondPart is unchanged, so a retry resumes at the
     * part that failed. After the third failure, the task is reported as failed and removed.
     */
    private void handleUploadFailure(int statusCode, byte[] responseBody, final UploadTask task)
    {
        DebugLog.d();
        if (task.retryCount < 3) 
        {
            mainHandler.postDelayed(new Runnable() {
                
                @Override
                public void run() {
                    processNextUpload();
                }
            }, 1000 * task.retryCount);
        }
        else
        {
            if (errorCallback != null && errorCallback.shouldRetry(task.taskKey, statusCode, responseBody == null ? "" : new String(responseBody)) && task.retryCount < 3)
            {
                return;
            }
            if (task.callback != null)
            {
                task.callback.onResult(false, statusCode, null);
            }
            synchronized (pendingUploads) {
                pendingUploads.remove(task);
            }
            processNextUpload();
        }
    }
    
    /**
     * Expands "GZIP:#<base64>#" sections into text decompressed by IoUtils.decompress. Text
     * without "GZIP:" or without "GZIP:#" comes back unchanged, and text that starts with "GZIP:"
     * but has no "GZIP:#" just loses that prefix. For example, "GZIP:#<b64>#tail" becomes the
     * decompressed text followed by "tail".
     */
    static String unpackGzip(String packedInput) throws Exception {
        int p = packedInput.indexOf("GZIP:");
        int ps = packedInput.indexOf("GZIP:#");
        if (p == 0 && ps < 0) {
            return packedInput.substring(5);
        }
        else if (p < 0 || ps < 0 || ps < p) {
            return packedInput;
        }
        else {
            StringBuilder builder = new StringBuilder();
            int start = p + 5;
            int first = 0;
            if (p > first)
            {
                builder.append(packedInput.substring(first, p));
            }
            first = packedInput.indexOf("GZIP:#");
            int last =0;
            while (first >= 0)
            {
                // Each section ends at the next "#" after the marker. Without a closing "#", the
                // loop stops and the rest is appended as plain text.
                last = packedInput.indexOf("#", first + 6);
                if (last > first)
                {
                    String compressed = packedInput.substring(first + 6, last - first - 6 + first + 6);
                    byte[] packed = Base64.decode(compressed,  Base64.DEFAULT);

                    ByteArrayInputStream in = new ByteArrayInputStream(packed);
                    
                    java.io.ByteArrayOutputStream outputbuffer = new java.io.ByteArrayOutputStream();

                    IoUtils.decompress(in, outputbuffer);
                    byte[] data = outputbuffer.toByteArray();
                    outputbuffer.flush();
                    outputbuffer.close();
                    in.close();
                    
                    //GZIP解压后的json字符串.
                    String content = new String(data);

                    if (start <= first)
                    {
                        first -= start;
                    }
                    
                    String temp = packedInput.substring(start, first + start).replace("GZIP:", "");
                    builder.append(temp);
                    builder.append(content);
                    start = last + 1;
                    first = packedInput.indexOf("GZIP:#", last);
                }
                else
                {
                    first = -1;
                }
            }
            first = packedInput.length() - start;
            last = start + first;
            builder.append(packedInput.substring(start, last));
            // The final replace also removes any "GZIP:" that appears inside the decompressed
            // content.
            return builder.toString().replace("GZIP:", "");
        }
    }

    @Override
    public boolean isReady(SharedPreferences prefs, Context context) {
        context.deleteFile(STATE_OBJECTS_FILENAME);
        return true;
    }

    @Override
    public boolean save(SharedPreferences prefs, Context context) {
        try {
            FileOutputStream fos = context.openFileOutput(STATE_OBJECTS_FILENAME, Context.MODE_PRIVATE);
            ObjectOutputStream encoder = new ObjectOutputStream(fos);
            encoder.writeObject(cipher);
            encoder.flush();
            fos.close();
        }
        catch (Exception e1) {
            e1.printStackTrace();
            return false;
        }
        
        SharedPreferences.Editor edit = prefs.edit();
        edit.putLong(STATE_CALL_NUMBER, callNumber);
        edit.putString(STATE_TOKEN_ID, tokenId);
        edit.putLong(STATE_TOKEN_KEY, tokenKey);
        edit.putString(STATE_SERVER_URL, serverUrl);
        // commit writes synchronously, so the values are on disk once save returns true.
        edit.commit();
        return true;
    }

    @Override
    public boolean load(SharedPreferences prefs, Context context) {
        try {
            try {
                FileInputStream fis = context.openFileInput(STATE_OBJECTS_FILENAME);
                ObjectInputStream decoder = new ObjectInputStream(fis);
                cipher = (CryptoKeys) decoder.readObject();
                fis.close();
            }
            catch (Exception e1) {
                DebugLog.event(context, "APIHelper loadState", e1.toString());
                e1.printStackTrace();
                cipher = new CryptoKeys();
            }
            cipher.setEnableNewRecvKey(true);
            cipher.setEnableNewSendKey(true);
            
            callNumber = prefs.getLong(STATE_CALL_NUMBER, 0);
            tokenId = prefs.getString(STATE_TOKEN_ID, "");
            tokenKey = prefs.getLong(STATE_TOKEN_KEY, 0);
            serverUrl = Authorizer.getInstance().applyAddressMapping(prefs.getString(STATE_SERVER_URL, ""));
        }
        catch (Exception e) {
            DebugLog.event(context, "APIHelper loadState", e.toString());
            e.printStackTrace();
            return false;
        }
        return true;
    }
    
}
