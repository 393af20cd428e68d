/*
 * Shows the details of one file (type icon, name, size) and lets the user download, cancel, open,
 * preview, share, forward or delete it. onCreate fills fileMessage, localFile, fileUrl and
 * isRemoteFile from whichever intent extras are present, and every later action reads those
 * fields. refreshButtons turns that state into the visible set of actions and runs again after
 * each change: resume, download start, finish or failure, cancel and delete. Forwarding goes
 * through the user picker, then onActivityResult and either sendLocalFile or a direct
 * sendFileMessage by md5. Downloads go through FileDownloader, whose callback drives the progress
 * bar and saves the message when done.
 */
package com.beltatra.activity;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.content.FileProvider;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.beltatra.app.IMClientApplication;
import com.beltatra.data.MessageStore;
import com.beltatra.dialog.LoadingDialog;
import com.beltatra.fragment.PublicTitleFragment;
import com.beltatra.model.AppConfig;
import com.beltatra.model.BroadcastActions;
import com.beltatra.model.Contact;
import com.beltatra.model.Message2;
import com.beltatra.model.Team;
import com.beltatra.session.LoginInformation;
import com.beltatra.session.MessageManager;
import com.beltatra.util.FileOpener2;
import com.beltatra.util.SystemUtils;
import com.beltatra.util.WeakAsyncTask;
import com.beltatra.utils.DensityUtils;
import com.beltatra.utils.FileDownloader;
import com.beltatra.utils.FileUtils;
import com.beltatra.utils.HashUtils;
import com.beltatra.utils.views.RoundProgressBar;
import com.beltatra.view.UserPickerToolbar;

import java.io.File;
import java.net.URLEncoder;

public class FileActivity extends BaseFragmentActivity implements View.OnClickListener{
	private Button backButton;
	private RoundProgressBar progressBar;
	private ImageView fileTypeImage;
	private TextView fileNameText;
	private TextView fileSizeText;
	private Button previewButton;
	private Button openFileButton;
	private Button sendToButton;
    private Button shareButton;
	private Button deleteButton;
	/**
	 * The message whose attachment is shown, either loaded from MessageStore by uuid or built from
	 * the FILE_MD5 or FILE_URL extras.
	 */
	private Message2 fileMessage;
    /**
     * Set only when a FILE_NAME extra is present and neither the FILE_MD5 nor the FILE_URL branch
     * returned first; when non-null, open, share, delete and forward work on this file instead of
     * the message's attachment.
     */
    private File localFile;
	private PublicTitleFragment titleFragment;

	/**
	 * Request code passed to UserPickerActivity and matched in onActivityResult.
	 */
	public final static int ACTIVITY_REQUEST_CODE_SEND_MESSAGE_TO = 1;
    public final static String FILE_MESSAGE_UUID = "fileMessageUUID";
    public final static String FILE_MD5 = "fileMD5";
    public final static String FILE_URL = "fileUrl";
    public final static String FILE_SIZE = "fileSize";
    /**
     * In the md5 and URL branches this extra is the display name; when used alone it is a full
     * local path.
     */
    public final static String FILE_NAME = "fileName";

    /**
     * Set only by the URL branch; it is then the download source and the preview source, and it
     * makes onActivityResult rehash the downloaded copy.
     */
    private  String fileUrl = null;
    /**
     * True for the md5 and URL branches; it makes buildFileName add an md5-derived suffix instead
     * of probing for a free name.
     */
    private boolean isRemoteFile = false;
    private Dialog pd;
    /**
     * Nesting count for pd: the dialog is shown on the 0 to 1 step and dismissed only when the
     * count falls back to 0.
     */
    private int pdC;

