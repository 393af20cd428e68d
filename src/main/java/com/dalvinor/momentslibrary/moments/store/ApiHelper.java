/*
 * Sends API requests and file uploads to the server named by baseUrl, adding accessToken to each
 * one. While either value is empty, requests and uploads wait in queuedRequests and queuedUploads
 * and the refresh listener is called. setAccessToken with a token sends everything that waited;
 * with null it drops pending requests. A request goes out through sendRequest, and its reply
 * reaches handleResponse or finishRequest, which notify every callback merged onto it and release
 * writeLock. An upload first asks /file/get_upload_url for a target, then an UploadThread streams
 * the file. A server "ret" of -2 puts the item back in its queue.
 */
package com.dalvinor.momentslibrary.moments.store;

import android.content.Context;
import android.os.Build;
import android.os.Handler;
import android.os.Message;
import android.os.SystemClock;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONException;
import com.alibaba.fastjson.JSONObject;
import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.AsyncHttpResponseHandler;
import com.loopj.android.http.RequestParams;
import com.loopj.android.http.TextHttpResponseHandler;

import com.dalvinor.momentslibrary.moments.facade.MomentsSdk;
import com.dalvinor.momentslibrary.utils.Logger2;

import java.io.BufferedInputStream;
import java.io.Closeable;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Scanner;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantReadWriteLock;

import org.apache.http.Header;
import org.apache.http.conn.ssl.SSLSocketFactory;
import org.apache.http.params.HttpProtocolParams;

// 这个类内部保持了一个完整的队列机制
// 任何时刻调用这个类的接口都是安全的，没有token时请求会先排队，等设置了token之后再发送
public final class ApiHelper {
    private static ApiHelper instance = null;

    /**
     * Creates the shared instance on the first call. The constructor is public, so other instances
     * with their own queues and tokens can still be made.
     */
    public static ApiHelper getInstance() {
        if (instance == null) {
            instance = new ApiHelper();
        }

        return instance;
    }

    /**
     * Uses the same client setup as createClient: user agent "android" and a 15000 ms timeout.
     * Only when MomentsSdk reports firstRun as false does it add the system-checked SSL factory
     * and turn off Expect: 100-continue.
     */
    public ApiHelper() {
        AsyncHttpClient tempHttpClient = new AsyncHttpClient();
        tempHttpClient.setUserAgent("android");
        tempHttpClient.setTimeout(15000);

        // 非首次运行时给httpClient设置SSL
        if (!(MomentsSdk.getInstance().firstRun)) {
            SSLSocketFactory sslSocketFactory = createSSLSocketFactory();
            if (sslSocketFactory != null) {
                tempHttpClient.setSSLSocketFactory(sslSocketFactory);
            }

            HttpProtocolParams.setUseExpectContinue(tempHttpClient.getHttpClient().getParams(), false);
        }

        httpClient = tempHttpClient;
    }

    /**
     * Shared client used by sendRequest. getUploadUrl builds its own client that has only the
     * timeout set.
     */
    AsyncHttpClient httpClient;

    // 要记得更新的数据
    public String accessToken;
    /**
     * Prefix for every request path. A null or empty baseUrl counts the same as a missing token:
     * request and upload queue instead of sending.
     */
    public String baseUrl;
    /**
     * Its onRefresh runs whenever a request or upload is queued, and when a duplicate request
     * arrives while no token or baseUrl is set.
     */
    public MomentsSdk.RefreshListener callback;
    public Context context;

    private void setContext(Context con) {
        context = con;
    }


    private String getBaseUrl() {
        return baseUrl;
    }


    private void setBaseUrl(String baseUrl) {
        this.baseUrl = baseUrl;
    }

    private String getAccessToken() {
        return accessToken;
    }

