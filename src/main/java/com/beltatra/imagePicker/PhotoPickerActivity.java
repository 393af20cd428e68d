/*
 * Loads image paths from the media store into the grid's list, and the grid cells add or remove
 * paths from one shared, ordered selection list that is capped at maxCount. The preview screen
 * gets that selection and returns a replacement list, which overwrites the current one.
 * refreshDoneButton has to follow every change to the selection so the counter label and the
 * enabled state stay in step. done turns the selection into output paths, optionally writing
 * scaled copies, then reports them twice, as a JSON string result and as a string-list broadcast,
 * before finishing.
 */
package com.beltatra.imagePicker;

import android.app.Activity;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.GridView;
import android.widget.TextView;
import android.widget.Toast;

import com.alibaba.fastjson.JSONArray;
import com.beltatra.activity.BaseFragmentActivity;
import com.beltatra.banbi.R;
import com.beltatra.utils.AppStorage;
import com.beltatra.utils.BitmapUtil;
import com.beltatra.view.GridPhotoPickerItemView;

import java.io.File;
import java.util.ArrayList;

/**
 * The built-in gallery picker: a grid of the device's photos, newest first, up to "maxCount"
 * (default 9) of them checked. A tap on a photo previews it in PhotoPickerDetailActivity. Unless
 * "disableUseSource" is set, a box lets the originals be sent; otherwise each picked photo is
 * scaled down to BUNDLE_OUTPUT_WIDTH x BUNDLE_OUTPUT_HEIGHT and saved as a new file. The picked
 * paths come back as the result extra "selected" (a JSON array) and in the broadcast
 * "photoPickResult" (extra "photos").
 */
public class PhotoPickerActivity extends BaseFragmentActivity {
    /**
     * Intent extras read once in onCreate; BUNDLE_MAX_SELECT is also passed on to the preview
     * screen so it can apply the same cap.
     */
    public static final String BUNDLE_MAX_SELECT = "maxCount";
    public static final String BUNDLE_DISABLE_USE_SOURCE = "disableUseSource";
    public static final String BUNDLE_OUTPUT_WIDTH = "outputWidth";
    public static final String BUNDLE_OUTPUT_HEIGHT = "outputHeight";
    public static final String IS_CHANGE_BACKGROUND = "isChangeBackground";
    /**
     * RESULT_SELECTED carries a JSON string, while the broadcast under ACTION_PHOTO_PICK_RESULT
     * carries the same paths as a string list under EXTRA_PHOTOS.
     */
    public static final String RESULT_SELECTED = "selected";
    public static final String ACTION_PHOTO_PICK_RESULT = "photoPickResult";
    public static final String EXTRA_PHOTOS = "photos";
    /**
     * Lets onActivityResult accept results only from the preview screen.
     */
    private static final int REQUEST_PREVIEW = 1;

    /**
     * One photo of the gallery.
     */
    public static final class PhotoItem {
        public final String imagePath;

        public PhotoItem(String imagePath) {
            this.imagePath = imagePath;
        }
    }

