package com.beltatra.session;

import android.content.ContentValues;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.SystemClock;

import com.beltatra.app.IMClientApplication;
import com.beltatra.data.MessageStore;
import com.beltatra.data.RecentMessageDatabase;
import com.beltatra.model.AppConfig;
import com.beltatra.model.AppInfo;
import com.beltatra.model.Contact;
import com.beltatra.model.Conversation;
import com.beltatra.model.ConversationFlags;
import com.beltatra.model.Message2;
import com.beltatra.model.Team;
import com.beltatra.utils.DebugLog;
import com.beltatra.utils.HashUtils;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.ConcurrentModificationException;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;

import net.sqlcipher.Cursor;
import net.sqlcipher.database.SQLiteDatabase;

// 最近消息存储
public final class RecentMessageStore implements StateStore {
	/**
	 * Notified from endUpdate when the outermost update bracket closes and something marked the
	 * store dirty.
	 */
	public interface ChangeListener {
		void onChanged();
	}

	/**
	 * Receives the system message chosen by fetchSystemMessage; it is also called once with null.
	 */
	public interface MessageConsumer {
		void accept(Message2 message);
	}

	// 应用程序上下文
	public Context context;
	// 改变监听器
	public ChangeListener listener;
	// 最近消息列表
	public ArrayList<Conversation> messages = new ArrayList<>();
	// 是否有变化
	public boolean dirty = false;
	/**
	 * Nesting depth of beginUpdate/endUpdate pairs; the listener only fires when it drops back to
	 * zero.
	 */
	private AtomicInteger updateDepth = new AtomicInteger();
	/**
	 * Pinning and do-not-alert flags per conversation, keyed by userKey, appKey or teamKey, and
	 * saved to a file apart from the message list.
	 */
	private HashMap<String, ConversationFlags> alertSettings = new HashMap<>();

	// 设置上下文
	private void setContext(Context context) {
		this.context = context;
	}

	// 获取监听器
	private ChangeListener getListener() {
		return listener;
	}

	// 设置监听器
	private void setListener(ChangeListener listener) {
		this.listener = listener;
	}

	// 获取最近消息列表
	private ArrayList<Conversation> getMessages() {
		return messages;
	}

	// 是否有变化
	private boolean isDirty() {
		return dirty;
	}

	/**
	 * Single eagerly created instance; the constructor is private.
	 */
	private static RecentMessageStore instance = new RecentMessageStore();

	public static RecentMessageStore getInstance() {
		return instance;
	}

	private RecentMessageStore() {
	}

	/**
	 * Recreated by getDbHelper whenever the login server or the user changes.
	 */
	private RecentMessageDatabase dbHelper;
	/**
	 * Mirrors the preference flag that tells load whether the list lives in the database or in the
	 * serialized file.
	 */
	private boolean savedToDb = false;

	private static final String STATE_FILE_BACKUP = ".backup";
	private static final String STATE_RECENT_MESSAGES_FILENAME = "recentMessages.bin";
	private static final String STATE_MESSAGE_ALERT_SET_FILENAME = "messageAlertSets.bin";
	private static final String STATE_SAVED_STATE_TO_DB = "RecentMessages_savedStateToDB";

	// 标记变化
	private void markDirty() {
		dirty = true;
	}

	// 更新开始
	public final void beginUpdate() {
		updateDepth.incrementAndGet();
	}

	// 更新结束
	public final void endUpdate() {
		// Extra endUpdate calls push the counter below zero; resetting it to zero keeps the next
		// beginUpdate from being absorbed.
		if (updateDepth.decrementAndGet() <= 0) {
			// only here, the depth should be zero
			updateDepth.set(0);
			// dirty is cleared before the callback, so one batch fires the listener at most once.
			if (dirty) {
				dirty = false;
				if (listener != null)
					listener.onChanged();
			}
		}
	}