    /**
     * baseUrl must be set before a non-null token is passed here. queueRequest and queueUpload
     * null it, and the items sent from here do not check it again.
     */
    public final void setAccessToken(String at) {
        this.accessToken = at;

        // A null token drops active and queued requests without calling their callbacks.
        // queuedUploads and uploadTasks are kept.
        if (accessToken == null) {
            // 清除请求队列
            synchronized (activeRequests) {
                activeRequests.clear();
            }

            synchronized (queuedRequests) {
                queuedRequests.clear();
            }
        } else {
            // 先拷贝一份排队中的请求，再逐个发送
            ArrayList<PendingRequest> oldRequests = new ArrayList<>(queuedRequests.size());

            // The copy is taken under the lock and sent after it is released. Any request that
            // sendRequest or its reply puts back into queuedRequests then waits for the next token
            // instead of being sent again in this pass.
            synchronized (queuedRequests) {
                for (PendingRequest pendingRequest : queuedRequests) {
                    oldRequests.add(pendingRequest);
                }
                queuedRequests.clear();
            }

            for (PendingRequest request : oldRequests) {
                sendRequest(request);
            }

            ArrayList<UploadTask> oldUploads = new ArrayList<>(queuedUploads.size());

            synchronized (queuedUploads) {
                for (UploadTask uploadTask : queuedUploads) {
                    oldUploads.add(uploadTask);
                }
                queuedUploads.clear();
            }

            // Each waiting upload starts again from the upload-url step with the new token.
            for (UploadTask uploadTask : oldUploads) {
                getUploadUrl(uploadTask);
            }
        }
    }

    // 设置需要刷新token时的侦听器
    private void setCallback(MomentsSdk.RefreshListener listener) {
        this.callback = listener;
    }

    // 上传任务
    private final class UploadTask {
        String filePath;    //  文件路径
        String key;         //  文件路由对
        boolean createSmall;    //  否需要创建缩略图
        UploadCallback callback;    //  回调函数
        long lastProgressTime = 0L;
        long uploadedBytes = 0L;
        long totalBytes = 0L;
    }

    // 等待发送的请求
    private final class PendingRequest {
        boolean post; //  是不是post的
        String url; //  请求的url
        HashMap<String, Object> params; //  请求参数
        int attempts;
        private String id = UUID.randomUUID().toString();
        List<UploadCallback> callbacks = new ArrayList<>(); //  回调函数
    }

    // 任何时刻调用这个接口都是安全的
    public final void upload(String filePath, String key, boolean createSmall, UploadCallback callback) {
        UploadTask uploadTask = new UploadTask();
        uploadTask.filePath = filePath;
        uploadTask.key = key;
        uploadTask.createSmall = createSmall;
        uploadTask.callback = callback;

        synchronized (uploadTasks) {
            uploadTasks.add(uploadTask);
        }

        if (this.baseUrl == null || this.baseUrl.length() == 0
                || this.accessToken == null || this.accessToken.length() == 0) {
            queueUpload(uploadTask);
        } else {
            getUploadUrl(uploadTask);
        }
    }

