package com.dalvinor.momentslibrary.moments.view_presenter.momentAdd;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.provider.MediaStore;
import android.provider.Settings;
import android.support.annotation.NonNull;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.content.FileProvider;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.GridView;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.alibaba.fastjson.JSONObject;
import com.dalvinor.momentslibrary.R;
import com.dalvinor.momentslibrary.moments.codec.ContentCodec;
import com.dalvinor.momentslibrary.moments.text.TextFormatter;
import com.dalvinor.momentslibrary.moments.model.Attachment;
import com.dalvinor.momentslibrary.moments.model.AssetItem;
import com.dalvinor.momentslibrary.moments.model.GeoLocation;
import com.dalvinor.momentslibrary.moments.model.ImageAttachment;
import com.dalvinor.momentslibrary.moments.model.LinkAttachment;
import com.dalvinor.momentslibrary.moments.model.Moment;
import com.dalvinor.momentslibrary.moments.model.Tag;
import com.dalvinor.momentslibrary.moments.model.VideoAttachment;
import com.dalvinor.momentslibrary.moments.model.Visibility;
import com.dalvinor.momentslibrary.moments.facade.MomentsSdk;
import com.dalvinor.momentslibrary.moments.store.MomentsConfig;
import com.dalvinor.momentslibrary.moments.views.AttachmentImageGridView;
import com.dalvinor.momentslibrary.moments.views.AttachmentLinkView;
import com.dalvinor.momentslibrary.moments.views.MomentsFacesFragment;
import com.dalvinor.momentslibrary.utils.BitmapUtil;
import com.dalvinor.momentslibrary.utils.DisplayUtils;
import com.dalvinor.momentslibrary.utils.FileManager;
import com.dalvinor.momentslibrary.utils.Logger2;
import com.dalvinor.momentslibrary.utils.Md5Utils;
import com.dalvinor.momentslibrary.utils.UriUtil;
import com.dalvinor.momentslibrary.video.VideoRecorderActivity;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import permissions.dispatcher.NeedsPermission;
import permissions.dispatcher.RuntimePermissions;

/**
 * Screen for composing a moment: text with inline faces, images, one recorded video or a shared
 * link, plus location, visibility and tags. The moment is handed to the presenter on publish.
 * Runtime permission checks for the camera go through MomentAddFragmentPermissionsDispatcher.
 */
