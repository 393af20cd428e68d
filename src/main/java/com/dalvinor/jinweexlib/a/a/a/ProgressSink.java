/*
 * A ForwardingSink that passes each write to the wrapped sink and only then adds byteCount to
 * bytesWritten. The total therefore counts only bytes the downstream sink accepted, and a write
 * that throws does not advance it.
 */
package com.dalvinor.jinweexlib.a.a.a;

import java.io.IOException;

import okio.Buffer;
import okio.ForwardingSink;
import okio.Sink;

/**
 * Sink封装类
 */
final class ProgressSink extends ForwardingSink {

  long bytesWritten = 0;
  final ProgressRequestBody requestBody;

  ProgressSink(ProgressRequestBody requestBody, Sink sink) {
    super(sink);
    this.requestBody = requestBody;
  }

  @Override
  public void write(Buffer source, long byteCount) throws IOException {
    super.write(source, byteCount);

    bytesWritten += byteCount;
    if (requestBody.listener != null) {
      requestBody.delegate.contentLength();
      requestBody.delegate.contentLength();
    }
  }
}
