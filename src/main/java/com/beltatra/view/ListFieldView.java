/*
 * Renders one profile-card field as a row with a name label, a value area and a forward arrow,
 * changing its widgets according to the field's kind and, for custom fields, its type. setField is
 * the single entry that binds a field. It reads cardInfo for level rows and the hiddenTelephone
 * flag for phone rows, so setCardInfo and setHiddenTelephone must come before it. The levelImages
 * list is shared by the level icons and the custom image views, both held inside layoutValue.
 * tagViews holds the tag chips placed in the flow layout, which replaces layoutValue when the
 * field is tagged.
 */
package com.beltatra.view;

import android.content.Context;
import android.graphics.Color;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.beltatra.banbi.R;
import com.beltatra.model.ProfileCard;
import com.beltatra.util.HtmlColorUtil;
import com.beltatra.utils.DensityUtils;
import com.beltatra.utils.HashUtils;
import com.beltatra.utils.ImageDownloader;
import com.beltatra.utils.views.TextViewFixTouchConsume;
import com.wefika.flowlayout.FlowLayout;

import java.util.ArrayList;
import java.util.List;

public class ListFieldView extends FrameLayout {

	private ProfileCard.InfoField field;
	public TextView textField;
	public TextView textValue;
	private ImageView imageForward;
	private ProfileCard cardInfo;
	private LinearLayout layoutValue;
	private List<ImageView> levelImages = new ArrayList<ImageView>();
	private List<TextView> tagViews = new ArrayList<TextView>();
	private FlowLayout layoutFlow;
	private boolean hiddenTelephone;
	private ImageView imageLocation;
	private View bottomLine;
	
	private ImageView imageQrCode;

	/**
	 * Returns false, so touch events passed to it still go on to the view's own handling; it is
	 * attached to the value text in BUTTON rows.
	 */
	private OnTouchListener consumeTouchListener = new OnTouchListener() {
		@Override
		public boolean onTouch(View v, MotionEvent event) {
			return false;
		}
	};
	
	public ListFieldView(Context context) {
		this(context, null);
	}

	public ListFieldView(Context context, AttributeSet attrs) {
		this(context, attrs, 0);
	}

