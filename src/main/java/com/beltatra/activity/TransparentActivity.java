/*
 * A transparent activity that shows a dialog chosen by the intent's "type" extra: either a plain
 * alert or the change-head-image flow. In the head-image flow, the gallery, the in-app picker or
 * the camera produces an image. That image is cropped to a square of at most 512 pixels into a new
 * MediaStore entry held in outputUri. The crop is then decoded, turned upright from its EXIF
 * rotation and handed to HeadImageUploadTask. UploadResultCallback sets headImageChanged, and
 * finish broadcasts success or failure.
 */
package com.beltatra.activity;

import android.Manifest;
import android.app.AlertDialog;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.provider.MediaStore;
import android.provider.Settings;
import android.support.annotation.NonNull;
import android.support.v4.content.FileProvider;
import android.support.v7.app.AppCompatActivity;
import android.view.Gravity;
import android.view.Window;
import android.widget.Toast;

import com.alibaba.fastjson.JSONArray;
import com.beltatra.dialog.LoadingDialog;
import com.beltatra.model.BroadcastActions;
import com.beltatra.util.SystemUtils;
import com.beltatra.utils.AppStorage;
import com.beltatra.utils.BitmapUtil;
import com.beltatra.utils.FileUtils;
import com.soundcloud.android.crop.Crop;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

import permissions.dispatcher.RuntimePermissions;

@RuntimePermissions
public class TransparentActivity extends AppCompatActivity {
    public static final String ACTION_TYPE = "type";
    public static final String ALERT = "alert";
    public static final String TITLE = "title";
    public static final String MESSAGE = "message";
    public static final String CHANGE_HEAD_IMAGE = "changeHeadImage";
    /**
     * Codes 199 and 200 must match the literals passed to startActivityForResult in
     * ImagePickerClickListener.
     */
    private static final int IMAGE_REQUEST_PICKER_CODE = 199;
    private static final int IMAGE_REQUEST_CODE = 200;
    private static final int CAMERA_REQUEST_CODE = 201;
    private static final int REQUEST_CODE_CROP = 202;
    private AlertDialog alertDialog;
    /**
     * Holds the camera's target file or the crop's destination between starting the other activity
     * and receiving its result. It is saved in the instance state so that it survives the activity
     * being recreated meanwhile.
     */
    private Uri outputUri = null;
    /**
     * Only UploadResultCallback sets this, and finish reads it. It stays false on every other
     * path, so those paths broadcast failure.
     */
    boolean headImageChanged = false;

    public static void startChangeHeadImage(Context context) {
        Intent intent = new Intent(context, TransparentActivity.class);
        Bundle bundle = new Bundle();
        bundle.putString(ACTION_TYPE, CHANGE_HEAD_IMAGE);
        intent.putExtras(bundle);
        context.startActivity(intent);
    }

    public static void startAlert(Context context, String title, String message) {
        Intent intent = new Intent(context, TransparentActivity.class);
        Bundle bundle = new Bundle();
        bundle.putString(ACTION_TYPE, ALERT);
        bundle.putString(TITLE, title);
        bundle.putString(MESSAGE, message);
        // NEW_TASK is required when startActivity is called from a Context that is not an
        // Activity.
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        intent.putExtras(bundle);
        context.startActivity(intent);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (savedInstanceState != null) {
            outputUri = savedInstanceState.getParcelable("outputUri");
        }

        requestWindowFeature(Window.FEATURE_NO_TITLE);

        //通过Intent Key 判断应当显示哪一种弹框
        showDialogFromIntent();
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putParcelable("outputUri", outputUri);
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // Replacing the stored intent makes both showDialogFromIntent and finish read the new
        // extras instead of the ones from the first launch.
        setIntent(intent);
        showDialogFromIntent();
    }

    @Override
    protected void onDestroy() {
        if (alertDialog != null) {
            // Clearing the listener first stops this dismissal from calling finish again while the
            // activity is already being destroyed.
            alertDialog.setOnDismissListener(null);
            alertDialog.dismiss();
        }

        super.onDestroy();
    }

    private void showDialogFromIntent() {

        if (!getIntent().hasExtra(ACTION_TYPE))
            return;

        // In change-head-image mode, finish later broadcasts the result. An intent with an unknown
        // type shows nothing and the activity stays open.
        if (CHANGE_HEAD_IMAGE.equals(getIntent().getStringExtra(ACTION_TYPE))) {
            showHeadImageDialog();
        }

        if (ALERT.equals(getIntent().getStringExtra(ACTION_TYPE))) {

            alertDialog = new AlertDialog.Builder(this)
                    .setPositiveButton(getString(R.string.button_ok), null)
                    .setTitle(getIntent().getStringExtra(TITLE))
                    .setMessage(getIntent().getStringExtra(MESSAGE))
                    .create();

            // Closing the alert in any way (button, back or outside tap) ends the activity, which
            // exists only to host this dialog.
            alertDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
                @Override
                public void onDismiss(DialogInterface dialog) {

                    alertDialog = null;
                    finish();
                }
            });