    // 发一个请求
    // post是否使用post
    // url 路由
    // params 参数
    // cb 回调信息
    // 任何时间都可以调用这个函数
    public final boolean request(boolean post, String url, HashMap<String, Object> params, UploadCallback cb) {

        // 判断下是不是现在已经有这个请求了，如果是的话那么可能就
        // 返回失败
        boolean duplicate = false;

        synchronized (activeRequests) {
            Iterator<PendingRequest> iterator = activeRequests.iterator();

            while (iterator.hasNext()) {
                PendingRequest otherRequest = iterator.next();

                // 判断两个请求是不是一样的，是不是没有任何的区别。
                if (!otherRequest.url.equals(url)) {
                    duplicate = false;
                    continue;
                }

                // 参数个数不一样的话，停止查找
                if (otherRequest.params == null || params.size() != otherRequest.params.size()) {
                    duplicate = false;
                    break;
                }

                boolean sameParams = true;
                Iterator<Map.Entry<String, Object>> iterator2 = params.entrySet().iterator();

                while (iterator2.hasNext()) {
                    Map.Entry<String, Object> kvPair = iterator2.next();
                    Object key = kvPair.getKey();
                    Object value = kvPair.getValue();

                    // A key whose value is null in either map never matches, so requests that
                    // carry null values are never merged.
                    if (otherRequest.params.containsKey(key) && otherRequest.params.get(key) != null && otherRequest.params.get(key).equals(value)) {
                        continue;
                    }

                    sameParams = false;
                    break;
                }

                duplicate = sameParams;
                if (duplicate) {
                    // Done under the activeRequests lock, so the added callback is seen by the
                    // handler that later goes through callbacks.
                    otherRequest.callbacks.add(cb);
                    break;
                }
            }
        }


        // 这个列表里面有这个同样的请求了
        // 不需要添加到任务列表
        if (duplicate) {
            // 没有token的话通知侦听器去刷新
            if ((this.baseUrl == null || this.baseUrl.length() == 0
                    || this.accessToken == null || this.accessToken.length() == 0) && this.callback != null) {
                this.callback.onRefresh();
            }

            return false;
        }

        // 如果处理没有这个请求
        // 那么创建一个请求
        PendingRequest request_obj = new PendingRequest();
        request_obj.post = post;
        request_obj.url = url;
        request_obj.params = params;
        request_obj.callbacks.add(cb);
        request_obj.attempts = 0;

        // 请求列表就多了一个请求。
        synchronized (activeRequests) {
            // Active requests include queued ones, so identical calls made while waiting for a
            // token still merge.
            activeRequests.add(request_obj);
        }

        // 没有token的话加到排队列表中
        if (this.baseUrl == null || this.baseUrl.length() == 0
                || this.accessToken == null || this.accessToken.length() == 0) {
            queueRequest(request_obj);
        } else {
            this.sendRequest(request_obj);
        }

        return true;
    }

    // 通知侦听器需要刷新token
    private void notifyListener() {
        if (this.callback != null) {
            this.callback.onRefresh();
        }
    }

    // 获取路径
    public final String getSmallImageUrl(String key) {
        // The key is added as it stands, with no encoding. Example: baseUrl "B" and key "k" give
        // "B/file/download_image_small?key=k".
        return this.baseUrl + "/file/download_image_small?key=" + key;
    }

    public final String getDownloadUrl(String key) {
        return this.baseUrl + "/file/download?key=" + key;
    }


    // 请求列表和上传任务列表
    private final ArrayList<PendingRequest> queuedRequests = new ArrayList<>();
    /**
     * Every request not yet finished, queued or in flight. This is the list searched for
     * duplicates.
     */
    private final ArrayList<ApiHelper.PendingRequest> activeRequests = new ArrayList<>();
    /**
     * Uploads whose get_upload_url step has not finished yet.
     */
    final ArrayList<ApiHelper.UploadTask> uploadTasks = new ArrayList<>();
    private final ArrayList<ApiHelper.UploadTask> queuedUploads = new ArrayList<>();

    /**
     * Clears both baseUrl and accessToken so later calls also queue until setAccessToken runs
     * again, then asks the listener to refresh.
     */
    private void queueRequest(PendingRequest request) {
        this.baseUrl = null;
        this.accessToken = null;
        this.notifyListener();
        synchronized (queuedRequests) {
            queuedRequests.add(request);
        }
    }

    /**
     * Clears baseUrl and accessToken and asks for a refresh the same way queueRequest does.
     */
    public final void queueUpload(ApiHelper.UploadTask task) {
        this.baseUrl = null;
        this.accessToken = null;
        this.notifyListener();
        // 等到有token之后再上传
        synchronized (queuedUploads) {
            queuedUploads.add(task);
        }
    }

