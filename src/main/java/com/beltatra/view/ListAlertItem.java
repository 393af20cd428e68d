/*
 * List row that inflates list_alert_item into itself and exposes setters for its icon, name text,
 * right text, forward arrow and bottom divider. Child views are looked up once in the constructor,
 * and every setter works on those cached references.
 */
package com.beltatra.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.beltatra.banbi.R;
import com.beltatra.model.AppInfo;
import com.beltatra.utils.DensityUtils;

public class ListAlertItem extends RelativeLayout {

    private CircleImageView icon;
    private TextView appNameText;
    private TextView rightText;
    private ImageView forwardIcon;
    private View bottomLine;

    public ListAlertItem(Context context) {
        // Both shorter constructors chain to the three-argument one, so inflation always runs.
        this(context, null);
    }

    public ListAlertItem(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public ListAlertItem(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);

        LayoutInflater inflater = (LayoutInflater)getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        inflater.inflate(R.layout.list_alert_item, this, true);

        icon = (CircleImageView)findViewById(R.id.icon);
        appNameText = (TextView)findViewById(R.id.text_app_name);
        rightText = (TextView)findViewById(R.id.text_view_right);
        forwardIcon = (ImageView)findViewById(R.id.image_forward);
        bottomLine = findViewById(R.id.bottom_line);

        // -1 is an ARGB int with every bit set, opaque white, used here as the arrow's tint.
        forwardIcon.setColorFilter(-1);
    }

    private void showFullWidthBottomLine()
    {
        RelativeLayout.LayoutParams params = (LayoutParams)bottomLine.getLayoutParams();
        params.width = RelativeLayout.LayoutParams.MATCH_PARENT;
        bottomLine.setLayoutParams(params);
        bottomLine.setVisibility(View.VISIBLE);
    }

    public void setLeftBottomLinePaddingVisible(boolean leftPaddingVisible)
    {
        // true hides the divider but keeps its space (INVISIBLE); false shows it.
        bottomLine.setVisibility(leftPaddingVisible ? View.INVISIBLE : View.VISIBLE);
    }

    public void setText(String s) {
        appNameText.setText(s);
    }

    public void setTextRight(String s)
    {
        rightText.setText(s);
        // An empty string removes the right text from the layout. s must not be null, since
        // length() is called on it.
        rightText.setVisibility(s.length() > 0 ? View.VISIBLE : View.GONE);
    }

    public void setIconVisible(boolean b)
    {
        if(b)
            icon.setVisibility(View.VISIBLE);
        else
            icon.setVisibility(View.GONE);
    }

    public void setIconResId(int resId)
    {
        icon.setImageResource(resId);
    }

    /**
     * Both circle flags are switched off before the image is loaded; calling
     * setIconCircleAble(true) after this turns them back on.
     */
    public void setIcon(String localPath, int defaultResId)
    {
        icon.setShowCircle(false);
        icon.setShowCircleBySelf(false);
        icon.setIconImage(localPath, defaultResId);
    }

    public void setApp(AppInfo appInfo)
    {
        icon.setAppImage(appInfo);
    }

    public void setBigIcon()
    {
        // The cast requires the icon's parent to be a RelativeLayout. Width and height both become
        // 35dp, giving a square icon.
        RelativeLayout.LayoutParams params = (LayoutParams) icon.getLayoutParams();
        params.width = DensityUtils.dpToPx(getContext(), 35.0F);
        params.height = DensityUtils.dpToPx(getContext(), 35.0F);
        icon.setLayoutParams(params);
    }

    /**
     * Both circle flags are always set together to the same value.
     */
    public void setIconCircleAble(boolean b)
    {
        icon.setShowCircle(b);
        icon.setShowCircleBySelf(b);
    }

    public void setForwardIcon(boolean b)
    {
        if(b)
            forwardIcon.setVisibility(View.VISIBLE);
        else
            forwardIcon.setVisibility(View.GONE);
    }

}