    /**
     * Base-class hooks left empty, so this screen reacts to no broadcasts and runs no delayed
     * task.
     */
    @Override
    protected final void onDelayedTask() {}
    @Override
    protected final void handleBroadcast(Intent intent) { }
    @Override
    protected final void configureIntentFilter(IntentFilter filter) { }
	/**
	 * Only onBack acts, and it goes through exitScreen so the title bar's back gets the same
	 * transition as the hardware back key.
	 */
	private PublicTitleFragment.PublicTitleCallback titleListener = new PublicTitleFragment.PublicTitleCallback() {

		@Override
		public final void onBack() {
            exitScreen();
		}

		@Override
		public final void onTitleClick() {
		}

		@Override
		public final void onAction() {
		}

		@Override
		public final void onSlidingMenu() {
		}

		@Override
		public final void onMore() {
		}

		@Override
		public final void onClose() {
		}

		@Override
		public final void onSearch() {
		}
	};
	
	private ImageView chatBackButton;

    /**
     * The count is reset whenever the dialog is not showing, so a dialog closed some other way
     * does not leave a stale count that would stop it from reappearing. Example: two calls give
     * pdC 2 with one show(); two hideProgress calls then dismiss on the second.
     */
    private void showProgress() {
        if (pd == null) {
            pd = LoadingDialog.create(FileActivity.this, null);
        };

        if (pd.isShowing() == false){
            pdC = 0;
        }

        if (pdC == 0) {
            pd.show();
        }

        pdC++;
    }

    /**
     * Requires an earlier showProgress, since pd is created only there or in sendLocalFile.
     */
    private void hideProgress() {
        pdC--;

        if (pdC == 0) {
            pd.dismiss();
        }
    }

