/*
 * Runs a comment input bar: an EditText with a send button and a toggle between the soft keyboard
 * and a faces panel held in a child MomentsFacesFragment. onCreateView wires the widgets and opens
 * the keyboard right away. The face and keyboard buttons call toggleFaces, which flips facesMode,
 * swaps the two buttons, hides or shows the keyboard, and either attaches the faces fragment or
 * hides its container through hideFaces. setFacesShown sizes and shows facesLayout. The flags
 * facesMode, facesShown, ignoreFocus and switching are shared by these methods, so that their
 * nested calls can tell which path started them. Picked faces become ImageSpans in the text, and
 * edits and sends are reported through CommentListener.
 */
package com.dalvinor.momentslibrary.moments.views;

import android.content.Context;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTransaction;
import android.text.Editable;
import android.text.Spannable;
import android.text.Spanned;
import android.text.SpannableString;
import android.text.TextWatcher;
import android.text.style.ForegroundColorSpan;
import android.text.style.ImageSpan;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import com.dalvinor.momentslibrary.R;
import com.dalvinor.momentslibrary.moments.model.AssetItem;
import com.dalvinor.momentslibrary.moments.store.AssetBitmapLoader;
import com.dalvinor.momentslibrary.utils.BitmapUtil;
import com.dalvinor.momentslibrary.utils.DisplayUtils;
import com.dalvinor.momentslibrary.utils.views.EditTextEx;

public class CommentFragment extends Fragment{
    private static String  TAG = "CommentFragment";
    /**
     * Last value given to setFacesShown. It is written before that method's early returns, so it
     * changes even when the layout is not there yet.
     */
    private boolean facesShown;
    /**
     * Null until a caller assigns it, and every use in this class checks for null first.
     */
    public CommentListener listener;
    public EditTextEx editText;
    /**
     * Height given to setFacesShown(true, h). setFacesShown(false, ...) uses it as the faces area
     * height when it is at least the chat_input_faces_area_height dimension.
     */
    private int facesHeight;
    private FrameLayout facesLayout;
    /**
     * True while the faces panel, not the keyboard, is the chosen input. Only toggleFaces changes
     * it.
     */
    private boolean facesMode;
    Button sendButton;

    public RelativeLayout inputArea;
    private String hint;



    /**
     * The hint is kept until onCreateView puts it on the EditText.
     */
    public CommentFragment(String hint){
        this.hint = hint;

    }

