/*
 * Renders one system chat message as a card: each payload item becomes a MessageItemView (optional
 * title, optional image placed by alignment, HTML text with tappable links), with dividers between
 * them, then a right-aligned status row holding buttons or a status label, and, for reply-type
 * messages, a list of posted replies with their send state. setMessage triggers a full render;
 * button taps and reply sends re-run render, and render(true) rebuilds only the status row when
 * one already exists. All taps flow through ButtonClickListener, whose default implementation
 * opens pages through WeexLauncher or reports button clicks through the message manager. The
 * message, statusLayout and the listeners are shared between render, addButton and the item views.
 */
package com.beltatra.view;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Typeface;
import android.text.Html;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.TextPaint;
import android.text.style.ClickableSpan;
import android.text.style.URLSpan;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONException;
import com.alibaba.fastjson.JSONObject;
import com.beltatra.activity.WeexLauncher;
import com.beltatra.app.IMClientApplication;
import com.beltatra.banbi.R;
import com.beltatra.data.MessageStore;
import com.beltatra.dialog.ReplyDialog;
import com.beltatra.model.Message2;
import com.beltatra.model.Message2.ButtonType;
import com.beltatra.model.Message2.ChatKind;
import com.beltatra.model.Message2.ClickAction;
import com.beltatra.model.Message2.ImageAlign;
import com.beltatra.model.Message2.ImageKind;
import com.beltatra.model.Message2.SystemButton;
import com.beltatra.model.Message2.SystemItem;
import com.beltatra.model.Message2.SystemPayload;
import com.beltatra.model.Message2.SystemTextItem;
import com.beltatra.session.ApiHelper;
import com.beltatra.session.MessageManager;
import com.beltatra.util.HtmlColorUtil;
import com.beltatra.utils.DateUtil;
import com.beltatra.utils.DensityUtils;
import com.beltatra.utils.HashUtils;
import com.beltatra.utils.ImageDownloader;
import com.beltatra.view.UBBTextView.ClickableSpanMovement;
import com.beltatra.view.UBBTextView.UBBTextView;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

@SuppressLint("InlinedApi")
public class ListChatSystemView extends LinearLayout {
	/**
	 * Callbacks for three kinds of taps: payload buttons report their type, key and either a url
	 * or a param through onAction, item rows report their click action and target through onEvent,
	 * and status labels with a link go to onUrl.
	 */
	public interface ButtonClickListener {
		void onAction(ButtonType type, String code, String param);

		void onEvent(ClickAction type, String value);

		void onUrl(String url);
	}

	IMClientApplication app;
	/**
	 * Item target that marks a message as a reply prompt; also sent as the key of the JSON reply
	 * event built in addButton.
	 */
	public static final String REPLY_MESSAGE_TYPE = "REPLY";
	private static final String DEFAULT_BUTTON_COLOR = "#000000";
	/**
	 * Holds alternating date and text rows of posted replies; render hides it unless the message
	 * has a reply item and at least one stored reply text.
	 */
	private LinearLayout repliesLayout;

	private LinearLayout messageLayout;
	/**
	 * Created lazily by render and added to messageLayout. Non-null means a row already exists, so
	 * render(true) can clear and refill it instead of rebuilding the items; a full render removes
	 * it from messageLayout and assigns a new one.
	 */
	private LinearLayout statusLayout;
	/**
	 * The constructor installs a default implementation; every click path reads this field at
	 * click time and does nothing when it is null.
	 */
	private ButtonClickListener buttonListener;
	private Message2 message;
	/**
	 * Item views of the latest full render; cleared at the start of each full render.
	 */
	private List<MessageItemView> itemViews = new ArrayList<MessageItemView>();
	private List<Button> buttons = new ArrayList<Button>();
	/**
	 * Kept so item views created by later renders receive the same long-click listener.
	 */
	private OnLongClickListener longClickListener;

