package com.dalvinor.jinweexlib.a.a.a.a;

/**
 * 下载进度监听
 */
public interface ProgressListener {
  /**
   * 下载进度
   */
  void onProgress();
}
