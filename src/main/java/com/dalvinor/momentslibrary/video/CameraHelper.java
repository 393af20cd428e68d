package com.dalvinor.momentslibrary.video;

import android.app.Activity;
import android.content.Context;
import android.hardware.Camera;
import android.hardware.Camera.Size;
import android.os.Build;
import android.os.Environment;
import android.view.Surface;

import java.io.File;
import java.util.Comparator;
import java.util.List;

/**
 * Static camera and YUV helpers. Frame helpers expect a width*height luma plane followed by
 * height/2 rows of interleaved chroma pairs, width*height*3/2 bytes in all. For example, 640x480
 * gives 460800 bytes.
 */
public final class CameraHelper {

    /**
     * Sorts sizes ascending by height, then by width. Subtraction cannot overflow for non-negative
     * camera dimensions.
     */
    public static final class CameraSizeComparator implements Comparator<Size> {

        /**
         * @see Comparator#compare
         */
        @Override
        public final int compare(Size size1, Size size2) {
            if (size1.height != size2.height) {
                return size1.height - size2.height;
            } else {
                return size1.width - size2.width;
            }
        }

        /**
         * Compares sizes of two frames.  They are first compared using height, and using width second.
         *
         * @param size1 A size object.
         * @param size2 Camera Size object.
         * @return int.
         */
        private static int compareSizes(Size size1, Size size2) {
            // Sort first by height, then by width.
            if (size1.height != size2.height) {
                return size1.height - size2.height;
            } else {
                return size1.width - size2.width;
            }
        }
    }

    /**
     * Returns the general rotation value.
     *
     * @param activity The Activity.
     * @param cameraId The cameraId.
     * @return The rotation angle.
     */
    private static int getCameraDisplayOrientation(Activity activity, int cameraId) {
        int degree = 0;
        // Only devices above API 8 are queried. Older ones always get 0, and so does an
        // unrecognised display rotation.
        if (Build.VERSION.SDK_INT > Build.VERSION_CODES.FROYO) {
            Camera.CameraInfo info = new Camera.CameraInfo();
            Camera.getCameraInfo(cameraId, info);
            int rotation = activity.getWindowManager().getDefaultDisplay().getRotation();
            switch (rotation) {
                case Surface.ROTATION_0:
                    degree = 0;
                    break;
                case Surface.ROTATION_90:
                    degree = 90;
                    break;
                case Surface.ROTATION_180:
                    degree = 180;
                    break;
                case Surface.ROTATION_270:
                    degree = 270;
                    break;
            }
            if (info.facing == Camera.CameraInfo.CAMERA_FACING_FRONT) {
                // For the front camera the angles are added and the result negated to undo the
                // mirror. Example: orientation 270 and display 90 give (270+90)%360 = 0, and that
                // negates to 0.
                degree = (info.orientation + degree) % 360;
                degree = (360 - degree) % 360;  // compensate the mirror
            } else {  // back-facing
                // Adding 360 keeps the result non-negative. Orientation 90 with display 270 gives
                // (90-270+360)%360 = 180.
                degree = (info.orientation - degree + 360) % 360;
            }
        }
        return degree;
    }

    /**
     * Returns DisplayRotationDegrees.
     *
     * @param activity The Activity.
     * @return The rotation angle.
     */
    private static int getDisplayRotationDegrees(Activity activity) {
        int degree = 0;
        int rotation = activity.getWindowManager().getDefaultDisplay().getRotation();
        switch (rotation) {
            case Surface.ROTATION_0:
                degree = 0;
                break;
            case Surface.ROTATION_90:
                degree = 90;
                break;
            case Surface.ROTATION_180:
                degree = 180;
                break;
            case Surface.ROTATION_270:
                degree = 270;
                break;
        }
        return degree;
    }

    /**
     * 生成图片路径
     *
     * @param context Context
     * @return path
     */
    private static String createImageFilePath(Context context) {
        // The name comes from the current millisecond, so two calls within the same millisecond
        // return the same path. The directory is created when it is missing.
        String imageFileName = "VIDEO_" + System.currentTimeMillis();
        String path = Environment.getExternalStorageDirectory() + "/Android/data/" + context.getPackageName() + "/video";
        File imageDir = new File(
                path);
        if (!(imageDir.exists() && imageDir.isDirectory())) {
            imageDir.mkdirs();
        }
        return path + "/" + imageFileName + ".jpg";
    }

    /**
     * 生成视频路径
     *
     * @param context Context
     * @return path
     */
    private static String createVideoFilePath(Context context) {
        // Uses the same directory and naming as createImageFilePath; only the .mp4 extension
        // differs.
        String imageFileName = "VIDEO_" + System.currentTimeMillis();
        String path = Environment.getExternalStorageDirectory() + "/Android/data/" + context.getPackageName() + "/video";
        File imageDir = new File(
                path);
        if (!(imageDir.exists() && imageDir.isDirectory())) {
            imageDir.mkdirs();
        }
        return path + "/" + imageFileName + ".mp4";
    }

