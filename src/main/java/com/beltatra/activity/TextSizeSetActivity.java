/*
 * Settings screen for the app's message text size. The five radio buttons show the current
 * AppSettings.textSize. Picking one writes the new size straight into the application's shared
 * settings object and tells PreviewAdapter to redraw. PreviewAdapter renders three canned text
 * messages as chat bubbles, so the user sees the result before leaving. Back and the title both
 * close the screen with a slide transition.
 */
package com.beltatra.activity;

import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.RadioButton;
import android.widget.RadioGroup;

import com.beltatra.app.IMClientApplication;
import com.beltatra.fragment.PublicTitleFragment;
import com.beltatra.model.Message2;
import com.beltatra.session.AppSettings;
import com.beltatra.session.ContactManager;
import com.beltatra.view.ListChatBubbleMessage;
import com.beltatra.view.ListChatReceiverBubbleMessage;
import com.beltatra.view.ListChatSenderBubbleMessage;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

public class TextSizeSetActivity extends BaseFragmentActivity {

    private PublicTitleFragment titleFragment;

    private RadioGroup radioGroup;
    private RadioButton smallestRadio;
    private RadioButton smallerRadio;
    private RadioButton standardRadio;
    private RadioButton biggerRadio;
    private RadioButton biggestRadio;
    private ListView listView;

    private IMClientApplication app;

