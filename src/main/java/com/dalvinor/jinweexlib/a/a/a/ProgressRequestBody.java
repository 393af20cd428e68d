/*
 * Wraps another RequestBody so that content type and length come from the delegate, while the
 * written bytes pass through a ProgressSink that counts them. HttpAdapter wraps every POST body
 * and every custom-method body in this class. The constructor leaves listener null, and
 * ProgressSink checks that field on each write.
 */
package com.dalvinor.jinweexlib.a.a.a;

import java.io.IOException;

import okhttp3.MediaType;
import okhttp3.RequestBody;

import com.dalvinor.jinweexlib.a.a.a.a.ProgressListener;

import okio.BufferedSink;
import okio.Okio;
import okio.Sink;

/**
 * Request封装类
 * 用于解决监听上传进度
 */
public final class ProgressRequestBody extends RequestBody {

  /**
   * Package-private so ProgressSink can reach the delegate and listener directly.
   */
  RequestBody delegate;
  ProgressListener listener;
  private BufferedSink sink;

  public ProgressRequestBody(RequestBody delegate) {
    this.delegate = delegate;
    this.listener = null;
  }

  private static ProgressListener getListener(ProgressRequestBody uploadProgressRequestBody) {
    return uploadProgressRequestBody.listener;
  }

  @Override
  public MediaType contentType() {
    return delegate.contentType();
  }

  @Override
  public long contentLength() throws IOException {
    return delegate.contentLength();
  }

  @Override
  public void writeTo(BufferedSink sink) throws IOException {
    // Each call wraps the sink it is given. A body written more than once therefore gets a new
    // ProgressSink whose count starts at zero. flush is required because the Okio buffer would
    // otherwise hold back the last bytes from OkHttp's sink.
    this.sink = Okio.buffer(wrapSink(sink));
    delegate.writeTo(this.sink);
    this.sink.flush();
  }

  private Sink wrapSink(Sink sink) {
    return new ProgressSink(this, sink);
  }
}