    /**
     * Returns PreviewSizes.
     *
     * @param camera The Camera.
     * @return PreviewSizes.
     */
    private static List<Size> getPreviewSizes(Camera camera) {
        Camera.Parameters parameterSizes = camera.getParameters();
        return parameterSizes.getSupportedPreviewSizes();
    }

    /**
     * Rotates a YUV frame 90 degrees clockwise.
     *
     * @param data   The frame data.
     * @param width  The width of the frame.
     * @param height The height of the frame.
     * @return data.
     */
    private static byte[] rotateYuv90(byte[] data, int width, int height) {
        byte[] yuv = new byte[width * height * 3 / 2];
        // Rotate the Y luma
        int i = 0;
        // Each source column, read from bottom to top, becomes an output row that is height bytes
        // long.
        for (int x = 0; x < width; x++) {
            for (int y = height - 1; y >= 0; y--) {
                yuv[i] = data[y * width + x];
                i++;
            }
        }
        // Rotate the U and V color components
        i = width * height * 3 / 2 - 1;
        // Fills from the end backwards two bytes at a time, keeping each chroma pair in order.
        // Expects an even width.
        for (int x = width - 1; x > 0; x = x - 2) {
            for (int y = 0; y < height / 2; y++) {
                yuv[i] = data[(width * height) + (y * width) + x];
                i--;
                yuv[i] = data[(width * height) + (y * width) + (x - 1)];
                i--;
            }
        }
        return yuv;
    }

    /**
     * Rotates a YUV frame 180 degrees clockwise.
     *
     * @param data   The frame data.
     * @param width  The width of the frame.
     * @param height The height of the frame.
     * @return data.
     */
    private static byte[] rotateYuv180(byte[] data, int width, int height) {
        byte[] rotatedData = new byte[width * height * 3 / 2];
        int i = 0;
        // Reversing the luma bytes turns the plane by 180°.
        for (int x = width * height - 1; x >= 0; x--) {
            rotatedData[i] = data[x];
            i++;
        }
        int x = width * height * 3 / 2 - 1;
        // Chroma is reversed pair by pair, so each pair keeps its internal order.
        while (x >= width * height) {
            rotatedData[i] = data[x - 1];
            i++;
            rotatedData[i] = data[x];
            i++;
            x = x - 2;
        }
        return rotatedData;
    }

    /**
     * Transposes a YUV frame and then rotates it 180 degrees.
     *
     * @param data   The frame data.
     * @param width  The width of the frame.
     * @param height The height of the frame.
     * @return data.
     */
    private static byte[] rotateYuv270(byte[] data, int width, int height) {
        byte[] yuv = new byte[width * height * 3 / 2];
        int framesize = width * height;
        int v, half_height;
        // With zero width and height, every loop below is empty and an empty array is returned.
        if (width == 0 && height == 0) {
            v = 0;
            half_height = 0;
        } else {
            half_height = height >> 1;
            v = framesize;
        }

        int t = 0;
        for (int i = 0; i < width; i++) {
            int x = 0;
            for (int j = 0; j < height; j++) {
                yuv[t++] = data[x + i];
                x += width;
            }
        }
        // Steps two columns at a time and copies each chroma pair down the half-height rows. Needs
        // an even width.
        for (int i = 0; i < width; i = i + 2) {
            int x = v;
            for (int j = 0; j < half_height; j++) {
                yuv[t++] = data[x + i];
                yuv[t++] = data[x + i + 1];
                x = x + width;
            }
        }
        // This second pass is the same 180° reversal as rotateYuv180, applied to the transposed
        // buffer.
        byte[] rotatedData = new byte[width * height * 3 / 2];
        int i = 0;
        for (int x = framesize - 1; x >= 0; x--) {
            rotatedData[i] = yuv[x];
            i++;
        }
        int x = framesize * 3 / 2 - 1;
        while (x >= framesize) {
            rotatedData[i] = yuv[x - 1];
            i++;
            rotatedData[i] = yuv[x];
            i++;
            x = x - 2;
        }
        return rotatedData;
    }

    /**
     * Copy a specified range of an array to a new array.
     *
     * @param data   The frame data.
     * @param width  The width of the frame.
     * @param height The height of the frame.
     * @param keep   The number of luma rows to keep.
     * @return data.
     */
    private static byte[] copyYuvRows(byte[] data, int width, int height, int keep) {
        // keep should be even and at most height. Chroma rows start at row height, the start of
        // the chroma plane. Example: width 480, height 640 and keep 480 give 480*480 + 240*480 =
        // 345600 bytes.
        byte[] croppedYuv = new byte[width * keep * 3 / 2];
        int i = 0;
        for (int y = 0; y < keep; y++) {
            for (int x = 0; x < width; x++) {
                croppedYuv[i] = data[y * width + x];
                i++;
            }
        }
        for (int y = height + 0; y < height + keep / 2; y++) {
            for (int x = 0; x < width; x++) {
                croppedYuv[i] = data[y * width + x];
                i++;
            }
        }
        return croppedYuv;
    }
}