	@Override
	protected void onCreate(Bundle savedInstanceState) {
        // Set before super.onCreate so the flag is already in place while the base class's
        // onCreate runs.
        this.bindServiceEnabled = false;
		super.onCreate(savedInstanceState);

        this.setContentView(R.layout.activity_file);
		
		titleFragment = (PublicTitleFragment) getSupportFragmentManager()
				.findFragmentById(R.id.fragment_title);
		
		titleFragment.hideProgress();
		titleFragment.setActionVisible(false);
		titleFragment.callback = titleListener;
		titleFragment.setTitle(getString(R.string.file_information));
		
		chatBackButton = (ImageView) findViewById(R.id.button_chat_back);
		chatBackButton.setOnClickListener(this);
		chatBackButton.setColorFilter(getResources().getColor(R.color.title_text_color));

		backButton = (Button) findViewById(R.id.button_back);
		backButton.setOnClickListener(this);
		
		progressBar = (RoundProgressBar)findViewById(R.id.progress_file_download);
		// Colour 0 is fully transparent in ARGB, so only the progress arc is drawn.
		progressBar.setCircleColor(0);
		progressBar.setCircleProgressColor(getResources().getColor(R.color.tin_color));
		progressBar.setRoundWidth(DensityUtils.dpToPx(this.getBaseContext(), 3));
		// Stays hidden until a download starts; the getUrl callback shows it.
		progressBar.setVisibility(View.GONE);

		fileTypeImage = (ImageView)findViewById(R.id.image_file_type);
		fileNameText = (TextView)findViewById(R.id.text_file_name);
		fileSizeText = (TextView)findViewById(R.id.text_file_size);
        previewButton = (Button)findViewById(R.id.button_preview);
		openFileButton = (Button)findViewById(R.id.button_open_file);
		sendToButton = (Button) findViewById(R.id.button_send_to);
		shareButton = (Button)findViewById(R.id.button_share);
		deleteButton = (Button)findViewById(R.id.button_delete_file);

		previewButton.setOnClickListener(this);
		openFileButton.setOnClickListener(this);
		sendToButton.setOnClickListener(this);
		deleteButton.setOnClickListener(this);
		shareButton.setOnClickListener(this);
		
		IMClientApplication proxy = (IMClientApplication)getApplication();

        // A uuid that no longer resolves closes the screen. This branch does not return, so later
        // extras in the same intent can still replace fileMessage.
        if (getIntent().hasExtra(FILE_MESSAGE_UUID)){
            fileMessage = MessageStore.getInstance().findMessageByUuid(getIntent().getStringExtra(FILE_MESSAGE_UUID));
            if (fileMessage == null) {
                finish();
                return;
            }

            fileTypeImage.setImageResource(AppConfig.getMimeTypeIcon(fileMessage.getFileInfo().name));
            fileNameText.setText(fileMessage.getFileInfo().name);
            fileSizeText.setText(FileUtils.formatFileSize(fileMessage.getFileInfo().size));
            refreshButtons();
		}

        // Builds a message from the extras; a missing size becomes 0. The attachment name gets the
        // md5 suffix, so remote copies of files with the same name do not collide.
        if (getIntent().hasExtra(FILE_MD5)) {
            fileMessage = new Message2();
            fileMessage.fileInfo = fileMessage.new FileInfo(getIntent().getStringExtra(FILE_NAME), getIntent().getLongExtra(FILE_SIZE, 0), getIntent().getStringExtra(FILE_MD5));
            fileMessage.attachmentPath = buildFileName(true);

            isRemoteFile = true;
            fileTypeImage.setImageResource(AppConfig.getMimeTypeIcon(fileMessage.getFileInfo().name));
            fileNameText.setText(fileMessage.getFileInfo().name);
            fileSizeText.setText(FileUtils.formatFileSize(fileMessage.getFileInfo().size));
            refreshButtons();
            return;
        }

        if (getIntent().hasExtra(FILE_URL)) {
            fileUrl = getIntent().getStringExtra(FILE_URL);
            fileMessage = new Message2();
            // The md5 of the URL stands in as the file key, so buildFileName and the downloader
            // key this file by its URL.
            fileMessage.fileInfo = fileMessage.new FileInfo(getIntent().getStringExtra(FILE_NAME), getIntent().getLongExtra(FILE_SIZE, 0), HashUtils.md5(fileUrl));
            isRemoteFile = true;
            fileMessage.attachmentPath = buildFileName(isRemoteFile);

            fileTypeImage.setImageResource(AppConfig.getMimeTypeIcon(fileMessage.getFileInfo().name));
            fileNameText.setText(fileMessage.getFileInfo().name);
            fileSizeText.setText(FileUtils.formatFileSize(fileMessage.getFileInfo().size));
            // INVISIBLE rather than GONE keeps the layout in place when no size was given.
            fileSizeText.setVisibility(fileMessage.getFileInfo().size > 0 ? View.VISIBLE : View.INVISIBLE);

            refreshButtons();
            return;
        }

        // Plain local file: the whole path is used for the icon and size, while only the file name
        // is displayed.
        if (getIntent().hasExtra(FILE_NAME)){
            localFile = new File(getIntent().getStringExtra(FILE_NAME));
            fileTypeImage.setImageResource(AppConfig.getMimeTypeIcon(localFile.getAbsolutePath()));
            fileNameText.setText(FileUtils.getFileName(localFile.getAbsolutePath()));
            fileSizeText.setText(FileUtils.formatFileSize(localFile.length()));
            refreshButtons();
        }
	}

