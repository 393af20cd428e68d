/*
 * Builds a list of PhotoItems from the incoming path list and shows them in a ViewPager whose
 * adapter builds each page in code and starts a PhotoDecodeTask for it. The shared selected list
 * holds the selection state. The check box edits it, refreshControls rereads it for the current
 * page after each page change and accepted toggle, and finishWithSelection puts it into the result
 * Intent. The back button, the back key and the done button each end through finishWithSelection,
 * so each exit sets RESULT_OK with the selection, and only done sets the done flag to true.
 */
package com.beltatra.imagePicker;

import android.app.Activity;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.Toast;

import com.beltatra.activity.BaseFragmentActivity;
import com.beltatra.banbi.R;
import com.beltatra.util.WeakAsyncTask;
import com.beltatra.utils.BitmapUtil;

import java.util.ArrayList;

/**
 * Preview of the picker's photos one by one ("photos", starting at "index"), with a box that
 * checks the shown photo into "selected" (at most "maxCount"). Back returns the selection; the
 * done button returns it with "done" set so the picker finishes too.
 */
public class PhotoPickerDetailActivity extends BaseFragmentActivity {
    /**
     * Extra keys shared with the caller: photos and selected are string lists of file paths, index
     * is the page to open first, and done is the boolean that the result carries.
     */
    public static final String EXTRA_PHOTOS = "photos";
    public static final String EXTRA_SELECTED = "selected";
    public static final String EXTRA_INDEX = "index";
    public static final String EXTRA_DONE = "done";

    /**
     * Pages in adapter order, filled once in onCreate; the pager's current position is used
     * directly as an index into this list.
     */
    private final ArrayList<PhotoPickerActivity.PhotoItem> items = new ArrayList<>();
    /**
     * Paths checked so far, in the order they were checked; never null after onCreate and returned
     * whole in the result.
     */
    private ArrayList<String> selected;
    /**
     * Upper bound for selected.size(), enforced only when the box is ticked; the done button can
     * still add the shown path when nothing is selected.
     */
    private int maxCount;
    private ViewPager viewPager;
    private CheckBox checkBox;
    private Button doneButton;

    /**
     * One page: the photo and the spinner shown while it decodes.
     */
    static final class PhotoHolder {
        /**
         * The holder is the pager's page key: instantiateItem returns it, isViewFromObject matches
         * its rootView, and destroyItem removes that view.
         */
        final PhotoPickerActivity.PhotoItem item;
        final FrameLayout rootView;
        final ImageView imageView;
        final ProgressBar progressBar;

        PhotoHolder(PhotoPickerActivity.PhotoItem item, FrameLayout rootView, ImageView imageView, ProgressBar progressBar) {
            this.item = item;
            this.rootView = rootView;
            this.imageView = imageView;
            this.progressBar = progressBar;
        }

        /**
         * Decodes the holder's image in the background and shows it. deliverResult skips all view updates
         * when target is null.
         */
        private static final class PhotoDecodeTask extends WeakAsyncTask
        {

            /**
             * The page whose views the task writes; the adapter passes the same holder both here
             * and as the base class's target.
             */
            final PhotoPickerDetailActivity.PhotoHolder holder;

            PhotoDecodeTask(PhotoPickerDetailActivity.PhotoHolder holder, PhotoPickerDetailActivity.PhotoHolder target)
            {
                super(target);
                this.holder = holder;
            }

            @Override
            protected final void deliverResult(Object target, Object result)
            {
                if (target != null)
                {
                    if (result != null)
                    {
                        Bitmap bitmap = (Bitmap) result;
                        // When BitmapUtil.isOversized reports the dimensions as too large, the
                        // view switches to a software layer before the bitmap is set, so that
                        // layer is already in place for the first draw.
                        if (BitmapUtil.isOversized(bitmap.getWidth(), bitmap.getHeight()))
                            holder.imageView.setLayerType(View.LAYER_TYPE_SOFTWARE, null);
                        holder.imageView.setImageBitmap(bitmap);
                    }
                    // The spinner is hidden even when decoding returned null.
                    holder.progressBar.setVisibility(View.GONE);
                }
            }

            private Object loadBitmap()
            {
                return BitmapUtil.decodeScaledFile(holder.item.imagePath);
            }

            private void applyResult(PhotoPickerDetailActivity.PhotoHolder target, Object result)
            {
                if (target == null)
                    return;
                if (result != null)
                {
                    Bitmap bitmap = (Bitmap) result;
                    if (BitmapUtil.isOversized(bitmap.getWidth(), bitmap.getHeight()))
                        holder.imageView.setLayerType(View.LAYER_TYPE_SOFTWARE, null);
                    holder.imageView.setImageBitmap(bitmap);
                }
                holder.progressBar.setVisibility(View.GONE);
            }

            @Override
            protected final Object computeInBackground(Object target)
            {
                // Returns whatever decodeScaledFile gives for the page's path, null included;
                // deliverResult handles both outcomes.
                return BitmapUtil.decodeScaledFile(holder.item.imagePath);
            }
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_photo_picker_detail);
        // A missing photos extra leaves items empty; the done button, the check box and
        // refreshControls each test items.isEmpty() before indexing it.
        ArrayList<String> paths = getIntent().getStringArrayListExtra(EXTRA_PHOTOS);
        if (paths != null) {
            for (String path : paths) {
                items.add(new PhotoPickerActivity.PhotoItem(path));
            }
        }
        selected = getIntent().getStringArrayListExtra(EXTRA_SELECTED);
        if (selected == null) {
            selected = new ArrayList<>();
        }
        // Falls back to a limit of 9 when the caller passes none.
        maxCount = getIntent().getIntExtra(PhotoPickerActivity.BUNDLE_MAX_SELECT, 9);