    /**
     * photos fixes the grid order and is filled once per onCreate; selected keeps picked paths in
     * pick order without duplicates, and that order becomes the output order.
     */
    private final ArrayList<PhotoItem> photos = new ArrayList<>();
    private final ArrayList<String> selected = new ArrayList<>();
    private int maxCount;
    private int outputWidth;
    private int outputHeight;
    private boolean disableUseSource;
    private GridView gridView;
    private PhotoAdapter adapter;
    private CheckBox useSourceBox;
    private Button doneButton;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_photo_picker);
        // Missing extras fall back to a cap of 9 and a 1280 x 1280 output size.
        maxCount = getIntent().getIntExtra(BUNDLE_MAX_SELECT, 9);
        outputWidth = getIntent().getIntExtra(BUNDLE_OUTPUT_WIDTH, 1280);
        outputHeight = getIntent().getIntExtra(BUNDLE_OUTPUT_HEIGHT, 1280);
        disableUseSource = getIntent().getBooleanExtra(BUNDLE_DISABLE_USE_SOURCE, false);

        ((TextView) findViewById(R.id.text_view_title)).setText(getIntent().getBooleanExtra(IS_CHANGE_BACKGROUND, false)
                ? R.string.photo_picker_change_bg : R.string.photo_picker_title);
        findViewById(R.id.button_back).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
        useSourceBox = (CheckBox) findViewById(R.id.check_box_use_source);
        useSourceBox.setVisibility(disableUseSource ? View.GONE : View.VISIBLE);
        doneButton = (Button) findViewById(R.id.button_done);
        doneButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                done();
            }
        });
        findViewById(R.id.button_preview).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // With nothing picked the button does nothing; otherwise it previews a copy of the
                // selection from its first item, so the detail screen pages over picked photos
                // only.
                if (!selected.isEmpty()) {
                    preview(new ArrayList<>(selected), 0);
                }
            }
        });

        gridView = (GridView) findViewById(R.id.grid_view_photos);
        // Must run before the adapter is set, because the adapter reads photos directly and
        // nothing reloads it later.
        loadPhotos();
        adapter = new PhotoAdapter();
        gridView.setAdapter(adapter);
        gridView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // A grid tap previews the whole gallery in grid order, so the tapped position
                // indexes the same list the detail screen receives.
                ArrayList<String> paths = new ArrayList<>();
                for (PhotoItem item : photos) {
                    paths.add(item.imagePath);
                }
                preview(paths, position);
            }
        });
        // Shows the starting "(0/max)" count and leaves Done disabled until something is picked.
        refreshDoneButton();
    }

    /**
     * The images of the media store, newest first, whose files exist.
     */
    private void loadPhotos() {
        photos.clear();
        Cursor cursor = null;
        try {
            // Only the DATA column is requested, so column 0 is the file path; sorting by
            // DATE_ADDED descending puts the newest first.
            cursor = getContentResolver().query(MediaStore.Images.Media.EXTERNAL_CONTENT_URI,
                    new String[]{MediaStore.Images.Media.DATA}, null, null, MediaStore.Images.Media.DATE_ADDED + " DESC");
            while (cursor != null && cursor.moveToNext()) {
                String path = cursor.getString(0);
                // Rows with a null path or a missing file are skipped so the grid has no dead
                // cells; if the query throws, photos keeps the rows read before the exception.
                if (path != null && new File(path).exists()) {
                    photos.add(new PhotoItem(path));
                }
            }
        } catch (RuntimeException e) {
            e.printStackTrace();
        } finally {
            // Closing in finally releases the cursor even when reading throws.
            if (cursor != null) {
                cursor.close();
            }
        }
    }

    private void preview(ArrayList<String> paths, int index) {
        Intent intent = new Intent(this, PhotoPickerDetailActivity.class);
        intent.putStringArrayListExtra(PhotoPickerDetailActivity.EXTRA_PHOTOS, paths);
        // Passes the live selection so the detail screen opens with the current checks.
        intent.putStringArrayListExtra(PhotoPickerDetailActivity.EXTRA_SELECTED, selected);
        intent.putExtra(PhotoPickerDetailActivity.EXTRA_INDEX, index);
        intent.putExtra(BUNDLE_MAX_SELECT, maxCount);
        startActivityForResult(intent, REQUEST_PREVIEW);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // A cancelled preview, or one without data, leaves the selection unchanged.
        if (requestCode == REQUEST_PREVIEW && resultCode == Activity.RESULT_OK && data != null) {
            ArrayList<String> picked = data.getStringArrayListExtra(PhotoPickerDetailActivity.EXTRA_SELECTED);
            if (picked != null) {
                // The returned list replaces the selection outright, and the grid redraws so every
                // cell's check matches it.
                selected.clear();
                selected.addAll(picked);
                adapter.notifyDataSetChanged();
                refreshDoneButton();
            }
            // The detail screen can ask to finish at once, which runs done on the selection just
            // applied.
            if (data.getBooleanExtra(PhotoPickerDetailActivity.EXTRA_DONE, false)) {
                done();
            }
        }
    }

    private void refreshDoneButton() {
        // For example, 3 picked with a cap of 9 shows the done text followed by "(3/9)".
        doneButton.setText(getString(R.string.photo_picker_done) + "(" + selected.size() + "/" + maxCount + ")");
        doneButton.setEnabled(!selected.isEmpty());
    }

    /**
     * Hands the picked paths back: the originals, or scaled copies when originals are not chosen.
     */
    private void done() {
        if (selected.isEmpty()) {
            return;
        }
        // When the box is hidden by disableUseSource its state is ignored and every image goes
        // through scaling.
        boolean useSource = !disableUseSource && useSourceBox.isChecked();
        ArrayList<String> result = new ArrayList<>();
        for (String path : selected) {
            String out = path;
            if (!useSource) {
                // Each step falls back: a null decode or a null save keeps the original path, so
                // result always holds one entry per picked path, in pick order.
                Bitmap bitmap = BitmapUtil.decodeScaledFile(path);
                if (bitmap != null) {
                    Bitmap scaled = BitmapUtil.compressBitmap(bitmap, outputWidth, outputHeight);
                    // The scaled bitmap is saved under the name of a freshly created image file,
                    // and the returned path replaces the original.
                    String saved = AppStorage.getInstance().saveBitmap(scaled, AppStorage.getInstance().createImageFile().getName(), false, true);
                    if (saved != null) {
                        out = saved;
                    }
                }
            }
            result.add(out);
        }
        Intent data = new Intent();
        // The JSON string serves the caller waiting on the activity result, and the broadcast
        // serves receivers registered for the action.
        data.putExtra(RESULT_SELECTED, JSONArray.toJSONString(result));
        setResult(Activity.RESULT_OK, data);
        Intent broadcast = new Intent(ACTION_PHOTO_PICK_RESULT);
        broadcast.putStringArrayListExtra(EXTRA_PHOTOS, result);
        sendBroadcast(broadcast);
        finish();
    }

    private final class PhotoAdapter extends BaseAdapter {
        @Override
        public int getCount() {
            return photos.size();
        }

        @Override
        public PhotoItem getItem(int position) {
            return photos.get(position);
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            // A recycled cell is reused only if it has the right type; each bind sets a new
            // listener capturing this position's path, so a reused cell never toggles the path it
            // showed before.
            GridPhotoPickerItemView view = convertView instanceof GridPhotoPickerItemView
                    ? (GridPhotoPickerItemView) convertView : new GridPhotoPickerItemView(PhotoPickerActivity.this);
            final String path = getItem(position).imagePath;
            view.setIconUrl(Uri.fromFile(new File(path)).toString(), path);
            view.setChecked(selected.contains(path));
            view.setOnCheckedChangeListener(new GridPhotoPickerItemView.CheckedChangeListener() {
                @Override
                public boolean onBeforeCheckedChange(boolean checked) {
                    // Refuses a new check once the cap is reached, for example the tenth pick when
                    // the cap is 9; unchecking is always allowed.
                    if (checked && selected.size() >= maxCount) {
                        Toast.makeText(PhotoPickerActivity.this, String.format(getString(R.string.photo_picker_limit), maxCount), Toast.LENGTH_SHORT).show();
                        return false;
                    }
                    return true;
                }

                @Override
                public void onCheckedChanged(boolean checked) {
                    if (checked) {
                        // The contains guard keeps duplicates out if a cell reports checked again
                        // for a path already picked.
                        if (!selected.contains(path)) {
                            selected.add(path);
                        }
                    } else {
                        selected.remove(path);
                    }
                    refreshDoneButton();
                }
            });
            return view;
        }
    }

    /**
     * Left empty: the screen registers no extra broadcast actions, handles none and has no delayed
     * task.
     */
    @Override
    protected void configureIntentFilter(IntentFilter intentFilter) {
    }

    @Override
    protected void handleBroadcast(Intent intent) {
    }

    @Override
    protected void onDelayedTask() {
    }
}