	/**
	 * Visibility rules by state, checked in order: a local file, a cached (in-progress) download,
	 * an available download, or nothing on disk yet.
	 */
	private void refreshButtons()
    {
        String extension = FileUtils.getFileExtension(fileNameText.getText().toString());

        // Preview needs a preview URL and an extension in the comma list viewOfficeExtension.
        // Example: list "doc,xls" and name "a.xls" give extension ".xls"; substring(1) drops the
        // dot, and ",doc,xls," contains ",xls,". The added commas stop a partial match such as
        // "xl".
        if (((IMClientApplication)this.getApplication()).getLoginInformation().filePreviewUrl != null && !((IMClientApplication)this.getApplication()).getLoginInformation().filePreviewUrl.isEmpty() && fileMessage != null && extension != null && (("," + ((IMClientApplication)this.getApplication()).getLoginInformation().viewOfficeExtension + ",").contains("," + extension.substring(1) + ",")))
        {
            previewButton.setVisibility(View.VISIBLE);
        } else {
            previewButton.setVisibility(View.GONE);
        }

        if (localFile != null)
        {
            // local
            openFileButton.setText(getString(R.string.open_file));
            sendToButton.setVisibility(View.VISIBLE);
            shareButton.setVisibility(View.VISIBLE);
            progressBar.setVisibility(View.INVISIBLE);
            deleteButton.setVisibility(View.VISIBLE);
        }
        else if (fileMessage != null && fileMessage.isFileCached())
        {
            // downloading
            openFileButton.setText(getString(R.string.cancel_download_file));
            // The progress bar is left as it is here so the bar shown by getUrl stays up while the
            // download runs.
            deleteButton.setVisibility(View.GONE);
            shareButton.setVisibility(View.GONE);
            sendToButton.setVisibility(View.GONE);
        }
        else if (fileMessage != null && fileMessage.isFileAvailable()) {
            // downloaded
            openFileButton.setText(getString(R.string.open_file));
            sendToButton.setVisibility(View.VISIBLE);
            shareButton.setVisibility(View.VISIBLE);
            progressBar.setVisibility(View.INVISIBLE);
            // Delete is offered only when the resolved file path differs from getFileName().
            if(fileMessage.getFile().getAbsolutePath().equals(fileMessage.getFileName())) {
            	deleteButton.setVisibility(View.GONE);
            } else {
            	deleteButton.setVisibility(View.VISIBLE);
            }
        } else {
            openFileButton.setText(getString(R.string.download_file));
            sendToButton.setVisibility(View.GONE);
            deleteButton.setVisibility(View.GONE);
            shareButton.setVisibility(View.GONE);
            progressBar.setVisibility(View.INVISIBLE);
        }
    }

	@Override
	public void onPause() {
		super.onPause();
	}

	@Override
	public void onResume() {
		super.onResume();
		
		// State may have changed while the screen was hidden, for example a download finishing or
		// the file being removed.
		refreshButtons();
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		
		// A cancelled picker sends nothing.
		if (resultCode != Activity.RESULT_OK) {
			return;
		}
		
		if (requestCode == ACTIVITY_REQUEST_CODE_SEND_MESSAGE_TO){

			IMClientApplication proxy = (IMClientApplication)getApplication();
            // Takes the first picked object, so the picker must return at least one.
            Object obj = UserPickerToolbar.getObjects().get(0);
            // The picker gives a user as its id; the local-file path below sends to a Contact.
            if (obj instanceof Long && (fileUrl != null || localFile != null)) obj = proxy.getOnlineUserManager().loadUser((Long) obj, true, true);

            // URL-based file: the downloaded copy is hashed again in the background and sent as a
            // new file.
            if (fileUrl != null) {
                sendLocalFile((localFile != null ? localFile : fileMessage.getFile()).getAbsolutePath(), obj);
            } else if (localFile == null) { // is remote id

                if (obj instanceof Long) {
                    IMClientApplication proxy1 = (IMClientApplication)getApplication();
                    Contact user = proxy1.getOnlineUserManager().loadUser((Long)obj, true, true);
                    proxy1.getMessageManager().sendFileMessage(Message2.ChatKind.USER_MESSAGE, user.userId, fileMessage.getFileInfo().md5, fileMessage.getFile());

                    ChatActivity.start(FileActivity.this, user);
                }else if(obj instanceof Team){

                    proxy.getMessageManager().sendFileMessage(Message2.ChatKind.TEAM_MESSAGE, ((Team)obj).getId(), fileMessage.getFileInfo().md5, fileMessage.getFile());

                    ChatActivity.start(FileActivity.this, (Team)obj);
                }

                finish();
            } else {
                sendLocalFile(localFile.getAbsolutePath(), obj);
            }
		}
	}