@RuntimePermissions
public class MomentAddFragment extends Fragment
        implements MediaPlayer.OnCompletionListener,
        SurfaceHolder.Callback,
        MomentAddContract.View {

    private static String logTag = "MomentAddFragment";

    private EditText editText;

    private RelativeLayout rootLayout;
    SurfaceView previewView;

    private LinearLayout multiCategorySet;
    private GridView categoriesGrid;
    private LinearLayout locationSet;
    private LinearLayout visibleSet;
    private LinearLayout categorySet;

    private FrameLayout facesLayout;
    private ImageButton faceButton;
    private ImageButton keyboardButton;

    private LinearLayout keyboardToolbar;

    AttachmentImageGridView attachmentGridView;
    private AttachmentLinkView attachmentLinkView;
    ImageButton deleteVideoButton;

    private ImageView locationIcon;
    private TextView locationText;

    private ImageButton locationDeleteButton;

    private ImageView whoCanSeeIcon;
    private TextView whoCanSeeLabel;
    private TextView whoCanSeeResult;

    private ImageView categoryIcon;
    private TextView categoryLabel;
    private TextView categoryResultText;

    MomentsFacesFragment facesFragment;

    Moment moment;

    /**
     * Static, so it is shared by every instance of this fragment.
     */
    public static Handler handler = new Handler();
    private SurfaceHolder surfaceHolder;

    MediaPlayer mediaPlayer;

    String videoPath;
    String thumbnailPath;
    private boolean keyboardShown = false;
    /**
     * One listener serves every toolbar view and dispatches on the identity of the clicked view.
     */
    private View.OnClickListener toolbarClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            if (v == locationSet) {
                if (MomentsSdk.getInstance().listener != null) {
                    MomentsSdk.getInstance().listener.pickLocation(getActivity(), new MomentsSdk.MomentCallback() {
                        @Override
                        public void onLocationSelected(GeoLocation geo) {
                            // A picked location is kept only if it has a name, address or city.
                            // Otherwise any previous location stays in place.
                            if (geo.name != null || geo.address != null || geo.city != null) {
                                moment.geo = geo;
                                refreshLocation();
                            }
                        }
                    });
                }
            } else if (v == locationDeleteButton) {
                moment.geo = null;
                refreshLocation();
            } else if (v == visibleSet) {
                showVisibilityDialog();
            } else if (v == faceButton) {
                setFaceMode(true);
            } else if (v == keyboardButton) {
                setFaceMode(false);
            } else if (v == deleteVideoButton) {
                // Clearing the paths makes publish no longer treat the moment as a video, and the
                // image grid comes back in place of the preview.
                thumbnailPath = null;
                videoPath = null;
                stopVideo();
                attachmentGridView.setVisibility(View.VISIBLE);
                deleteVideoButton.setVisibility(View.GONE);
                previewView.setVisibility(View.GONE);
            } else if (v == categorySet) {
                chooseTags();
            }
        }
    };

    private Uri cameraImageUri = null;
    private View.OnClickListener attachClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            String[] items;
            // a video can only be added while there are no other attachments
            if (moment.getAttachments().size() == 0) {
                items = new String[]{getResources().getString(R.string.string_add_image_from_lib),
                        getResources().getString(R.string.string_add_image_from_camera),
                        getResources().getString(R.string.string_add_small_video)};
            } else {
                items = new String[]{getResources().getString(R.string.string_add_image_from_lib),
                        getResources().getString(R.string.string_add_image_from_camera)};
            }

            AlertDialog dlg = new AlertDialog.Builder(getActivity())
                    .setItems(items, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            dialog.dismiss();
                            // which follows the order of items. Index 2, the video, is offered
                            // only while there are no attachments.
                            if (which == 0) {
                                if (MomentsSdk.getInstance().listener != null) {
                                    // Caps the picker so the moment holds at most nine images.
                                    // With 3 already attached, up to 6 more can be picked.
                                    MomentsSdk.getInstance().listener.pickImages(getActivity(), 9 - moment.getAttachments().size(), new MomentsSdk.TagsCallback() {
                                        @Override
                                        public void onSelected(List<String> tags) {
                                            for (int i = 0; i < tags.size(); i++) {
                                                addImage(Uri.fromFile(new File(tags.get(i))));
                                            }
                                        }
                                    });
                                }
                            } else if (which == 1) {
                                // The camera is launched through the permission check, not
                                // directly, so the CAMERA permission is requested first when
                                // missing.
                                CameraPermissionHelper.requestCameraPermission(MomentAddFragment.this);
                            } else if (which == 2) {
                                // Timestamp to the second. The video and its thumbnail share this
                                // base name and differ only by extension.
                                String fileName = new SimpleDateFormat("yyyy_MM_dd_HH_mm_ss").format(new Date());

                                String videoPath = FileManager.getInstance().getVideoTempPath(fileName, ".mp4");
                                String thumbnailPath = FileManager.getInstance().getVideoTempPath(fileName, ".jpg");

                                VideoRecorderActivity.startFromFragment(MomentAddFragment.this, videoPath, thumbnailPath);
                            }
                        }
                    }).create();
            dlg.getWindow().setGravity(Gravity.CENTER);
            dlg.show();
        }
    };

    @NeedsPermission(Manifest.permission.CAMERA)
    final void launchCamera() {
        String fileName = new SimpleDateFormat("yyyy_MM_dd_HH_mm_ss").format(new Date());
        File file = FileManager.getInstance().getCameraImageFile(fileName,".jpg");

        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.N){
            cameraImageUri = FileProvider.getUriForFile(getContext(),
                UriUtil.getPackageName(getContext()) + ".fileprovider", file);
        }else{
            cameraImageUri = Uri.fromFile(file);
        }

        Intent i = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
        i.putExtra(MediaStore.EXTRA_OUTPUT, cameraImageUri);
        i.putExtra("outputFormat", Bitmap.CompressFormat.JPEG.toString());
        // 10000 is the request code that onActivityResult treats as the camera result.
        startActivityForResult(i, 10000);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        // The result is forwarded to the dispatcher, which calls launchCamera once CAMERA is
        // granted.
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);

        CameraPermissionHelper.onRequestPermissionsResult(this, requestCode, grantResults);
    }

    @permissions.dispatcher.OnShowRationale(Manifest.permission.CAMERA)
    private void showCameraRationale() {
        AlertDialog.Builder dialog = new AlertDialog.Builder(getContext());
        dialog.setCancelable(false);
        dialog.setTitle("提示");
        dialog.setMessage("您必须允许本应用访问摄像,否则本功能将无法正常运行");
        dialog.setNegativeButton("取消", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
            }
        });
        dialog.setPositiveButton("重试", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                CameraPermissionHelper.requestCameraPermission(MomentAddFragment.this);
            }
        });
        dialog.create().show();
    }

    @permissions.dispatcher.OnPermissionDenied(Manifest.permission.CAMERA)
    private void showCameraDenied() {
        AlertDialog.Builder dialog = new AlertDialog.Builder(getContext());
        dialog.setCancelable(false);
        dialog.setTitle("提示");
        dialog.setMessage("摄像头权限被禁止,本功能将无法正常运行，请前往设置界面打开相关权限");
        dialog.setNegativeButton("取消", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
            }
        });
        dialog.setPositiveButton("去设置", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                Intent intent = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
                Uri uri = Uri.fromParts("package", getContext().getPackageName(), null);
                intent.setData(uri);
                startActivity(intent);
            }
        });
        dialog.create().show();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putParcelable("cameraImageUri", cameraImageUri);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {

        Logger2.rotate();

        // Cancelled or failed results are dropped for every request. In that case cameraImageUri
        // keeps its last value.
        if (resultCode != Activity.RESULT_OK) {
            return;
        }

        if (requestCode == 10000) {

            Uri uri = null;

            // Some camera apps return the picture's URI in the result. Otherwise the picture was
            // written to the URI passed as EXTRA_OUTPUT, which is used once and then cleared.
            if (data != null && data.getData() != null) {
                uri = data.getData();

                String imagePath = UriUtil.getFilePath(getActivity(), uri);
                if (imagePath == null) {
                    Toast.makeText(getActivity(), getActivity().getString(R.string.string_cannot_open_file), Toast.LENGTH_SHORT).show();
                    return;
                }
            } else {
                uri = cameraImageUri;
                cameraImageUri = null;
            }

            addImage(uri);

        }
        // Result of the video recorder. Note the extra key "ThumbnailPath" starts with a capital
        // letter, and videoTime defaults to 0 when absent.
        if (requestCode == 10002) {
            final String videoPath = data.getStringExtra("videoPath");
            final String thumbPath = data.getStringExtra("ThumbnailPath");
            final int videoTime = data.getIntExtra("videoTime", 0);
            setVideoAndPlay(videoPath, thumbPath, videoTime);
        }
    }

    private void setVideoAndPlay(String videoPath, String thumbPath, final int videoTime) {
        this.videoPath = videoPath;
        this.thumbnailPath = thumbPath;
        // The visibility changes are posted to the shared handler, so they run on its looper
        // rather than on this worker thread. Making previewView visible creates its surface, and
        // surfaceChanged then starts playback. That is why videoPath is assigned first.
        new Thread() {
            @Override
            public void run() {
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        previewView.setVisibility(View.VISIBLE);
                        attachmentGridView.setVisibility(View.GONE);
                        deleteVideoButton.setVisibility(View.VISIBLE);
                    }
                });
            }
        }.start();

    }

    private void addImage(Uri uri) {
        // The path and the EXIF rotation are resolved on the calling thread before the task
        // starts. The background work captures both.
        String filePath = UriUtil.getFilePath(getActivity().getApplicationContext(), uri);

        int exifRotation = BitmapUtil.getExifRotation(filePath);
        AsyncTask<Object, Object, Object> task = new AsyncTask<Object, Object, Object>() {

            ImageAttachment imageAttachment;
            File thumbnailFile = null;
            String md5 = null;

            int width;
            int height;
            @Override
            protected Object doInBackground(Object[] params) {
                BitmapFactory.Options bounds = BitmapUtil.getBitmapBounds(filePath);

                // sampleSize holds the shorter edge of the source image, not a sample factor. It
                // is the value the shift loop below reduces.
                int sampleSize = 0;
                if (bounds != null) {
                    if (bounds.outWidth > bounds.outHeight) {
                        sampleSize = bounds.outHeight;
                    } else {
                        sampleSize = bounds.outWidth;
                    }
                }

                // find the smallest power-of-two shift that brings the short side under the decode limit
                int bitmapInSampleSize = 0;
                while (true) {
                    float maxDecodeWidth;
                    if (bounds == null) {
                        maxDecodeWidth = BitmapUtil.getMaxDecodeWidth(getActivity(), 1, 1);
                    } else {
                        maxDecodeWidth = BitmapUtil.getMaxDecodeWidth(getActivity(), bounds.outWidth, bounds.outHeight);
                    }


                    // The shift is applied to the shorter side only. With a short side of 4000 and
                    // a limit of 1080: 4000>>1 is 2000 and 4000>>2 is 1000, so the shift stops at
                    // 2. When bounds are unavailable, sampleSize stays 0 and the loop exits at
                    // once with shift 0.
                    int size = sampleSize >> bitmapInSampleSize;
                    if (size <= maxDecodeWidth) {
                        break;
                    }
                    bitmapInSampleSize++;
                }

                Bitmap image = null;
                FileInputStream fis = null;
                try {
                    fis = new FileInputStream(new File(filePath));
                    BitmapFactory.Options options = new BitmapFactory.Options();
                    // The shift becomes a power-of-two inSampleSize. A shift of 2 gives 4, so
                    // every fourth pixel is kept in each direction.
                    options.inSampleSize = (int) Math.pow(2, bitmapInSampleSize);
                    options.inJustDecodeBounds = false;//这个参数决定了不是只加载图片的边缘进来分析，而是把图片data也加进来

                    image = BitmapFactory.decodeStream(fis, null, options);
                    // ratio is long side over short side, so it is always at least 1. A square
                    // image gives exactly 1.
                    float ratio = Math.max((float) image.getWidth() / (float) image.getHeight(), (float) image.getHeight() / (float) image.getWidth());
                    int widthR = 960;
                    int heightR = 960;
                    // Long images get their long bound stretched so they are not shrunk to a
                    // sliver. For 3000x1000 the ratio is 3, so the bounds become 2880x960 instead
                    // of 960x960.
                    if (ratio > 2) {
                        if (image.getWidth() > image.getHeight())
                            widthR = (int) ((float) heightR * ratio);
                        else
                            heightR = (int) ((float) widthR * ratio);
                    }
                    image = BitmapUtil.compressBitmap(image, widthR, heightR);
                } catch (Exception e) {
                    // keep whatever was decoded so far; the stream is closed below
                } finally {
                    if (fis != null) {
                        try {
                            fis.close();
                        } catch (IOException e) {
                            e.printStackTrace();
                        }
                    }
                }

                if (image == null) {
                    return null;
                }

                // Rotation runs after downscaling, so the matrix works on the smaller bitmap.
                // Passing true filters the rotated pixels.
                if (exifRotation != 0) {
                    Matrix matrix = new Matrix();
                    int imageWidth = image.getWidth();
                    int imageHeight = image.getHeight();
                    matrix.setRotate(exifRotation);
                    image = Bitmap.createBitmap(image, 0, 0, imageWidth, imageHeight, matrix, true);
                }

                File imageCacheFile = FileManager.getInstance().createTempImageFile();
                FileOutputStream fos = null;
                try {
                    fos = new FileOutputStream(imageCacheFile);
                } catch (FileNotFoundException e) {
                    e.printStackTrace();
                    return null;
                }
                // The image is re-encoded at JPEG quality 75. The hash below is taken from this
                // written file, so it must be flushed and closed first.
                image.compress(Bitmap.CompressFormat.JPEG, 75, fos);
                try {
                    fos.flush();
                    fos.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
                try {
                    md5 = Md5Utils.md5File(imageCacheFile.getPath());
                    if (md5 == null) {
                        return null;
                    }
                    width = image.getWidth();
                    height = image.getHeight();
                    // The suffix depends on orientation and how elongated the image is, with
                    // different thresholds. Portrait 1000x3000 (ratio 3) gives "@256w_512h_1e_1c".
                    // Landscape 3000x1000 (ratio 3 > 2.5) gives "@256h_640w_1e_1c". Landscape
                    // 2400x1000 (ratio 2.4) gives just "@256h". A square image takes the landscape
                    // branch.
                    float ratio = Math.max((float) width / (float) height, (float) height / (float) width);
                    // the file name carries the thumbnail size suffix
                    if (width < height) {
                        md5 += "@256w";
                        if (ratio > 2) {
                            md5 += "_512h_1e_1c";
                        }
                    } else {
                        md5 += "@256h";
                        if (ratio > 2.5) {
                            md5 += "_640w_1e_1c";
                        }
                    }
                    // The attachment's file location is derived from the suffixed hash, and the
                    // temp file is moved there. Any exception in this block leaves imageAttachment
                    // null.
                    imageAttachment = new ImageAttachment(md5, width, height);
                    thumbnailFile = imageAttachment.getFile();
                    imageCacheFile.renameTo(thumbnailFile);

                } catch (Exception e) {
                    e.printStackTrace();
                }
                return null;
            }

            @Override
            protected void onPostExecute(Object o) {
                // Runs on the main thread. The image is added only if every background step
                // produced an attachment. Otherwise the moment is left unchanged without notice.
                if (imageAttachment != null) {
                    moment.attachmentType = Attachment.AttachmentType.IMAGE;
                    moment.getAttachments().add(imageAttachment);
                    if (attachmentGridView.gridAdapter != null) {
                        attachmentGridView.gridAdapter.notifyDataSetChanged();
                    }

                }
            }
        };
        task.execute();
    }

    private final class TagViewHolder {
        TextView label;
        int position;
    }

    final class GridSize {
        public int columnCount = 0;
        public int cellWidth = 0;
    }

    final class TagAdapter extends BaseAdapter {

        LayoutInflater inflater;
        List<Tag> tags = MomentsConfig.getInstance().tags;

        public TagAdapter() {
            inflater = LayoutInflater.from(getActivity());
            // The grid is 12dp narrower than the screen and starts from 100dp columns.
            int gridViewWidth = getActivity().getWindowManager().getDefaultDisplay().getWidth() - DisplayUtils.dip2px(getActivity(), 12);
            int columnWidth = DisplayUtils.dip2px(getActivity(), 100);
            GridSize size = computeGridSize(gridViewWidth, columnWidth);


            // Rows are tag count divided by columns, rounded up, with at least one row. Ten tags
            // in 3 columns give 4 rows, so the grid is 4 x (40dp + 4dp) = 176dp tall.
            int height = 0;
            if (tags.size() % size.columnCount == 0) {
                height = tags.size() / size.columnCount;
            } else {
                height = tags.size() / size.columnCount + 1;
            }
            if (height == 0)
                height++;

            LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, DisplayUtils.dip2px(getActivity(), 40) * height + height * DisplayUtils.dip2px(getActivity(), 4));
            params.gravity = Gravity.CENTER;
            categoriesGrid.setLayoutParams(params);
            categoriesGrid.setNumColumns(size.columnCount);
            categoriesGrid.setGravity(Gravity.CENTER);
            categoriesGrid.setHorizontalSpacing(0);
            categoriesGrid.setVerticalSpacing(0);
            categoriesGrid.setStretchMode(GridView.STRETCH_COLUMN_WIDTH);
            categoriesGrid.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                @Override
                public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                    Tag tag = tags.get(position);

                    // Tapping toggles the tag in the moment. Boxing into a Long picks the
                    // remove-by-value overload, not remove-by-index.
                    if (moment.getTagIds().contains(tag.id)) {
                        moment.getTagIds().remove(new Long(tag.id));
                    } else {
                        moment.getTagIds().add(new Long(tag.id));
                    }
                    TagAdapter.this.notifyDataSetChanged();
                }
            });
        }

        // fits the columns into the width, widening or narrowing the cells to absorb the remainder
        private GridSize computeGridSize(int gridViewWidth, int columnWidth) {
            GridSize size = new GridSize();
            // Examples with 300px columns. Width 900 gives 3 columns of 300. Width 1060 leaves 160
            // (at least half a column), giving 3 columns of 300 + 140/3 = 346. Width 1000 leaves
            // 100, giving 4 columns of 300 - 100/4 = 275.
            int numColumn = gridViewWidth / columnWidth;
            if (gridViewWidth % columnWidth == 0) {
                size.columnCount = numColumn;
                size.cellWidth = columnWidth - ((numColumn + 1) * 0) / numColumn;
            } else if (gridViewWidth % columnWidth >= columnWidth / 2) {
                size.columnCount = numColumn;
                size.cellWidth = columnWidth + (columnWidth - gridViewWidth % columnWidth) / numColumn;
            } else {
                size.columnCount = numColumn + 1;
                size.cellWidth = columnWidth - (gridViewWidth % columnWidth) / (numColumn + 1);
            }

            return size;
        }

        @Override
        public int getCount() {
            return tags.size();
        }

        @Override
        public Object getItem(int position) {
            return null;
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            if (convertView == null) {
                convertView = inflater.inflate(R.layout.view_moment_add_tag, null);
                TagViewHolder holder = new TagViewHolder();
                holder.label = (TextView) convertView.findViewById(R.id.text_view_tag_name);
                convertView.setTag(holder);
            }
            Tag tag = tags.get(position);
            TagViewHolder holder = (TagViewHolder) convertView.getTag();
            holder.position = position;
            holder.label.setText(tag.name);
            // Selection is recomputed on every bind because convert views are reused across
            // positions.
            holder.label.setSelected(moment.getTagIds().contains(tag.id));

            return convertView;
        }
    }

    @Override
    public void onCreateOptionsMenu(final Menu menu, MenuInflater inflater) {
        inflater.inflate(R.menu.moment_add_fragment_menu, menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == R.id.menu_publish_moment) {
            publishMoment();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    private void publishMoment() {
        if (!hasContent()) {
            AlertDialog dialog = (new AlertDialog.Builder(getActivity())).create();
            dialog.setTitle(null);
            dialog.setMessage(getString(R.string.string_confirm_input_add_moment));
            dialog.setButton(DialogInterface.BUTTON_POSITIVE, getString(R.string.string_ok), new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    dialog.dismiss();
                }
            });
            dialog.setIcon(android.R.drawable.ic_dialog_info);
            dialog.show();
        } else {
            // A link moment keeps its type. Otherwise a video wins over images, images over none.
            if (moment.attachmentType != Attachment.AttachmentType.LINK) {
                if (videoPath != null) {
                    moment.attachmentType = Attachment.AttachmentType.VIDEO;
                    // The recording and its thumbnail move to where a video attachment keeps its
                    // files, named by their md5 like the images.
                    JSONObject video = new JSONObject();
                    video.put("id", Md5Utils.md5File(videoPath) + ".mp4");
                    video.put("cover", Md5Utils.md5File(thumbnailPath));
                    VideoAttachment attachment = (VideoAttachment) Attachment.create(moment.uniqueId, Attachment.AttachmentType.VIDEO, video);
                    new File(videoPath).renameTo(attachment.getVideoFile());
                    new File(thumbnailPath).renameTo(attachment.getCoverFile());
                    moment.getAttachments().add(attachment);
                } else if (moment.getAttachments().size() > 0) {
                    moment.attachmentType = Attachment.AttachmentType.IMAGE;
                } else {
                    moment.attachmentType = Attachment.AttachmentType.NONE;
                }
            }

            moment.createTime = new Date();
            // The same encoding is used by hasContent, so the emptiness check matches what gets
            // sent.
            moment.content = ContentCodec.encode(editText.getText().toString());
            presenter.publish(moment);
            // The activity closes right after handing the moment to the presenter and reports
            // RESULT_OK.
            getActivity().setResult(Activity.RESULT_OK);
            getActivity().finish();
        }
    }

    public final void refreshTags() {
        // The icon is highlighted while any tag is set. An empty name list falls back to the "no
        // tags" text.
        if (moment.getTagIds().size() > 0)
            categoryIcon.setColorFilter(getResources().getColor(R.color.colorPrimaryDarkOfMoments));
        else
            categoryIcon.setColorFilter(getResources().getColor(R.color.colorGrayText));

        String tagNames = moment.getTagNames();
        if (tagNames.length() <= 0) {
            tagNames = getString(R.string.string_no_tags);
        }
        this.categoryResultText.setText(tagNames);
    }

    public final void refreshVisibilityText() {
        if (moment.visibility != Visibility.PUBLIC)
            whoCanSeeIcon.setColorFilter(getResources().getColor(R.color.colorPrimaryDarkOfMoments));
        else
            whoCanSeeIcon.setColorFilter(getResources().getColor(R.color.colorGrayText));
        this.whoCanSeeResult.setText(moment.visibility.getFormattedString(getActivity()));
    }

    public final void refreshLocation() {
        if (moment.geo != null) {
            locationIcon.setColorFilter(getResources().getColor(R.color.colorPrimaryDarkOfMoments));
            locationText.setText(moment.geo.getDescription());
            locationDeleteButton.setVisibility(View.VISIBLE);
        } else {
            locationIcon.setColorFilter(getResources().getColor(R.color.colorGrayText));
            locationText.setText(getResources().getString(R.string.string_at_location));
            locationDeleteButton.setVisibility(View.GONE);
        }
    }

    public final void chooseTags() {
        List<String> list = new ArrayList(MomentsConfig.getInstance().tags.size());
        for (int i = 0; i < MomentsConfig.getInstance().tags.size(); i++) {
            list.add(MomentsConfig.getInstance().tags.get(i).name);
        }
        // The list holds every tag name plus a final "no tags" entry.
        String[] tags = new String[list.size() + 1];
        list.toArray(tags);
        tags[tags.length - 1] = getString(R.string.string_no_tags);

        AlertDialog dlg = (new AlertDialog.Builder(getActivity())).setTitle(null).setItems(tags, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
                // Single choice: any pick replaces all earlier tags. The last entry has no
                // matching tag, so choosing it leaves the moment with none.
                moment.getTagIds().clear();
                if (which < MomentsConfig.getInstance().tags.size()) {
                    Tag tag = MomentsConfig.getInstance().tags.get(which);
                    moment.getTagIds().add(tag.id);
                }
                refreshTags();
            }
        }).create();
        dlg.getWindow().setGravity(Gravity.BOTTOM);
        dlg.show();
    }

    private void showVisibilityDialog() {

        // The order of this array must match the switch cases below.
        String[] visibilities = new String[]{
                Visibility.PUBLIC.getFormattedString(getActivity()),
                Visibility.STRUCTURE.getFormattedString(getActivity()),
                Visibility.COMPANY.getFormattedString(getActivity())};

        AlertDialog dlg = (new AlertDialog.Builder(getActivity())).setTitle(null).setItems(visibilities, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
                switch (which) {
                    case 0:
                        moment.visibility = Visibility.PUBLIC;
                        break;
                    case 1:
                        moment.visibility = Visibility.STRUCTURE;
                        break;
                    case 2:
                        moment.visibility = Visibility.COMPANY;
                        break;

                }
                refreshVisibilityText();
            }
        }).create();
        dlg.getWindow().setGravity(Gravity.BOTTOM);
        dlg.show();
    }

    private boolean faceMode = false;

    /**
     * Calls that do not change the mode do nothing, so repeated calls from the layout listener
     * cannot toggle the keyboard again. Entering face mode only hides the keyboard. The faces
     * panel is shown by the layout listener once the keyboard is gone.
     */
    final void setFaceMode(boolean flag) {
        if (faceMode == flag) {
            return;
        }
        faceMode = flag;
        faceButton.setVisibility(faceMode ? View.GONE : View.VISIBLE);
        keyboardButton.setVisibility(faceMode ? View.VISIBLE : View.GONE);
        if (!faceMode) {
            facesLayout.setVisibility(View.GONE);
            showKeyboard();
        } else {
            hideKeyboard();
        }
    }

    public final void hideKeyboard() {
        InputMethodManager imm = (InputMethodManager) editText.getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
        imm.hideSoftInputFromWindow(editText.getWindowToken(), 0);
    }

    private void showKeyboard() {
        editText.requestFocus();
        InputMethodManager inputManager = (InputMethodManager) editText.getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
        inputManager.showSoftInput(editText, InputMethodManager.SHOW_FORCED);
        inputManager.toggleSoftInput(InputMethodManager.SHOW_FORCED, InputMethodManager.HIDE_IMPLICIT_ONLY);
    }

    private MomentsFacesFragment.FaceSelectListener faceListener = new MomentsFacesFragment.FaceSelectListener() {
        @Override
        public void onSendClicked() {
        }

        @Override
        public void onDeleteClicked() {
            TextFormatter.deleteLastChar(editText);
        }

        @Override
        public void onFaceSelected(AssetItem item) {
            TextFormatter.insertFace(getActivity().getApplicationContext(), editText, item);
        }

    };
    private int rootHeight;

    /**
     * Removes the panel fragment and clears the reference, so the next face mode creates a new
     * one.
     */
    private void closeFaces() {
        FragmentManager manager = getChildFragmentManager();
        FragmentTransaction transaction = manager.beginTransaction();
        transaction.remove(facesFragment);
        transaction.commit();
        facesFragment = null;

        hideKeyboard();
        setFaceMode(false);
    }

    private ViewTreeObserver.OnGlobalLayoutListener layoutListener = new ViewTreeObserver.OnGlobalLayoutListener() {
        @Override
        public void onGlobalLayout() {
            // The first measured height is taken as the full height, with no keyboard open.
            if (rootHeight == 0)
                rootHeight = rootLayout.getHeight();
            int rollbackHeight = rootHeight - rootLayout.getHeight();

            int h = DisplayUtils.px2dip(getActivity(), rollbackHeight);
            // the root shrinking by 200dp or more means the soft keyboard is shown
            if (h >= 200) {
                if (!keyboardShown) {
                    keyboardShown = true;
                    setFaceMode(false);
                    keyboardToolbar.setVisibility(View.VISIBLE);
                }
            } else if (keyboardShown) {
                keyboardShown = false;
                // The faces panel appears only after the keyboard has closed while in face mode,
                // so the two never take space at the same time. The fragment is created once and
                // reused until closeFaces.
                if (!faceMode) {
                    keyboardToolbar.setVisibility(View.GONE);
                } else {
                    facesLayout.setVisibility(View.VISIBLE);
                    if (facesFragment == null) {
                        facesFragment = new MomentsFacesFragment();
                        // The flag is set as well because sendButton may still be null at this
                        // point.
                        facesFragment.sendVisible = false;
                        if (facesFragment.sendButton != null) {
                            facesFragment.sendButton.setVisibility(View.GONE);
                        }
                        facesFragment.listener = faceListener;
                        FragmentManager manager = getChildFragmentManager();
                        FragmentTransaction transaction = manager.beginTransaction();
                        transaction.replace(R.id.layout_faces, facesFragment);
                        transaction.commit();
                    }
                }
            }
        }
    };


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        setHasOptionsMenu(true);
        if (savedInstanceState != null) {
            cameraImageUri = savedInstanceState.getParcelable("cameraImageUri");
        }

        View view = inflater.inflate(R.layout.fragment_moment_add, container, false);

        editText = (EditText) view.findViewById(R.id.editText);
        rootLayout = (RelativeLayout) view.findViewById(R.id.layout_root);

        multiCategorySet = (LinearLayout) view.findViewById(R.id.layout_multi_category_set);
        categoriesGrid = (GridView) view.findViewById(R.id.grid_view_categories);
        locationSet = (LinearLayout) view.findViewById(R.id.layout_location_set);
        visibleSet = (LinearLayout) view.findViewById(R.id.layout_visible_set);
        categorySet = (LinearLayout) view.findViewById(R.id.layout_category_set);

        facesLayout = (FrameLayout) view.findViewById(R.id.layout_faces);
        faceButton = (ImageButton) view.findViewById(R.id.button_face);
        keyboardButton = (ImageButton) view.findViewById(R.id.button_keyboard);
        keyboardToolbar = (LinearLayout) view.findViewById(R.id.layout_keyboard_toolbar);

        attachmentGridView = (AttachmentImageGridView) view.findViewById(R.id.attachment_grid_view);
        attachmentLinkView = (AttachmentLinkView) view.findViewById(R.id.attachment_link_view);
        deleteVideoButton = (ImageButton) view.findViewById(R.id.button_delete_video);

        locationIcon = (ImageView) view.findViewById(R.id.image_icon_loation);
        locationText = (TextView) view.findViewById(R.id.text_view_location);
        locationDeleteButton = (ImageButton) view.findViewById(R.id.button_location_delete);

        whoCanSeeIcon = (ImageView) view.findViewById(R.id.image_icon_who_can_see);
        whoCanSeeLabel = (TextView) view.findViewById(R.id.text_view_who_can_see);
        whoCanSeeResult = (TextView) view.findViewById(R.id.text_view_who_can_see_result);

        categoryIcon = (ImageView) view.findViewById(R.id.image_icon_category);
        categoryLabel = (TextView) view.findViewById(R.id.text_view_category);
        categoryResultText = (TextView) view.findViewById(R.id.text_view_category_result);

        locationIcon.setColorFilter(getResources().getColor(R.color.colorGrayText));
        locationText.setTextColor(getResources().getColor(R.color.colorDarkText));
        whoCanSeeIcon.setColorFilter(getResources().getColor(R.color.colorGrayText));
        whoCanSeeLabel.setTextColor(getResources().getColor(R.color.colorDarkText));
        whoCanSeeResult.setTextColor(getResources().getColor(R.color.colorGrayText));
        categoryIcon.setColorFilter(getResources().getColor(R.color.colorGrayText));
        categoryLabel.setTextColor(getResources().getColor(R.color.colorDarkText));
        categoryResultText.setTextColor(getResources().getColor(R.color.colorGrayText));

        previewView = (SurfaceView) view.findViewById(R.id.preview_view);
        previewView.setVisibility(View.GONE);
        previewView.getHolder().addCallback(this);
        deleteVideoButton.setVisibility(View.GONE);
        moment = new Moment();

        // New moments start with STRUCTURE visibility.
        moment.visibility = Visibility.STRUCTURE;
        refreshVisibilityText();

        // An optional tag id from the launching intent preselects that tag. Ids that do not match
        // a known tag are ignored.
        if (getActivity().getIntent().hasExtra("momentsTagId")) {
            long tagId = getActivity().getIntent().getLongExtra("momentsTagId", -1);
            Tag tag = MomentsConfig.getInstance().getTag(tagId);
            if (tag != null) {
                moment.getTagIds().add(tag.id);
            }
        }

        attachmentGridView.setAddMode(true);
        attachmentGridView.setMoment(moment);
        attachmentGridView.setOnClickAddListener(attachClickListener);
        attachmentGridView.setOnClickImageListener(imageClickListener);
        categoriesGrid.setAdapter(new TagAdapter());
        refreshVisibilityText();
        refreshTags();

        // The location row is hidden when sync is disabled. The single-category row is always
        // hidden, and the multi-select grid shows only when tags exist.
        int visible = View.GONE;
        if (!MomentsSdk.getInstance().syncEnabled) {
            visible = View.GONE;
            locationSet.setVisibility(visible);
        }


        facesLayout.setVisibility(View.GONE);
        visible = View.GONE;
        categorySet.setVisibility(visible);

        visible = MomentsConfig.getInstance().tags.size() > 0 ? View.VISIBLE : View.GONE;
        multiCategorySet.setVisibility(visible);

        locationDeleteButton.setOnClickListener(toolbarClickListener);
        faceButton.setOnClickListener(toolbarClickListener);
        keyboardButton.setOnClickListener(toolbarClickListener);
        locationSet.setOnClickListener(toolbarClickListener);
        visibleSet.setOnClickListener(toolbarClickListener);
        categorySet.setOnClickListener(toolbarClickListener);
        keyboardToolbar.setOnClickListener(toolbarClickListener);
        deleteVideoButton.setOnClickListener(toolbarClickListener);

        keyboardToolbar.setVisibility(View.GONE);
        rootLayout.getViewTreeObserver().addOnGlobalLayoutListener(layoutListener);
        editText.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                // Stops parent views from taking over the gesture, so the text field can scroll
                // its own content.
                v.getParent().requestDisallowInterceptTouchEvent(true);
                return false;
            }
        });

        // When a link is passed in, the moment becomes a LINK moment, and the link view replaces
        // the image grid.
        if (getArguments() != null) {
            String link = getArguments().getString("linkLink");
            if (link != null && link.length() > 0) {
                String title = getArguments().getString("linkTitle");
                String image = getArguments().getString("linkImage");
                moment.attachmentType = Attachment.AttachmentType.LINK;
                LinkAttachment linkAttachment = new LinkAttachment("", title, image, link);
                moment.getAttachments().add(linkAttachment);
                attachmentLinkView.setLink(linkAttachment);
                attachmentLinkView.setVisibility(View.VISIBLE);
                attachmentGridView.setVisibility(View.GONE);
            }
        }
        return view;
    }

    private AttachmentImageGridView.OnImageClickListener imageClickListener = new AttachmentImageGridView.OnImageClickListener() {
        @Override
        public void onImageClick(int index) {
            // Collects the file paths of all attachments and opens the preview at the tapped
            // index.
            if (moment != null && MomentsSdk.getInstance().listener != null) {
                ArrayList<String> imageList = new ArrayList<String>();
                for (int i = 0; i < moment.getAttachments().size(); i++) {
                    ImageAttachment imageAttachment = (ImageAttachment) moment.getAttachments().get(i);
                    imageList.add(imageAttachment.getFile().getPath());
                }
                MomentsSdk.getInstance().listener.showImages(getActivity(), null, imageList, index);
            }
        }
    };

    /**
     * Text that is only whitespace counts as empty. Any attachment counts as content.
     */
    final boolean hasContent() {
        String content = ContentCodec.encode(editText.getText().toString());
        if (content != null && content.trim().length() > 0)
            return true;
        if (moment.getAttachments().size() > 0)
            return true;
        return false;

    }

    /**
     * Back first closes the faces panel, then asks before discarding content. It returns false
     * when there is nothing to lose, so default back handling runs.
     */
    private boolean handleKeyDown(int keyCode) {
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            if (facesFragment != null) {
                closeFaces();
                return true;
            }
            if (hasContent()) {
                AlertDialog dialog = (new AlertDialog.Builder(getActivity())).create();
                dialog.setTitle(null);
                dialog.setMessage(getString(R.string.string_confirm_cancel_add_moment));
                dialog.setButton(DialogInterface.BUTTON_POSITIVE, getString(R.string.string_ok), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                        getActivity().finish();
                    }
                });
                dialog.setButton(DialogInterface.BUTTON_NEGATIVE, getString(R.string.string_cancel), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                    }
                });
                dialog.setIcon(android.R.drawable.ic_dialog_info);
                dialog.show();
                return true;
            }
        }
        return false;
    }

    @Override
    public void onStart() {
        super.onStart();
        presenter.start();
    }

    @Override
    public void onStop() {
        super.onStop();
    }

    @Override
    public void onResume() {

        super.onResume();

    }

    @Override
    public void onPause() {
        super.onPause();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        presenter.detach();
        if (mediaPlayer != null) {
            mediaPlayer.release();
            mediaPlayer = null;
        }
    }

    private MomentAddContract.Presenter presenter;

    /**
     * Same effect as setPresenter, but typed.
     */
    private void bindPresenter(MomentAddContract.Presenter momentAddPresenter) {
        this.presenter = momentAddPresenter;
    }

    @Override
    public void setPresenter(Object presenter) {
        this.presenter = (MomentAddContract.Presenter) presenter;
    }

    @Override
    public void surfaceCreated(SurfaceHolder holder) {
        surfaceHolder = holder;
    }

    @Override
    public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {

        // Any surface change restarts playback from the start. Nothing plays until videoPath is
        // set.
        surfaceHolder = holder;
        stopVideo();
        if (videoPath != null) {

            if (mediaPlayer == null) {
                mediaPlayer = new MediaPlayer();
                mediaPlayer.setOnCompletionListener(this);
            }
            try {
                mediaPlayer.reset();
                mediaPlayer.setAudioStreamType(AudioManager.STREAM_MUSIC);
                File file = new File(videoPath);
                FileInputStream fis = new FileInputStream(file);

                try {
                    mediaPlayer.setDataSource(fis.getFD());
                } finally {
                    fis.close();
                }

                mediaPlayer.setDisplay(surfaceHolder);
                mediaPlayer.setLooping(true);
                mediaPlayer.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
                    @Override
                    public void onPrepared(MediaPlayer mp) {
                        mp.start();
                    }
                });
                mediaPlayer.prepare();
                mediaPlayer.seekTo(0);
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }

    @Override
    public void surfaceDestroyed(SurfaceHolder holder) {
        surfaceHolder = null;
        stopVideo();
    }

    /**
     * Same setup as surfaceChanged without the stop. Does nothing when there is no video.
     */
    private void restartVideoPlayback() {

        if (videoPath == null) {
            return;
        }
        if (mediaPlayer == null) {
            mediaPlayer = new MediaPlayer();
            mediaPlayer.setOnCompletionListener(this);
        }
        try {
            mediaPlayer.reset();
            mediaPlayer.setAudioStreamType(AudioManager.STREAM_MUSIC);
            File file = new File(videoPath);
            FileInputStream fis = new FileInputStream(file);
            mediaPlayer.setDataSource(fis.getFD());
            mediaPlayer.setDisplay(surfaceHolder);
            mediaPlayer.setLooping(true);
            mediaPlayer.prepare();
            mediaPlayer.seekTo(0);
            mediaPlayer.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
                @Override
                public void onPrepared(MediaPlayer mp) {
                    mp.start();
                }
            });
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    /**
     * Only stops playback. The player object is kept and reset the next time playback starts.
     */
    private void stopVideo() {

        if (mediaPlayer != null) {
            mediaPlayer.stop();
        }
    }

    @Override
    public void onCompletion(MediaPlayer mp) {
    }
}