	/**
	 * Inflates list_chat_system into this view and looks up the two containers that render fills;
	 * render uses both without checking them.
	 */
	public ListChatSystemView(Context context, AttributeSet attrs) {
		super(context, attrs);

		LayoutInflater inflater = (LayoutInflater) getContext().getSystemService(
				Context.LAYOUT_INFLATER_SERVICE);
		inflater.inflate(R.layout.list_chat_system, this, true);

		repliesLayout = (LinearLayout) findViewById(R.id.layout_replies);
		messageLayout = (LinearLayout) findViewById(R.id.layout_message);

		app = (IMClientApplication) context.getApplicationContext();

		buttonListener = new ButtonClickListener() {
			@Override
			public void onUrl(String url) {
				// The message id is appended with the right separator: "page" becomes
				// "page?messageID=42" and "page?a=1" becomes "page?a=1&messageID=42" for message
				// id 42.
				String url2 = url.contains("?") ? url + "&messageID=" : url + "?messageID=";

				url2 += message.messageId;

				// For app messages the receiver id selects the app from the app manager; every
				// other kind passes null.
				WeexLauncher.open(
						context,
						message.kind == ChatKind.APP_MESSAGE ? IMClientApplication.getAppManager().getApp(
								message.receiverId) : null, url2, null, null, false);
			}

			@Override
			public void onAction(ButtonType type, String code, String param) {
				// A URL button opens its page here and, because URL is not OPEN_APP, also
				// continues into the else branch below, which reports the click and re-renders the
				// status row.
				if (type == ButtonType.URL)
					onUrl(param);

				if (type == ButtonType.OPEN_APP) {
					// OPEN_APP passes no URL; the param goes in the fourth argument behind a
					// newline-delimited APP_PARAM prefix.
					WeexLauncher.open(
							context,
							message.kind == ChatKind.APP_MESSAGE ? IMClientApplication.getAppManager().getApp(
									message.receiverId) : null, null, "\nAPP_PARAM\n" + param, null,
							false);
				} else {

					// The button key is sent as the event code; the result callback ignores
					// success and error code and just returns true.
					IMClientApplication.getMessageManager().sendAppEvent(message, -1, code,
							MessageManager.AppEventType.BUTTON_CLICK, new ApiHelper.ResultCallback() {

								@Override
								public boolean onResult(boolean success, int errorCode,
										JSONObject json) {
									return true;
								}
							});

					// REPLY rebuilds the whole card, while other types rebuild only the status row
					// through render(true).
					if (type == ButtonType.REPLY) {
						render(false);
					} else {
						render(true);
					}
				}
			}

			@Override
			public void onEvent(ClickAction type, String value) {
				// NONE ignores the tap, URL goes through onUrl so the message id is appended, and
				// EVENT hands the raw value to WeexLauncher as its fourth argument.
				switch (type) {
				case NONE:
					break;
				case URL:
					onUrl(value);
					break;
				case EVENT:
					WeexLauncher.open(
							context,
							message.kind == ChatKind.APP_MESSAGE ? IMClientApplication.getAppManager().getApp(
									message.receiverId) : null, null, value, null, false);
					break;
				}
			}
		};
	}

	/**
	 * Besides the normal registration, the listener is remembered for item views and forwarded to
	 * messageLayout together with this view's current tag, so the tag must be set before this
	 * call. The null check covers calls made before the constructor assigns messageLayout.
	 */
	@Override
	public void setOnLongClickListener(OnLongClickListener l) {
		super.setOnLongClickListener(l);
		longClickListener = l;

		if (messageLayout != null) {
			messageLayout.setTag(getTag());
			messageLayout.setOnLongClickListener(l);
		}
	}

	public ListChatSystemView(Context context) {
		this(context, null);
	}

	public Message2 getMessage() {
		return message;
	}

	/**
	 * Compares by identity: passing the same object again does not re-render, even if its contents
	 * changed.
	 */
	public void setMessage(Message2 message) {
		if (this.message != message) {
			this.message = message;
			render(false);
		}
	}

	public ButtonClickListener getOnButtonClick() {
		return buttonListener;
	}

	/**
	 * Replaces the default listener; clicks already wired up pick up the new one because they read
	 * the field when tapped.
	 */
	public void setOnButtonClick(ButtonClickListener listener) {
		buttonListener = listener;
	}