	// 排序并修剪
	public final void sortAndTrim() {
		// Filled by the comparator with conversations that have no date; the same one can be added
		// once per comparison.
		final ArrayList<Conversation> nullDateMessages = new ArrayList<>();

		synchronized (this.lock) {
			// Newest first. Pinned conversations get a large fixed offset added to their time, so
			// they stay above every unpinned one and are still ordered by date among themselves.
			Collections.sort(messages, new Comparator<Conversation>() {
				@Override
				public final int compare(Conversation o1, Conversation o2) {
					Date d1 = o1.getDate();
					Date d2 = o2.getDate();
					ConversationFlags t1 = getAlert(o1);
					ConversationFlags t2 = getAlert(o2);
					boolean at1 = t1 != null && t1.isAlwaysOnTop();
					boolean at2 = t2 != null && t2.isAlwaysOnTop();
					if (at1) {
						long t = d1 == null ? 0 : d1.getTime();
						t += new Date(2099, 12, 31).getTime();
						d1 = new Date(t);
					}
					if (at2) {
						long t = d2 == null ? 0 : d2.getTime();
						t += new Date(2099, 12, 31).getTime();
						d2 = new Date(t);
					}
					// A pinned conversation with no date gets the offset alone, so only unpinned
					// undated conversations reach here, and they sort last.
					if (d1 == null || d2 == null) {
						if (d1 == null) {
							nullDateMessages.add(o1);
						}
						if (d2 == null) {
							nullDateMessages.add(o2);
						}
						if (d1 == null && d2 == null)
							return 0;
						else if (d1 == null)
							return 1;
						else if (d2 == null)
							return -1;
					}
					return d2.compareTo(d1);
				}

				private int compareConversations(Conversation o1, Conversation o2) {
					Date d1 = o1.getDate();
					Date d2 = o2.getDate();
					ConversationFlags t1 = getAlert(o1);
					ConversationFlags t2 = getAlert(o2);
					boolean at1 = t1 != null && t1.isAlwaysOnTop();
					boolean at2 = t2 != null && t2.isAlwaysOnTop();
					if (at1) {
						long t = d1 == null ? 0 : d1.getTime();
						t += new Date(2099, 12, 31).getTime();
						d1 = new Date(t);
					}
					if (at2) {
						long t = d2 == null ? 0 : d2.getTime();
						t += new Date(2099, 12, 31).getTime();
						d2 = new Date(t);
					}
					if (d1 == null || d2 == null) {
						if (d1 == null) {
							nullDateMessages.add(o1);
						}
						if (d2 == null) {
							nullDateMessages.add(o2);
						}
						if (d1 == null && d2 == null)
							return 0;
						else if (d1 == null)
							return 1;
						else if (d2 == null)
							return -1;
					}
					return d2.compareTo(d1);
				}
			});
			// trim
			while (messages.size() > 200) {
				// Keeps at most 200 entries and drops the oldest after sorting; 200 is also the
				// row limit in loadMessagesFromDb.
				messages.remove(200);
			}
			// Set even when the order did not change, so every sort notifies on the next
			// endUpdate.
			dirty = true;
		}
	}

	/**
	 * Removes the first conversation matching kind and id and does nothing if none matches.
	 */
	public final void removeConversation(Message2.ChatKind category, long categoryID) {
		synchronized (this.lock) {
			for (Conversation m : messages) {
				if (m.getCategory() == category && m.getCategoryID() == categoryID) {
					dirty = true;
					// Removing inside the for-each only works because the loop breaks straight
					// after.
					messages.remove(m);
					break;
				}
			}
		}
	}

	/**
	 * The store is marked dirty only when there was an unread count to clear.
	 */
	public final void clearUnread(Message2.ChatKind category, long categoryID) {
		synchronized (this.lock) {
			for (Conversation m : messages) {
				if (m.getCategory() == category && m.getCategoryID() == categoryID) {
					if (m.getUnreadCount(context) > 0) {
						dirty = true;
						m.setUnreadCount(0);
					}
					break;
				}
			}
		}
	}

