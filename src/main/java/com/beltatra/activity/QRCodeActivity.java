/*
 * Shows a QR code for a team or a user, built from the login QR base URL plus a fixed
 * percent-encoded payload that carries the team id or the user's display id. startTeam and
 * startUser each put one id extra and open the screen with a slide. onCreate wires the views and
 * calls showData, and onNewIntent swaps the intent and calls showData again so a reused instance
 * shows the new target. showData picks the team branch when TEAM_ID is present and otherwise the
 * user branch, then passes the URL and status text to showQrCode, which fills the image, the
 * status text and the save button. The save button writes a snapshot of the whole QR layout, not
 * only the code image, as a JPEG on external storage.
 */
package com.beltatra.activity;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.provider.MediaStore;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.beltatra.app.IMClientApplication;
import com.beltatra.fragment.PublicTitleFragment;
import com.beltatra.model.Contact;
import com.beltatra.model.Team;
import com.beltatra.session.OnlineUserManager;
import com.beltatra.session.TeamManager;
import com.beltatra.util.QrCodeUtil;
import com.beltatra.view.CircleImageView;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;

public class QRCodeActivity extends BaseFragmentActivity {
    public static final String TAG = "QRCodeActivity";

    private static final Uri EXTERNAL_IMAGE_URI = MediaStore.Images.Media.EXTERNAL_CONTENT_URI;
    private static final String IMAGE_MIME_TYPE = "image/jpg";
    /**
     * Both are extra keys. showData only tests whether TEAM_ID is present, so an intent carrying
     * both keys shows the team.
     */
    public static final String TEAM_ID = "teamId";
    public static final String USER_ID = "userId";

    private PublicTitleFragment titleFragment;
    private TextView titleText;
    private TextView qrStatusText;
    private ImageView qrCodeImage;
    private CircleImageView targetImage;
    private Button saveButton;
    private LinearLayout qrCodeLayout;
    private String qrContent;

    /**
     * The context is cast to Activity to set the transition, so a non-Activity context throws
     * ClassCastException after the activity has already been started. The team must be non-null
     * because its id is read directly.
     */
    public static void startTeam(Context context, Team team) {
        Intent intent = new Intent(context, QRCodeActivity.class);
        Bundle extras = new Bundle();
        extras.putLong(TEAM_ID, team.getId());
        intent.putExtras(extras);
        context.startActivity(intent);
        ((Activity) context).overridePendingTransition(R.anim.slide_in_right, R.anim.slide_out_left);
    }

    /**
     * Opens the user card. Only USER_ID is set, so showData takes its user branch.
     */
    public static void startUser(Context context, Contact contact) {
        Intent intent = new Intent(context, QRCodeActivity.class);
        Bundle extras = new Bundle();
        // The extra carries contact.userId, but the QR payload later uses the display id of the
        // contact that showData loads by this id.
        extras.putLong(USER_ID, contact.userId);
        intent.putExtras(extras);
        context.startActivity(intent);
        ((Activity) context).overridePendingTransition(R.anim.slide_in_right, R.anim.slide_out_left);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_qrcode);

        // The layout must hold a PublicTitleFragment with this id. The callback is assigned here
        // so the title bar's back action reaches closeWithAnimation.
        titleFragment = (PublicTitleFragment) getSupportFragmentManager().findFragmentById(
                R.id.fragment_title);
        titleFragment.hideProgress();
        titleFragment.setActionVisible(false);
        titleFragment.callback = titleListener;
        titleFragment.setTitle(getString(R.string.title_activity_qr_code));

        titleText = (TextView) findViewById(R.id.text_view_title);
        qrStatusText = (TextView) findViewById(R.id.text_view_qr_status);
        qrCodeImage = (ImageView) findViewById(R.id.image_view_qr_code);
        targetImage = (CircleImageView) findViewById(R.id.image_view_target);
        saveButton = (Button) findViewById(R.id.button_save_as_image);
        qrCodeLayout = (LinearLayout) findViewById(R.id.linear_layout_qr_code);

        saveButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Disabling first drops any cache left from an earlier save, so buildDrawingCache
                // renders what is on screen now.
                qrCodeLayout.setDrawingCacheEnabled(false);

                qrCodeLayout.setDrawingCacheEnabled(true);
                qrCodeLayout.buildDrawingCache();
                Bitmap bmp = qrCodeLayout.getDrawingCache();
                // A copy is taken because the cache bitmap belongs to the view and is released
                // when caching is turned off on the next line. The copy is what gets compressed.
                bmp = Bitmap.createBitmap(bmp);
                qrCodeLayout.setDrawingCacheEnabled(false);

                // The folder is named after the app name string and sits at the external storage
                // root. mkdir creates only this one level.
                File dir = new File(Environment.getExternalStorageDirectory(),
                        QRCodeActivity.this.getString(R.string.app_name));
                if (!dir.exists())
                    dir.mkdir();

                // The name is the current time in milliseconds, so each save writes a new file
                // rather than overwriting an earlier one.
                String filename = System.currentTimeMillis() + ".jpg";
                File file = new File(dir, filename);
                FileOutputStream fos = null;
                try {
                    fos = new FileOutputStream(file);
                    // Quality 100 is the highest JPEG quality, which keeps the QR modules sharp.
                    bmp.compress(Bitmap.CompressFormat.JPEG, 100, fos);
                    fos.flush();
                    fos.close();
                } catch (FileNotFoundException e) {
                    e.printStackTrace();
                    Toast.makeText(QRCodeActivity.this, getString(R.string.image_save_failed), Toast.LENGTH_SHORT).show();
                    return;
                } catch (IOException e) {
                    e.printStackTrace();
                    Toast.makeText(QRCodeActivity.this, getString(R.string.image_save_failed), Toast.LENGTH_SHORT).show();
                    return;
                }