            alertDialog.show();
        }
    }

    private void showHeadImageDialog() {

        // The order matters: index 0 is the gallery and index 1 the camera, matching the which
        // values in ImagePickerClickListener.
        String[] selectType = new String[]{
                getString(R.string.change_image_from_lib),
                getString(R.string.change_image_from_camera),
        };

        DialogInterface.OnCancelListener cancelListener = new ChangeHeadCancelListener(this);

        AlertDialog dialog = new AlertDialog.Builder(this)
                .setTitle(getResources().getString(R.string.change_head_image))
                .setOnCancelListener(cancelListener)
                .setItems(selectType, new ImagePickerClickListener(this))
                .create();

        Window dialogWindow = dialog.getWindow();
        // The item list is anchored to the bottom of the screen.
        dialogWindow.setGravity(Gravity.BOTTOM);

        dialog.show();
    }

    private void startCrop(Uri uri) {

        // The yyyy_MM_dd_HH_mm_ss timestamp with a "_crop" suffix becomes the MediaStore title.
        // Locale.US keeps the digits ASCII whatever the device language.
        String imageName = new SimpleDateFormat("yyyy_MM_dd_HH_mm_ss", Locale.US).format(new Date()) + "_crop";

        ContentValues values = new ContentValues();
        values.put(MediaStore.Images.Media.TITLE, imageName);

        // The new MediaStore row becomes the crop destination. Its URI replaces outputUri so that
        // the crop result branch reads the file back from it.
        outputUri = getContentResolver().insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, values);
        // The crop result arrives in onActivityResult under Crop.REQUEST_CROP.
        Crop.of(uri, outputUri).asSquare().withMaxSize(512, 512).start(this);
    }

    private void uploadPickedImage(Uri uri) {
        //获取选择照片的输出路径
        if (uri == null) {
            finish();
            return;
        }

        String pickedImageFile = FileUtils.getPathFromUri(getApplicationContext(), uri);
        Bitmap bitmap;
        try {
            bitmap = BitmapFactory.decodeFile(pickedImageFile);
        } catch (Exception exception) {
            bitmap = BitmapUtil.decodeScaledFile(pickedImageFile);
        }

        int degree  = BitmapUtil.getExifRotation(pickedImageFile);
        if (degree != 0) {
            // 旋转图片
            Matrix m = new Matrix();
            int width = bitmap.getWidth();
            int height = bitmap.getHeight();
            m.setRotate(degree); // 旋转degree度
            bitmap = Bitmap.createBitmap(bitmap, 0, 0, width, height, m, true);

        }

        if (bitmap == null) {
            finish();
            return;
        }

        LoadingDialog loading = LoadingDialog.create(this, getString(R.string.please_waiting_process));
        loading.show();
        new HeadImageUploadTask(this, bitmap, loading).execute();
    }

    @Override
    public void finish() {

        // The broadcast is sent only in head-image mode, and on every exit path, so the listener
        // always learns the outcome. It reports success only when the upload callback set
        // headImageChanged.
        if (CHANGE_HEAD_IMAGE.equals(getIntent().getStringExtra(ACTION_TYPE))) {
            sendBroadcast(new Intent(headImageChanged ? BroadcastActions.changeHeadImageResultOk() : BroadcastActions.changeHeadImageResultFail()));
        }

        super.finish();
    }

    @Override
    public void onActivityResult(final int requestCode, final int resultCode, final Intent data) {

        // Any cancelled or failed result ends the flow. In head-image mode that means a failure
        // broadcast.
        if (resultCode != RESULT_OK) {
            finish();
            return;
        }

        // The cropped image is read back from outputUri, which startCrop set to the MediaStore
        // entry.
        if (requestCode == REQUEST_CODE_CROP || requestCode == Crop.REQUEST_CROP) {
            //获取选择照片的输出路径
            if (outputUri == null) {
                finish();
                return;
            }

            String pickedImageFile = FileUtils.getPathFromUri(getApplicationContext(), outputUri);
            Bitmap bitmap;
            try {
                // If decodeFile throws, BitmapUtil.decodeScaledFile is tried on the same path.
                bitmap = BitmapFactory.decodeFile(pickedImageFile);
            } catch (Exception exception) {
                bitmap = BitmapUtil.decodeScaledFile(pickedImageFile);
            }
            int degree  = BitmapUtil.getExifRotation(pickedImageFile);
            // The bitmap is rotated by its EXIF angle so it uploads upright. For example, 90
            // degrees on a 400x300 bitmap yields a 300x400 one.
            if (degree != 0) {
                // 旋转图片
                Matrix m = new Matrix();
                int width = bitmap.getWidth();
                int height = bitmap.getHeight();
                m.setRotate(degree); // 旋转degree度
                bitmap = Bitmap.createBitmap(bitmap, 0, 0, width, height, m, true);

            }
            if (bitmap == null) {
                finish();
                return;
            }

            LoadingDialog loading = LoadingDialog.create(this, getString(R.string.please_waiting_process));
            loading.show();
            new HeadImageUploadTask(this, bitmap, loading).execute();

        } else if (requestCode == IMAGE_REQUEST_PICKER_CODE) {

            // The in-app picker returns a JSON array of file paths, and only the first one is
            // cropped. An empty array ends the flow.
            JSONArray pickerResult = com.alibaba.fastjson.JSONArray.parseArray(data.getStringExtra("selected"));

            if (pickerResult.size() > 0) {

                Uri uri;
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                    uri = FileProvider.getUriForFile(getApplicationContext(),
                            SystemUtils.getAppPackageName() + ".fileprovider",
                            new File(pickerResult.getString(0)));
                } else {
                    uri = Uri.fromFile(new File(pickerResult.getString(0)));
                }

                startCrop(uri);
            } else {
                finish();
            }

        } else if (requestCode == IMAGE_REQUEST_CODE || requestCode == CAMERA_REQUEST_CODE) {

            Uri uri;
            // Gallery picks return their URI in the result data. The camera, having been given
            // EXTRA_OUTPUT, returns none, so the URI prepared in takePhoto is used instead.
            if (data != null && data.getData() != null) {
                uri = data.getData();
                String pickedImageFile = FileUtils.getPathFromUri(this, uri);
                // A URI that cannot be resolved to a file path is rejected here with a message
                // before cropping is attempted.
                if (pickedImageFile == null) {

                    Toast.makeText(this, getString(R.string.cannot_open_file), Toast.LENGTH_SHORT).show();
                    finish();
                    return;
                }
            } else {
                uri = outputUri;
                // Cleared because startCrop sets outputUri again to the crop destination.
                outputUri = null;
            }

            startCrop(uri);
            return;

        } else {
            finish();
        }
    }

    @permissions.dispatcher.NeedsPermission(value = {Manifest.permission.CAMERA, Manifest.permission.RECORD_AUDIO})
    final void takePhoto() {
        String imageName = new SimpleDateFormat("yyyy_MM_dd_HH_mm_ss", Locale.US).format(new Date());
        // The file is named by the capture timestamp with a .jpg extension. Its URI is kept in
        // outputUri for the camera result branch.
        File imageFile = AppStorage.getInstance().getCameraImageFile(imageName, ".jpg");

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            outputUri = FileProvider.getUriForFile(getApplicationContext(),
                    SystemUtils.getAppPackageName() + ".fileprovider",
                    imageFile);
        } else {
            outputUri = Uri.fromFile(imageFile);
        }

        Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
        // With EXTRA_OUTPUT the camera writes the full image to this URI and returns no data URI.
        intent.putExtra(MediaStore.EXTRA_OUTPUT, outputUri);
        intent.putExtra("outputFormat", Bitmap.CompressFormat.JPEG.toString());
        startActivityForResult(intent, TransparentActivity.CAMERA_REQUEST_CODE);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // The grant results are forwarded so the dispatcher can call takePhoto or one of the
        // denial handlers.
        CameraAudioPermissions.handleCameraAndAudioResult(this, requestCode, grantResults);
    }

    @permissions.dispatcher.OnPermissionDenied(value = Manifest.permission.CAMERA)
    void showNoCameraPermission() {
        Toast.makeText(getBaseContext(), R.string.string_has_no_camera_permission, Toast.LENGTH_SHORT).show();
        // Without the camera the flow cannot go on, so it ends as failed like any other refusal.
        finish();
    }

    @permissions.dispatcher.OnNeverAskAgain(value = Manifest.permission.CAMERA)
    private void showPermissionSettingsDialog() {
        AlertDialog.Builder dialog = new AlertDialog.Builder(this);
        dialog.setTitle("拍照（摄像头）权限被禁止,请前往设置界面打开权限");
        dialog.setNegativeButton("取消", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                //Nothing
            }
        });
        dialog.setPositiveButton("去设置", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                Intent intent = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
                Uri uri = Uri.parse("package:" + getPackageName());
                intent.setData(uri);
                startActivity(intent);
            }
        });

        dialog.create().show();
    }
}
