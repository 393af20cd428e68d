/*
 * Scans the camera preview for a QR code and acts on the first one decoded. onCreate reads the
 * resultMode extra and shows a SurfaceView. Once its surface exists, the camera is opened, bound
 * to it and asked for preview frames, which onPreviewFrame tries to decode one by one. The first
 * hit sets found and plays a sound, then goes to handleResult; the camera is released when the
 * surface is destroyed.
 */
package com.beltatra.zxing.activity;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.hardware.Camera;
import android.os.Bundle;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

import com.beltatra.activity.WeexLauncher;
import com.beltatra.banbi.R;
import com.beltatra.session.SoundAlert;
import com.google.zxing.BinaryBitmap;
import com.google.zxing.PlanarYUVLuminanceSource;
import com.google.zxing.Result;
import com.google.zxing.common.HybridBinarizer;
import com.google.zxing.qrcode.QRCodeReader;

/**
 * QR scanner: decodes the camera preview until a code is found. With the extra resultMode the text
 * goes back to the caller under "resultCode"; otherwise handleResult acts on it.
 */
@SuppressWarnings("deprecation")
public class ScanQrActivityCapture extends Activity implements SurfaceHolder.Callback, Camera.PreviewCallback {
    private Camera camera;
    private boolean resultMode;
    /**
     * Set by the first decoded frame and never cleared, so frames delivered after a hit are
     * dropped without decoding.
     */
    private boolean found = false;

    /**
     * A link opens as a page; any other text is shown. In result mode the text is returned instead.
     */
    public static void handleResult(Activity activity, String text, boolean resultMode) {
        if (resultMode) {
            Intent data = new Intent();
            data.putExtra("resultCode", text);
            activity.setResult(RESULT_OK, data);
            activity.finish();
            return;
        }
        String lower = text == null ? "" : text.toLowerCase();
        if (lower.startsWith("http://") || lower.startsWith("https://") || lower.startsWith("app://")
                || lower.startsWith("weex://") || lower.startsWith("weexs://")) {
            WeexLauncher.open(activity, null, text, null, null, true);
        } else {
            new AlertDialog.Builder(activity).setTitle(activity.getString(R.string.app_scan_qr_name))
                    .setMessage(text).setPositiveButton(activity.getString(R.string.button_ok), null).create().show();
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        resultMode = getIntent().getBooleanExtra("resultMode", false);
        SurfaceView preview = new SurfaceView(this);
        setContentView(preview);
        preview.getHolder().addCallback(this);
    }

    @Override
    public void surfaceCreated(SurfaceHolder holder) {
        try {
            // Camera.open returns null on a device without a back-facing camera; this method then
            // returns with nothing started.
            camera = Camera.open();
            if (camera == null) {
                return;
            }
            camera.setPreviewDisplay(holder);
            camera.setPreviewCallback(this);
            camera.startPreview();
        } catch (Exception e) {
            e.printStackTrace();
            // A camera opened before the failure is released so it is not held after the activity
            // finishes with RESULT_CANCELED.
            if (camera != null) {
                camera.release();
                camera = null;
            }
            setResult(RESULT_CANCELED);
            finish();
        }
    }

    @Override
    public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
    }

    @Override
    public void surfaceDestroyed(SurfaceHolder holder) {
        if (camera != null) {
            // Clearing the callback first stops further frames reaching onPreviewFrame before the
            // camera is stopped and released.
            camera.setPreviewCallback(null);
            camera.stopPreview();
            camera.release();
            camera = null;
        }
    }

    @Override
    public void onPreviewFrame(byte[] data, Camera camera) {
        if (found || data == null) {
            return;
        }
        Camera.Size size = camera.getParameters().getPreviewSize();
        try {
            // The source reads the first width times height bytes of the frame as luminance over
            // the whole unrotated preview; any decoding failure lands in the catch and the next
            // frame is tried.
            Result result = new QRCodeReader().decode(new BinaryBitmap(new HybridBinarizer(
                    new PlanarYUVLuminanceSource(data, size.width, size.height, 0, 0, size.width, size.height, false))));
            // found is set before handleResult so that frames arriving while the result is handled
            // are skipped.
            found = true;
            SoundAlert.getInstance().play(this, SoundAlert.SoundEvent.FOUND_QR_CODE);
            handleResult(this, result.getText(), resultMode);
        } catch (Exception notFound) {
            // no code in this frame
        }
    }
}