                try {
                    // This adds a copy of the file to the media store with the file name as its
                    // title. A failure here is only logged, and the code still goes on to the scan
                    // and the success toast.
                    MediaStore.Images.Media.insertImage(getContentResolver(), file.getAbsolutePath(), filename, null);
                } catch (FileNotFoundException e) {
                    e.printStackTrace();
                }

                // The scan broadcast asks the media scanner to index the file at its own path in
                // the app folder.
                Intent intent = new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE);
                Uri uri = Uri.parse("file://" + file.getAbsolutePath());
                intent.setData(uri);
                QRCodeActivity.this.sendBroadcast(intent);

                Toast.makeText(QRCodeActivity.this, getString(R.string.image_saved), Toast.LENGTH_SHORT).show();
            }
        });

        showData();
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // showData reads getIntent(), so without setIntent it would redraw the previous target.
        setIntent(intent);
        showData();
    }

    private void showData() {
        Intent intent = getIntent();
        IMClientApplication application = ((IMClientApplication) getApplication());
        String name = "";

        if (intent.hasExtra(TEAM_ID)) {
            long id = intent.getLongExtra(TEAM_ID, 0);
            IMClientApplication.getTeamManager();
            // team may be null when it is not held locally. It is still passed to setTeamImage,
            // and the title and status code below check for null.
            Team team = TeamManager.getTeam(id, false);
            targetImage.setTeamImage(team);
            // The title is "school - team" when the team has a school name, otherwise just the
            // team name. A team not held locally leaves it empty.
            if (team != null) {
                String schoolName = team.getSchoolName();
                if (TextUtils.isEmpty(schoolName)) {
                    name = team.getName();
                } else {
                    name = schoolName + " - " + team.getName();
                }
            }
            titleText.setText(name);

            // The id is spliced into the encoded payload just before its closing part. For
            // example, id 42 yields a URL ending in "teamid%3d42%22%7d".
            String url = application.getLoginInformation().getQrCodeUrl() + "?t=1&d=%7b%22Url%22%3a%22app%3a%2f%2f196%2fverify.html%3fteamid%3d"
                    + id + "%22%7d";
            // The org string is used only when the team is known and its type is not TEAM. An
            // unknown team or a TEAM type gets the group string.
            String status = "扫描此二维码，申请加入" + getString(team != null && team.getType() != Team.TeamType.TEAM ? R.string.org : R.string.group);
            showQrCode(url, status);
        } else {
            long id = intent.getLongExtra(USER_ID, 0);
            IMClientApplication.getOnlineUserManager();
            Contact contact = OnlineUserManager.loadUser(id, true, true);
            targetImage.setUserImage(contact);
            name = contact.getName();
            titleText.setText(name);

            String url = application.getLoginInformation().getQrCodeUrl() + "?t=1&d=%7b%22Url%22%3a%22app%3a%2f%2f197%2fverify.html%3fopenid%3d"
                    + contact.getDisplayId() + "%22%7d";
            String status = "扫描此二维码，加为好友";
            showQrCode(url, status);
        }
    }

    private void showQrCode(String url, String status) {
        qrContent = url;
        // A null bitmap means generation failed, and the branch below handles that case.
        Bitmap qrBitmap = QrCodeUtil.createQrBitmap(url, 270);
        // On failure the image is cleared and the save button is hidden, so a card with no code
        // cannot be saved.
        if (qrBitmap == null) {
            qrCodeImage.setImageBitmap(null);
            qrStatusText.setText("抱歉！生成二维码失败");
            saveButton.setVisibility(View.GONE);
        } else {
            qrCodeImage.setImageBitmap(qrBitmap);
            qrStatusText.setText(status);
            saveButton.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Back goes through closeWithAnimation so leaving plays the reverse of the slide used by
     * startTeam and startUser.
     */
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            closeWithAnimation();
            return true;
        }

        return super.onKeyDown(keyCode, event);
    }

    /**
     * overridePendingTransition is called right after finish so it applies to this exit, playing
     * the opposite slide to the one used on entry.
     */
    private void closeWithAnimation() {
        finish();
        overridePendingTransition(R.anim.slide_in_left, R.anim.slide_out_right);
    }

    /**
     * Only onBack does anything. The other title actions are not enabled on this screen and their
     * callbacks are left empty.
     */
    private PublicTitleFragment.PublicTitleCallback titleListener = new PublicTitleFragment.PublicTitleCallback() {
        @Override
        public void onTitleClick() {
        }

        @Override
        public void onSearch() {
        }

        @Override
        public void onClose() {
        }

        @Override
        public void onBack() {
            closeWithAnimation();
        }

        @Override
        public void onAction() {
        }

        @Override
        public void onMore() {
        }

        @Override
        public void onSlidingMenu() {
        }
    };


    /**
     * These base-class hooks are empty, so this screen registers no broadcasts and schedules no
     * delayed work.
     */
    @Override
    protected void handleBroadcast(Intent intent) {
    }

    @Override
    protected void configureIntentFilter(IntentFilter filter) {
    }

    @Override
    protected void onDelayedTask() {
    }
}