    /**
     * Asks the server where to upload the file. The reply decides whether the task streams, queues
     * again or fails.
     */
    private void getUploadUrl(final ApiHelper.UploadTask task) {
        final RequestParams params = new RequestParams();
        params.add("access_token", this.accessToken);
        params.add("key", task.key);
        // Sends 1 or 0 for createSmall, and the fixed type "PUT".
        params.add("is_image_create_small", String.valueOf(task.createSmall ? 1 : 0));
        params.add("type", "PUT");

        AsyncHttpClient client = new AsyncHttpClient();
        client.setTimeout(15000);

        try {
            new StringBuilder().append("get_upload_url ").append(" accessToken = ")
                    .append(this.accessToken).toString();
            Logger2.debug();

            client.get(this.baseUrl + "/file/get_upload_url", params, new TextHttpResponseHandler() {

                @Override
                public void onFailure(int statusCode, Header[] headers,
                                      String responseString, Throwable throwable) {
                    // onFinish(true) here means the HTTP call itself failed. onFinish(false) is
                    // kept for a server reply whose ret is neither 0 nor -2.
                    task.callback.onFinish(true);
                    removeUpload(task);
                }

                @Override
                public void onSuccess(int statusCode, Header[] headers, String responseString) {
                    new StringBuilder().append("get_upload_url ").append(task.filePath).append(" result code = ")
                            .append(statusCode).append(", response = ").append(responseString).toString();
                    Logger2.debug();

                    boolean finish = true;

                    if (statusCode == 200 && responseString != null) {
                        try {

                            JSONObject json = JSON.parseObject(responseString);
                            if (json != null) {
                                // On -2 the task is queued again. The return skips the removal
                                // below, so the task stays in uploadTasks while it waits.
                                if (json.getInteger("ret") == -2) {
                                    // need to login
                                    queueUpload(task);
                                    return;
                                } else if (json.getInteger("ret") == 0) {
                                    // success
                                    JSONObject info = json.getJSONObject("data");
                                    // The task is removed from uploadTasks just below, while this
                                    // thread is still uploading.
                                    ApiHelper.UploadThread thread = new ApiHelper.UploadThread(task, info);
                                    thread.start();
                                } else {
                                    task.callback.onFinish(false);
                                }
                            }
                            // Reached only when parsing did not throw. A JSONException leaves
                            // finish true, so the callback gets onFinish(true).
                            finish = false;
                        } catch (JSONException e) {
                        }
                    }

                    if (finish) {
                        task.callback.onFinish(true);
                    }

                    synchronized (uploadTasks) {
                        uploadTasks.remove(task);
                    }
                }

            });
        } catch (Exception err) {
            // Errors raised while building or dispatching the request are reported as a failed
            // request, and the task is dropped.
            err.printStackTrace();
            Logger2.logError("APIHelper", err.toString());

            task.callback.onFinish(true);
            removeUpload(task);
        }

    }

    /**
     * Checks the server's certificate against the system's trusted ones and its host name.
     */
    public static SSLSocketFactory createSSLSocketFactory() {
        // Returns the library's default factory, which checks the certificate against the system
        // trust store and verifies the host name.
        return SSLSocketFactory.getSocketFactory();
    }

    /**
     * Builds a client with the same settings the constructor gives httpClient.
     */
    private static AsyncHttpClient createClient() {
        AsyncHttpClient client = new AsyncHttpClient();
        client.setUserAgent("android");
        client.setTimeout(15000);

        if (!(MomentsSdk.getInstance().firstRun)) {
            SSLSocketFactory sf = createSSLSocketFactory();
            if (sf != null) {
                client.setSSLSocketFactory(sf);
            }

            HttpProtocolParams.setUseExpectContinue(client.getHttpClient().getParams(), false);
        }
        return client;
    }

