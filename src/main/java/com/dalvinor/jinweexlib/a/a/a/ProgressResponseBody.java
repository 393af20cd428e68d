/*
 * Mirrors ProgressRequestBody for responses. Type and length come from the delegate, and source()
 * wraps the delegate's source in a ProgressSource that counts the bytes read. The only constructor
 * is private. Each call to source() builds a new buffered wrapper around delegate.source().
 */
package com.dalvinor.jinweexlib.a.a.a;

import okhttp3.MediaType;
import okhttp3.ResponseBody;

import com.dalvinor.jinweexlib.a.a.a.a.ProgressListener;

import okio.BufferedSource;
import okio.Okio;
import okio.Source;

/**
 * Response封装类
 * 用于解决监听下载进度
 */
public final class ProgressResponseBody extends ResponseBody {

    /**
     * The wrapped body; all reads go through its source.
     */
    private ResponseBody delegate;
    private ProgressListener listener;

    private ProgressResponseBody(ResponseBody delegate, ProgressListener listener) {
        this.delegate = delegate;
        this.listener = listener;
    }

    private static ProgressListener getListener(ProgressResponseBody responseBody) {
        return responseBody.listener;
    }

    @Override
    public MediaType contentType() {
        return delegate.contentType();
    }

    @Override
    public long contentLength() {
        return delegate.contentLength();
    }

    @Override
    public BufferedSource source() {
        return Okio.buffer(wrapSource(delegate.source()));
    }

    private Source wrapSource(Source source) {
        return new ProgressSource(this, source);
    }
}