	/**
	 * With buttonOnly true and a status row present, the item loop is skipped and hasReply stays
	 * false, so only payload buttons or status labels are rebuilt and the replies list is left as
	 * it was.
	 */
	private void render(boolean buttonOnly) {
		SystemPayload systemPayload = message.getSystemPayload();

		// show message
		boolean hasReply = false;

		// A buttonOnly call still does a full rebuild when no status row exists yet.
		if (!buttonOnly || statusLayout == null) {
			itemViews.clear();
			buttons.clear();
			messageLayout.removeAllViews();
			repliesLayout.removeAllViews();
			repliesLayout.setVisibility(View.GONE);

			for (int i = 0; i < systemPayload.messages.size(); i++) {
				final SystemItem item = systemPayload.messages.get(i);
				// target must be non-null. Once a reply item is seen, hasReply stays true, so that
				// item and every later one get no click or long-click listener: for items [A,
				// REPLY, B] only A is tappable.
				if (item.target.equals(REPLY_MESSAGE_TYPE)) {
					hasReply = true;
				}

				// Dividers go between items only, never before the first.
				if (i > 0)
					addDivider();

				MessageItemView itemView = new MessageItemView(getContext(), item, i);
				LinearLayout.LayoutParams iParam = new LinearLayout.LayoutParams(
						LinearLayout.LayoutParams.MATCH_PARENT,
						LinearLayout.LayoutParams.WRAP_CONTENT);

				int margin = DensityUtils.dpToPx(getContext(), 10);
				itemView.setPadding(margin, margin, margin, margin);
				messageLayout.addView(itemView, iParam);
				itemViews.add(itemView);

				// The tag is copied so the shared long-click listener can tell which message the
				// row belongs to.
				itemView.setTag(getTag());
				if (!hasReply) {
					itemView.setOnLongClickListener(longClickListener);
					itemView.setOnClickListener(new OnClickListener() {
						@Override
						public void onClick(View v) {
							if (buttonListener != null) {
								buttonListener.onEvent(item.type, item.target);
							}
						}
					});
				}
			}
		}

		// Without buttons and without a reply item, nothing is added below the items and the
		// replies list stays hidden.
		if (systemPayload.buttons.size() > 0 || hasReply) {
			// Reuses the existing row on a buttonOnly render; otherwise adds a divider and a new
			// 42dp right-aligned row.
			if (buttonOnly && statusLayout != null) {
				statusLayout.removeAllViews();
			} else {
				addDivider();

				statusLayout = new LinearLayout(getContext());
				statusLayout.setGravity(Gravity.RIGHT);
				LinearLayout.LayoutParams iParam = new LinearLayout.LayoutParams(
						LinearLayout.LayoutParams.MATCH_PARENT,
						DensityUtils.dpToPx(getContext(), 42));

				messageLayout.addView(statusLayout, iParam);
			}

			int margin = DensityUtils.dpToPx(getContext(), 8);
			int margin2 = DensityUtils.dpToPx(getContext(), 10);

			// Non-empty extra JSON takes precedence: when it parses, a Status key yields a colored
			// label (black when Color is absent) and the method returns right after, with or
			// without Status, so no buttons and no replies are drawn. A parse failure is printed
			// and falls through to the buttons.
			if (message.extraJson != null && message.extraJson.length() > 0) {
				try {
					final JSONObject extra = JSON.parseObject(message.extraJson);
					if (extra.containsKey("Status")) {
						TextView statusView = new TextView(getContext());
						statusView.setBackgroundColor(Color.TRANSPARENT);
						IMClientApplication app = (IMClientApplication) getContext()
								.getApplicationContext();
						statusView.setTextSize(TypedValue.COMPLEX_UNIT_DIP, IMClientApplication
								.getAppSettings().textSize.size());

						statusView.setText(HtmlColorUtil
								.colorText(
										extra.containsKey("Color") ? extra.getString("Color")
												: DEFAULT_BUTTON_COLOR, extra.getString("Status")));
						statusView.setPadding(margin2, margin, margin2, margin);
						statusView.setGravity(Gravity.CENTER);

						LinearLayout.LayoutParams iParam = new LinearLayout.LayoutParams(
								LinearLayout.LayoutParams.WRAP_CONTENT,
								LinearLayout.LayoutParams.MATCH_PARENT);
						statusLayout.addView(statusView, iParam);
						statusView.setOnClickListener(new OnClickListener() {

							@Override
							public void onClick(View v) {
								// A tap does nothing unless the extra JSON has a Url and a
								// listener is set.
								if (extra.containsKey("Url") && buttonListener != null)
									try {
										buttonListener.onUrl(extra.getString("Url"));
									} catch (JSONException e) {
										e.printStackTrace();
									}
							}
						});

					}
					return;
				} catch (JSONException e) {
					e.printStackTrace();
				}
			} else if (!hasReply && IMClientApplication.getMessageManager().sendingMessages.containsKey(message.clientId)) {

				TextView statusView = new TextView(getContext());
				statusView.setBackgroundColor(Color.TRANSPARENT);
				IMClientApplication app = (IMClientApplication) getContext()
						.getApplicationContext();
				statusView.setTextSize(TypedValue.COMPLEX_UNIT_DIP, IMClientApplication
						.getAppSettings().textSize.size());

				statusView
						.setText(HtmlColorUtil.colorText("#999999",
								getContext().getString(R.string.sending_system_message_event)));
				statusView.setPadding(margin2, margin, margin2, margin);
				statusView.setGravity(Gravity.CENTER);

				LinearLayout.LayoutParams iParam = new LinearLayout.LayoutParams(
						LinearLayout.LayoutParams.WRAP_CONTENT,
						LinearLayout.LayoutParams.MATCH_PARENT);
				statusLayout.addView(statusView, iParam);
				return;
			}

			// A reply message gets one synthetic blue REPLY button with the localized label, in
			// place of all payload buttons.
			if (hasReply) {
				SystemButton button = message.new SystemButton();
				button.type = ButtonType.REPLY;
				button.name = getContext().getString(R.string.string_click_to_reply);
				button.color = "#0000FF";
				button.key = "";
				button.url = "";

				addButton(margin, margin2, button);
			} else
				for (int i = 0; i < systemPayload.buttons.size(); i++) {
					addButton(margin, margin2, systemPayload.buttons.get(i));
				}

			// Shown only when the message has stored reply texts; the list is rebuilt from scratch
			// on each full render.
			if (hasReply) {
				repliesLayout.removeAllViews();
				repliesLayout.setVisibility(message.getSystemTexts().size() > 0 ? View.VISIBLE
						: View.GONE);

				for (SystemTextItem iter : message.getSystemTexts()) {

					// The date row is grey and four dip smaller than the reply text: if
					// textSize.value() were 3, dates would be 14dip and texts 18dip.
					TextView dateView = new TextView(getContext());
					dateView.setTextColor(0xFF999999);
					dateView.setTextSize(TypedValue.COMPLEX_UNIT_DIP,
							IMClientApplication.getAppSettings().textSize.value() + 11);
					dateView.setGravity(Gravity.LEFT);
					String dateString = DateUtil.formatTime(iter.date);

					dateView.setText(dateString);

					// A failed send appends a red failure marker and an unconfirmed one a grey
					// pending marker; a confirmed reply shows the date alone.
					if (iter.fail) {
						dateView.setText(HtmlColorUtil.twoColorText("#999999", dateView.getText()
								.toString(), "#d20000", "(发送失败)"));
					} else if (!iter.sendSuccess) {
						dateView.setText(HtmlColorUtil.twoColorText("#999999", dateView.getText()
								.toString(), "#999999", "(发送中)"));
					}

					LinearLayout.LayoutParams dateParam = new LinearLayout.LayoutParams(
							LinearLayout.LayoutParams.MATCH_PARENT,
							LinearLayout.LayoutParams.WRAP_CONTENT);
					int margin1 = DensityUtils.dpToPx(getContext(), 5);
					dateParam.setMargins(0, 0, 0, 0);
					repliesLayout.addView(dateView, dateParam);

					TextView textView = new TextView(getContext());
					textView.setTextColor(0xFF353535);
					textView.setText(iter.text);
					textView.setTextSize(TypedValue.COMPLEX_UNIT_DIP,
							IMClientApplication.getAppSettings().textSize.value() + 15);
					textView.setGravity(Gravity.LEFT);
					LinearLayout.LayoutParams textParam = new LinearLayout.LayoutParams(
							LinearLayout.LayoutParams.MATCH_PARENT,
							LinearLayout.LayoutParams.WRAP_CONTENT);

					// The 8dp bottom margin separates one reply from the next date row.
					textParam.setMargins(0, 0, 0, DensityUtils.dpToPx(getContext(), 8));

					repliesLayout.addView(textView, textParam);
				}
			}
		}
	}