	/**
	 * Keeps the conversation but drops its last message, then re-sorts.
	 */
	public final void clearLastMessage(Message2.ChatKind category, long categoryID) {
		// remove last message of the conversation
		try {
			synchronized (this.lock) {
				for (Conversation m : messages) {
					if (m.getCategory() == category && m.getCategoryID() == categoryID) {
						m.setMessage(null);
						break;
					}
				}
			}
		} finally {
			// Runs even if the loop throws; sortAndTrim takes the lock itself after this block has
			// released it.
			sortAndTrim();
			dirty = true;
		}
	}

	/**
	 * Passes at most one full-screen system message whose expiry day has not passed. Unread ones
	 * are saved and canceled instead of shown.
	 */
	private void fetchSystemMessage(final MessageConsumer consumer) {
		// fetch SystemMessage
		MessageStore.getInstance().getMessageAsync(Message2.MessageType.SYSTEM, new MessageStore.MessageListener() {
			@Override
			public final void onNewMessages(List<Message2> messages) {
				boolean haveSystemMessage = false;
				for (Message2 m : messages) {
					// A message passes only if isCanceledOrHasExtra is false and its payload is
					// full-screen.
					if (!(!m.isCanceledOrHasExtra() && m.getSystemPayload().hasFullScreen()))
						continue;
					// Unread full-screen messages go to the message manager, are marked canceled
					// and are written back to the store.
					if (m.hasUnreadFlag()) {
						RecentMessageStore.this.context.getApplicationContext();
						IMClientApplication.getMessageManager().saveMessage(m);
						m.canceled = true;
						MessageStore.getInstance().saveMessage(m, true, null);
					} else {
						// Only the first message that qualifies is passed to the consumer.
						if (!haveSystemMessage) {
							Message2.SystemPayload system = m.getSystemPayload();
							boolean shouldShow = false;
							if (!system.hasFullScreen()) {
								// not fullscreen message
								shouldShow = false;
							} else {
								if (system.fullScreenExpire == null) {
									// not set expire date
									shouldShow = true;
								} else {
									// expire end of the day
									Date today = new Date();
									// set to end of the day
									system.fullScreenExpire.setHours(23);
									// Expiry is moved to 23:59:59 of its own day, so a message
									// that expires today still shows all day. This changes the
									// payload's Date in place.
									system.fullScreenExpire.setMinutes(59);
									system.fullScreenExpire.setSeconds(59);
									if (today.before(system.fullScreenExpire)) {
										shouldShow = true;
									}
								}
							}
							if (shouldShow) {
								consumer.accept(m);
								haveSystemMessage = true;
							}
						}
					}
				}
			}
		});
		// Runs as soon as the async request is queued, so the consumer can see null before any
		// message arrives.
		consumer.accept(null);
	}

	/**
	 * Sums unread counts. It skips conversations whose target cannot be resolved, disabled teams
	 * and do-not-alert conversations. A team conversation that mentions the user counts even when
	 * muted.
	 */
	public final int getUnreadTotal(boolean alertInterruptive) {
		synchronized (this.lock) {
			int ret = 0;
			for (Conversation m : messages) {
				// App conversation 1 is never counted. App 197 is counted only when
				// alertInterruptive is true.
				if ((!alertInterruptive && m.getCategory() == Message2.ChatKind.APP_MESSAGE && m
						.getCategoryID() == 197) || (m.getCategory() == Message2.ChatKind.APP_MESSAGE && m
						.getCategoryID() == 1)) {
					continue;
				} else if (m.getTarget(context) == null) {
					continue;
				} else {
                    if (m.getCategory() == Message2.ChatKind.TEAM_MESSAGE) {
                        Object tt = m.getTarget(context);
                        if (tt != null && ((Team) tt).getType() == Team.TeamType.DISABLE) {
                            // 黑名单的群要过滤下
                            continue;
                        }
                    }
                    // A mention overrides the do-not-alert check below.
                    if (m.getCategory() == Message2.ChatKind.TEAM_MESSAGE) {
                        if (m.getHasAtMe(context) > 0) {
                            ret += m.getUnreadCount(context);
                            continue;
                        }
                    }
					ConversationFlags af = getAlert(m);
					if (af != null && af.isDoNotAlert()) {
						continue;
					}
				}
				ret += m.getUnreadCount(context);
			}
			return ret;
		}
	}

