/*
 * Runs the chat composer. It holds a text/voice input row, an optional app-menu row built from the
 * session's AppConfig, and a docked container that shows either an emoji chooser or a grid of
 * extra input types. The flags textMode, faceMode, moreMode and keyboardShown decide which buttons
 * show and whether the soft keyboard or the docked panel fills the space below the input;
 * setFaceMode, setMoreMode, toggleTextMode and hidePanels call into one another, and the
 * panelOpening, hidingPanels and togglingTextMode flags steer those nested calls. The host must
 * report keyboard changes through onKeyboardChanged, because the panel is sized and shown only on
 * the hide transition, using a height that is kept in preferences across pauses. In team chats a
 * typed '@' opens a member picker whose result becomes a coloured MentionSpan, and getMentions and
 * insertMentions convert those spans to and from JSON records.
 */
package com.beltatra.fragment;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.annotation.NonNull;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentTransaction;
import android.text.Editable;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.TextWatcher;
import android.text.style.ForegroundColorSpan;
import android.text.style.ImageSpan;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.GridView;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.alibaba.fastjson.JSONObject;
import com.beltatra.activity.TeamMemberActivity;
import com.beltatra.app.IMClientApplication;
import com.beltatra.banbi.R;
import com.beltatra.model.AppConfig;
import com.beltatra.model.AppInfo;
import com.beltatra.model.Contact;
import com.beltatra.model.FaceManager;
import com.beltatra.model.Message2;
import com.beltatra.model.UserRecordStore;
import com.beltatra.session.ContactManager;
import com.beltatra.session.TeamManager;
import com.beltatra.session.OnlineUserManager;
import com.beltatra.utils.BitmapUtil;
import com.beltatra.utils.DebugLog;
import com.beltatra.utils.DensityUtils;
import com.beltatra.utils.views.ListPopupMenu;

import java.util.ArrayList;
import java.util.List;

public class ChatInputFragment extends Fragment {

    /**
     * Keys set on the MoreInputTypeFragment.InputType entries built in showPanelFragment; the
     * listener gets the chosen InputType back and can compare its key with these.
     */
    public static final String INPUT_ACTION_PHOTO = "photo";
    public static final String INPUT_ACTION_CAMERA = "camera";
    public static final String INPUT_ACTION_VIDEO = "smallVideo";
    public static final String INPUT_ACTION_LOCATION = "location";
    public static final String INPUT_ACTION_FILE = "file";
    public static final String INPUT_ACTION_CARD = "card";
    public static final String INPUT_ACTION_P2P_VIDEO_CALL = "video";
    public static final String INPUT_ACTION_P2P_AUDIO_CALL= "audio";

    /**
     * Preference key for keyboardHeight, written in onPause and read in onCreateView; a missing
     * value reads as 0, meaning no panel height is known yet.
     */
    private static final String CHAT_INPUT_LAST_KEYBOARD_HEIGHT = "chatInputLastKeyboardHeight";
    private static final int STATE_BAR_HEIGHT_DP = 25;
    /**
     * Callbacks the host implements. Each call site checks listener for null first, so with no
     * listener the fragment still switches its own views but sends nothing out.
     */
    public interface InputListener {
        /**
         * Its return value is what the record button's touch listener returns, so true consumes
         * the gesture.
         */
        boolean onVoiceTouch(View view, MotionEvent event);
        /**
         * Receives the raw editable text, including face mark strings and mention display names.
         * The return value is ignored, and sendText clears the field after the call.
         */
        boolean onSendText(String text);
        void onVoiceModeChanged();
        void onAppMenuSelected(AppInfo.AppMenu menu);
        void onKeyboardRequested();
        void onPanelVisible();
        void onPanelHidden();

        /**
         * 停靠面板处于即将显示位置
         */
        void onPanelOpened();
        void onPanelClosed();
        /**
         * Called only from toggleTextMode when a user toggle switches into voice mode.
         */
        void onInputActivated();
        void onInputTypeSelected(MoreInputTypeFragment.InputType inputType);
    }

    /**
     * textMode is true while the hold-to-talk button replaces the text field (see toggleTextMode).
     * faceMode and moreMode mark the open docked panel, and opening one closes the other, so at
     * most one is true.
     */
    public boolean textMode = false;
    boolean faceMode = false;
    boolean moreMode = false;

    /**
     * The fragment's own belief about the soft keyboard. onKeyboardChanged sets it, and
     * setFaceMode/setMoreMode force it to true. While it is true, touches on the input are passed
     * on untouched.
     */
    public boolean keyboardShown = false;

    /**
     * Pixel height given to the docked container and to both panel fragments. 0 means unknown;
     * onKeyboardChanged then shows or hides the container without resizing it.
     */
    private int keyboardHeight = 0;

    /**
     * panelOpening is true only inside setFaceMode/setMoreMode when a panel is closed outside
     * hidePanels. A nested onKeyboardChanged then keeps the container visible.
     */
    private boolean panelOpening = false;
    /**
     * True while hidePanels runs. It makes closing a panel simply hide the keyboard instead of
     * calling up the keyboard again.
     */
    private boolean hidingPanels = false;
    /**
     * Set around the programmatic setText in setInputText, so restoring a draft that contains '@'
     * does not open the member picker.
     */
    boolean suppressTextWatcher = false;
    /**
     * Set by setTextMode so that toggleTextMode only swaps view visibilities and skips the
     * listener, keyboard and panel steps.
     */
    private boolean togglingTextMode = false;

    /**
     * The child fragment last committed into more_input_type. showPanelFragment commits only when
     * the fragment it wants is a different one. The face and more fragments are created on first
     * use and then reused.
     */
    private Fragment currentPanelFragment;
    private ChooseFaceFragment faceFragment;
    private MoreInputTypeFragment moreInputFragment;
    /**
     * Non-null while a submenu popup is open. AppMenuAdapter reads its selectedIndex to highlight
     * the menu that owns it.
     */
    private ListPopupMenu appMenuPopup;

    public InputListener listener;

    /**
     * Set by the host. The '@' picker runs only when chatType is TEAM_MESSAGE, and it uses
     * targetId as the team id. The call entries in the more panel need USER_MESSAGE and a target
     * other than MY_DEVICE_USER_ID.
     */
    public Message2.ChatKind chatType;
    public long targetId;

    private InputListener getListener() {
        return listener;
    }

    private void setListener(InputListener listener) {
        this.listener = listener;
    }

    /**
     * Source of the app menus. Null hides the menu row and its switch button.
     */
    private AppInfo session;

    private AppInfo getSession() {
        return session;
    }