	/**
	 * Adds one tappable label to statusLayout, which must already exist. The name is colored with
	 * the button's color, or black when that string is empty; the color must be non-null.
	 */
	private void addButton(int marginV, int marginH, final SystemButton button) {
		TextView statusView = new TextView(getContext());
		statusView.setBackgroundColor(Color.TRANSPARENT);
		IMClientApplication app = (IMClientApplication) getContext().getApplicationContext();
		statusView.setTextSize(TypedValue.COMPLEX_UNIT_DIP, IMClientApplication.getAppSettings().textSize
				.size());

		statusView.setText(HtmlColorUtil.colorText(
				!button.color.isEmpty() ? button.color : DEFAULT_BUTTON_COLOR, button.name));
		statusView.setPadding(marginH, marginV, marginH, marginV);

		LinearLayout.LayoutParams iParam = new LinearLayout.LayoutParams(
				LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.MATCH_PARENT);

		statusView.setGravity(Gravity.CENTER);
		statusLayout.addView(statusView, iParam);
		statusView.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				if (buttonListener != null) {
					// Nothing happens when buttonListener is null, reply buttons included. REPLY
					// opens the dialog handled here, OPEN_APP forwards the param, and every other
					// type forwards the url.
					if (button.type == ButtonType.REPLY) {
						final ReplyDialog replyDialog = new ReplyDialog(getContext());
						replyDialog.onSendListener = new OnClickListener() {
							@Override
							public void onClick(View v) {
								// The text is trimmed; an empty or blank reply is ignored and the
								// dialog stays open.
								String replyText = "";
								if (replyDialog.editText.getText() != null)
									replyText = replyDialog.editText.getText().toString().trim();
								if (replyText.length() == 0)
									return;

								// The reply is sent as a JSON object with key, value and the
								// payload's msg_id, prefixed with "$" to form the event code.
								final JSONObject json = new JSONObject();
								json.put("key", REPLY_MESSAGE_TYPE);
								json.put("value", replyText);
								json.put("msg_id", ListChatSystemView.this.message.getSystemPayload().msgId);

								// Stores the result of getSystemTexts() in the field when it is
								// null, so the add below goes into the list the message holds and
								// is written by getSystemTextsJson.
								if (ListChatSystemView.this.message.systemTexts == null) {
									ListChatSystemView.this.message.systemTexts = ListChatSystemView.this.message
											.getSystemTexts();
								}
								// Order matters: the new reply is added and saved locally first,
								// then sent; the render(false) right after the send call shows it
								// as pending, and the result callback marks it, saves again and
								// re-renders.
								final SystemTextItem item = ListChatSystemView.this.message.new SystemTextItem();
								item.date = new Date();
								item.text = replyText;
								ListChatSystemView.this.message.systemTexts
										.add(item);

								MessageStore.getInstance().saveSystemTexts(ListChatSystemView.this.message.kind,
										ListChatSystemView.this.message.messageId,
										ListChatSystemView.this.message.getSystemTextsJson(),
										new MessageStore.MessageCacheCallback() {
											@Override
											public void onComplete(boolean success) {
												IMClientApplication.getMessageManager().sendAppEvent(ListChatSystemView.this.message, -1,
														"$" + json.toJSONString(),
														MessageManager.AppEventType.BUTTON_CLICK,
														new ApiHelper.ResultCallback() {
															@Override
															public boolean onResult(boolean success, int errorCode,
																	JSONObject json) {
																// After the server answers, exactly one of
																// sendSuccess and fail is true, so the reply shows
																// either no marker or the failure marker.
																item.sendSuccess = success;
																item.fail = !success;
																MessageStore.getInstance().saveSystemTexts(ListChatSystemView.this.message.kind,
																		ListChatSystemView.this.message.messageId,
																		ListChatSystemView.this.message.getSystemTextsJson(),
																		null);
																render(false);
																return true;
															}
														});
												render(false);
											}
										});
							}
						};
						// The dialog ignores outside taps and is anchored to the bottom of the
						// window.
						replyDialog.setCanceledOnTouchOutside(false);
						Window dialogWindow = replyDialog.getWindow();
						dialogWindow.setGravity(Gravity.BOTTOM);
						replyDialog.show();
					} else if (button.type == ButtonType.OPEN_APP) {
						buttonListener.onAction(button.type, button.key, button.param);
					} else {
						buttonListener.onAction(button.type, button.key, button.url);
					}
				}
			}
		});
	}

	/**
	 * One payload item: an optional bold serif title followed by a body whose container and child
	 * order depend on whether there is an image and how it is aligned.
	 */
	private final class MessageItemView extends LinearLayout {
		private SystemItem item;
		@SuppressWarnings("unused")
		private int index;
		private ViewGroup bodyLayout;
		private UBBTextView contentView;
		private ListChatSystemImageView imageBlock;
		private TextView titleView;
		private float imageAspect = 0;

		public MessageItemView(Context context, SystemItem value, int index) {
			super(context);

			this.item = value;
			this.index = index;

			this.setOrientation(VERTICAL);

			int margin = DensityUtils.dpToPx(getContext(), 8);

			// The title row is added only for non-empty titles; title must be non-null.
			if (this.item.title.length() > 0) {
				titleView = new TextView(getContext());
				titleView.setTextColor(getResources().getColor(R.color.list_item_text));
				IMClientApplication app = (IMClientApplication) getContext()
						.getApplicationContext();
				titleView.setTextSize(TypedValue.COMPLEX_UNIT_DIP,
						IMClientApplication.getAppSettings().textSize.size());
				titleView.setTypeface(Typeface.create(Typeface.SERIF, Typeface.BOLD));

				LinearLayout.LayoutParams textParam = new LinearLayout.LayoutParams(
						LinearLayout.LayoutParams.MATCH_PARENT,
						LinearLayout.LayoutParams.WRAP_CONTENT);
				textParam.gravity = Gravity.CENTER;
				textParam.setMargins(0, 0, 0, margin);

				titleView.setGravity(Gravity.LEFT);
				addView(titleView, textParam);
				titleView.setText(this.item.title);
			}

			// TOP stacks the image (300dp cap) above the text, LEFT puts a 170dp-capped image
			// beside the text, and BOTTOM puts the text above the image. RIGHT uses a
			// RelativeLayout where the text is placed left of the image by id, so addImage must
			// run before addText.
			if (this.item.hasImage) {
				switch (this.item.align) {
				case TOP:
					bodyLayout = new LinearLayout(getContext());
					addView(bodyLayout, new LinearLayout.LayoutParams(
							LinearLayout.LayoutParams.MATCH_PARENT,
							LinearLayout.LayoutParams.WRAP_CONTENT));
					((LinearLayout) bodyLayout).setOrientation(LinearLayout.VERTICAL);

					addImage(300, 0, 0, 0, margin);
					addText();
					break;
				case LEFT:
					bodyLayout = new LinearLayout(getContext());
					addView(bodyLayout, new LinearLayout.LayoutParams(
							LinearLayout.LayoutParams.MATCH_PARENT,
							LinearLayout.LayoutParams.WRAP_CONTENT));
					((LinearLayout) bodyLayout).setOrientation(LinearLayout.HORIZONTAL);

					addImage(170, 0, margin / 2, margin, 0);
					addText();
					break;
				case BOTTOM:
					bodyLayout = new LinearLayout(getContext());
					addView(bodyLayout, new LinearLayout.LayoutParams(
							LinearLayout.LayoutParams.MATCH_PARENT,
							LinearLayout.LayoutParams.WRAP_CONTENT));
					((LinearLayout) bodyLayout).setOrientation(LinearLayout.VERTICAL);
					addText();
					addImage(300, 0, margin, 0, 0);
					break;
				case RIGHT:
					bodyLayout = new RelativeLayout(getContext());
					addView(bodyLayout, new LinearLayout.LayoutParams(
							LinearLayout.LayoutParams.MATCH_PARENT,
							LinearLayout.LayoutParams.WRAP_CONTENT));
					addImage(170, margin, margin / 2, 0, 0);
					addText();
					break;
				}

			} else {
				// Without an image the body is a default horizontal LinearLayout holding only the
				// text.
				bodyLayout = new LinearLayout(getContext());
				addView(bodyLayout, new LinearLayout.LayoutParams(
						LinearLayout.LayoutParams.MATCH_PARENT,
						LinearLayout.LayoutParams.WRAP_CONTENT));
				addText();
			}
		}

		private void rebuild() {
			int margin = DensityUtils.dpToPx(getContext(), 8);

			if (this.item.title.length() > 0) {
				titleView = new TextView(getContext());
				titleView.setTextColor(getResources().getColor(R.color.list_item_text));
				IMClientApplication app = (IMClientApplication) getContext()
						.getApplicationContext();
				titleView.setTextSize(TypedValue.COMPLEX_UNIT_DIP,
						IMClientApplication.getAppSettings().textSize.size());
				titleView.setTypeface(Typeface.create(Typeface.SERIF, Typeface.BOLD));

				LinearLayout.LayoutParams textParam = new LinearLayout.LayoutParams(
						LinearLayout.LayoutParams.MATCH_PARENT,
						LinearLayout.LayoutParams.WRAP_CONTENT);
				textParam.gravity = Gravity.CENTER;
				textParam.setMargins(0, 0, 0, margin);

				titleView.setGravity(Gravity.LEFT);
				addView(titleView, textParam);
				titleView.setText(this.item.title);
			}

			if (this.item.hasImage) {
				switch (this.item.align) {
				case TOP:
					bodyLayout = new LinearLayout(getContext());
					addView(bodyLayout, new LinearLayout.LayoutParams(
							LinearLayout.LayoutParams.MATCH_PARENT,
							LinearLayout.LayoutParams.WRAP_CONTENT));
					((LinearLayout) bodyLayout).setOrientation(LinearLayout.VERTICAL);

					addImage(300, 0, 0, 0, margin);
					addText();
					break;
				case LEFT:
					bodyLayout = new LinearLayout(getContext());
					addView(bodyLayout, new LinearLayout.LayoutParams(
							LinearLayout.LayoutParams.MATCH_PARENT,
							LinearLayout.LayoutParams.WRAP_CONTENT));
					((LinearLayout) bodyLayout).setOrientation(LinearLayout.HORIZONTAL);

					addImage(170, 0, margin / 2, margin, 0);
					addText();
					break;
				case BOTTOM:
					bodyLayout = new LinearLayout(getContext());
					addView(bodyLayout, new LinearLayout.LayoutParams(
							LinearLayout.LayoutParams.MATCH_PARENT,
							LinearLayout.LayoutParams.WRAP_CONTENT));
					((LinearLayout) bodyLayout).setOrientation(LinearLayout.VERTICAL);
					addText();
					addImage(300, 0, margin, 0, 0);
					break;
				case RIGHT:
					bodyLayout = new RelativeLayout(getContext());
					addView(bodyLayout, new LinearLayout.LayoutParams(
							LinearLayout.LayoutParams.MATCH_PARENT,
							LinearLayout.LayoutParams.WRAP_CONTENT));
					addImage(170, margin, margin / 2, 0, 0);
					addText();
					break;
				}

			} else {
				bodyLayout = new LinearLayout(getContext());
				addView(bodyLayout, new LinearLayout.LayoutParams(
						LinearLayout.LayoutParams.MATCH_PARENT,
						LinearLayout.LayoutParams.WRAP_CONTENT));
				addText();
			}
		}

		private static String toFullWidth(String src) {
			char[] c = src.toCharArray();
			for (int i = 0; i < c.length; i++) {
				if (c[i] == '[' || c[i] == ']') {
					continue;
				} else if (c[i] == 32) {
					c[i] = (char) 12288;
				} else if (c[i] < 127) {
					c[i] = (char) (c[i] + 65248);
				}
			}
			return new String(c);
		}

		private static Spanned toSpanned(String value) {
			return Html.fromHtml(value);
		}

		/**
		 * Replaces each parsed URLSpan so a link opens through WeexLauncher with the message's app
		 * instead of the span's default handling.
		 */
		private final class UrlClickableSpan extends ClickableSpan {
			private String url;

			UrlClickableSpan(String url) {
				this.url = url;
			}

			@Override
			public void updateDrawState(TextPaint ds) {
				// text颜色
				ds.setColor(ds.linkColor);
				// 设置超链接没有下划线
				ds.setUnderlineText(false);
			}

			@Override
			public void onClick(View widget) {

				WeexLauncher.open(
						getContext(),
						message.kind == ChatKind.APP_MESSAGE ? IMClientApplication.getAppManager().getApp(
								message.receiverId) : null, url, null, null, false);
			}
		}

		/**
		 * Size starts as MATCH_PARENT by WRAP_CONTENT. With both declared dimensions positive,
		 * width is the screen width minus 50dp and height keeps the ratio: 600x300 on a 1080px
		 * screen at density 3 gives 930 by 465. Any declared width under 300 then overrides with
		 * the declared size in dp, so 200x100 becomes 200dp by 100dp, and a non-positive result
		 * falls back to WRAP_CONTENT.
		 */
		@SuppressWarnings("deprecation")
		private void addImage(float maxWidth, int marginL, int marginT, int marginR, int marginB) {
			imageBlock = new ListChatSystemImageView(getContext());
			imageBlock.getImageView().setScaleType(ImageView.ScaleType.FIT_XY);
			WindowManager wm = (WindowManager) getContext()
					.getSystemService(Context.WINDOW_SERVICE);

			int width = LayoutParams.MATCH_PARENT;
			int height = LayoutParams.WRAP_CONTENT;
			if (item.width > 0 && item.height > 0) {
				width = wm.getDefaultDisplay().getWidth() - DensityUtils.dpToPx(getContext(), 50);
				height = (int) (width * ((float) item.height / (float) item.width));
			}

			if (item.width < 300) {
				width = DensityUtils.dpToPx(getContext(), item.width);
				height = DensityUtils.dpToPx(getContext(), item.height);
				width = width > 0 ? width : LayoutParams.WRAP_CONTENT;
				height = height > 0 ? height : LayoutParams.WRAP_CONTENT;
			}

			imageBlock.getImageView().getLayoutParams().width = width;
			imageBlock.getImageView().getLayoutParams().height = height;

			// The right-aligned image is pinned to the parent's right edge, always capped to 300dp
			// high and maxWidth wide, and gets the id the text view anchors to.
			if (bodyLayout instanceof RelativeLayout) {

				RelativeLayout.LayoutParams imageParam = new RelativeLayout.LayoutParams(width,
						height);
				imageParam.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
				imageBlock.getImageView().setMaxHeight(
						DensityUtils.dpToPx(getContext(), 300));
				imageBlock.getImageView().setMaxWidth(DensityUtils.dpToPx(getContext(), maxWidth));
				imageBlock.setId(R.id.system_message_right_image_view);
				imageParam.setMargins(marginL, marginT, marginR, marginB);
				bodyLayout.addView(imageBlock, imageParam);

			} else {
				LinearLayout.LayoutParams imageParam = new LinearLayout.LayoutParams(width, height);
				imageParam.gravity = Gravity.CENTER_HORIZONTAL | Gravity.TOP;
				// In a LinearLayout the caps apply only to sized images; a full-width image keeps
				// its width and later gets its height from adjustImageHeight.
				if (width != LayoutParams.MATCH_PARENT) {
					imageBlock.getImageView().setMaxHeight(
							DensityUtils.dpToPx(getContext(), 300));
					imageBlock.getImageView().setMaxWidth(DensityUtils.dpToPx(getContext(), maxWidth));
				}
				imageParam.setMargins(marginL, marginT, marginR, marginB);
				bodyLayout.addView(imageBlock, imageParam);
			}

			// A plain image is downloaded only when its URL differs from the one already shown,
			// with the MD5 of the URL plus the client id as cache key; the loaded bitmap's
			// height-to-width ratio drives adjustImageHeight. A user image shows that user's
			// avatar in a circle.
			if (item.imageType == ImageKind.IMAGE) {
				imageBlock.getImageView().setShowCircle(false);
				if (!imageBlock.getImageView().getCurrentUrl().equals(item.src)) {
					imageBlock.getImageView().setCurrentUrl(item.src);
					ImageDownloader.getInstance().displayImage(item.src,
							HashUtils.md5(item.src + message.clientId), null, false,
							new ImageDownloader.BitmapCallback() {
								@Override
								public void onResult(boolean byUrl, Bitmap bitmap) {
									if (bitmap != null) {
										imageBlock.getImageView().setImageBitmap(bitmap);
										imageAspect = (float) bitmap.getHeight()
												/ (float) bitmap.getWidth();
										adjustImageHeight();
									}
								}

								@Override
								public Bitmap fetchBitmap(String url) {
									return null;
								}
							});
				}
			} else if (item.imageType == ImageKind.USER) {
				IMClientApplication app = (IMClientApplication) getContext()
						.getApplicationContext();
				imageBlock.getImageView().setShowCircle(true);
				imageBlock
						.getImageView()
						.setUserImage(
								app.getOnlineUserManager().loadUser(Long.valueOf(item.userId), true, true));
			}

			// The image title appears only for top-aligned images with a non-empty title;
			// otherwise it is INVISIBLE and still keeps its space.
			if (item.align == ImageAlign.TOP && item.imageTitle.length() > 0) {
				imageBlock.getTextView().setTextSize(
						TypedValue.COMPLEX_UNIT_DIP,
						IMClientApplication.getAppSettings().textSize.value() + 16);
				imageBlock.getTextView().setVisibility(View.VISIBLE);

				imageBlock.getTextView().setText(item.imageTitle);
			} else {
				imageBlock.getTextView().setVisibility(INVISIBLE);
			}
		}

		/**
		 * Empty text adds nothing. In a RelativeLayout the text sits left of the image and aligned
		 * to its top; otherwise it spans the body width.
		 */
		private void addText() {
			if (this.item.text.length() > 0) {
				contentView = new UBBTextView(getContext());
				contentView.setLinkTextColor(getResources().getColor(R.color.blue_text_color));
				contentView.setTextColor(getResources().getColor(R.color.list_item_text));
				IMClientApplication app = (IMClientApplication) getContext()
						.getApplicationContext();
				contentView.setTextSize(TypedValue.COMPLEX_UNIT_DIP,
						IMClientApplication.getAppSettings().textSize.size());

				contentView.setGravity(Gravity.LEFT);
				if (bodyLayout instanceof RelativeLayout) {
					RelativeLayout.LayoutParams textParam = new RelativeLayout.LayoutParams(
							LinearLayout.LayoutParams.MATCH_PARENT,
							LinearLayout.LayoutParams.WRAP_CONTENT);
					textParam.addRule(RelativeLayout.LEFT_OF, R.id.system_message_right_image_view);
					textParam.addRule(RelativeLayout.ALIGN_TOP, R.id.system_message_right_image_view);
					bodyLayout.addView(contentView, textParam);
				} else {
					LinearLayout.LayoutParams textParam = new LinearLayout.LayoutParams(
							LinearLayout.LayoutParams.MATCH_PARENT,
							LinearLayout.LayoutParams.WRAP_CONTENT);

					textParam.gravity = Gravity.TOP;
					bodyLayout.addView(contentView, textParam);
				}

				// The text is converted to HTML markup and parsed; the cast relies on
				// Html.fromHtml returning a SpannableStringBuilder. Each link keeps its range but
				// gets a UrlClickableSpan, and the movement method is set only when at least one
				// link was found.
				String sourceText = HtmlColorUtil.toHtmlMarkup(item.text);
				if (contentView != null) {
					Spanned spanned = toSpanned(sourceText);

					SpannableStringBuilder style = (SpannableStringBuilder) spanned;
					// 处理超链接
					URLSpan[] urlsString = style.getSpans(0, style.length(), URLSpan.class);
					for (URLSpan url : urlsString) {
						UrlClickableSpan myURLSpan = new UrlClickableSpan(url.getURL());
						style.setSpan(myURLSpan, style.getSpanStart(url), style.getSpanEnd(url),
								Spanned.SPAN_EXCLUSIVE_INCLUSIVE);
						// 将原有文字的超链接去除掉
						style.removeSpan(url);
					}
					if (urlsString.length > 0)
						contentView.setMovementMethod(ClickableSpanMovement.getInstance());

					contentView.setText(style);
				}
			}
		}

		/**
		 * Re-applies the aspect-based height on every layout pass, since the block's final width
		 * is known only after layout.
		 */
		@Override
		protected void onLayout(boolean changed, int l, int t, int r, int b) {
			super.onLayout(changed, l, t, r, b);
			adjustImageHeight();
		}

		/**
		 * Acts only on full-width blocks once a bitmap has set imageAspect: a 900px-wide block
		 * with a 400x200 bitmap gets height 900 * 0.5 = 450. The height is written only when it
		 * differs.
		 */
		private void adjustImageHeight() {
			if (imageAspect != 0 && imageBlock != null
					&& imageBlock.getLayoutParams().width == LayoutParams.MATCH_PARENT) {

				int h = (int) ((float) imageBlock.getWidth() * imageAspect);
				if (imageBlock.getLayoutParams().height != h) {
					imageBlock.getLayoutParams().height = h;
				}
			}
		}
	}

	private static void doNothing() {
	}

	/**
	 * Appends a full-width line of split_height in the border color to messageLayout, between
	 * items and above the status row.
	 */
	private void addDivider() {
		View v = new View(getContext());
		int color = getResources().getColor(R.color.chat_system_message_border_color_normal);
		v.setBackgroundColor(color);
		LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(
				ViewGroup.LayoutParams.MATCH_PARENT, (int) getResources().getDimension(
						R.dimen.split_height));
		layoutParams.gravity = Gravity.CENTER;

		messageLayout.addView(v, layoutParams);
	}
}