    private void setListener(CommentListener listener) {
        this.listener = listener;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view =  inflater.inflate(R.layout.fragment_moments_comment, container, false);

        editText = (EditTextEx) view.findViewById(R.id.editText);
        faceButton = (ImageButton) view.findViewById(R.id.button_face);
        keyboardButton = (ImageButton) view.findViewById(R.id.button_keyboard);
        facesLayout = (FrameLayout) view.findViewById(R.id.layoutFaces);
        sendButton = (Button) view.findViewById(R.id.buttonSend);
        inputArea = (RelativeLayout) view.findViewById(R.id.layout_input_area);

        editText.setHint(hint);

        // The back key only hides the soft keyboard. It leaves facesMode and facesLayout as they
        // are.
        editText.setOnKeycodeBackListener(new EditTextEx.OnKeycodeBackListener() {
            @Override
            public void onKeycodeBack() {
                onPanelHidden();
            }
        });

        // Only the down of a touch acts: in faces mode it switches back to the keyboard and is
        // consumed, otherwise it opens the keyboard. The rest of the touch, and every touch while
        // facesShown is set, goes to the EditText as usual.
        editText.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {

                if (facesShown || event.getAction() != MotionEvent.ACTION_DOWN) {
                    return false;
                }
                if (facesMode) {
                    toggleFaces(false);
                    return true;
                } else {

                    onPanelShown();
                }



                return false;
            }
        });

        // Key-up of any key reports a change on top of the TextWatcher below, so a hardware key
        // that edits the text can notify the listener twice.
        editText.setOnKeyListener(new View.OnKeyListener() {
            @Override
            public boolean onKey(View v, int keyCode, KeyEvent event) {
                if (event.getAction()== KeyEvent.ACTION_UP) {
                    if (listener != null) {
                        listener.onInputChanged();
                    }
                }
                return false;
            }
        });

        editText.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                if (listener != null){
                    listener.onInputChanged();

                }

            }

            @Override
            public void afterTextChanged(Editable s) {

            }
        });

        keyboardButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                toggleFaces(false);

            }
        });
        faceButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                toggleFaces(true);
            }
        });
        // Sends the whole text as a plain String, so face spans go out as their underlying text.
        // The field is not cleared here.
        sendButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (listener != null) {
                    String text = editText.getText().toString();
                    listener.onSend(text);
                }
            }
        });
        // The keyboard is requested as soon as the view is built, so the bar opens ready for
        // typing.
        onPanelShown();
        return view;
    }

    /**
     * Host callbacks. onPanelShown and onPanelHidden are called by toggleFaces around switches
     * into and out of faces mode, not by this class's public methods of the same names.
     */
    public interface CommentListener {
        void onInputChanged();
        void onSend(String text);
        void onPanelHidden();
        void onPanelShown();
    }




    /**
     * Child fragment last put into layoutFaces. It is compared so that the replace transaction
     * runs only when the fragment changes.
     */
    private Fragment currentFragment;
    private MomentsFacesFragment facesFragment;

    private ImageButton faceButton;
    private ImageButton keyboardButton;
    /**
     * True only for the length of one toggleFaces call that leaves faces mode directly, not from
     * hideFaces. During that call setFacesShown keeps facesLayout visible while resizing it.
     */
    private boolean ignoreFocus = false;


    /**
     * Returns at once when the requested mode is already current, so repeated taps on the same
     * button do nothing.
     */
    public void toggleFaces(boolean showFaces) {
        if (facesMode == showFaces) {
            return;
        }
        facesMode = showFaces;
        ignoreFocus = !showFaces && !switching;
        try {
            keyboardButton.setVisibility(facesMode ? View.VISIBLE : View.INVISIBLE);
            faceButton.setVisibility(facesMode ? View.INVISIBLE : View.VISIBLE);


            // facesShown is set true only so that setFacesShown(false, 0) passes its same-value
            // check and re-sizes facesLayout. facesShown is false again afterwards.
            if (!facesShown) {
                facesShown = true;
                setFacesShown(false, 0);
            }

            // Entering faces mode: the keyboard goes first, then the fragment is attached. The
            // host hears onPanelShown only if facesShown was already set, because the block above
            // leaves it false otherwise.
            if (showFaces) {
                onPanelHidden();

                showFacesFragment();
                if (facesShown && listener != null) {
                    listener.onPanelShown();
                }

            } else {

                // switching is true only while hideFaces runs.
                if (switching) {
                    // this is just switching to softinput
                    onPanelHidden();
                } else {

                    // Leaving faces mode by a button or a touch: the host is told, facesLayout is
                    // hidden, then the keyboard is brought back.
                    if (listener != null){
                        listener.onPanelHidden();
                    }

                    hideFaces();

                    onPanelShown();

                }
            }
        } finally {
            // Cleared even if a step throws, so ignoreFocus never lasts past this call.
            ignoreFocus = false;
        }


    }



    /**
     * Attaches the faces fragment to layoutFaces in faces mode and does nothing otherwise. The
     * fragment and its listener are created once and reused.
     */
    private void showFacesFragment() {

        Fragment newFragment = null;
        if (facesMode) {
            if (facesFragment == null) {
                facesFragment = new MomentsFacesFragment();
                facesFragment.listener = new MomentsFacesFragment.FaceSelectListener() {
                    @Override
                    public void onFaceSelected(AssetItem item) {

                        // Loads the face image, scales it to a 20dp square and lays an ImageSpan
                        // over the face's text. The field shows the picture, while
                        // getText().toString() still holds item.text.
                        AssetBitmapLoader assetBitmapLoader = AssetBitmapLoader.getInstance(getActivity().getApplicationContext());

                        Bitmap bitmap = assetBitmapLoader.loadBitmap(item);
                        int faceSize = DisplayUtils.dpToPx(getActivity().getBaseContext(), 20f);
                        bitmap = BitmapUtil.scaleBitmap(bitmap, faceSize, faceSize);
                        ImageSpan span = new ImageSpan(getActivity().getBaseContext(), bitmap);

                        // 绘制表情
                        SpannableString spannableString = new SpannableString(item.text);
                        spannableString.setSpan(span, 0, spannableString.length(),
                                Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);

                        // 显示表情
                        int selection = editText.getSelectionStart();
                        // The insert point is clamped into [0, length]. For example, with 5
                        // characters and selectionStart -1 the face goes in at 0, and an empty
                        // field always gets it at 0.
                        if (selection < 0) {
                            selection = 0;
                        }
                        int length = editText.getText().length();
                        if (length > 0) {
                            if (selection > length) {
                                selection = length;
                            }
                        } else {
                            selection = 0;
                        }

                        editText.getText().insert(selection,
                                spannableString);
                        // Moves the cursor just past the face: a 4-character face text inserted at
                        // 2 leaves it at 6. A failing setSelection is swallowed, and the inserted
                        // text stays.
                        try {
                            editText.setSelection(selection + spannableString.length());

                        } catch (Exception e) {
                            // avoid crash
                        }
                        return;


                    }

                    @Override
                    public void onSendClicked() {
                        // Goes through the send button's own handler, so the same null check on
                        // the listener applies.
                        sendButton.callOnClick();
                    }

                    @Override
                    public void onDeleteClicked() {
                        // A face or colored span that ends at the cursor is removed whole. Only
                        // when there is none is a single DEL key-down sent to the EditText, as a
                        // backspace would be.
                        if (deleteSpanAtCursor()) {
                            return;
                        }

                        KeyEvent key = new KeyEvent(KeyEvent.ACTION_DOWN,
                                KeyEvent.KEYCODE_DEL);
                        editText.onKeyDown(KeyEvent.KEYCODE_DEL, key);


                    }
                };

            }
            // facesHeight is passed to the fragment as currentPage only once a positive height has
            // been stored.
            if (facesHeight > 0) {
                facesFragment.currentPage = facesHeight;
            }
            newFragment = facesFragment;

        }


        // After the first attach, currentFragment already equals facesFragment, so later calls
        // make no transaction. commitAllowingStateLoss lets the commit go through even after the
        // host's state was saved.
        if (newFragment != null && newFragment != currentFragment) {
            currentFragment = newFragment;
            FragmentTransaction ft = getChildFragmentManager().beginTransaction();
            ft.replace(R.id.layoutFaces, currentFragment);
            ft.addToBackStack(null);
            ft.commitAllowingStateLoss();
        }

        return;
    }

    /**
     * Finds the last ForegroundColorSpan or ImageSpan (a face) whose end is exactly at the cursor
     * and deletes its full range. Returns false when no such span exists; other span types are
     * not checked.
     */
    private boolean deleteSpanAtCursor() {
        Spanned st = editText.getEditableText();
        Object[] spans = st.getSpans(0, st.length(), Object.class);
        for (int i = spans.length - 1; i >= 0; --i) {
            if (!(spans[i] instanceof ForegroundColorSpan) && !(spans[i] instanceof ImageSpan)) {
                continue;
            }
            int begin = st.getSpanStart(spans[i]);
            int end = st.getSpanEnd(spans[i]);
            if (end == editText.getSelectionStart()) {
                editText.getText().delete(begin, end);
                return true;
            }
        }
        return false;
    }

    /**
     * True only while hideFaces runs, so a toggleFaces(false) made from there just hides the
     * keyboard and leaves hiding the panel to hideFaces.
     */
    private boolean switching;

    /**
     * Returns whether facesLayout was visible on entry. On every path facesLayout ends GONE,
     * because that is done in finally.
     */
    private boolean hideFaces() {
        boolean shown = facesLayout.getVisibility() == View.VISIBLE;



        switching = true;
        try {
            if (this.facesMode) {
                toggleFaces(false);

            } else {

                onPanelHidden();
            }
        } finally {
            switching = false;
            facesLayout.setVisibility(View.GONE);
        }

        return shown;
    }

    /**
     * Lets the host report panel state. The flag is stored before the null and activity checks, so
     * a call made before the view exists is recorded but changes nothing on screen.
     */
    public void setFacesShown(boolean show, int defaultHeight) {
        if (facesShown == show) {
            return;
        }
        facesShown = show;

        if (facesLayout == null) {
            return;
        }

        if (getActivity() == null) {
            return;
        }

        if (facesShown) {
            facesHeight = defaultHeight;
        }

        // Showing with a height forces keyboard mode through toggleFaces(false) and hides
        // facesLayout.
        if (facesShown) {
            toggleFaces(false);
            facesLayout.setVisibility(View.GONE);
        } else {
            // Hiding resizes facesLayout to the larger of facesHeight and the dimension: 0 against
            // 500px gives 500, and 600 against 500 gives 600. It is then shown only in faces mode
            // or during a direct exit from it.
            int height = getResources().getDimensionPixelSize(R.dimen.chat_input_faces_area_height);

            // The cast needs facesLayout's parent to be a LinearLayout, or it throws
            // ClassCastException.
            LinearLayout.LayoutParams params = (LinearLayout.LayoutParams) facesLayout.getLayoutParams();
            params.width = ViewGroup.LayoutParams.MATCH_PARENT;
            params.height = facesHeight >= height ? facesHeight : height;
            facesLayout.setLayoutParams(params);

            facesLayout.setVisibility(facesMode || (ignoreFocus) ? View.VISIBLE : View.GONE);
        }
    }


    private String getInputText() {
        return editText.getText().toString();
    }

    /**
     * Reports 0 whenever facesLayout is not VISIBLE, otherwise its laid-out height.
     */
    public int getFacesHeight() {
        if (facesLayout.getVisibility() == View.VISIBLE) {
            return facesLayout.getHeight();
        } else {
            return 0;
        }
    }

    private int getInputAreaHeight() {
        return inputArea.getHeight();
    }


    /**
     * Only hides the soft keyboard for the EditText's window. It neither touches the faces panel
     * nor calls the listener.
     */
    public void onPanelHidden() {
        InputMethodManager imm = (InputMethodManager) editText.getContext().getSystemService(
                Context.INPUT_METHOD_SERVICE);
        imm.hideSoftInputFromWindow(editText.getWindowToken(), 0); //强制隐藏键盘
    }

    /**
     * Focuses the EditText, then asks for the keyboard both directly and through toggleSoftInput,
     * each with SHOW_FORCED.
     */
    public void onPanelShown() {
        editText.requestFocus();
        final InputMethodManager imm = (InputMethodManager) editText.getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
        imm.showSoftInput(editText, InputMethodManager.SHOW_FORCED);
        imm.toggleSoftInput(InputMethodManager.SHOW_FORCED, InputMethodManager.HIDE_IMPLICIT_ONLY);
    }


}
