/*
 * A general list row with an icon, a name, optional right-hand text, a badge, a forward arrow and
 * a bottom divider. Each setter changes one child view directly, so callers configure the row by
 * calling only the setters they need, in any order. The badge starts hidden, and like the
 * right-hand text it is shown only when given non-empty text.
 */
package com.beltatra.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.beltatra.banbi.R;
import com.beltatra.model.AppInfo;
import com.beltatra.utils.DensityUtils;

public class ListSimpleItem extends RelativeLayout {
    private CircleImageView icon;
    private TextView nameText, rightText;
    private BadgeView badge;
    private ImageView forwardIcon;
    private View bottomLine;

    public ListSimpleItem (Context context) {
        this(context, null);
    }

    public ListSimpleItem (Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public ListSimpleItem (Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        LayoutInflater inflater = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        inflater.inflate(R.layout.list_simple_item, this, true);
        icon = (CircleImageView) findViewById(R.id.icon);
        nameText = (TextView) findViewById(R.id.text_app_name);
        rightText = (TextView) findViewById(R.id.text_view_right);
        badge = (BadgeView) findViewById(R.id.badge);
        forwardIcon = (ImageView) findViewById(R.id.image_forward);
        bottomLine = findViewById(R.id.bottom_line);
        badge.setVisibility(GONE);
    }
    private void showBottomLine() {
        RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) bottomLine.getLayoutParams();
        params.width = ViewGroup.LayoutParams.MATCH_PARENT;
        bottomLine.setLayoutParams(params);
        bottomLine.setVisibility(View.VISIBLE);
    }
    public void setLeftBottomLinePaddingVisible(boolean visible){
        // true makes the divider INVISIBLE and false makes it VISIBLE; INVISIBLE still keeps its
        // space.
        bottomLine.setVisibility(visible?View.INVISIBLE:View.VISIBLE);
    }


    public void setBadge(String text) {
        // Null or empty text hides the badge and leaves its previous text in place, unseen.
        if (text != null && text.length() > 0) {
            badge.setText(text);
            badge.setVisibility(VISIBLE);
        } else {
            badge.setVisibility(GONE);
        }
    }

    public void setText(String text) {
        nameText.setText(text);
    }

    public void setTextRight(String text) {
        rightText.setText(text);
        // text must be non-null because its length is read. An empty string hides the view with
        // GONE, so the row closes the gap.
        if (text.length() > 0) {
            rightText.setVisibility(VISIBLE);
        } else {
            rightText.setVisibility(GONE);
        }
    }

    public void setIconVisible(boolean iconVisible) {
        if (iconVisible) {
            icon.setVisibility(RelativeLayout.VISIBLE);
        } else {
            icon.setVisibility(RelativeLayout.GONE);
        }
    }

    public void setIconResId(int resourceId) {
        icon.setImageResource(resourceId);
    }

    public void setIcon(String imageUrl, int defaultIcon) {
        // Clears both circle flags before loading imageUrl, with defaultIcon also handed to
        // setIconImage. Call setIconCircleAble afterwards to turn the flags back on.
        icon.setShowCircle(false);
        icon.setShowCircleBySelf(false);
        icon.setIconImage(imageUrl, defaultIcon);

    }

    public void setApp(AppInfo app) {
        icon.setAppImage(app);
    }

    public void setBigIcon() {
        RelativeLayout.LayoutParams lp = (RelativeLayout.LayoutParams) icon.getLayoutParams();
        // A fixed 35 dp square, converted to pixels for the screen density; it takes effect
        // through setLayoutParams.
        lp.width = DensityUtils.dpToPx(getContext(), 35);
        lp.height = DensityUtils.dpToPx(getContext(), 35);
        icon.setLayoutParams(lp);
    }

    public void setIconCircleAble(boolean iconCircleAble) {
        // Sets the same pair of flags that setIcon clears, always together.
        icon.setShowCircle(iconCircleAble);
        icon.setShowCircleBySelf(iconCircleAble);
    }

    public void setForwardIcon(boolean isForwardIconVisible){
        if(isForwardIconVisible){

            forwardIcon.setVisibility(View.VISIBLE);
        }else{
            forwardIcon.setVisibility(View.GONE);
        }
    }
}