        viewPager = (ViewPager) findViewById(R.id.view_pager);
        checkBox = (CheckBox) findViewById(R.id.check_box_select);
        doneButton = (Button) findViewById(R.id.button_done);
        findViewById(R.id.button_back).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finishWithSelection(false);
            }
        });
        doneButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Done with nothing checked takes the photo shown.
                if (selected.isEmpty() && !items.isEmpty()) {
                    selected.add(items.get(viewPager.getCurrentItem()).imagePath);
                }
                finishWithSelection(true);
            }
        });
        checkBox.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (items.isEmpty()) {
                    return;
                }
                // The pager's current page decides which path the box stands for.
                String path = items.get(viewPager.getCurrentItem()).imagePath;
                // isChecked already holds the new state here, because a CompoundButton toggles
                // itself before its click listener runs.
                if (checkBox.isChecked()) {
                    // A tick at the limit is undone and the limit message, formatted with
                    // maxCount, is shown; with maxCount 9 and nine paths selected, a tenth tick
                    // leaves selected unchanged.
                    if (selected.size() >= maxCount) {
                        checkBox.setChecked(false);
                        Toast.makeText(PhotoPickerDetailActivity.this, String.format(getString(R.string.photo_picker_limit), maxCount), Toast.LENGTH_SHORT).show();
                        return;
                    }
                    // The contains check keeps a path from being listed twice.
                    if (!selected.contains(path)) {
                        selected.add(path);
                    }
                } else {
                    // Unticking removes the matching path; a path that is not present leaves the
                    // list unchanged.
                    selected.remove(path);
                }
                // After each accepted toggle the box and the counter are derived again from
                // selected.
                refreshControls();
            }
        });

        // The adapter reads items, so it is attached only after items is filled.
        viewPager.setAdapter(new PhotoPagerAdapter());
        // On each page change the box is set again from whether the new page's path is in
        // selected.
        viewPager.addOnPageChangeListener(new ViewPager.SimpleOnPageChangeListener() {
            @Override
            public void onPageSelected(int position) {
                refreshControls();
            }
        });
        int index = getIntent().getIntExtra(EXTRA_INDEX, 0);
        // Index 0 is already the pager's starting page, and out-of-range values are ignored, which
        // leaves the pager on the first page; otherwise it jumps there without animation.
        if (index > 0 && index < items.size()) {
            viewPager.setCurrentItem(index, false);
        }
        // Sets the box and the counter for the opening page; for example, two selected with a
        // limit of nine shows the done text followed by (2/9).
        refreshControls();
    }

    private void refreshControls() {
        // The box is ticked only when a page exists and its path is in selected.
        checkBox.setChecked(!items.isEmpty() && selected.contains(items.get(viewPager.getCurrentItem()).imagePath));
        doneButton.setText(getString(R.string.photo_picker_done) + "(" + selected.size() + "/" + maxCount + ")");
    }

    private void finishWithSelection(boolean done) {
        // The result always carries the whole selected list and the done flag, whether the user
        // went back or pressed done.
        Intent data = new Intent();
        data.putStringArrayListExtra(EXTRA_SELECTED, selected);
        data.putExtra(EXTRA_DONE, done);
        setResult(Activity.RESULT_OK, data);
        finish();
    }

    @Override
    public void onBackPressed() {
        // The back key returns the selection with RESULT_OK instead of the default cancelled
        // result, so picks made on this screen still reach the picker.
        finishWithSelection(false);
    }

    private final class PhotoPagerAdapter extends PagerAdapter {
        @Override
        public int getCount() {
            return items.size();
        }

        @Override
        public boolean isViewFromObject(View view, Object object) {
            return ((PhotoHolder) object).rootView == view;
        }

        @Override
        public Object instantiateItem(ViewGroup container, int position) {
            // Each page is a FrameLayout with the image filling it and a centred spinner above,
            // which stays until the decode task hides it.
            FrameLayout root = new FrameLayout(PhotoPickerDetailActivity.this);
            ImageView imageView = new ImageView(PhotoPickerDetailActivity.this);
            imageView.setScaleType(ImageView.ScaleType.FIT_CENTER);
            root.addView(imageView, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
            ProgressBar progressBar = new ProgressBar(PhotoPickerDetailActivity.this);
            root.addView(progressBar, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT, Gravity.CENTER));
            container.addView(root);
            // The same holder is the page key returned to the pager and the decode task's target.
            PhotoHolder holder = new PhotoHolder(items.get(position), root, imageView, progressBar);
            // Decoding starts as soon as the pager creates the page, including the neighbouring
            // pages that ViewPager builds ahead of being shown.
            new PhotoHolder.PhotoDecodeTask(holder, holder).execute();
            return holder;
        }

        @Override
        public void destroyItem(ViewGroup container, int position, Object object) {
            // Removing the holder's root view from the container is all the teardown a page gets.
            container.removeView(((PhotoHolder) object).rootView);
        }
    }

    /**
     * The base activity's filter, broadcast and delayed-task hooks are left empty: no actions are
     * added and nothing runs.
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