	/**
	 * Returns the conversation of this kind whose id is 1, or null.
	 */
	public final Conversation findByCategory(Message2.ChatKind category) {
		synchronized (this.lock) {
			for (Conversation m : messages) {
				if (m.getCategory() == category && m.getCategoryID() == 1) {
					return m;
				}
			}
		}
		return null;
	}

	public final boolean containsConversation(Message2.ChatKind category, long categoryID) {
		synchronized (this.lock) {
			for (Conversation m : messages) {
				if (m.getCategory() == category && m.getCategoryID() == categoryID) {
					return true;
				}
			}
		}
		return false;
	}

	/**
	 * Sets the team's conversation to the current time, creating it if absent. The finally block
	 * re-sorts even after the early return.
	 */
	public final void touchTeamMessage(Team team) {
		try {
			synchronized (this.lock) {
				for (Conversation m : messages) {
					if (m.getCategory() == Message2.ChatKind.TEAM_MESSAGE && m.getCategoryID() == team.getId()) {
						m.setDate(new Date());
						// update position
						messages.remove(m);
						messages.add(m);
						// Returning right after the remove/add keeps the for-each from stepping on
						// the changed list.
						return;
					}
				}
				Conversation m = new Conversation();
				m.setCategory(Message2.ChatKind.TEAM_MESSAGE);
				m.setCategoryID(team.getId());
				m.setDate(new Date());
				messages.add(m);
			}
		} finally {
			sortAndTrim();
			dirty = true;
		}
	}

	/**
	 * Same as touchTeamMessage, for a one-to-one chat keyed by userId.
	 */
	private void touchUserMessage(Contact user) {
		try {
			synchronized (this.lock) {
				// find messages
				for (Conversation m : messages) {
					if (m.getCategory() == Message2.ChatKind.USER_MESSAGE && m.getCategoryID() == user.userId) {
						m.setDate(new Date());
						// update position
						messages.remove(m);
						messages.add(m);
						return;
					}
				}
				Conversation m = new Conversation();
				m.setCategory(Message2.ChatKind.USER_MESSAGE);
				m.setCategoryID(user.userId);
				m.setDate(new Date());
				messages.add(m);
			}
		} finally {
			sortAndTrim();
			dirty = true;
		}
	}

	/**
	 * Makes the message the latest of its conversation, keyed by the message's kind and
	 * receiverId, and creates the conversation if needed.
	 */
	public final void updateMessage(Message2 message) {
		try {
			Message2.ChatKind chatKind = message.kind;
			long chatId = message.receiverId;
			synchronized (this.lock) {
				// find messages
				for (Conversation m : messages) {
					if (m.getCategory() == chatKind && m.getCategoryID() == chatId) {
						m.setMessage(message);
						// update position
						messages.remove(m);
						messages.add(m);
						return;
					}
				}
				Conversation m = new Conversation();
				m.setCategory(chatKind);
				m.setCategoryID(chatId);
				m.setMessage(message);
				messages.add(m);
			}
		} finally {
			sortAndTrim();
			dirty = true;
		}
	}

	private boolean isDuplicate(Conversation message) {
		synchronized (this.lock) {
			for (Conversation m : messages) {
				if (m.getCategory() == message.getCategory() && m.getCategoryID() == message.getCategoryID()) {
					return true;
				}
			}
			return false;
		}
	}