    /**
     * Compares by reference, so only a different object triggers refreshAppMenu. Before
     * onCreateView has bound the views, refreshAppMenu returns at once; onCreateView runs it again
     * when a session is already set.
     */
    public final void setSession(AppInfo session) {
        if (this.session != session)
        {
            this.session = session;
            this.refreshAppMenu();
        }
    }

    public final UserRecordStore getMentions() {
        UserRecordStore store = new UserRecordStore();
        Spanned text = (Spanned)chatInput.getEditableText();
        Editable editable = chatInput.getText();
        MentionSpan[] spans = text.getSpans(0, text.length(), MentionSpan.class);
        for(int i = spans.length-1; i >= 0; --i) {
            MentionSpan span = spans[i];
            int apos = text.getSpanStart(span);
            int alen = text.getSpanEnd(span);
            String invisible = editable.subSequence(apos, alen).toString();
            // A span whose covered text no longer equals the string it was built with was edited
            // inside, so it is dropped from the result.
            if(invisible == null || !invisible.equals(span.text)) {
                continue;
            }
            String prev = editable.subSequence(0, apos).toString();
            int order = 0;
            for(int k = 0; k < prev.length(); ++k) {
                if(prev.charAt(k) == '@') {
                    ++order;
                }
            }
            Contact user = span.contact;
            int length = span.text.trim().length();
            JSONObject v = new JSONObject();
            // SPECIAL_USER_ID is written as 0, and insertMentions maps 0 back to it.
            v.put("u", user.userId == ContactManager.SPECIAL_USER_ID?0:user.userId);
            v.put("p", order);
            v.put("l", length);
            store.records.add(v);
        }
        return store;
    }

    /**
     * 插入AT记录
     */
    public final void insertMentions(String userRecordStore) {

        // Parses records in the format getMentions writes and turns the matching '@' runs in the
        // current text back into spans. The draft text must already be in the field (for example
        // through setInputText), because positions are counted as '@' ordinals in getInputText().
        UserRecordStore store = new UserRecordStore();
        store.loadJson(userRecordStore);

        try {
            if (store.records.size() > 0) {
                getActivity().getApplicationContext();

                // content is a snapshot taken before any replacement. i indexes the snapshot, and
                // offset converts it to a position in the live editable as each run grows or
                // shrinks. Example: content "@A hi @B" with records p=0 and p=1, both with level
                // 2. If the first user's name is "Ann", "@Ann" replaces 0..2 and offset becomes 2,
                // so the second '@' at i=6 is replaced at 8..10.
                String content = getInputText();
                List<UserRecordStore.UserRecord> mentions = store.parseRecords();
                // Counts '@' characters in the snapshot only, so an '@' inside a newly inserted
                // name does not shift later ordinals.
                int atIndex = 0;
                int offset = 0;
                for(int i = 0; i < content.length(); ++i) {
                    if(content.charAt(i) != '@') {
                        continue;
                    }
                    for(UserRecordStore.UserRecord mention : mentions) {
                        if(mention.position != atIndex) {
                            continue;
                        }
                        IMClientApplication.getOnlineUserManager();
                        // 0 is mapped back to SPECIAL_USER_ID, the reverse of what getMentions
                        // does.
                        Contact user = OnlineUserManager.loadUser(
                                mention.userId == 0? ContactManager.SPECIAL_USER_ID : mention.userId, true, true);
                        SpannableString styled = buildMentionSpan(user, false);
                        Editable editable = chatInput.getText();
                        int apos = i + offset;
                        int alen = i + offset + mention.level;
                        // Spans are built without a trailing space, so only the mention.level
                        // characters of the original run are replaced.
                        editable.replace(apos, alen, styled);
                        // 后续位置随替换后的长度偏移
                        offset += (styled.length() - mention.level);
                    }
                    ++atIndex;
                }
            }
        }
        catch(Exception e) {

        }
    }

    /**
     * 插入AT
     */
    public final void insertMention(Contact user, boolean removeAt) {
        // Inserts "@name " at the cursor and moves the cursor past it. With removeAt, it then
        // deletes the character just before the insertion point, which is the '@' that opened the
        // picker; it does nothing when the cursor is at 0. Example: "hi @" with the cursor at 4
        // becomes "hi @@Ann " with the cursor at 9, then "hi @Ann " with the cursor at 8.
        SpannableString mention = buildMentionSpan(user, true);

        int start = chatInput.getSelectionStart();
        if(removeAt) {
            if(start <= 0) {
                return;
            }
            if(chatInput.getText().length() > 0) {
                // Clamps a cursor that lies past the end of the text to the text length.
                if(start > chatInput.getText().length()) {
                    start = chatInput.getText().length();
                }

                if(start <= 0) {
                    return;
                }

                chatInput.getText().insert(start, mention);
                chatInput.setSelection(start + mention.length());
                Editable editable = chatInput.getText();
                // The delete comes after the insert, so start stays a valid insertion index;
                // removing the earlier character moves the selection back by one.
                editable.delete(start-1, start);
            }
        }
        else {
            chatInput.getText().insert(start, mention);
            chatInput.setSelection(start + mention.length());
        }
    }

    @NonNull
    private SpannableString buildMentionSpan(Contact user, boolean trailingSpace) {
        final String displayName = "@" + user.getName() + (trailingSpace?" ":"");
        MentionSpan span = new MentionSpan(
                getResources().getColor(R.color.chat_receiver_link_text_color),
                user, displayName);
        SpannableString styled = new SpannableString(span.text);
        styled.setSpan(span, 0, styled.length(),
                Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        return styled;
    }

    /**
     * Carries the contact and the exact string it was built from. Because it is a
     * ForegroundColorSpan, deleteMentionAtCursor removes it whole as well.
     */
    private class MentionSpan extends ForegroundColorSpan {
        private Contact contact;
        private String text;

        public MentionSpan(int color, Contact contact, String text) {
            super(color);
            this.contact = contact;
            this.text = text;
        }
    }


    /**
     * Uses commit, which writes synchronously; it runs from onPause, so the last measured height
     * survives the fragment.
     */
    private void saveKeyboardHeight() {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getActivity().getApplicationContext());
        SharedPreferences.Editor edit = prefs.edit();
        edit.putInt(CHAT_INPUT_LAST_KEYBOARD_HEIGHT, keyboardHeight);
        edit.commit();
    }