    /**
     * Hashing a file can be slow, so it runs on a WeakAsyncTask; the loading dialog uses the same
     * counting scheme as showProgress.
     */
    private void sendLocalFile(final String path, final Object obj) {

        if (pd == null) {
            pd = LoadingDialog.create(FileActivity.this, null);
        };

        if (pd.isShowing() == false){
            pdC = 0;
        }

        if (pdC == 0) {
            pd.show();
        }

        pdC++;

        new WeakAsyncTask<FileActivity>(this) {

            File localFile = null;
            String md5 = null;

            @Override
            protected Object computeInBackground(FileActivity target) {
                return prepareFile();
            }

            @Override
            protected void deliverResult(FileActivity activity, Object result) {
                // The cast only selects the Integer overload below; prepareFile always returns
                // null, so the value itself is unused.
                deliverResult(activity, (Integer) result);
            }

            private Integer prepareFile() {
                localFile = new File(path);
                if (localFile != null && localFile.isFile())
                    md5 = HashUtils.md5File(path);
                return null;
            }

            protected void deliverResult(FileActivity activity, Integer result) {
                // With no activity to deliver to, the method returns before sending and before
                // touching the dialog count.
                if (activity == null) {
                    return;
                }

                if (localFile != null && md5 != null) {
                    IMClientApplication proxy1 = (IMClientApplication)activity.getApplication();
                    // obj is a Contact or Team here because onActivityResult converted any Long
                    // id; any other type sends nothing.
                    if (obj instanceof Contact) {
                        proxy1.getMessageManager().sendFileMessage(Message2.ChatKind.USER_MESSAGE, ((Contact) obj).userId, md5, localFile);
                        ChatActivity.start(FileActivity.this, (Contact) obj);
                    } else if (obj instanceof Team) {
                        proxy1.getMessageManager().sendFileMessage(Message2.ChatKind.TEAM_MESSAGE, ((Team) obj).getId(), md5, localFile);
                        ChatActivity.start(FileActivity.this, (Team) obj);
                    }
                }
                activity.pdC--;
                if (activity.pdC == 0) {
                    activity.pd.dismiss();
                }
            }
        }.execute();
    }
	