	/**
	 * Keeps state from different servers and users apart. For user 42 the name is "<md5 of login
	 * URL_api URL>_42_messageAlertSets.bin".
	 */
	private String buildStateFileName(String filename) {
		return HashUtils.md5(AppConfig.getLoginServerUrl(context) + "_" + ApiHelper.getInstance().serverUrl) + "_"
				+ LoginInformation.getInstance().userId + "_" + filename;
	}

	/**
	 * Renames the current state file to "<name>.backup" and replaces any older backup; does
	 * nothing when no file exists.
	 */
	private void backupStateFile(String filename) {
		File f = new File(context.getFilesDir() + "/" + buildStateFileName(filename));
		if (f.exists()) {
			File backupFile = new File(f.getAbsoluteFile() + RecentMessageStore.STATE_FILE_BACKUP);
			if (backupFile.exists()) {
				backupFile.delete();
			}
			f.renameTo(backupFile);
		}
	}

	/**
	 * The cached helper is tied to the login server URL and user id; changing either opens a
	 * different database.
	 */
	private RecentMessageDatabase getDbHelper() {
		if (dbHelper == null || !dbHelper.name.equals(AppConfig.getLoginServerUrl(context))
				|| dbHelper.ownerId != LoginInformation.getInstance().userId) {
			dbHelper = new RecentMessageDatabase(context, AppConfig.getLoginServerUrl(context),
					LoginInformation.getInstance().userId);
		}
		return dbHelper;
	}

	/**
	 * Replaces the list with up to 200 stored rows in insertion order. Rows that fail to parse or
	 * repeat a conversation are dropped.
	 */
	private void loadMessagesFromDb() {
		String limit = "200";
		String[] selectionArgs = new String[]{limit};
		synchronized (this.lock) {
			SQLiteDatabase db = getDbHelper().openReadableDatabase();
			Cursor cur = null;
			try {
				cur = db.rawQuery("SELECT message FROM recentMessage ORDER BY id ASC LIMIT ? ", selectionArgs);
				// Cleared only once the query has returned; a failing query leaves the list as it
				// was.
				messages.clear();
				while (cur.moveToNext()) {
					try {
						Conversation c = Conversation.fromJSONString(cur.getString(0));
						// isDuplicate takes the same lock again; Java monitors are reentrant, so
						// this does not block.
						if (c != null && !isDuplicate(c)) {
							messages.add(c);
						}
					} catch (Exception e) {
						e.printStackTrace();
					}
				}
			} finally {
				if (cur != null) {
					cur.close();
				}
				if (db != null) {
					db.close();
				}
			}
		}
	}

	/**
	 * Rewrites the table from scratch. All rows are deleted, then one JSON row is inserted per
	 * conversation in list order, the order load reads back.
	 */
	private void saveMessagesToDb() {
		synchronized (this.lock) {
			long t1 = SystemClock.elapsedRealtime();
			DebugLog.d();

			SQLiteDatabase db = getDbHelper().openWritableDatabase();
			try {
				// remove old records
				db.delete("recentMessage", null, null);
				// write new data
				ContentValues values = new ContentValues();
				ArrayList<Conversation> ml = (ArrayList<Conversation>) messages.clone();
				for (Conversation c : ml) {
					values.put("message", c.toJSONString());
					db.insert("recentMessage", null, values);
					values.clear();
				}
				ml.clear();
			} catch (ConcurrentModificationException e) {
			} finally {
				new StringBuilder("saveStateToDB use time ").append(SystemClock.elapsedRealtime() - t1);
				DebugLog.d();
			}
		}
	}