	/**
	 * Inflates the row layout into this frame and caches its child views; the location icon and
	 * tag flow layout start hidden until setField shows them.
	 */
	public ListFieldView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		LayoutInflater inflater = (LayoutInflater) getContext()
				.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		inflater.inflate(R.layout.list_field_item, this, true);
		textField = (TextView) findViewById(R.id.text_field_name);
		textValue = (TextView) findViewById(R.id.text_field_value);
		imageForward = (ImageView) findViewById(R.id.image_forward);
		layoutValue = (LinearLayout) findViewById(R.id.layout_value);
		imageLocation = (ImageView) findViewById(R.id.image_view_location);
		bottomLine = findViewById(R.id.bottom_line);
		imageQrCode = (ImageView) findViewById(R.id.image_view_qr_code);
		imageLocation.setVisibility(View.GONE);
		layoutFlow = (FlowLayout) findViewById(R.id.layout_flow);
		layoutFlow.setVisibility(View.GONE);
	}

	public ImageView getImageForward() {
		return imageForward;
	}

	/**
	 * Removes every child of the value container, including any level or image views, before
	 * adding the given one.
	 */
	public void setValueView(View view) {
		layoutValue.removeAllViews();
		layoutValue.addView(view);
	}

	public void setAlignRight() {
		textValue.setGravity(Gravity.RIGHT);
	}

	public ProfileCard.InfoField getField() {
		return field;
	}

	private void showNameOnly(String name) {
		textField.setText(name);
		ViewGroup.LayoutParams layoutParams = textField
				.getLayoutParams();
		layoutParams.width = ViewGroup.LayoutParams.WRAP_CONTENT;
		textField.setLayoutParams(layoutParams);
		textValue.setText("");
	}
	
	/**
	 * Turns the row into a QR-code entry: shows the QR icon and arrow, uses the QR title string as
	 * the name and empties the value.
	 */
	public final void showQrCode() {
		imageQrCode.setVisibility(VISIBLE);
		textField.setText(getResources().getString(R.string.title_activity_qr_code));
		textValue.setText("");
		imageForward.setVisibility(VISIBLE);
	}

	private boolean isHiddenTelephone() {
		return hiddenTelephone;
	}

	public void setHiddenTelephone(boolean hiddenTelephone) {
		this.hiddenTelephone = hiddenTelephone;
	}
	
	/**
	 * Passing true makes the bottom line invisible while keeping its space, and passing false
	 * shows it.
	 */
	public void setLeftBottomLinePaddingVisible(boolean leftVisible) {
		bottomLine.setVisibility(leftVisible ? View.INVISIBLE : View.VISIBLE);
	}
	
	/**
	 * Binds a field by its kind. Each case sets only the views it names, so visibility, colour or
	 * layout changes made by an earlier call, such as a shown location icon or blue text, carry
	 * over when the view is bound again. A null field throws at the switch.
	 */
	public void setField(ProfileCard.InfoField field) {
		this.field = field;
		switch (field.kind) {
		case NORMAL:
			textField.setText(field.name);
			textValue.setText(field.text);
			imageForward.setVisibility(View.VISIBLE);
			break;
		case LOCATION:
			textField.setText(field.name);
			textValue.setText(field.text);
			imageLocation.setVisibility(View.VISIBLE);
			imageForward.setVisibility(View.VISIBLE);
			break;
		case TEL:
			textField.setText(field.name);
			// The number is masked when hidden, and the arrow is shown only for a non-empty
			// number, so a null text would throw here.
			textValue.setText(isHiddenTelephone() ? "***********" : field.text);
			textValue.setTextColor(getResources().getColor(R.color.blue_text_color));
			imageForward.setVisibility(field.text.length() > 0 ? View.VISIBLE : View.INVISIBLE);
			break;
		case EMAIL:
			textField.setText(field.name);
			textValue.setText(field.text);
			textValue.setTextColor(getResources().getColor(R.color.blue_text_color));
			imageForward.setVisibility(View.VISIBLE);
			break;
		case LEVEL: {
			textField.setText(field.name);
			imageForward.setVisibility(View.INVISIBLE);
			// Level rows show no arrow and disable this view.
			setEnabled(false);

			// Needs cardInfo set beforehand. For example, a duration of 18000 gives 18000/60/5 =
			// 60, sqrt(60) ≈ 7.75 truncated to 7, plus 1, so level 8.
			int level = (int) Math.sqrt(cardInfo.duration / 60 / 5) + 1;
			textValue.setText(level + getContext().getString(R.string.level));
			LinearLayout.LayoutParams layoutParams = (LinearLayout.LayoutParams) textValue
					.getLayoutParams();

			layoutParams.width = LinearLayout.LayoutParams.WRAP_CONTENT;
			textValue.setLayoutParams(layoutParams);

			// Splits the level into icons as a mixed base: one crown per 48, one sun per 16, one
			// moon per 4 and one star per remaining unit. Level 53 gives 1 crown, 0 suns, 1 moon
			// and 1 star, and level 8 gives 2 moons.
			int crownCount = level / 48;
			level = level % 48;
			int sunCount = level / 16;
			level = level % 16;
			int moonCount = level / 4;
			int starCount = level % 4;

			// Drops icons left by a previous bind, both from the list and from the container,
			// before adding the new ones in crown, sun, moon, star order.
			for (int i = levelImages.size() - 1; i >= 0; --i) {
				ImageView imageView = levelImages.get(i);
				levelImages.remove(i);
				layoutValue.removeView(imageView);
			}
			levelImages.clear();

			for (int i = 0; i < crownCount; ++i) {
				addLevelIcon(R.drawable.level_crown);
			}
			for (int i = 0; i < sunCount; ++i) {
				addLevelIcon(R.drawable.level_sun);
			}
			for (int i = 0; i < moonCount; ++i) {
				addLevelIcon(R.drawable.level_moon);
			}
			for (int i = 0; i < starCount; ++i) {
				addLevelIcon(R.drawable.level_star);
			}
			break;
		}
		case ID:
			textField.setText(field.name);
			textValue.setText("");
			imageForward.setVisibility(View.INVISIBLE);
			break;
		case CUSTOM:
			switch (field.type) {
			case TEXT:
				textField.setText(field.name);
				// The arrow depends on a non-empty url, and the value text goes through
				// HtmlColorUtil with the field's colour.
				imageForward.setVisibility(field.url.length() > 0 ? View.VISIBLE : View.INVISIBLE);
				textValue.setText(HtmlColorUtil.colorText(field.color, field.text));
				break;
			case IMAGE:
				// The container height is the image height plus 15 dp, and right-aligned fields
				// push the images to the right edge.
				RelativeLayout.LayoutParams layoutParams1 = (RelativeLayout.LayoutParams) layoutValue.getLayoutParams();
				layoutParams1.height = DensityUtils.dpToPx(getContext(), field.height + 15);
				if (field.align == ProfileCard.Alignment.RIGHT) {
					layoutValue.setGravity(Gravity.CENTER_VERTICAL | Gravity.RIGHT);
				}
				layoutValue.setLayoutParams(layoutParams1);

				textField.setText(field.name);
				textValue.setVisibility(View.GONE);

				// Reuses views already in levelImages by index and creates only the extra ones, at
				// the field's width and height with an 8 dp right margin, so binding 3 images
				// after 5 keeps the first 3 views.
				for (int i = 0; i < field.images.size(); ++i) {
					ImageView imageView;
					if (i >= levelImages.size()) {
						imageView = new ImageView(getContext());
						imageView.setScaleType(ImageView.ScaleType.FIT_XY);
						LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(
								DensityUtils.dpToPx(getContext(), field.width),
								DensityUtils.dpToPx(getContext(), field.height));
						layoutParams.gravity = Gravity.CENTER_VERTICAL;
						layoutParams.setMargins(0, 0, DensityUtils.dpToPx(getContext(), 8.0F),
								0);
						layoutValue.addView(imageView,
								layoutParams);
						levelImages.add(imageView);
					} else {
						imageView = levelImages.get(i);
					}
					// The tag holds the URL last loaded into the view, so an unchanged URL is not
					// downloaded again; the MD5 of the URL is passed as the download key.
					if (!field.images.get(i).equals(imageView.getTag())) {
						imageView.setTag(field.images.get(i));
						ImageDownloader.getInstance().displayImage(field.images.get(i),
								HashUtils.md5(field.images.get(i)), imageView, true);
					}
				}
				// Removes views beyond the new image count, working from the end backwards so the
				// indices stay valid.
				for (int i = levelImages.size() - 1; i >= field.images.size(); --i) {
					ImageView imageView = levelImages.get(i);
					levelImages.remove(i);
					layoutValue.removeView(imageView);
				}
				imageForward.setVisibility(field.url.length() > 0 ? View.VISIBLE : View.INVISIBLE);
				break;
			case BUTTON:
				// The button style fills the row: 18 dp text, centred, 45 dp high and with no
				// margins, while the name and arrow are hidden.
				textValue.setOnTouchListener(consumeTouchListener);
				textValue.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 18);
				textValue.setText(HtmlColorUtil.colorText(field.color, field.text));
				if (field.bgColor.length() > 0) {
					try {
						// "#" is stripped, the rest is parsed as hex, and alpha is forced opaque.
						// For example, "#ff8800" becomes 0xffff8800. Text that is not hex throws
						// and falls back to transparent.
						textValue.setBackgroundColor(0xff000000 | (int) Long.parseLong(field.bgColor.replace("#", "").toLowerCase(), 16));
					} catch (Exception e) {
						textValue.setBackgroundColor(Color.TRANSPARENT);
					}
				} else {
					textValue.setBackgroundColor(Color.TRANSPARENT);
				}
				LinearLayout.LayoutParams lp = (LinearLayout.LayoutParams) textValue.getLayoutParams();
				lp.width = LinearLayout.LayoutParams.MATCH_PARENT;
				lp.height = DensityUtils.dpToPx(getContext(), 45.0F);
				lp.setMargins(0, 0, 0, 0);
				textValue.setGravity(Gravity.CENTER);
				textValue.setLayoutParams(lp);
				textField.setVisibility(View.GONE);
				imageForward.setVisibility(View.GONE);
				break;
			}
			break;
		}
		// Tagged fields show the flow layout in place of the value container. Old chips are
		// removed before new ones are added, even when the field is not tagged.
		setFlowLayoutVisible(field.tag);
		clearFlowViews();
		if (field.tag) {
			// The chips come from whatever text the switch left in textValue, split on commas, so
			// "red,blue" gives two chips. Text without commas gives one chip, and empty text gives
			// a single empty chip.
			String tags[] = textValue.getText().toString().split(",");
			for (String tag : tags) {
				TextView textView = new TextViewFixTouchConsume(getContext());
				textView.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 15);
				FlowLayout.LayoutParams layoutParams = new FlowLayout.LayoutParams(
						FlowLayout.LayoutParams.WRAP_CONTENT, FlowLayout.LayoutParams.WRAP_CONTENT);
				layoutParams.gravity = Gravity.CENTER;
				// One 5 dp value sets the chip padding and its top and right margins, and chip
				// width is capped at 180 dp.
				int padding = DensityUtils.dpToPx(getContext(), 5.0F);
				layoutParams.setMargins(0, padding, padding, 0);
				textView.setPadding(padding, padding, padding, padding);
				textView.setMaxWidth(DensityUtils.dpToPx(getContext(), 180.0F));
				textView.setGravity(Gravity.LEFT);
				textView.setText(tag);
				textView.setTextColor(getResources().getColor(R.color.round_border_button_color));
				textView.setBackgroundResource(R.drawable.round_border_button_dark);
				layoutFlow.addView(textView, layoutParams);
				tagViews.add(textView);
			}
		}
	}

	/**
	 * Removes only the chips this view created, then forgets them.
	 */
	private void clearFlowViews() {
		for (final TextView textView : tagViews) {
			layoutFlow.removeView(textView);
		}
		tagViews.clear();
	}

	/**
	 * The flow layout and the value container are never shown together.
	 */
	private void setFlowLayoutVisible(boolean visible) {
		layoutFlow.setVisibility(visible ? View.VISIBLE : View.GONE);
		layoutValue.setVisibility(!visible ? View.VISIBLE : View.GONE);
	}

	/**
	 * Appends a 16 dp square icon with a 1 dp right gap to the value container and records it in
	 * levelImages, so a later bind can remove it.
	 */
	private void addLevelIcon(int id) {
		ImageView imageView = new ImageView(getContext());
		imageView.setScaleType(ImageView.ScaleType.FIT_XY);
		imageView.setImageResource(id);
		LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(
				DensityUtils.dpToPx(getContext(), 16.0F),
				DensityUtils.dpToPx(getContext(), 16.0F));
		layoutParams.gravity = Gravity.CENTER_VERTICAL;
		layoutParams.setMargins(0, 0,
				DensityUtils.dpToPx(getContext(), 1.0F), 0);

		layoutValue.addView(imageView, layoutParams);
		levelImages.add(imageView);
	}

	public ProfileCard getCardInfo() {
		return cardInfo;
	}

	public void setCardInfo(ProfileCard cardInfo) {
		this.cardInfo = cardInfo;
	}

	public TextView getTextField() {
		return textField;
	}

	public TextView getTextValue() {
		return textValue;
	}

}
