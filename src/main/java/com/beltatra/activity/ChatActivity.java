package com.beltatra.activity;

import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.beltatra.app.IMClientApplication;
import com.beltatra.data.MessageStore;
import com.beltatra.model.AppInfo;
import com.beltatra.model.BroadcastActions;
import com.beltatra.model.Contact;
import com.beltatra.model.Message2;
import com.beltatra.model.Team;
import com.beltatra.utils.FileUtils;
import com.beltatra.utils.HashUtils;

import java.io.File;

/**
 * The chat screen of one conversation (a user, a team or an app), opened with the extras
 * "chatCategory" (the ChatKind value) and "categoryID". It marks the conversation read, shows its
 * newest message and sends text.
 */
public class ChatActivity extends BaseFragmentActivity {
    public static final String EXTRA_CHAT_CATEGORY = "chatCategory";
    public static final String EXTRA_CATEGORY_ID = "categoryID";

    private Message2.ChatKind chatKind;
    private long categoryId;
    private TextView titleText;
    private TextView lastMessageText;
    private EditText inputText;

    public static void start(Context context, Message2.ChatKind kind, long id) {
        Intent intent = new Intent(context, ChatActivity.class);
        intent.putExtra(EXTRA_CHAT_CATEGORY, kind.value());
        intent.putExtra(EXTRA_CATEGORY_ID, id);
        context.startActivity(intent);
    }

    public static void start(Context context, Contact user) {
        start(context, Message2.ChatKind.USER_MESSAGE, user.userId);
    }

    public static void start(Context context, Team team) {
        start(context, Message2.ChatKind.TEAM_MESSAGE, team.getId());
    }

    public static void start(Context context, AppInfo app) {
        start(context, Message2.ChatKind.APP_MESSAGE, app.getId());
    }

    /**
     * Opens the chat with a user and sends into it what another app shared (ActionSendActivity).
     */
    public static void startShareToUser(Context context, Contact user, Uri uri, String title, String url, String description, String imageUrl, String type) {
        sendShared(context, Message2.ChatKind.USER_MESSAGE, user.userId, uri, title, url, description, imageUrl);
        start(context, user);
    }

    public static void startShareToTeam(Context context, Team team, Uri uri, String title, String url, String description, String imageUrl, String type) {
        sendShared(context, Message2.ChatKind.TEAM_MESSAGE, team.getId(), uri, title, url, description, imageUrl);
        start(context, team);
    }

    /**
     * A link goes as a link message, a shared stream with a local file as a file message, and
     * anything else as its title text.
     */
    private static void sendShared(Context context, Message2.ChatKind kind, long id, Uri uri, String title, String url, String description, String imageUrl) {
        if (!TextUtils.isEmpty(url)) {
            IMClientApplication.getMessageManager().sendLinkMessage(kind, id, title, description, url, imageUrl);
            return;
        }
        String path = FileUtils.getPathFromUri(context, uri);
        if (path != null) {
            File file = new File(path);
            IMClientApplication.getMessageManager().sendFileMessage(kind, id, HashUtils.md5File(path), file);
        } else if (!TextUtils.isEmpty(title)) {
            IMClientApplication.getMessageManager().sendTextMessage(kind, id, title, null);
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_chat);
        chatKind = Message2.ChatKind.valueOf(getIntent().getIntExtra(EXTRA_CHAT_CATEGORY, Message2.ChatKind.USER_MESSAGE.value()));
        categoryId = getIntent().getLongExtra(EXTRA_CATEGORY_ID, 0);
        titleText = (TextView) findViewById(R.id.text_view_title);
        lastMessageText = (TextView) findViewById(R.id.text_view_last_message);
        inputText = (EditText) findViewById(R.id.edit_text_input);
        ((Button) findViewById(R.id.button_send)).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                String text = inputText.getText().toString();
                if (TextUtils.isEmpty(text.trim())) {
                    return;
                }
                IMClientApplication.getMessageManager().sendTextMessage(chatKind, categoryId, text, null);
                inputText.setText("");
                scheduleDefaultTask();
            }
        });
    }

    @Override
    public void canSlide() {
        super.canSlide();
        if (service == null) {
            return;
        }
        IMClientApplication.getMessageManager().clearUnread(chatKind, categoryId);
        refreshViews();
    }

    private void refreshViews() {
        switch (chatKind) {
            case TEAM_MESSAGE:
                Team team = IMClientApplication.getTeamManager().getTeam(categoryId, false);
                titleText.setText(team != null ? team.getName() : "");
                break;
            case APP_MESSAGE:
                AppInfo app = IMClientApplication.getAppManager().getApp(categoryId);
                titleText.setText(app != null ? app.getName() : "");
                break;
            default:
                Contact user = IMClientApplication.getOnlineUserManager().loadUser(categoryId, false, true);
                titleText.setText(user != null ? user.getDisplayName() : "");
        }
        Message2 last = MessageStore.getInstance().getLastMessage(chatKind, categoryId);
        lastMessageText.setText(last != null ? last.getDisplayText(this) : "");
    }

    @Override
    protected void configureIntentFilter(IntentFilter intentFilter) {
        intentFilter.addAction(BroadcastActions.recentMessagesChanged());
    }

    @Override
    protected void handleBroadcast(Intent intent) {
        scheduleDefaultTask();
    }

    @Override
    protected void noop() {
        if (service != null) {
            refreshViews();
        }
    }
}