	@Override
	public void onClick(View v) {

		if (v == backButton || v == chatBackButton){
			this.finish();
		}

		if (v == previewButton) {
            String url;
            if (fileUrl != null) {
                // The preview template's {src} and {filename} placeholders are filled with
                // URL-encoded values: the source URL here, and otherwise a photo URL built from
                // the md5.
                url = ((IMClientApplication)this.getApplication()).getLoginInformation().filePreviewUrl.replace("{src}", URLEncoder.encode(fileUrl)).replace("{filename}", URLEncoder.encode(fileMessage.getFileInfo().name));
            } else {
                url = ((IMClientApplication) this.getApplication()).getLoginInformation().filePreviewUrl.replace("{src}", URLEncoder.encode(((IMClientApplication) this.getApplication()).getLoginInformation().buildPhotoUrl(fileMessage.getFileInfo().md5))).replace("{filename}", URLEncoder.encode(fileMessage.getFileInfo().name));
            }

            WeexLauncher.openEx(this, null, url, "", fileMessage.getFileInfo().name, false, false);
		}
		
		if (v == sendToButton){
			// The chosen contact or team comes back through onActivityResult with
			// ACTIVITY_REQUEST_CODE_SEND_MESSAGE_TO.
			UserPickerActivity.launch(this, ACTIVITY_REQUEST_CODE_SEND_MESSAGE_TO, null, false, true, true,
                    false, 1, 1, null);
		}

        if (v == shareButton){
            Intent intent = new Intent(Intent.ACTION_SEND);
            intent.setType("*/*");
            Uri uri = Build.VERSION.SDK_INT >= Build.VERSION_CODES.N ?
                    FileProvider.getUriForFile(this.getApplicationContext(), SystemUtils.getAppPackageName() + ".fileprovider", localFile != null ? localFile : fileMessage.getFile()) :
                    Uri.fromFile(localFile != null ? localFile : fileMessage.getFile());
            intent.putExtra(Intent.EXTRA_STREAM, uri);
            startActivity(Intent.createChooser(intent, getString(R.string.share_local_file)));
        }
		
		if (v == deleteButton) {	
			// Not cancelable, so the user must choose OK or Cancel.
			AlertDialog ad = new AlertDialog.Builder(this).create();
			ad.setTitle(getResources().getString(R.string.title_hint));
			ad.setMessage(getResources().getString(R.string.confirm_delete_local_file));
			ad.setCancelable(false);
			ad.setButton(Dialog.BUTTON_POSITIVE, getResources().getString(R.string.button_ok), new Dialog.OnClickListener() {
				public void onClick(DialogInterface dialog, int which) {
					File f = localFile != null ? localFile : fileMessage.getFile();
					if (f != null && f.exists()) {
                        // The sync cursor is bumped before the delete, whether or not the delete
                        // succeeds.
                        MessageManager.getInstance().syncCursor++;
						if(f.delete()) {
                            Toast.makeText(FileActivity.this, getString(R.string.success_delete_local_file), Toast.LENGTH_SHORT).show();
						}
					}

                    // A deleted local file leaves nothing to show, so the screen closes; a message
                    // attachment can be downloaded again, so the buttons are refreshed.
                    if (localFile != null) {
                        exitScreen();
                    } else {
                        refreshButtons();
                    }
				}
			});
			ad.setButton(Dialog.BUTTON_NEGATIVE, getResources().getString(R.string.button_cancel), new Dialog.OnClickListener() {
				public void onClick(DialogInterface dialog, int which) {
				}
			});
			ad.setIcon(android.R.drawable.ic_dialog_info);
			ad.show();
		}

        if (v == openFileButton) {
            if (localFile != null) {
                if (!FileOpener2.openFile(FileActivity.this, localFile)) {
                    Toast.makeText(this, getString(R.string.open_file_fail), Toast.LENGTH_SHORT).show();
                }
            } else {

                // In the cached state the button cancels: the task is looked up under md5 plus
                // file name, removed from the table, its HTTP requests are cancelled and its
                // cancelled flag is set.
                if (fileMessage.isFileCached()) {
                    FileDownloader inst1 = FileDownloader.getInstance();
                    String t = fileMessage.getFileInfo().md5 + fileMessage.getFileName();
                    if ((inst1.tasks.containsKey(t))) {
                        FileDownloader.DownloadTask task = inst1.tasks.get(t);
                        inst1.tasks.remove(t);
                        task.client.cancelAllRequests(true);
                        task.cancelled.set(true);
                    }
                    refreshButtons();
                    return;
                }

                if (!fileMessage.isFileAvailable()) {

                    // download
                    String fn = buildFileName(isRemoteFile);

                    FileDownloader inst = FileDownloader.getInstance();
                    inst.downloadWithBase(fileMessage.getFileInfo().md5, fn, FileDownloader.FileType.FILE, new FileDownloader.DownloadCallback() {
                        @Override
                        public String getUrl() {
                            progressBar.setProgress(0);
                            progressBar.setVisibility(View.VISIBLE);
                            refreshButtons();

                            if (fileUrl == null) {
                                return LoginInformation.getInstance().buildPhotoUrl(fileMessage.getFileInfo().md5);
                            } else {
                                return fileUrl;
                            }
                        }

                        @Override
                        public void onDone() {
                            IMClientApplication proxy = (IMClientApplication) getApplication();
                            MessageStore.getInstance().saveMessage(fileMessage, true, new MessageStore.MessageCacheCallback() {
                                @Override
                                public void onComplete(boolean success) {
                                    refreshButtons();
                                    Toast.makeText(FileActivity.this, getString(R.string.download_file_success), Toast.LENGTH_SHORT).show();

                                    Intent i = new Intent(BroadcastActions.messageStateChanged());
                                    Bundle extras = new Bundle();
                                    extras.putString(BroadcastActions.messageUuid(), fileMessage.clientId);
                                    i.putExtras(extras);
                                    sendBroadcast(i);

                                    MessageManager.getInstance().syncCursor++;
                                }
                            });
                        }

                        @Override
                        public boolean shouldRetry(int statusCode) {
                            fileMessage.attachmentPath = "";
                            refreshButtons();
                            Toast.makeText(FileActivity.this, getString(R.string.download_file_fail), Toast.LENGTH_SHORT).show();
                            return true;
                        }

                        @Override
                        public void onProgress(long progress, long total) {
                            // Both values are cast to int to match the progress bar's API.
                            progressBar.setMax((int) total);
                            progressBar.setProgress((int) progress);
                        }
                    });
                    return;
                }
                if (!FileOpener2.openFile(FileActivity.this, fileMessage.getFile())) {
                    Toast.makeText(this, getString(R.string.open_file_fail), Toast.LENGTH_SHORT).show();
                }
            }
        }
	}