    private PreviewAdapter previewAdapter;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_text_size_set);

        //标题栏
        titleFragment = (PublicTitleFragment) getSupportFragmentManager().findFragmentById(R.id.fragment_title);
        titleFragment.hideProgress();
        titleFragment.setActionVisible(false);
        titleFragment.callback = titleListener;
        titleFragment.setTitle(getString(R.string.change_text_size));

        radioGroup = (RadioGroup) findViewById(R.id.radio_group);
        smallestRadio = (RadioButton) findViewById(R.id.radio_smallest);
        smallerRadio = (RadioButton) findViewById(R.id.radio_smaller);
        standardRadio = (RadioButton) findViewById(R.id.radio_standard);
        biggerRadio = (RadioButton) findViewById(R.id.radio_bigger);
        biggestRadio = (RadioButton) findViewById(R.id.radio_biggest);
        listView = (ListView) findViewById(R.id.list_view_messages);
        app = (IMClientApplication)getApplication();

        // The current setting is checked before the change listener is attached, so this initial
        // check neither writes the setting back nor reaches previewAdapter while it is still null.
        // A value matching no case leaves every button unchecked.
        switch (app.getAppSettings().textSize) {
            case SMALLEST:
                smallestRadio.setChecked(true);
                break;
            case SMALLER:
                smallerRadio.setChecked(true);
                break;
            case STANDARD:
                standardRadio.setChecked(true);
                break;
            case BIGGER:
                biggerRadio.setChecked(true);
                break;
            case BIGGEST:
                biggestRadio.setChecked(true);
                break;
        }

        radioGroup.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(RadioGroup group, int checkedId) {
                // Radio ids are compared one by one against the five buttons; an id matching none
                // leaves the setting unchanged, but the preview still redraws.
                if (checkedId == smallestRadio.getId()) {
                    app.getAppSettings().textSize = AppSettings.TextSize.SMALLEST;
                } else if (checkedId == smallerRadio.getId()) {
                    app.getAppSettings().textSize = AppSettings.TextSize.SMALLER;
                } else if (checkedId == standardRadio.getId()) {
                    app.getAppSettings().textSize = AppSettings.TextSize.STANDARD;
                } else if (checkedId == biggerRadio.getId()) {
                    app.getAppSettings().textSize = AppSettings.TextSize.BIGGER;
                } else if (checkedId == biggestRadio.getId()) {
                    app.getAppSettings().textSize = AppSettings.TextSize.BIGGEST;
                }
                // Redraws the preview list; getView builds new bubble views for each row.
                previewAdapter.notifyDataSetChanged();
            }
        });

        previewAdapter = new PreviewAdapter();
        listView.setAdapter(previewAdapter);
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            closeWithAnimation();
            return true;
        }
        else
            return super.onKeyDown(keyCode, event);
    }

    private void closeWithAnimation() {
        finish();
        overridePendingTransition(R.anim.slide_in_left, R.anim.slide_out_right);
    }

    @Override
    protected final void onDelayedTask() {

    }

    @Override
    protected final void handleBroadcast(Intent i) {

    }

    @Override
    protected final void configureIntentFilter(IntentFilter filter) {
    }

    private PublicTitleFragment.PublicTitleCallback titleListener = new PublicTitleFragment.PublicTitleCallback() {

        @Override
        public void onBack() {
            closeWithAnimation();
        }

        // Tapping the title closes the screen just like the back button.
        @Override
        public void onTitleClick() {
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

        @Override
        public void onClose() {
        }

        @Override
        public void onSearch() {
        }
    };

    /**
     * Fixed preview list of three messages whose only purpose is to be drawn as chat bubbles;
     * nothing is sent.
     */
    public final class PreviewAdapter extends BaseAdapter {

        private List<Message2> items = new ArrayList<>();

        public PreviewAdapter() {
            // First message is incoming from ContactManager.MY_DEVICE_USER_ID (outgoing false);
            // the other two are outgoing from the logged-in user, so both bubble styles appear.
            Message2 message = new Message2();
            message.contentType = Message2.MessageType.TEXT;
            message.kind = Message2.ChatKind.USER_MESSAGE;
            message.receiverId = ContactManager.MY_DEVICE_USER_ID;
            message.setPayload("预览消息字体大小");
            message.date = new Date();
            message.canceled = true;
            message.senderUid = ContactManager.MY_DEVICE_USER_ID;
            message.outgoing = false;
            message.sendSuccess = true;
            items.add(message);

            message = new Message2();
            message.contentType = Message2.MessageType.TEXT;
            message.kind = Message2.ChatKind.USER_MESSAGE;
            message.receiverId = IMClientApplication.getLoginInformation().userId;
            message.setPayload("在界面最下方可以选择消息的字体大小");
            message.date = new Date();
            message.canceled = true;
            message.senderUid = IMClientApplication.getLoginInformation().userId;
            message.outgoing = true;
            message.sendSuccess = true;
            items.add(message);

            message = new Message2();
            message.contentType = Message2.MessageType.TEXT;
            message.kind = Message2.ChatKind.USER_MESSAGE;
            message.receiverId = IMClientApplication.getLoginInformation().userId;
            message.setPayload("设置后，会改变聊天界面、菜单以及应用内的文字大小。我们将努力为您开发更多功能，您的支持是我们前进的动力,谢谢！");
            message.date = new Date();
            message.canceled = true;
            message.senderUid = IMClientApplication.getLoginInformation().userId;
            message.outgoing = true;
            message.sendSuccess = true;
            items.add(message);
        }

        @Override
        public int getCount() {
            return items.size();
        }

        @Override
        public Object getItem(int position) {
            return null;
        }

        @Override
        public long getItemId(int position) {
            return 0;
        }

        /**
         * Position 0 maps to type 1, the receiver bubble, and positions 1 and 2 map to type 0, the
         * sender bubble, matching how the three messages were built.
         */
        @Override
        public int getItemViewType(int position) {
            boolean isSend = position != 0;
            return isSend ? 0 : 1;
        }

        @Override
        public int getViewTypeCount() {
            return 2;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {

            // convertView is never reused; every call builds a new bubble of the row's type, so
            // each redraw starts from fresh views.
            switch (getItemViewType(position)) {
                case 0:
                    convertView = new ListChatSenderBubbleMessage(TextSizeSetActivity.this);
                    break;
                case 1:
                    convertView = new ListChatReceiverBubbleMessage(TextSizeSetActivity.this);
            }

            ListChatBubbleMessage bubble = (ListChatBubbleMessage) convertView;
            // setAsyncMode(false) is called before the message is set on the freshly built bubble.
            bubble.setAsyncMode(false);
            bubble.setMessage(items.get(position));
            return convertView;
        }
    }
}
