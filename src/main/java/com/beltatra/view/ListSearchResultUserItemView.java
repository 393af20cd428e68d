/*
 * One search-result row for a Contact, made of an avatar, a name line, a second line and a tick
 * that marks selection. setUser fills the text and image through bindUser, and setKeyword then
 * colours the first match of the keyword in each line that contains it. Because setKeyword reads
 * the text already shown and bindUser reads customSecondLineText, callers set the custom text
 * first, then the user, then the keyword.
 */
package com.beltatra.view;

import android.content.Context;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.style.ForegroundColorSpan;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.beltatra.banbi.R;
import com.beltatra.model.Contact;
import com.beltatra.session.ContactManager;

public class ListSearchResultUserItemView extends RelativeLayout {

    private boolean enabled = true;
    private String keyword;
    private String customSecondLineText;
    private CircleImageView icon;
    private TextView firstLine, secondLine;
    private ImageView selectedIcon;
    private Contact user;
    /**
     * Drives selectedIcon. Because the field is public, writing it directly skips the icon update
     * that setChoose performs.
     */
    public boolean chosen;

    public ListSearchResultUserItemView(Context context) {
        this(context, null);
    }

    public ListSearchResultUserItemView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public ListSearchResultUserItemView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        LayoutInflater inflater = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        inflater.inflate(R.layout.list_search_result_user_item_view, this, true);
        icon = (CircleImageView) findViewById(R.id.icon);
        firstLine = (TextView) findViewById(R.id.firstText);
        secondLine = (TextView) findViewById(R.id.secondText);
        selectedIcon = (ImageView) findViewById(R.id.image_view_selected);
    }

    private boolean isChosen() {
        return chosen;
    }

    public void setChoose(boolean choose){
        // Returns early when the state is unchanged. INVISIBLE rather than GONE keeps the tick's
        // space, so the row layout does not shift.
        if (chosen==choose)return;
        this.chosen = choose;
        selectedIcon.setVisibility(chosen?VISIBLE:INVISIBLE);
    }
    public void setKeyword(String keyword) {
        this.keyword = keyword;

        // A null or empty keyword leaves both lines as they are. Matching is case-sensitive and
        // colours only the first occurrence: for "ann" in "Joanna", indexOf gives 2 and the span
        // covers 2 to 5.
        if (this.keyword != null && this.keyword.length() > 0) {
            if (firstLine.getText().toString().contains(this.keyword)) {
                int start = firstLine.getText().toString().indexOf(this.keyword);
                // Rebuilding from toString drops any earlier span, so a new keyword replaces the
                // previous highlight instead of adding to it.
                SpannableStringBuilder builder = new SpannableStringBuilder(firstLine.getText().toString());
                ForegroundColorSpan foregroundSpan = new ForegroundColorSpan(getResources().getColor(R.color.tin_color));
                builder.setSpan(foregroundSpan, start, start + this.keyword.length(), Spanned.SPAN_EXCLUSIVE_INCLUSIVE);
                firstLine.setText(builder);
            }
            if (secondLine.getText().toString().contains(this.keyword)) {
                int start = secondLine.getText().toString().indexOf(this.keyword);
                SpannableStringBuilder builder = new SpannableStringBuilder(secondLine.getText().toString());
                ForegroundColorSpan foregroundSpan = new ForegroundColorSpan(getResources().getColor(R.color.tin_color));
                builder.setSpan(foregroundSpan, start, start + this.keyword.length(), Spanned.SPAN_EXCLUSIVE_INCLUSIVE);
                secondLine.setText(builder);
            }
        }
    }

    public Contact getUser() {
        return user;
    }

    public void setUser(Contact user) {
        this.user = user;
        bindUser(user);
    }

    public String getCustomSecondLineText() {
        return customSecondLineText;
    }

    public void setCustomSecondLineText(String customSecondLineText) {
        this.customSecondLineText = customSecondLineText;
    }

    private void bindUser(Contact user) {
        this.user = user;
        Context appCtx = getContext().getApplicationContext();
        // The reserved MY_DEVICE_USER_ID contact shows a localized label instead of a display
        // name.
        if (user.userId == ContactManager.MY_DEVICE_USER_ID) {
            firstLine.setText(getResources().getString(R.string.my_computer_device));
        } else {
            firstLine.setText(user.getDisplayName());
        }
        // Clearing first stops a row that is bound again from keeping the previous contact's
        // second line when no custom text is set.
        secondLine.setText("");
        icon.setUserImage(user);
        // If there is any field we want to show, we set it.
        if(customSecondLineText != null && customSecondLineText.length() > 0){
            secondLine.setText(customSecondLineText);
        }
    }
}
