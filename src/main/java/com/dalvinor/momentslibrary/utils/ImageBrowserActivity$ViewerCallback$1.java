package com.dalvinor.momentslibrary.utils;

/**
 * Listener bound to the enclosing ViewerCallback. It declares no listener methods of its own.
 */
final class ImageBrowserActivity$ViewerCallback$1 implements com.dalvinor.momentslibrary.utils.photoView.PhotoViewController.Listener {
    /**
     * Reference to the enclosing ViewerCallback, set once by the constructor.
     */
    final ImageBrowserActivity.ViewerCallback this$1;

    ImageBrowserActivity$ViewerCallback$1(ImageBrowserActivity.ViewerCallback viewerCallback) {
        this.this$1 = viewerCallback;
    }
}