	/**
	 * Alert flags go to a file first and the previous file is kept as .backup. A failure there is
	 * only logged. Messages then go to the database, and the flag sends the next load there.
	 */
	@Override
	public final boolean save(SharedPreferences prefes, Context context) {
		// save alert settings
        try {
            File f = new File(RecentMessageStore.this.context.getFilesDir() + "/" + buildStateFileName(STATE_MESSAGE_ALERT_SET_FILENAME));
            if (f.exists()) {
                File backupFile = new File(f.getAbsoluteFile() + RecentMessageStore.STATE_FILE_BACKUP);
                if (backupFile.exists()) {
                    backupFile.delete();
                }
                f.renameTo(backupFile);
            }

            FileOutputStream fis;
            ObjectOutputStream ois;
            // openFileOutput takes a bare file name, so no files-dir prefix is added here.
            fis = context.openFileOutput(buildStateFileName(RecentMessageStore.STATE_MESSAGE_ALERT_SET_FILENAME), Context.MODE_PRIVATE);
            ois = new ObjectOutputStream(fis);
            ois.writeObject(alertSettings);
            fis.flush();
            fis.close();
        } catch (Exception e) {
            e.printStackTrace();
        }
		// save recent message
		saveMessagesToDb();
		savedToDb = true;
		SharedPreferences.Editor editor = prefes.edit();
		editor.putBoolean(RecentMessageStore.STATE_SAVED_STATE_TO_DB, savedToDb);
		// commit writes synchronously, so the flag is stored when save returns.
		editor.commit();
		return true;
	}

	@Override
	public final boolean isReady(SharedPreferences prefes, Context context) {
		return true;
	}

	/**
	 * Each kind of state is read from up to three sources in order: the current file, its .backup,
	 * then "<userId>_<name>". The first that deserializes wins.
	 */
	@Override
	public final boolean load(SharedPreferences prefes, Context context) {
        synchronized (this.lock) {
            messages.clear();
        }
		// try to input alert Setting
		for (int i = 0; i <= 2; i++) {
			try {
				FileInputStream fis;
				ObjectInputStream ois;
				if (i == 2) {
					fis = context.openFileInput(
							("" + LoginInformation.getInstance().userId) + "_" + RecentMessageStore.STATE_MESSAGE_ALERT_SET_FILENAME);
				} else {
					fis = context.openFileInput(buildStateFileName(RecentMessageStore.STATE_MESSAGE_ALERT_SET_FILENAME)
							+ (i > 0 ? RecentMessageStore.STATE_FILE_BACKUP : ""));
				}
				ois = new ObjectInputStream(fis);
				// An object of another type throws on the cast and the next source is tried. If
				// all three fail, alertSettings keeps its previous value.
				alertSettings = (HashMap<String, ConversationFlags>) ois.readObject();
				fis.close();
				break;
			} catch (Exception e) {
				e.printStackTrace();
			}
		}

		// input recent messages, try to load from db to load old state, if not exist, load from file
		savedToDb = prefes.getBoolean(RecentMessageStore.STATE_SAVED_STATE_TO_DB, false);
		if (savedToDb) {
			// getDbHelper reads this.context, so it is taken from the argument when unset.
			if (this.context == null)
				this.context = context;
			loadMessagesFromDb();
			return true;
		} else {
			for (int i = 0; i <= 2; i++) {
				try {
					FileInputStream fis;
					ObjectInputStream ois;
					if (i == 2) {
						fis = context.openFileInput(("" + LoginInformation.getInstance().userId) + "_"
								+ RecentMessageStore.STATE_RECENT_MESSAGES_FILENAME);
					} else {
						fis = context.openFileInput(buildStateFileName(RecentMessageStore.STATE_RECENT_MESSAGES_FILENAME)
								+ (i > 0 ? RecentMessageStore.STATE_FILE_BACKUP : ""));
					}
					ois = new ObjectInputStream(fis);
					synchronized (this.lock) {
						messages = (ArrayList<Conversation>) ois.readObject();
					}
					fis.close();
					break;
				} catch (Exception e) {
                    DebugLog.event(context, "RecentMessages loadState", e.toString());
					e.printStackTrace();
					// Returns false only after all three sources have failed; an earlier failure
					// falls through to the next source.
					if (i > 1)
						return false;
				}
			}
			return true;
		}
	}