    /**
     * Each entry of request.params with a non-null key and value becomes a text parameter next to
     * access_token. Example: {page=2, q=null} sends access_token and page="2".
     */
    private void sendRequest(final PendingRequest request) {
        final RequestParams params = new RequestParams();
        params.add("access_token", this.accessToken);

        if (request.params != null) {
            for (Map.Entry<String, Object> entry : request.params.entrySet()) {
                Object key = entry.getKey();
                Object value = entry.getValue();

                if (key != null && value != null) {
                    params.add(key.toString(), value.toString());
                }
            }
        }

        // 请求结束时在 finishRequest 或 handleResponse 中释放
        this.writeLock.lock();

        try {

            new StringBuilder().append(request.url).append("  accessToken = ").append(this.accessToken).toString();
            Logger2.debug();

            AsyncHttpResponseHandler current_handler = new AsyncHttpResponseHandler() {
                @Override
                public void onSuccess(int statusCode, Header[] headers,
                                      byte[] responseData) {
                    // The bytes are decoded with the platform default charset.
                    String response = new String(responseData);
                    new StringBuilder().append(request.url).append("  onSuccess = ").append(response).toString();
                    Logger2.verbose();
                    handleResponse(statusCode, response, request);
                }

                @Override
                public void onFailure(int statusCode, Header[] headers,
                                      byte[] errorResponse, Throwable error) {
                    // errorResponse may be null, for example when no reply was received, so only a
                    // non-null body is decoded.
                    String response = errorResponse == null ? null : new String(errorResponse);
                    new StringBuilder().append(request.url).append("  onFailure = ").append
                            (statusCode).append(", ").append(response == null ? "" : response).toString();
                    Logger2.verbose();
                    finishRequest(request);
                }
            };

            if (request.post) {
                // request.url is appended directly to baseUrl. Example: "B" and "/x" give "B/x".
                this.httpClient.post(this.baseUrl + request.url, params, current_handler);
            } else {
                // get
                this.httpClient.get(this.baseUrl + request.url, params, current_handler);
            }

        } catch (Exception err) {
            err.printStackTrace();
            Logger2.logError("APIHelper", err.toString());
            finishRequest(request);
        }
    }

    /**
     * Only the write side is used. It is held from the moment a request is sent until its reply
     * handler finishes.
     */
    private final ReentrantReadWriteLock lock = new ReentrantReadWriteLock();
    private final Lock writeLock = lock.writeLock();

    /**
     * Streams one file to the target described by info on its own thread. Results go back through
     * a Handler bound to the looper of the thread that builds the UploadThread.
     */
    private final class UploadThread extends Thread {

        private final Handler handler = new Handler(new Handler.Callback() {

            @Override
            public boolean handleMessage(Message msg) {

                // what 0 reports success as onResult(null, true). what 1 reports a failed transfer
                // as onFinish(true).
                if (msg.what == 0) {
                    task.callback.onResult(null, true);
                } else if (msg.what == 1) {
                    task.callback.onFinish(true);
                }

                return false;
            }

        });

        private final UploadTask task;
        private final JSONObject info;

        public UploadThread(UploadTask task, JSONObject info) {
            this.task = task;
            this.info = info;
        }

        /**
         * The "\\A" delimiter makes Scanner return the whole stream as one token. An empty stream
         * gives "".
         */
        private static String readStream(InputStream is) {
            java.util.Scanner s = new java.util.Scanner(is).useDelimiter("\\A");
            return s.hasNext() ? s.next() : "";
        }