    /**
     * Reloads keyboardHeight from preferences, giving 0 if nothing was ever saved.
     */
    private void restoreKeyboardHeight() {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getActivity().getApplicationContext());
        keyboardHeight = prefs.getInt(CHAT_INPUT_LAST_KEYBOARD_HEIGHT, 0);
    }

    @Override
    public void onPause() {
        super.onPause();
        saveKeyboardHeight();
    }

    ViewGroup inputModeLayout;
    ViewGroup menuModeLayout;
    private GridView appMenuGrid;

    private ImageButton switchToMenuButton;
    private ImageButton switchToInputButton;
    private ImageButton switchToKeyboardButton;
    private ImageButton switchToVoiceButton;
    EditText chatInput;
    private Button voiceRecordButton;

    private ImageButton faceInputButton;
    private ImageButton closeFaceInputButton;

    private ImageButton moreInputTypeButton;
    private ImageButton closeMoreInputButton;
    public FrameLayout moreInputContainer;

    Button sendTextButton;
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_chat_input, container, false);

        // Read before any keyboard is measured in this view's lifetime, so a panel opened first
        // can still be sized like the keyboard.
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getActivity().getApplicationContext());
        keyboardHeight = prefs.getInt(CHAT_INPUT_LAST_KEYBOARD_HEIGHT, 0);

        DebugLog.d();

        inputModeLayout = (ViewGroup)view.findViewById(R.id.layout_input_mode);
        menuModeLayout = (ViewGroup)view.findViewById(R.id.layout_menu_mode);
        appMenuGrid = (GridView)view.findViewById(R.id.grid_view_app_menus);
        switchToMenuButton = (ImageButton)view.findViewById(R.id.button_switch_to_menu_mode);
        switchToInputButton = (ImageButton)view.findViewById(R.id.button_switch_to_input_mode);
        switchToKeyboardButton = (ImageButton)view.findViewById(R.id.button_switch_to_keyboard_mode);
        switchToVoiceButton = (ImageButton)view.findViewById(R.id.button_switch_to_voice_mode);
        chatInput = (EditText)view.findViewById(R.id.editText_chat_input);
        voiceRecordButton = (Button)view.findViewById(R.id.button_voice_record);
        faceInputButton = (ImageButton)view.findViewById(R.id.button_face_input_mode);
        closeFaceInputButton = (ImageButton)view.findViewById(R.id.button_close_face_input_mode);

        moreInputTypeButton = (ImageButton)view.findViewById(R.id.button_more_input_type);
        closeMoreInputButton = (ImageButton)view.findViewById(R.id.button_close_more_input_mode);
        moreInputContainer = (FrameLayout)view.findViewById(R.id.more_input_type);
        sendTextButton = (Button)view.findViewById(R.id.button_send_text);

        getActivity().getApplication();
        // The IME action follows the enter-to-send setting; with it on, the editor action listener
        // sends on IME_ACTION_SEND.
        if(IMClientApplication.getAppSettings().enterSendMessage) {
            chatInput.setImeOptions(EditorInfo.IME_ACTION_SEND);
        }
        else {
            chatInput .setImeOptions(EditorInfo.IME_ACTION_NONE);
        }
        // The session may be set before the view exists. refreshAppMenu needs the views bound
        // above, so it runs here in that case.
        if(this.session != null) {
            this.refreshAppMenu();
        }
        else {
            switchToMenuButton.setVisibility(View.GONE);
            menuModeLayout.setVisibility(View.GONE);
        }

        // The docked container starts hidden; it is shown only from onKeyboardChanged's hide
        // branch.
        moreInputContainer.setVisibility(View.GONE);

        initListeners();

        return view;
    }

    private void initListeners() {
        // While the keyboard is believed shown, the touch goes on normally. Otherwise the touch is
        // consumed. Closing an open panel calls up the keyboard through
        // setMoreMode/setFaceMode(false); with no panel open, the keyboard is shown directly.
        chatInput.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                if(keyboardShown) {

                    return false;
                }

                if(moreMode) {
                    setMoreMode(false);
                }
                else if(faceMode) {
                    setFaceMode(false);
                }
                else {
                    _showKeyboard();
                }

                return true;
            }
        });

        // IME_ACTION_SEND sends the text. For hardware Enter key-up events, the text is sent only
        // when enterSendMessage is on, and false is returned either way. Any other action returns
        // the setting, so with enter-to-send on, the action is consumed.
        chatInput.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                if (actionId == EditorInfo.IME_ACTION_SEND) {
                    sendText();
                }

                getActivity().getApplication();
                if (event != null) {
                    if ((event.getAction() == KeyEvent.ACTION_UP && event.getKeyCode() == KeyEvent.KEYCODE_ENTER)) {
                        if(IMClientApplication.getAppSettings().enterSendMessage) {
                            sendText();
                            return false;
                        }
                        return false;
                    }
                }

                return IMClientApplication.getAppSettings().enterSendMessage;
            }
        });

        // Backspace next to a mention or face removes it whole. Returning true stops the default
        // one-character delete.
        chatInput.setOnKeyListener(new View.OnKeyListener() {
            @Override
            public boolean onKey(View v, int keyCode, KeyEvent event) {
                if(event.getAction() == KeyEvent.ACTION_DOWN) {
                    if(keyCode == KeyEvent.KEYCODE_DEL) {
                        return deleteMentionAtCursor();
                    }
                }
                return false;
            }
        });

        chatInput.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // Reacts only to a single inserted character in a team chat while not suppressed.
                // Deletions (count 0), pastes of several characters and setInputText are ignored.
                if(suppressTextWatcher || count != 1 || chatType != Message2.ChatKind.TEAM_MESSAGE) {
                    return;
                }
                DebugLog.d();
                // A typed '@' closes the panels and opens the team member picker with
                // REQUEST_CODE_AT_PICKER. The '@' stays in the text until onActivityResult
                // replaces it.
                if ("@".equals("" + s.charAt(start))) {
                    DebugLog.d();
                    hidePanels();
                    getActivity().getApplication();
                    FragmentActivity activity = getActivity();
                    IMClientApplication.getTeamManager();
                    TeamMemberActivity.start(
                            activity,
                            TeamManager.getTeam(targetId, false),
                            false, true, REQUEST_CODE_AT_PICKER
                    );
                }
            }

            @Override
            public void afterTextChanged(Editable s) {
                chatInput.getLineCount();
                DebugLog.d();
                getActivity().getApplication();
                if(IMClientApplication.getAppSettings().enterSendMessage) {
                    if(sendTextButton.getVisibility() != View.INVISIBLE) {
                        sendTextButton.setVisibility(View.INVISIBLE);
                    }
                    return;
                }
                if(isInputEmpty()) {
                    if(sendTextButton.getVisibility() == View.INVISIBLE) {
                        return;
                    }
                    // While fading out, the button stays visible until the end; onAnimationEnd
                    // checks emptiness again, so typing during the fade leaves the right state.
                    AlphaAnimation alphaAnimation = new AlphaAnimation(1,0);
                    alphaAnimation.setDuration(150);
                    sendTextButton.setAnimation(alphaAnimation);
                    alphaAnimation.setAnimationListener(new Animation.AnimationListener() {
                        @Override
                        public void onAnimationStart(Animation animation) {

                        }

                        @Override
                        public void onAnimationEnd(Animation animation) {
                            if(isInputEmpty()) {
                                sendTextButton.setVisibility(View.INVISIBLE);
                            }
                            else {
                                sendTextButton.setVisibility(View.VISIBLE);
                            }
                        }

                        @Override
                        public void onAnimationRepeat(Animation animation) {

                        }
                    });
                    alphaAnimation.startNow();
                }
                else {
                    if(sendTextButton.getVisibility() == View.VISIBLE) {
                        return;
                    }
                    // Made visible before the fade-in starts so the animation has something to
                    // draw.
                    sendTextButton.setVisibility(View.VISIBLE);
                    AlphaAnimation alphaAnimation = new AlphaAnimation(0,1);
                    alphaAnimation.setDuration(150);
                    sendTextButton.setAnimation(alphaAnimation);
                    alphaAnimation.setAnimationListener(new Animation.AnimationListener() {
                        @Override
                        public void onAnimationStart(Animation animation) {

                        }

                        @Override
                        public void onAnimationEnd(Animation animation) {
                            if(isInputEmpty()) {
                                sendTextButton.setVisibility(View.INVISIBLE);
                            }
                            else {
                                sendTextButton.setVisibility(View.VISIBLE);
                            }
                        }

                        @Override
                        public void onAnimationRepeat(Animation animation) {

                        }
                    });
                    alphaAnimation.startNow();
                }
            }
        });

        // When the emoji panel is open, the first press only closes it. A later press hides panels
        // and the keyboard and switches to the menu row.
        switchToMenuButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if(faceMode) {
                    setFaceMode(false);
                }
                else {
                    hidePanels();
                    switchToMenuButton.setVisibility(View.GONE);
                    menuModeLayout.setVisibility(View.VISIBLE);
                    inputModeLayout.setVisibility(View.GONE);
                }
            }
        });

        // Switches between the input row and the menu row, but does not leave the input row while
        // the emoji panel is open.
        switchToInputButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                DebugLog.d();
                if (inputModeLayout.getVisibility() == View.VISIBLE) {

                    if(faceMode) {
                        return;
                    }

                    inputModeLayout.setVisibility(View.GONE);
                    menuModeLayout.setVisibility(View.VISIBLE);
                } else {
                    menuModeLayout.setVisibility(View.GONE);
                    inputModeLayout.setVisibility(View.VISIBLE);
                }
            }
        });

        // The keyboard and voice switch buttons both call toggleTextMode; toggleTextMode keeps
        // only one of them visible at a time.
        switchToKeyboardButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                toggleTextMode();
            }
        });

        switchToVoiceButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                toggleTextMode();
            }
        });

        faceInputButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                setFaceMode(true);
            }
        });

        closeFaceInputButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                setFaceMode(false);
            }
        });

        moreInputTypeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                setMoreMode(true);
            }
        });

        closeMoreInputButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                setMoreMode(false);
            }
        });

        // Recording gestures are handled entirely by the listener; with no listener the touch is
        // not consumed.
        voiceRecordButton.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                if (listener != null) {
                    return listener.onVoiceTouch(v, event);
                }
                return false;
            }
        });

        sendTextButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                sendText();
            }
        });
    }

    /**
     * Whitespace-only text counts as empty. toString never returns null, so the trimmed length
     * decides the result.
     */
    final boolean isInputEmpty() {
        return !(chatInput.getEditableText().toString() != null && chatInput.getEditableText().toString().trim().length() != 0);
    }

    /**
     * Request code for the member picker, matched in onActivityResult.
     */
    public static final int REQUEST_CODE_AT_PICKER = 999;

    /**
     * Any ForegroundColorSpan, MentionSpan included, or face ImageSpan that ends exactly at the
     * cursor is deleted in one piece. A mention with its trailing space ends after the space.
     */
    private boolean deleteMentionAtCursor() {
        Spanned text = chatInput.getEditableText();
        Object[] spans = text.getSpans(0, text.length(), Object.class);
        for(int i = spans.length-1; i >= 0; --i) {
            if (!(spans[i] instanceof ForegroundColorSpan) && !(spans[i] instanceof ImageSpan)) continue;
            int start = text.getSpanStart(spans[i]);
            int end = text.getSpanEnd(spans[i]);
            // Only an exact end match counts. With the cursor inside a span, the normal
            // one-character delete applies. A true return tells callers that something was
            // removed.
            if (end == chatInput.getSelectionStart()) {
                chatInput.getText().delete(start, end);
                return true;
            }
        }
        return false;
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        DebugLog.d();

        switch (requestCode)
        {
            case REQUEST_CODE_AT_PICKER:
            {
                // Any other result leaves the typed '@' in place.
                if (resultCode != Activity.RESULT_OK) {
                    return;
                }

                getActivity().getApplication();
                IMClientApplication.getOnlineUserManager();
                long userId = data.getLongExtra("userAtId", 0);
                Contact contact = OnlineUserManager.loadUser(userId, false, true);
                if(contact == null) {
                    return;
                }

                insertMention(contact, true);

            }
            break;
            default:
            {
            }
        }

    }

    private boolean isTextMode(){
        return textMode;
    }

    /**
     * Switches mode from code. It does nothing when the mode already matches; otherwise it swaps
     * only the row's views, with no listener calls and no keyboard or panel changes.
     */
    public final void setTextMode(boolean textMode)
    {
        if(this.textMode == textMode)
            return;

        this.togglingTextMode = true;
        this.toggleTextMode();
        this.togglingTextMode = false;
    }

    /**
     * Visibilities are computed from the old value, then the flag flips. A user toggle is told to
     * the listener (onVoiceModeChanged); into voice mode it hides the keyboard and panels, into
     * typing it shows the keyboard. Both close the face and more panels.
     */
    final void toggleTextMode() {
        // Example of leaving voice mode (old textMode true): the text field and the voice switch
        // button appear, the record button goes, and the send button shows only when the draft is
        // non-empty.
        switchToKeyboardButton.setVisibility(textMode?View.INVISIBLE:View.VISIBLE);
        switchToVoiceButton.setVisibility(textMode?View.VISIBLE:View.INVISIBLE);
        voiceRecordButton.setVisibility(textMode?View.GONE:View.VISIBLE);
        chatInput.setVisibility(textMode?View.VISIBLE:View.GONE);
        sendTextButton.setVisibility(textMode && !isInputEmpty() ? View.VISIBLE : View.INVISIBLE);
        textMode = !textMode;

        // setTextMode stops here; everything below applies only to a user toggle.
        if(togglingTextMode){
            return;
        }
        if(listener != null) {
            listener.onVoiceModeChanged();
        }

        if(this.textMode) {
            _hideKeyboard();
            ChatInputFragment.this.hidePanels();
            if(listener!= null) {
                listener.onInputActivated();
            }
        }
        else {
            _showKeyboard();
        }

        // Runs after the keyboard call. When entering voice mode, hidePanels has already cleared
        // both panels, so these calls usually do nothing.
        setFaceMode(false);
        setMoreMode(false);
        switchToMenuButton.setVisibility(View.GONE);
    }

    /**
     * Closes both panels and hides the menu switch button, the same closing steps toggleTextMode
     * runs.
     */
    private void resetInputPanels() {
        setFaceMode(false);
        setMoreMode(false);
        switchToMenuButton.setVisibility(View.GONE);
    }

    private boolean isKeyboardShown() {
        return keyboardShown;
    }

    private boolean isFaceMode() {
        return faceMode;
    }

    /**
     * Opening swaps the buttons, leaves voice mode, reports onPanelOpened when the keyboard was
     * up, closes the more panel, hides the keyboard and commits the face fragment. Closing from
     * hidePanels only hides the keyboard. Any other close calls up the keyboard unless voice mode
     * or the more panel is active.
     */
    public final void setFaceMode(boolean faceMode) {

        if(this.faceMode == faceMode)
            return;

        faceInputButton.setVisibility(faceMode?View.INVISIBLE:View.VISIBLE);
        closeFaceInputButton.setVisibility(faceMode?View.VISIBLE:View.INVISIBLE);

        // this.faceMode is assigned only after this, so the setFaceMode(false) nested inside
        // toggleTextMode sees no change and returns at once.
        if(faceMode && textMode) {
            toggleTextMode();
        }

        this.faceMode = faceMode;

        //开启或关闭动画
        panelOpening = !faceMode && !hidingPanels;

        try {

            if (keyboardShown) {
                if (faceMode && this.listener != null) {
                    listener.onPanelOpened();
                }
            }

            // When the keyboard is not believed shown, the flag is set and a hide is reported at
            // once. This runs onKeyboardChanged's hide branch, which sizes the container to
            // keyboardHeight and shows it. Example: faceMode true and keyboardHeight 600 give a
            // 600 px visible container and an onPanelVisible call.
            if (keyboardShown == false) {
                this.keyboardShown = true;
                onKeyboardChanged(false, 0);
            }

            if (faceMode) {

                setMoreMode(false);
                _hideKeyboard();// 显示表情
                showPanelFragment();
            } else {
                if (hidingPanels) {
                    // 明确隐藏面板
                    _hideKeyboard();
                } else {
                    // During setMoreMode(true), moreMode is already true when it closes this
                    // panel, so the keyboard is not called up under the opening panel.
                    if (textMode || moreMode) {
                        return;
                    }
                    if (this.listener != null) {
                        listener.onKeyboardRequested();
                    }
                    // hidePanels runs with faceMode already false, so it closes the more panel if
                    // open, or else just hides the keyboard, and it collapses the container before
                    // the keyboard is shown.
                    hidePanels();
                    _showKeyboard();
                }
            }

        }
        finally {
            // Cleared even on the early return, so panelOpening never stays set outside this call.
            panelOpening = false;
        }
    }

    private boolean isMoreMode() {
        return moreMode;
    }

    private void setChatType(Message2.ChatKind chatType) {
        this.chatType = chatType;
    }

    private void setTargetId(long targetId) {
        this.targetId = targetId;
    }

    /**
     * Mirrors setFaceMode for the more-input panel. moreMode is assigned before setFaceMode(false)
     * runs, so closing the emoji panel does not call up the keyboard.
     */
    public final void setMoreMode(boolean moreMode) {
        if(this.moreMode == moreMode)
            return;

        moreInputTypeButton.setVisibility(moreMode?View.INVISIBLE:View.VISIBLE);
        closeMoreInputButton.setVisibility(moreMode?View.VISIBLE:View.INVISIBLE);

        if(moreMode && textMode) {
            toggleTextMode();
        }

        this.moreMode = moreMode;

        //开启或关闭动画
        panelOpening = !moreMode && !hidingPanels;

        try {

            if (keyboardShown) {
                if (moreMode && this.listener != null) {
                    listener.onPanelOpened();
                }
            }

            if (keyboardShown == false) {
                this.keyboardShown = true;
                onKeyboardChanged(false, 0);
            }

            if (moreMode) {

                setFaceMode(false);
                _hideKeyboard();
                showPanelFragment();
            } else {
                if (hidingPanels) {
                    // 明确隐藏面板
                    _hideKeyboard();
                } else {
                    if (textMode || faceMode) {
                        return;
                    }
                    if (this.listener != null) {
                        listener.onKeyboardRequested();
                    }
                    hidePanels();
                    _showKeyboard();
                }
            }

        }
        finally {
            panelOpening = false;
        }
    }

    /**
     * Height of the docked container, or 0 while it is not visible.
     */
    private int getPanelHeight() {
        if(moreInputContainer.getVisibility() == View.VISIBLE) {
            return moreInputContainer.getHeight();
        }
        return 0;
    }

    /**
     * Makes the input focusable and focused, then asks InputMethodManager to show the soft
     * keyboard for it.
     */
    public final void _showKeyboard() {
        chatInput.setFocusable(true);// 设置输入框可聚集
        chatInput.requestFocus();// 触摸定位
        final InputMethodManager imm = (InputMethodManager) chatInput.getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
        imm.showSoftInput(chatInput, InputMethodManager.SHOW_FORCED);
        imm.toggleSoftInput(InputMethodManager.SHOW_FORCED, InputMethodManager.HIDE_IMPLICIT_ONLY);
    }

    /**
     * Hides the keyboard using the window token of the activity's decor view; it does nothing when
     * the fragment has no activity or window.
     */
    public final void _hideKeyboard() {
        // 隐藏键盘
        if (getActivity() == null || getActivity().getWindow() == null) {
            return;
        }

        View v = getActivity().getWindow().peekDecorView();
        if (null != v) {
            InputMethodManager imm = (InputMethodManager) chatInput.getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
            imm.hideSoftInputFromWindow(v.getWindowToken(), 0);
        }
    }

    /**
     * Returns the plain text without spans, or "" when there is no editable.
     */
    public final String getInputText() {
        if(chatInput.getEditableText() != null) {
            return chatInput.getEditableText().toString();
        }
        return "";
    }

    /**
     * Suppresses the '@' watcher while loading text, then puts the cursor at the end of the text.
     */
    public final void setInputText(String text) {
        suppressTextWatcher = true;
        chatInput.setText(text);
        chatInput.setSelection(text.length());
        suppressTextWatcher = false;
    }

    /**
     * The field is cleared only when a listener exists. Clearing triggers afterTextChanged, which
     * hides the send button; the '@' check ignores it because nothing is inserted.
     */
    private void sendText() {
        if(listener != null) {
            listener.onSendText(chatInput.getEditableText().toString());
            chatInput.setText("");
        }
    }

    /**
     * Chooses the visible row. With no session or no menus, only the input row shows; with menus,
     * the menu row and its switch button show. hideInputMode also removes the input row and
     * shrinks the invisible input switch button to 1x1 so it takes almost no space. The grid is
     * set up only when the menu row ends up visible.
     */
    private void refreshAppMenu() {

        if(this.switchToMenuButton == null) {
            return;
        }

        if(this.session == null) {
            this.switchToMenuButton.setVisibility(View.GONE);
            this.menuModeLayout.setVisibility(View.GONE);
            this.inputModeLayout.setVisibility(View.VISIBLE);
            return;
        }

        if(this.session.getAppConfig().appMenus == null || this.session.getAppConfig().appMenus.size() == 0) {
            this.switchToMenuButton.setVisibility(View.GONE);
            this.menuModeLayout.setVisibility(View.GONE);
            this.inputModeLayout.setVisibility(View.VISIBLE);
        }
        else {
            this.switchToMenuButton.setVisibility(View.VISIBLE);
            this.menuModeLayout.setVisibility(View.VISIBLE);
            this.inputModeLayout.setVisibility(View.GONE);

        }

        if(this.session.getAppConfig().hideInputMode) {
            this.switchToInputButton.setVisibility(View.INVISIBLE);
            this.switchToInputButton.setLayoutParams(new RelativeLayout.LayoutParams(1, 1));
            this.inputModeLayout.setVisibility(View.GONE);
        }

        if(this.menuModeLayout.getVisibility() == View.VISIBLE) {
            // One column per top-level menu, so all menus sit in a single row.
            appMenuGrid.setNumColumns(this.session.getAppConfig().appMenus.size());
            appMenuGrid.setVerticalScrollBarEnabled(false);
            AppMenuAdapter adapter = new AppMenuAdapter();
            appMenuGrid.setAdapter(adapter);

            appMenuGrid.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                @Override
                public void onItemClick(AdapterView<?> parent, final View view, final int position, long id) {

                    final AppInfo.AppMenu appMenu = ChatInputFragment.this.session.getAppConfig().appMenus.get(position);
                    if (appMenu.menus == null || appMenu.menus.size() <= 0) {
                        if (listener != null) {
                            listener.onAppMenuSelected(appMenu);
                        }
                        return;
                    }

                    ArrayList<String> items = new ArrayList<String>();
                    for (int i = 0; i < appMenu.menus.size(); ++i) {
                        items.add(appMenu.menus.get(i).name);
                    }
                    // An earlier popup is dismissed first, so at most one is open at a time.
                    if (appMenuPopup != null) {
                        appMenuPopup.dismiss();
                        appMenuPopup = null;
                    }
                    int bg = 0xFFEEEEEE;
                    appMenuPopup = new ListPopupMenu(
                            ChatInputFragment.this.getActivity(),
                            false,
                            true,
                            items,
                            Color.BLACK,
                            getResources().getColor(R.color.tin_color),
                            bg
                    );

                    // The adapter compares selectedIndex with each cell's position to highlight
                    // the owner. The notifyDataSetChanged here and in onDismiss repaint that
                    // highlight.
                    appMenuPopup.selectedIndex = Integer.valueOf(position);
                    appMenuPopup.setOnDismissListener(new PopupWindow.OnDismissListener() {
                        @Override
                        public void onDismiss() {
                            appMenuPopup = null;
                            AppMenuAdapter adapter = (AppMenuAdapter) appMenuGrid.getAdapter();
                            adapter.notifyDataSetChanged();
                        }
                    });
                    appMenuPopup.itemClickListener = new ListPopupMenu.ItemClickListener() {
                        @Override
                        public void onItemClick(int itemIndex) {
                            if (listener != null) {
                                listener.onAppMenuSelected(appMenu.menus.get(itemIndex));
                            }
                            appMenuPopup.dismiss();
                            appMenuPopup = null;

                        }
                    };

                    appMenuPopup.setWidth(DensityUtils.dpToPx(getActivity(), 120));

                    int[] location = new int[2];
                    view.getLocationOnScreen(location);
                    int x = location[0] - (appMenuPopup.getWidth() - view.getWidth()) / 2;
                    // Moved up by the popup height from the cell's top edge so it opens above the
                    // grid.
                    int y = location[1] - appMenuPopup.getHeight();
                    appMenuPopup.showAtLocation(view, Gravity.TOP | Gravity.LEFT, x, y);

                    AppMenuAdapter adapter = (AppMenuAdapter) appMenuGrid.getAdapter();
                    adapter.notifyDataSetChanged();
                }
            });
        }
    }

    /**
     * 停靠面板是否显示
     */
    public final boolean hidePanels() {
        // Closes whichever panel is open, or else only hides the keyboard. hidingPanels makes the
        // close path skip calling up the keyboard. The container is always forced to GONE
        // afterwards. The return value is whether it was visible before, and onPanelHidden fires
        // only in that case.
        boolean result = moreInputContainer.getVisibility() == View.VISIBLE;
        hidingPanels = true;
        try {
            if(faceMode) {
                setFaceMode(false);
            }
            else if(moreMode) {
                setMoreMode(false);
            }
            else {
                _hideKeyboard();
            }
        }
        finally {
            hidingPanels = false;
            moreInputContainer.setVisibility(View.GONE);
        }

        if(result && listener != null) {
            listener.onPanelHidden();
        }

        return result;
    }

    public final void onKeyboardChanged(boolean shown, int height) {
        // Runs before the state check, so a repeated report still updates keyboardHeight. The
        // value it leaves is the chat_input_faces_area_height dimension.
        if(shown && height > 0) {
            keyboardHeight = height - 0;

            if(keyboardHeight < getActivity().getResources().getDimensionPixelSize(R.dimen.chat_input_faces_area_height)) {
                keyboardHeight = getActivity().getResources().getDimensionPixelSize(R.dimen.chat_input_faces_area_height);
            }

            if(keyboardHeight >  getActivity().getResources().getDimensionPixelSize(R.dimen.chat_input_faces_area_height)
                    + DensityUtils.dpToPx(getActivity().getBaseContext(), 100) ) {
                keyboardHeight = getActivity().getResources().getDimensionPixelSize(R.dimen.chat_input_faces_area_height) +
                        DensityUtils.dpToPx(getActivity().getBaseContext(), 100);
            }

            keyboardHeight = getActivity().getResources().getDimensionPixelSize(R.dimen.chat_input_faces_area_height);

            this.getClass().getName();
            DebugLog.d();
        }

        // A repeated report of the same state stops here.
        if(this.keyboardShown == shown)
            return;

        this.keyboardShown = shown;
        // When the keyboard appears, both panels close and the container collapses, so the
        // keyboard takes the space.
        if(this.keyboardShown) {
            // 显示键盘则停靠面板不需要动画处理
            setFaceMode(false);
            setMoreMode(false);
            moreInputContainer.setVisibility(View.GONE);
            if(listener != null) {
                listener.onPanelVisible();
            }
        }
        else {

            // Voice mode never shows the docked panel; the listener is only told the current
            // container visibility.
            if(textMode) {
                notifyPanelVisibility();
                return;
            }

            // 停靠面板高度与上次键盘高度一致
            if(keyboardHeight > 0) {
                getClass().getName();
                DebugLog.d();

                LinearLayout.LayoutParams layoutParams = (LinearLayout.LayoutParams)moreInputContainer.getLayoutParams();
                layoutParams.width = ViewGroup.LayoutParams.MATCH_PARENT;
                layoutParams.height = keyboardHeight;
                moreInputContainer.setLayoutParams(layoutParams);

                // panelOpening keeps the container visible while a panel is closed outside
                // hidePanels, so the space stays filled until the keyboard appears.
                moreInputContainer.setVisibility(faceMode || moreMode || panelOpening?View.VISIBLE:View.GONE);

                // Both panel fragments get the same height as the container.
                if(faceFragment != null) {
                    faceFragment.setPanelHeight(keyboardHeight);
                }
                if(moreInputFragment != null) {
                    moreInputFragment.panelHeight = keyboardHeight;
                }

                notifyPanelVisibility();

            }
            else {
                // With no known height, the container keeps its existing layout size and only its
                // visibility changes.
                moreInputContainer.setVisibility(faceMode || moreMode?View.VISIBLE:View.GONE);
                notifyPanelVisibility();
            }
        }
    }

    /**
     * Tells the listener onPanelVisible or onPanelHidden from the container's current visibility.
     */
    private void notifyPanelVisibility() {
        if(moreInputContainer.getVisibility() == View.VISIBLE) {
            if(listener != null) {
                listener.onPanelVisible();
            }
        }
        else {
            if(listener != null) {
                listener.onPanelHidden();
            }
        }
    }

    /**
     * Builds the face or the more fragment on first use, passes keyboardHeight to it when known,
     * and commits it into the container only if it is not already the current one. It does nothing
     * when neither mode is set.
     */
    private void showPanelFragment() {
        boolean show = false;
        Fragment fragment = null;

        if(faceMode) {

            if(faceFragment == null) {
                faceFragment = new ChooseFaceFragment();
                faceFragment.listener = new ChooseFaceFragment.FaceSelectListener(){

                    @Override
                    public void onFaceSelected(FaceManager.FaceInfo faceInfo) {
                        // The face bitmap is scaled to a 20 dp square and drawn by an ImageSpan
                        // over the face's mark string, so the mark string is the text that gets
                        // sent.
                        Bitmap bm = FaceManager.getInstance().loadBitmap(faceInfo);
                        int h = DensityUtils.dpToPx(getActivity().getBaseContext(), 20);
                        int w = h;
                        bm = BitmapUtil.scaleBitmap(bm, w, h);
                        ImageSpan imgSpan = new ImageSpan(getActivity().getBaseContext(), bm);
                        String str = faceInfo.mark;
                        SpannableString spanString = new SpannableString(str);
                        spanString.setSpan(imgSpan, 0, spanString.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
                        int start = chatInput.getSelectionStart();
                        // getSelectionStart gives -1 when there is no selection; this is treated
                        // as 0 and then clamped to the text length.
                        start = start >= 0?start:0;
                        if(chatInput.getText().length() > 0) {
                            start = start > chatInput.getText().length()?chatInput.getText().length():start;
                        }
                        chatInput.getText().insert(start,spanString);
                        chatInput.setSelection(start + spanString.length());
                    }

                    @Override
                    public void onDeleteClick() {

                        // Mentions and faces are removed whole first. The synthetic DEL goes straight to
                        // onKeyDown, which does not pass through the OnKeyListener, so the mention
                        // check has to happen here.
                        if(deleteMentionAtCursor()) {
                            return;
                        }

                        // A synthetic DEL sent straight to the input, so ordinary characters are
                        // deleted as if typed from the keyboard.
                        KeyEvent keyEvent = new KeyEvent(KeyEvent.ACTION_DOWN,  KeyEvent.KEYCODE_DEL);
                        chatInput.onKeyDown(KeyEvent.KEYCODE_DEL,keyEvent);
                    }

                    @Override
                    public void onSendClick() {
                        sendText();
                    }
                };
            }

            if(keyboardHeight > 0) {
                faceFragment.setPanelHeight(keyboardHeight);
            }

            fragment = faceFragment;
        }
        else if(moreMode) {

            if(moreInputFragment == null) {
                moreInputFragment = new MoreInputTypeFragment();
                // List order is grid order. Location is added only with a Baidu API key and
                // location enabled; calls only in one-to-one chats that are not with the user's
                // own device.
                ArrayList<MoreInputTypeFragment.InputType> inputTypes = new ArrayList<>();

                final MoreInputTypeFragment.InputType type0 = new MoreInputTypeFragment.InputType();
                type0.name = getResources().getString(R.string.chat_input_type_photo);
                type0.icon = getResources().getDrawable(R.drawable.chat_input_type_photo);
                type0.key = INPUT_ACTION_PHOTO;
                inputTypes.add(type0);


                final MoreInputTypeFragment.InputType type1 = new MoreInputTypeFragment.InputType();
                type1.name = getResources().getString(R.string.chat_input_type_camera);
                type1.icon = getResources().getDrawable(R.drawable.chat_input_type_camera);
                type1.key = INPUT_ACTION_CAMERA;
                inputTypes.add(type1);

                final MoreInputTypeFragment.InputType type2 = new MoreInputTypeFragment.InputType();
                type2.name = getResources().getString(R.string.chat_input_type_small_video);
                type2.icon = getResources().getDrawable(R.drawable.chat_input_type_small_video);
                type2.key = INPUT_ACTION_VIDEO;
                inputTypes.add(type2);


                if(AppConfig.hasBaiduApiKey(getActivity().getApplicationContext()) && IMClientApplication.getLoginInformation().locationEnabled) {
                    final MoreInputTypeFragment.InputType type3 = new MoreInputTypeFragment.InputType();
                    type3.name = getResources().getString(R.string.chat_input_type_location);
                    type3.icon = getResources().getDrawable(R.drawable.chat_input_type_location);
                    type3.key = INPUT_ACTION_LOCATION;
                    inputTypes.add(type3);
                }

                final MoreInputTypeFragment.InputType type4 = new MoreInputTypeFragment.InputType();
                type4.name = getResources().getString(R.string.chat_input_type_file);
                type4.icon = getResources().getDrawable(R.drawable.chat_input_type_file);
                type4.key = INPUT_ACTION_FILE;
                inputTypes.add(type4);

                if(IMClientApplication.getLoginInformation().callEnabled
                        && chatType == Message2.ChatKind.USER_MESSAGE
                        && targetId != ContactManager.MY_DEVICE_USER_ID)
                {
                    final MoreInputTypeFragment.InputType type5 = new MoreInputTypeFragment.InputType();
                    type5.name = getResources().getString(R.string.chat_input_type_audio);
                    type5.icon = getResources().getDrawable(R.drawable.chat_input_type_audio);
                    type5.key = INPUT_ACTION_P2P_AUDIO_CALL;
                    inputTypes.add(type5);

                    final MoreInputTypeFragment.InputType type6 = new MoreInputTypeFragment.InputType();
                    type6.name = getResources().getString(R.string.chat_input_type_video);
                    type6.icon = getResources().getDrawable(R.drawable.chat_input_type_video);
                    type6.key = INPUT_ACTION_P2P_VIDEO_CALL;
                    inputTypes.add(type6);
                }

                final MoreInputTypeFragment.InputType type7 = new MoreInputTypeFragment.InputType();
                type7.name = getResources().getString(R.string.chat_input_type_card);
                type7.icon = getResources().getDrawable(R.drawable.chat_input_type_card);
                type7.key = INPUT_ACTION_CARD;
                inputTypes.add(type7);


                // The list is built only when moreInputFragment is first created, so later changes
                // to chatType or targetId do not change its entries.
                MoreInputTypeFragment.setInputTypes(inputTypes);
                moreInputFragment.listener = new MoreInputTypeFragment.InputTypeListener() {
                    @Override
                    public void onInputTypeSelected(MoreInputTypeFragment.InputType inputType) {
                        if (listener != null) {
                            listener.onInputTypeSelected(inputType);
                        }
                    }
                };
            }

            if(keyboardHeight > 0) {
                moreInputFragment.panelHeight = keyboardHeight;
            }

            fragment = moreInputFragment;
        }
        else {
            return;
        }

        // The same fragment is not committed twice. addToBackStack puts each swap on the child
        // back stack, and commitAllowingStateLoss lets the commit run even after state has been
        // saved.
        if(fragment != null && fragment != currentPanelFragment) {
            currentPanelFragment = fragment;
            show = true;
        }

        if(show) {
            FragmentTransaction transaction = this.getChildFragmentManager().beginTransaction();
            transaction.replace(R.id.more_input_type, currentPanelFragment);
            transaction.addToBackStack(null);
            transaction.commitAllowingStateLoss();
        }

    }

    @Override
    public void onStart() {
        super.onStart();
    }

    /**
     * Reads the session's appMenus on every call instead of copying them, so it needs a non-null
     * session with menus for as long as it is attached.
     */
    public final class AppMenuAdapter extends BaseAdapter {

        LayoutInflater inflater = LayoutInflater.from(ChatInputFragment.this.getActivity());

        @Override
        public int getCount() {
            return ChatInputFragment.this.session.getAppConfig().appMenus.size();
        }

        @Override
        public Object getItem(int position) {
            return ChatInputFragment.this.session.getAppConfig().appMenus.get(position);
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(final int position, View convertView, ViewGroup parent) {
            if(convertView == null) {
                // Views are inflated once per recycled cell and their lookups cached in a
                // MenuItemViewHolder. The text size setting is applied only at inflation.
                convertView = inflater.inflate(R.layout.grid_list_chat_app_menu,null);

                MenuItemViewHolder holder = new MenuItemViewHolder();
                holder.text = (TextView)convertView.findViewById(R.id.text_menu_name);
                holder.subMenuIcon = (ImageView)convertView.findViewById(R.id.image_sub_menu);
                holder.splitLeft = (ImageView)convertView.findViewById(R.id.image_view_split_left);
                holder.splitRight = (ImageView)convertView.findViewById(R.id.image_view_split_right);

                holder.splitRight.setVisibility(View.INVISIBLE);

                getActivity().getApplicationContext();

                holder.text.setTextSize(TypedValue.COMPLEX_UNIT_DIP, IMClientApplication.getAppSettings().textSize.size());
                convertView.setTag(holder);
            }

            final AppInfo.AppMenu appMenu = ChatInputFragment.this.session.getAppConfig().appMenus.get(position);
            MenuItemViewHolder holder = (MenuItemViewHolder)convertView.getTag();

            holder.text.setText(appMenu.name);

            // The submenu arrow shows whenever the menu has a submenu list.
            holder.subMenuIcon.setVisibility(appMenu.menus == null ? View.GONE : View.VISIBLE);
            // The highlighted cell is the one whose submenu popup is open; it gets the down arrow
            // and the tin colour, and all others are black.
            if (appMenuPopup != null && ((Integer) appMenuPopup.selectedIndex).intValue() == position) {
                holder.subMenuIcon.setImageResource(R.drawable.sub_menu_down);
                holder.subMenuIcon.setColorFilter(getResources().getColor(R.color.tin_color));
                holder.text.setTextColor(getResources().getColor(R.color.tin_color));
            } else {
                holder.subMenuIcon.setImageResource(R.drawable.sub_menu_open);
                holder.subMenuIcon.setColorFilter(Color.BLACK);
                holder.text.setTextColor(Color.BLACK);
            }

            if(position == 0) {
                // The first cell's left divider copies the input switch button's visibility, so it
                // disappears together with that button.
                holder.splitLeft.setVisibility(switchToInputButton.getVisibility());
            }
            else {
                holder.splitLeft.setVisibility(View.VISIBLE);
            }

            return convertView;
        }
    }

    public final class MenuItemViewHolder {
        TextView text;
        ImageView subMenuIcon;
        ImageView splitLeft;
        ImageView splitRight;
    }
}
