/*
 * Handles the choice in the head-image dialog: item 0 picks from the gallery, item 1 takes a photo
 * after a camera permission request, and any other value ends the activity.
 */
package com.beltatra.activity;

import android.content.ActivityNotFoundException;
import android.content.DialogInterface;
import android.content.Intent;
import android.provider.MediaStore;

import com.beltatra.imagePicker.PhotoPickerActivity;

final class ImagePickerClickListener implements DialogInterface.OnClickListener {

    final TransparentActivity activity;

    ImagePickerClickListener(TransparentActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onClick(final DialogInterface dialog, int which) {

        // The dialog is closed first in every branch, so it is already gone before another
        // activity or the permission prompt appears.
        dialog.dismiss();

        if (which == 0) {

            // The result comes back to TransparentActivity.onActivityResult under request code
            // 200, where the chosen URI is sent to cropping.
            Intent intent = new Intent(Intent.ACTION_PICK, MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
            try {

                // image request code
                activity.startActivityForResult(intent, 200);

            } catch (ActivityNotFoundException exception) {

                // The fallback is used when no app handles ACTION_PICK. It opens the in-app picker
                // limited to one image, and that picker's result arrives under code 199 as a JSON
                // list in the "selected" extra.
                intent = new Intent(activity, PhotoPickerActivity.class);
                intent.putExtra("maxCount", 1);
                // image picker request code
                activity.startActivityForResult(intent, 199);
            }

        } else if (which == 1) {
            // The camera is only opened through takePhoto, which is annotated to need camera and
            // audio permission.
            CameraAudioPermissions.requestCameraAndAudio(activity);
        } else {
            activity.finish();
        }
    }
}