        @Override
        public void run() {
            InputStream fileInput = null;
            DataOutputStream requestStream = null;
            HttpURLConnection urlConnection = null;
            java.util.Scanner s = null;
            try {

                boolean exist = false;
                // exist equal to 1 means the server already has the file, so success is reported
                // without sending anything.
                if (info.containsKey("exist") && info.getIntValue("exist") == 1) {
                    exist = true;
                }

                if (exist) {
                    // success
                    Message msg = handler.obtainMessage(0);
                    handler.sendMessage(msg);
                    return;
                }

                fileInput = new FileInputStream(new File(task.filePath));

                // The target URL and HTTP method come from the server's reply, and every form_data
                // entry is sent as a request header.
                urlConnection = (HttpURLConnection) new URL(info.getString("url")).openConnection();
                urlConnection.setDoInput(true);
                urlConnection.setDoOutput(true);
                urlConnection.setUseCaches(false);
                urlConnection.setRequestMethod(info.getString("method").toUpperCase());

                JSONObject form_data = info.getJSONObject("form_data");
                Set<?> keys = form_data.keySet();
                for (Object k : keys) {
                    String keystr = (String) k;
                    urlConnection.setRequestProperty(keystr, form_data.getString(keystr));
                }

                // setFixedLengthStreamingMode(long) exists from API 19. With it, the body streams
                // with a known Content-Length instead of being buffered.
                if (Build.VERSION.SDK_INT >= 19)
                    urlConnection.setFixedLengthStreamingMode(new File(task.filePath).length());

                requestStream = new DataOutputStream(urlConnection.getOutputStream());

                // Chunks hold at most 8192 bytes, and the buffer keeps the size of the first
                // chunk. An empty file gives a length of 0, read returns 0 and the loop is
                // skipped. Example: a 20000-byte file is read as 8192, 8192 and 3616.
                int bytesAvailable = Math.min(fileInput.available(), 8192);

                byte[] buffer = new byte[bytesAvailable];
                int read = fileInput.read(buffer, 0, bytesAvailable);

                // totalBytes is filled in only once per task. uploadedBytes restarts from zero on
                // every attempt.
                if (task.totalBytes <= 0) {
                    File file = new File(task.filePath);
                    task.totalBytes = file.length();
                }
                task.uploadedBytes = 0;

                while (read > 0) {
                    requestStream.write(buffer, 0, bytesAvailable);
                    requestStream.flush();
                    task.uploadedBytes += read;

                    // lastProgressTime moves forward at most once every 200 ms.
                    if (SystemClock.elapsedRealtime() - task.lastProgressTime >= 200) {
                        task.lastProgressTime = SystemClock.elapsedRealtime();
                    }

                    bytesAvailable = Math.min(fileInput.available(), 8192);
                    read = fileInput.read(buffer, 0, bytesAvailable);
                }

                int httpCode = urlConnection.getResponseCode();
                BufferedInputStream httpStream = null;
                // On a non-200 status the body is read from the error stream so it can be logged.
                if (httpCode == 200) {
                    httpStream = new BufferedInputStream(urlConnection.getInputStream());
                } else {
                    httpStream = new BufferedInputStream(urlConnection.getErrorStream());
                }
                s = new java.util.Scanner(httpStream).useDelimiter("\\A");
                String response = s.hasNext() ? s.next() : "";
                new StringBuilder().append("HTTP Response is : ").append(response)
                        .append(": ").append(httpCode).toString();
                Logger2.verbose();

                if (httpCode == 200) {
                    // success
                    Message msg = handler.obtainMessage(0);
                    handler.sendMessage(msg);
                } else {
                    // Any status other than 200 is reported as a failed transfer.
                    Message msg = handler.obtainMessage(1);
                    handler.sendMessage(msg);
                }

                // The finally block closes these streams again quietly. Closing an already closed
                // stream does nothing.
                fileInput.close();
                requestStream.flush();
                requestStream.close();

            } catch (Exception err) {
                // Any exception, including a missing file, a bad URL or a missing JSON field, is
                // reported as what 1.
                err.printStackTrace();

                Message msg = handler.obtainMessage(1);
                handler.sendMessage(msg);
            } finally {
                closeQuietly(s);
                closeQuietly(requestStream);
                closeQuietly(fileInput);
                if (urlConnection != null) {
                    urlConnection.disconnect();
                }
            }
        }

    }