	/**
	 * Monitor guarding the messages list.
	 */
	public Object lock = new Object();

	/**
	 * Keys into alertSettings. The prefix keeps equal ids apart, e.g. "U42", "A42" and "T42".
	 */
	public static String userKey(Contact c) {
		return "U" + c.userId;
	}

	public static String appKey(AppInfo c) {
		return "A" + c.getId();
	}

	public static String teamKey(Team c) {
		return "T" + c.getId();
	}

	/**
	 * Replaces both flags for the key and re-sorts inside an update bracket, so the listener fires
	 * at most once.
	 */
	public final void setAlert(String key, boolean alwaysOnTop, boolean doNotDisturb) {
		ConversationFlags conversationFlags = new ConversationFlags();
		conversationFlags.setAlwaysOnTop(alwaysOnTop);
		conversationFlags.setDoNotAlert(doNotDisturb);
		alertSettings.put(key, conversationFlags);
		beginUpdate();
		try {
			sortAndTrim();
		} finally {
			endUpdate();
		}
	}

	private void applyTeamAlert(Team c, boolean alwaysOnTop, boolean doNotDisturb) {
		setAlert(teamKey(c), alwaysOnTop, doNotDisturb);
	}

	private void applyUserAlert(Contact c, boolean alwaysOnTop, boolean doNotDisturb) {
		setAlert(userKey(c), alwaysOnTop, doNotDisturb);
	}

	private void applyAppAlert(AppInfo c, boolean alwaysOnTop, boolean doNotDisturb) {
		setAlert(appKey(c), alwaysOnTop, doNotDisturb);
	}

	/**
	 * Resolves the conversation's team, app or contact and stores its flags; other kinds are
	 * ignored.
	 */
	private void applyAlert(Conversation c, boolean alwaysOnTop, boolean doNotDisturb) {
		context.getApplicationContext();
		switch (c.getCategory()) {
			case TEAM_MESSAGE:
				IMClientApplication.getTeamManager();
				Team team = TeamManager.getTeam(c.getCategoryID(), false);
				applyTeamAlert(team, alwaysOnTop, doNotDisturb);
				return;
			case APP_MESSAGE:
				AppInfo app = IMClientApplication.getAppManager().getApp(c.getCategoryID());
				applyAppAlert(app, alwaysOnTop, doNotDisturb);
				return;
			case USER_MESSAGE:
				IMClientApplication.getOnlineUserManager();
				Contact user = OnlineUserManager.loadUser(c.getCategoryID(), false, true);
				applyUserAlert(user, alwaysOnTop, doNotDisturb);
				return;
		}
	}

	public final ConversationFlags getTeamAlert(Team c) {
		if (c == null)
			return null;
		return alertSettings.get(teamKey(c));
	}

	public final ConversationFlags getUserAlert(Contact c) {
		if (c == null)
			return null;
		return alertSettings.get(userKey(c));
	}

	public final ConversationFlags getAppAlert(AppInfo c) {
		if (c == null)
			return null;
		return alertSettings.get(appKey(c));
	}

	/**
	 * Returns null for other kinds or when the target cannot be resolved. The sort comparator
	 * calls this on every comparison.
	 */
	public final ConversationFlags getAlert(Conversation c) {
		context.getApplicationContext();
		switch (c.getCategory()) {
			case TEAM_MESSAGE:
				IMClientApplication.getTeamManager();
				Team team = TeamManager.getTeam(c.getCategoryID(), false);
				return getTeamAlert(team);
			case APP_MESSAGE:
				AppInfo app = IMClientApplication.getAppManager().getApp(c.getCategoryID());
				return getAppAlert(app);
			case USER_MESSAGE:
				IMClientApplication.getOnlineUserManager();
				Contact user = OnlineUserManager.loadUser(c.getCategoryID(), false, true);
				return getUserAlert(user);
		}
		return null;
	}
}
