/*
 * Starts the retry task built in handleResult when its delay ends.
 */
package com.beltatra.utils;

final class RetryRunnable implements Runnable {
    final FileDownloader.DownloadTask task;
    final FileDownloader.DownloadTask newTask;

    RetryRunnable (FileDownloader.DownloadTask task, FileDownloader.DownloadTask newTask) {
        this.task = task;
        this.newTask = newTask;
    }

    @Override
    public void run() {
        newTask.start ();
    }
}