    /**
     * Ends a request whose HTTP call failed. It removes the request, reports onFinish(true) to
     * every merged callback, then releases the lock that sendRequest took.
     */
    public final void finishRequest(PendingRequest request) {
        synchronized (activeRequests) {
            activeRequests.remove(request);
        }

        for (int i = 0; i < request.callbacks.size(); i++) {
            request.callbacks.get(i).onFinish(true);
        }

        this.writeLock.unlock();
    }

    // 响应
// statusCode 状态码
// response 相应
// request 请求逻辑
    public final void handleResponse(int statusCode, String responseString, PendingRequest request) {
        new StringBuilder().append(request.url).append("  result code = ").append(statusCode).append(", response = ")
                .append(responseString).toString();
        Logger2.debug();

        if (statusCode == 200) {
            try {
                JSONObject json = JSON.parseObject(responseString);
                if (json != null) {
                    // doesn't have valid access_token
                    if (json.getInteger("ret") == -2) {
                        queueRequest(request);
                        // The lock is released before returning, because the removal and release
                        // at the end of this method are skipped.
                        this.writeLock.unlock();
                        return;
                    } else if (json.getInteger("ret") == 0) {
                        // 通知所有等待这个请求的回调，每个回调都得到成功的结果
                        for (int i = 0; i < request.callbacks.size(); i++) {

                            request.callbacks.get(i).onResult(json.getJSONObject("data"), true);
                        }
                    } else {
                        for (int i = 0; i < request.callbacks.size(); i++) {
                            UploadCallback callback = request.callbacks.get(i);
                            callback.onFinish(false);
                        }
                    }
                }
            } catch (JSONException e) {
                for (int i = 0; i < request.callbacks.size(); i++) {
                    request.callbacks.get(i).onFinish(true);
                }
            }
        } else {
            for (int i = 0; i < request.callbacks.size(); i++) {
                request.callbacks.get(i).onFinish(true);
            }
        }


        synchronized (activeRequests) {
            activeRequests.remove(request);
        }

        this.writeLock.unlock();
    }

    //  结束
    public final void removeUpload(UploadTask task) {
        synchronized (uploadTasks) {
            uploadTasks.remove(task);
        }
    }

    /**
     * Closes c if it is not null and ignores any error, so cleanup in finally blocks cannot throw.
     */
    private static void closeQuietly(Closeable c) {
        if (c == null) {
            return;
        }
        try {
            c.close();
        } catch (Exception ignored) {
        }
    }

    /**
     * Follows the same ret rules as the success handler inside getUploadUrl: -2 queues the task
     * again, 0 starts an UploadThread, other values give onFinish(false), and a parse error gives
     * onFinish(true).
     */
    private void handleUploadUrlResponse(int statusCode, String responseString, UploadTask task) {
        new StringBuilder().append("get_upload_url ").append(task.filePath).append(" result code = ")
                .append(statusCode).append(", response = ").append(responseString).toString();
        Logger2.debug();

        boolean finish = true;
        if (statusCode == 200 && responseString != null) {
            try {
                JSONObject json = JSON.parseObject(responseString);
                if (json != null) {
                    if (json.getInteger("ret") == -2) {
                        // need to login
                        queueUpload(task);
                        return;
                    } else if (json.getInteger("ret") == 0) {
                        JSONObject info = json.getJSONObject("data");
                        UploadThread thread = new UploadThread(task, info);
                        thread.start();
                    } else {
                        task.callback.onFinish(false);
                    }
                }
                finish = false;
            } catch (JSONException e) {
            }
        }


        if (finish) {
            task.callback.onFinish(true);
        }

        synchronized (uploadTasks) {
            uploadTasks.remove(task);
        }
    }

    /**
     * onResult(data, true) signals success. For plain requests data is the reply's "data" object,
     * and for uploads it is null. onFinish(true) signals a transport, HTTP or parse failure, and
     * onFinish(false) signals a server-side ret error.
     */
    public interface UploadCallback {
        void onResult(JSONObject data, boolean success);

        void onFinish(boolean requestFailed);
    }
}
