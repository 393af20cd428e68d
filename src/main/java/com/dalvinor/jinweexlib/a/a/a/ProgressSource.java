/*
 * A ForwardingSource that reads from the wrapped source and keeps a running total in bytesRead.
 * The raw result of each read, including -1 at end of stream, is returned unchanged.
 */
package com.dalvinor.jinweexlib.a.a.a;

import java.io.IOException;

import okio.Buffer;
import okio.ForwardingSource;
import okio.Source;

/**
 * Source封装类
 */
final class ProgressSource extends ForwardingSource {

  long bytesRead = 0;
  final ProgressResponseBody responseBody;

  ProgressSource(ProgressResponseBody responseBody, Source source) {
    super(source);
    this.responseBody = responseBody;
  }

  @Override
  public long read(Buffer sink, long byteCount) throws IOException {
    long bytesReadmount = super.read(sink, byteCount);
    // -1 marks end of stream and adds nothing. For example, reads of 8192, 100 and then -1 leave
    // bytesRead at 8292.
    bytesRead += bytesReadmount == -1 ? 0 : bytesReadmount;
    responseBody.contentLength();

    return bytesReadmount;
  }
}