    /**
     * Example with a remote file "report.pdf" and a 32-character md5: the name becomes "report(" +
     * md5[8..15] + ").pdf". An md5 of 8 to 31 characters uses its first 7 characters, a shorter
     * one is used whole, and an empty or null one falls back to messageId. For a non-remote file
     * it probes "report.pdf", then "report(1).pdf", "report(2).pdf" and so on until FileDownloader
     * reports one as not downloaded.
     */
    private String buildFileName(boolean isRemoteFile) {

        String filename = fileMessage.getFileInfo().name;
        if (isRemoteFile) {
            String md5 = "";
            if (fileMessage.getFileInfo().md5 != null && fileMessage.getFileInfo().md5.length() >= 32) {
                md5 = fileMessage.getFileInfo().md5.substring(8, 16);
            } else if (fileMessage.getFileInfo().md5 != null && fileMessage.getFileInfo().md5.length() >= 8) {
                md5 = fileMessage.getFileInfo().md5.substring(0, 7);
            } else if (fileMessage.getFileInfo().md5 != null) {
                md5 = fileMessage.getFileInfo().md5;
            }

            if (TextUtils.isEmpty(md5)) {
                md5 = String.valueOf(fileMessage.messageId);
            }

            filename = FileUtils.getFileBaseName(fileMessage.getFileInfo().name) + "(" + md5 + ")" + FileUtils.getFileExtension(fileMessage.getFileInfo().name);
        } else {
            int i = 0;
            while(true) {
                boolean d = FileDownloader.getInstance().isDownloaded(filename, FileDownloader.FileType.FILE);
                if (d == false) {
                    break;
                }
                i++;
                filename = FileUtils.getFileBaseName(fileMessage.getFileInfo().name) + "(" + i + ")" + FileUtils.getFileExtension(fileMessage.getFileInfo().name);
            }

            // Only the non-remote path stores the name and returns the full path; the remote path
            // returns the bare name without changing the message.
            fileMessage.attachmentPath = filename;
            return fileMessage.getFileName();
        }

        return filename;
    }

    
    @Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		if (keyCode == KeyEvent.KEYCODE_BACK) {
            exitScreen();
			return true;
		}
		return super.onKeyDown(keyCode, event);
	}

	private void exitScreen(){
		this.finish();
        // Only local files get the slide-out animation; message files close with the default
        // transition.
        if(localFile != null) {
            overridePendingTransition(R.anim.slide_in_left, R.anim.slide_out_right);
        }
	}
}
