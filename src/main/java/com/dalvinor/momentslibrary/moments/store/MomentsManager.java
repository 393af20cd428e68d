/*
 * Coordinates moments between a per-place local database and the server API. Local writes run
 * through task objects and network calls through ApiHelper, whose callbacks write results onto the
 * Moment, store it and notify the registered MomentChangeListeners. Publishing goes
 * loadMomentDetail, then a local save, then MomentSaveCallback, then uploadAttachments, which
 * either uploads each attachment file or, with none, calls putMoment to post the moment and store
 * the ids the server returns. loadTimeline fetches a page, refreshes it through syncStatus, then
 * stores it with PublishMomentsTask before the waiting callbacks hear back. The cached database,
 * the listener set, the loading flag and the callback queue are shared by all of these paths.
 */
package com.dalvinor.momentslibrary.moments.store;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Bitmap;
import android.os.Handler;
import android.os.Looper;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.dalvinor.momentslibrary.moments.facade.MomentsSdk;
import com.dalvinor.momentslibrary.moments.model.Attachment;
import com.dalvinor.momentslibrary.moments.model.ImageAttachment;
import com.dalvinor.momentslibrary.moments.model.Moment;
import com.dalvinor.momentslibrary.moments.model.UserInfo;
import com.dalvinor.momentslibrary.moments.model.VideoAttachment;
import com.dalvinor.momentslibrary.utils.FileManager;
import com.dalvinor.momentslibrary.utils.Md5Utils;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.atomic.AtomicBoolean;

public final class MomentsManager implements MomentsCallbacks {
    /**
     * Created on the first getInstance call and reused afterwards.
     */
    private static MomentsManager instance;

    /**
     * Only one database is cached at a time. getDatabase replaces it under mLock whenever a
     * different key is asked for.
     */
    private MomentsDatabase database;
    private Object mLock = new Object();
    /**
     * Every listener here is told about each change that notifyListeners reports. Because this is
     * a set, a listener is held at most once.
     */
    public HashSet<MomentChangeListener> listeners = new HashSet<>();

    public Context context;
    /**
     * Key of the current user's own database. getUserOpenId reads null as an empty id.
     */
    public String userOpenId;

    /**
     * True while a timeline request is in flight. A second loadTimeline call made during that time
     * only queues its callback.
     */
    private AtomicBoolean loading = new AtomicBoolean(false);
    /**
     * Holds the callbacks waiting on the in-flight timeline request. The queue is copied and
     * cleared when that request ends.
     */
    private List<TimelineCallback> timelineCallbacks = new ArrayList<>(2);


    public static MomentsManager getInstance() {
        if (instance == null) {
            instance = new MomentsManager();
        }

        return instance;
    }

    /**
     * A null or empty place selects the current user's own database, keyed by the open id. Any
     * other place gets its own key, e.g. "abc" maps to "abc_look". Only one database is held at a
     * time, so asking for a different key replaces it.
     */
    public final MomentsDatabase getDatabase(String place) {
        String lookingId;
        if (place == null || place.length() == 0) {
            lookingId = getUserOpenId();
        } else {
            lookingId = place + "_look";
        }

        synchronized (mLock) {
            // The cached database is reused only when its account name matches. Switching back and
            // forth between two places therefore opens a new database on each switch. Tasks
            // already holding the old instance keep using it.
            if (this.database == null || !this.database.accountName.equals(lookingId)) {
                this.database = new MomentsDatabase(this.context, lookingId);
            }
        }
        return this.database;
    }


    private void setContext(Context context) {
        this.context = context;
    }

    public final String getUserOpenId() {
        if (this.userOpenId == null) {
            return "";
        }
        return this.userOpenId;
    }

    private void setUserOpenId(String userOpenId) {
        if (this.userOpenId == null || !this.userOpenId.equals(userOpenId)) {
            this.userOpenId = userOpenId;
        }
    }


    private void addListener(MomentChangeListener listener) {
        if (!this.listeners.contains(listener)) {
            this.listeners.add(listener);
        }
    }

    private void removeListener(MomentChangeListener listener) {
        if (this.listeners.contains(listener)) {
            this.listeners.remove(listener);
        }
    }

    /**
     * The live set is iterated directly, so a listener must not add or remove listeners from
     * inside onMomentChanged.
     */
    private void notifyListeners(Moment adModel) {
        for (MomentChangeListener listener : this.listeners) {
            listener.onMomentChanged(adModel);
        }
    }


    /**
     * The open id selects the database the way a place does, so a null or empty id checks the
     * current user's own database.
     */
    private boolean hasMomentsBetween(String openId, long pos1, long pos2) {
        MomentsDatabase database = getDatabase(openId);
        return database.hasOlderMoments(pos1, pos2);
    }


    /**
     * Without a uniqueId the moment is left untouched and nothing is uploaded. The item list is
     * rebuilt on every call, so a retry from syncMoments does not add duplicates. An image gives
     * one item and a video gives two, its file and its cover, both marked as not an image. For
     * example, one image plus one video gives three items. Attachments of any other type add no
     * item, and if no items result, the moment is posted directly.
     */
    final void uploadAttachments(Moment moment) {
        if (moment.uniqueId == null) {
            return;
        }

        moment.attachmentItems = new ArrayList<>();
        for (Attachment attachment : moment.getAttachments()) {
            if (attachment instanceof ImageAttachment) {
                ImageAttachment imageAttachment = (ImageAttachment) attachment;

                Moment.AttachmentItem attachmentItem = moment.new AttachmentItem();
                attachmentItem.path = imageAttachment.getFile().getPath();
                attachmentItem.name = imageAttachment.id;
                attachmentItem.image = true;

                moment.attachmentItems.add(attachmentItem);
            }

            if (attachment instanceof VideoAttachment) {
                VideoAttachment videoAttachment = (VideoAttachment) attachment;

                Moment.AttachmentItem attachmentItem = moment.new AttachmentItem();
                attachmentItem.path = videoAttachment.getVideoFile().getPath();
                attachmentItem.name = videoAttachment.id;
                attachmentItem.image = false;

                moment.attachmentItems.add(attachmentItem);

                attachmentItem = moment.new AttachmentItem();
                attachmentItem.path = videoAttachment.getCoverFile().getPath();
                attachmentItem.name = videoAttachment.getCoverId();
                attachmentItem.image = false;

                moment.attachmentItems.add(attachmentItem);
            }
        }


        List<Moment.AttachmentItem> attachments = moment.attachmentItems;
        // All uploads start at once, each with its own AttachmentUploadCallback, and nothing here
        // waits for them to finish.
        if (attachments.size() > 0) {
            for (Moment.AttachmentItem attachmentItem : attachments) {
                ApiHelper.getInstance().upload(attachmentItem.path, attachmentItem.name, attachmentItem.image, new AttachmentUploadCallback(this, moment, attachmentItem));
            }
        } else {
            putMoment(moment);
        }
    }

    /**
     * Builds the post parameters from the moment. Geo is added only when set, tag_list only when
     * there are tags, and the attachment JSON only when the attachment type is not NONE. The type
     * value itself is always sent.
     */
    final void putMoment(final Moment moment) {
        HashMap<String, Object> params = new HashMap<>(1);
        params.put("unique_id", moment.uniqueId);
        params.put("content", moment.content);
        params.put("visible", moment.visibility.value());

        if (moment.geo != null) {
            params.put("geo", moment.geo.encode());
        }

        if (moment.getTagIds().size() > 0) {
            JSONArray tids = new JSONArray();
            for (Long tagId : moment.getTagIds()) {
                tids.add(tagId);
            }

            params.put("tag_list", tids.toJSONString());
        }

        params.put("attachment_type", moment.attachmentType.value());

        if (moment.attachmentType != Attachment.AttachmentType.NONE) {
            JSONArray attachments = new JSONArray();
            for (Attachment attachment : moment.getAttachments()) {
                attachments.add(JSONObject.parseObject(attachment.toJsonString()));
            }

            params.put("attachment", attachments.toJSONString());
        }

        ApiHelper.getInstance().request(true, "/news/put", params, new ApiHelper.UploadCallback() {
            @Override
            public final void onResult(JSONObject response, boolean status) {
                getClass().getName();
                new StringBuilder("putMoment success = ").append(response.toJSONString());
                // The server-assigned cursor and news ids are written onto the same Moment before
                // UpdateMomentTask stores it, so the saved row and the listeners both see them.
                long cursorId = response.getLong("cursor_id");
                long newsId = response.getLong("id");
                moment.newsId = newsId;
                moment.cursorId = cursorId;

                new UpdateMomentTask(getDatabase(moment.place), moment).execute();
                notifyListeners(moment);

                // The moment's praise and comment data are cached under both its uniqueId and its
                // new newsId.
                PraiseManager.getInstance().getCache().savePraise(moment.uniqueId, moment.newsId, moment.praise, false, false, null);
                CommentManager.getInstance().saveComments(moment.uniqueId, moment.newsId, moment.extra);
            }

            @Override
            public final void onFinish(boolean success) {
                getClass().getName();
            }
        });
    }


    // stores a new moment locally, then uploads it
    private void loadMomentDetail(Moment moment, final ActionCallback callback) {
        // The moment is stamped with the current user before it is saved, whatever place it is
        // saved under.
        moment.user = new UserInfo(getUserOpenId());

        //save the moment to my database
        MomentsDatabase database = getDatabase(moment.place);
        final Moment moment2 = moment;
        // MomentSaveCallback runs after the local save. On success it starts uploadAttachments,
        // and on failure it calls callback.onFailure.
        UploadTask task = new UploadTask(database, moment2, new MomentSaveCallback(this, moment2, callback));
        task.execute();
    }


    /**
     * The row is marked deleted locally before the server is asked. When the server answers, the
     * row is deleted whatever status comes back. If the request never reaches onResult, the row
     * stays marked.
     */
    public final void removeMoment(final Moment moment) {
        MomentsDatabase database = getDatabase(moment.place);

        MarkDeletedTask task = new MarkDeletedTask(database, moment);
        task.execute();

        HashMap<String, Object> params = new HashMap<>(1);
        // A newsId of zero or less means the server never confirmed the moment, so news_id 0 is
        // sent together with the client's unique_id. For example, newsId 0 sends {news_id: 0,
        // unique_id}, while newsId 42 sends only {news_id: 42}.
        if (moment.newsId <= 0) {
            params.put("news_id", Integer.valueOf(0));
            params.put("unique_id", moment.uniqueId);
        } else {
            params.put("news_id", moment.newsId);
        }

        ApiHelper.getInstance().request(true, "/news/remove", params, new ApiHelper.UploadCallback() {
            @Override
            public final void onResult(JSONObject response, boolean status) {
                MomentsDatabase database = getDatabase(moment.place);
                DeleteMomentTask task = new DeleteMomentTask(database, moment);
                task.execute();
            }

            @Override
            public final void onFinish(boolean success) {
            }
        });
    }


    public final Moment getMoment(String place, String uuid) {
        MomentsDatabase database = getDatabase(place);
        // The place both selects the database and is passed to the lookup.
        return database.findMomentByUuid(place, uuid);
    }


    /**
     * Refreshes the given Moment in place from its stored, non-deleted row with the same uuid. If
     * no row matches or the query throws, the moment is left as it was.
     */
    public final void updateMomentCache(String place, Moment moment) {
        MomentsDatabase db = getDatabase(place);

        SQLiteDatabase database = db.getReadableDatabase();
        String sql = "SELECT * FROM moments WHERE isDeleted != 1 AND uuid = ?";

        // The read lock is held for the whole query. The inner finally releases it even when
        // closing the cursor throws.
        db.readLock.lock();

        Cursor cursor = null;
        try {
            cursor = database.rawQuery(sql, new String[]{moment.uniqueId});

            // Should several rows match, each one is filled in turn and the last one wins.
            while (cursor.moveToNext()) {
                try {
                    MomentsDatabase.fillMoment(place, cursor, moment);
                } catch (Exception ex) {
                    ex.printStackTrace();
                }
            }

        } catch (Exception ex) {
            // query errors are ignored
        } finally {
            try {
                if (cursor != null) {
                    cursor.close();
                }
            } catch (Exception ex) {
                // close errors are ignored
            } finally {
                db.readLock.unlock();
            }
        }
    }


    public final void syncStatus(final String place, final List<Moment> moments, final ResultCallback callback) {
        JSONObject verMap = new JSONObject();

        // Only moments with a server id are counted. The count is checked before each entry is
        // added, so up to 11 entries are sent: after the eleventh, count is 11 and the next pass
        // breaks.
        int count = 0;
        for (Moment moment : moments) {
            if (count > 10) {
                break;
            }

            if (moment.newsId > 0) {
                verMap.put(String.valueOf(moment.newsId), Long.valueOf(moment.getPosition()));
                count++;
            }
        }

        // When no moment has a server id, for example when every moment is still local, success is
        // reported and no request is made.
        if (verMap.size() == 0) {
            if (callback != null) {
                callback.onResult(true);
            }

            return;
        }


        HashMap<String, Object> params = new HashMap<>(1);
        params.put("news_ver_list", verMap.toJSONString());

        ApiHelper.getInstance().request(true, "/news/get_status", params, new ApiHelper.UploadCallback() {
            private Moment findMoment(long newsId) {
                for (Moment moment : moments) {
                    if (moment.newsId == newsId) {
                        return moment;
                    }
                }
                return null;
            }

            @Override
            public final void onResult(JSONObject response, boolean status) {
                if (response.containsKey("status")) {
                    JSONArray statusList = response.getJSONArray("status");

                    // Each status entry is matched to a moment by newsId. Entries with no matching
                    // moment are skipped.
                    for (int i = 0; i < statusList.size(); i++) {
                        JSONObject status2 = statusList.getJSONObject(i);
                        long newsId = status2.getLong("news_id");
                        Moment moment = null;
                        Iterator<Moment> momentIterator = moments.iterator();
                        while (momentIterator.hasNext()) {
                            Moment moment2 = momentIterator.next();
                            if (moment2.newsId == newsId) {
                                moment = moment2;
                                break;
                            }
                        }

                        if (moment == null) {
                            continue;
                        }


                        // A removed moment is only flagged dirty. None of its other fields are
                        // updated, and it is still saved and then announced.
                        if (status2.containsKey("removed") && status2.getInteger("removed").intValue() == 1) {
                            moment.dirty = true;
                        } else {
                            // The server's ver, praise_count and comment_count are copied into
                            // position, setDelay and size.
                            moment.position = status2.getLong("ver");
                            moment.setDelay(status2.getLong("praise_count").longValue());
                            moment.size = status2.getLong("comment_count");

                            // A changed comments version sets offset to -1 before loading up to 30
                            // comments. The row saved further down then holds a value that differs
                            // from the server's, unless the server reports -1, so an unfinished
                            // load is seen as stale again on a later sync. The comment callback
                            // sets the new version, saves the comments and notifies, whatever
                            // success it gets.
                            if (moment.offset != status2.getLong("comments_ver").longValue()) {
                                moment.offset = -1;

                                CommentManager instance = CommentManager.getInstance();
                                final Moment moment3 = moment;
                                CommentCallbacks.CommentResultCallback commentResultCallback = new CommentCallbacks.CommentResultCallback() {
                                    @Override
                                    public final void onResult(boolean success) {
                                        moment3.offset = status2.getLong("comments_ver");

                                        MomentsDatabase database = getDatabase(place);
                                        UpdateCommentsTask task = new UpdateCommentsTask(database, moment3);
                                        task.execute();

                                        notifyListeners(moment3);
                                    }
                                };

                                HashMap<String, Object> map = new HashMap<>(2);
                                map.put("target_id", moment.newsId);
                                map.put("count", 30);
                                ApiHelper.getInstance().request(false, "/comment/get", map, new CommentLoadListener(instance, commentResultCallback, moment));
                            }

                            // The praise version works the same way but loads up to 50 praise
                            // users. Only a successful load stores the new version and notifies.
                            if (moment.sequence != status2.getLong("praise_ver").longValue()) {
                                moment.sequence = -1;

                                PraiseManager instance = PraiseManager.getInstance();
                                final Moment moment3 = moment;
                                PraiseApi.PraiseCallback praiseCallback = new PraiseApi.PraiseCallback() {
                                    @Override
                                    public final void onResult(boolean success) {
                                        if (success) {
                                            moment3.sequence = status2.getLong("praise_ver");

                                            MomentsDatabase database = getDatabase(place);
                                            UpdatePraiseTask updatePraiseTask = new UpdatePraiseTask(database, moment3);
                                            updatePraiseTask.execute();

                                            notifyListeners(moment3);
                                        }
                                    }
                                };

                                HashMap<String, Object> map = new HashMap<>(2);
                                map.put("news_id", moment.newsId);
                                map.put("count", 50);
                                ApiHelper.getInstance().request(false, "/news/get_praise_users", map, new PraiseUsersCallback(instance, praiseCallback, moment));
                            }

                            // A changed update version refetches the whole moment.
                            // MomentFetchCallback fills it from the response, and on success the
                            // version is updated, the moment is stored again and listeners are
                            // notified.
                            if (moment.version != status2.getLong("update_ver").longValue()) {
                                moment.version = -1;

                                final MomentsManager this2 = MomentsManager.this;
                                final Moment moment3 = moment;
                                PraiseApi.PraiseCallback praiseCallback = new PraiseApi.PraiseCallback() {
                                    @Override
                                    public final void onResult(boolean success) {
                                        if (success) {
                                            moment3.version = status2.getLong("update_ver");

                                            this2.getDatabase(place).insertMoment(moment3);
                                            this2.notifyListeners(moment3);
                                        }
                                    }
                                };

                                HashMap<String, Object> map2 = new HashMap<>(2);
                                map2.put("news_id", moment.newsId);
                                ApiHelper.getInstance().request(false, "/news/get_by_id", map2, new MomentFetchCallback(this2, praiseCallback, moment));
                            }
                        }

                        // Every matched moment is stored right away with the fields just copied.
                        // Only removed moments are announced here. The others are announced only
                        // when one of their fetches completes, so a moment whose counts changed
                        // but whose versions match is saved without any notification.
                        getDatabase(place).insertMoment(moment);
                        if (moment.dirty) {
                            notifyListeners(moment);
                        }
                    }
                }

                // Success is reported once the loop ends, while the comment, praise and moment
                // fetches it started may still be running.
                if (callback != null) {
                    callback.onResult(true);
                }
            }

            @Override
            public final void onFinish(boolean success) {
                // Any onFinish call reports false.
                if (callback != null) {
                    callback.onResult(false);
                }
            }
        });
    }


    /**
     * Refreshes one moment from the server. The callback hears true only when the response carries
     * a "news" object.
     */
    private void fetchMoment(Moment moment, final PraiseApi.PraiseCallback callback) {
        HashMap<String, Object> params = new HashMap<>(2);
        params.put("news_id", moment.newsId);
        ApiHelper.getInstance().request(false, "/news/get_by_id", params, new MomentFetchCallback(this, callback, moment));
    }


    /**
     * The callback is queued before the loading flag is checked, so callers that arrive while a
     * request is in flight share its result. For example, if A starts a request and B calls before
     * the response, both get the same list.
     */
    public final void loadTimeline(final String place, final TimelineCallback callback) {
        boolean isLoading = this.loading.get();

        if (callback != null) {
            this.timelineCallbacks.add(callback);
        }

        if (isLoading) {
            return;
        }

        this.loading.set(true);

        HashMap<String, Object> params = new HashMap<>(2);
        // The request carries the highest cursor already stored for this place and asks for up to
        // 50 entries.
        params.put("max_cursor_id", getMaxCursorId(place));
        params.put("count", 50);

        // A non-empty place asks for that author's timeline. Otherwise the general timeline is
        // requested.
        if (place != null && place.length() > 0) {
            params.put("author_open_id", place);
        }

        final String url = place != null && place.length() > 0 ? "/news/timeline_by_user" : "/news/timeline";
        ApiHelper.getInstance().request(false, url, params, new ApiHelper.UploadCallback() {
            @Override
            public final void onResult(JSONObject response, boolean status) {
                // The flag is cleared and the queue copied before the response is processed. Calls
                // that arrive during processing start a new request and are not answered by this
                // one.
                loading.set(false);
                final List<TimelineCallback> callbacks = new ArrayList<>(timelineCallbacks);
                timelineCallbacks.clear();

                if (status && response.containsKey("news_list")) {
                    //get the news_list, convert them to Moments and save
                    JSONArray newsList = response.getJSONArray("news_list");
                    final List<Moment> moments = new ArrayList<>(newsList.size());

                    long maxCursorId = getMaxCursorId(place);

                    for (int i = 0; i < newsList.size(); i++) {
                        JSONObject news = newsList.getJSONObject(i);
                        Moment moment = new Moment(news);
                        // Each moment is tagged with the place, so later database calls for it
                        // reach the same database.
                        moment.place = place;

                        moments.add(moment);

                        // The listener's onEvent fires each time a cursor passes the running
                        // maximum. With a stored maximum of 100, cursors 101 then 102 fire it
                        // twice, while 102 then 101 fire it once.
                        if (moment.cursorId > maxCursorId) {
                            maxCursorId = moment.cursorId;

                            if (MomentsSdk.getInstance().listener != null) {
                                MomentsSdk.getInstance().listener.onEvent();
                            }
                        }
                    }


                    // The page is refreshed through syncStatus, and the success flag that comes
                    // back is ignored: the page is stored either way.
                    syncStatus(place, moments, new ResultCallback() {
                        @Override
                        public final void onResult(boolean success) {
                            MomentsDatabase database = getDatabase(place);
                            List<Moment> momentList = moments;

                            // Each waiting callback gets the moments on success and null on
                            // failure. A failed store is never reported through onError.
                            ResultCallback callback = new ResultCallback() {
                                @Override
                                public final void onResult(boolean success) {
                                    for (TimelineCallback timelineCallback : callbacks) {
                                        if (success) {
                                            if (timelineCallback != null) {
                                                timelineCallback.onLoaded(moments);
                                            }
                                        } else {
                                            if (timelineCallback != null) {
                                                timelineCallback.onLoaded(null);
                                            }
                                        }
                                    }
                                }
                            };

                            // An empty page skips the store, and callers get the empty list.
                            if (momentList.size() == 0) {
                                callback.onResult(true);
                                return;
                            }

                            PublishMomentsTask publishMomentsTask = new PublishMomentsTask(database, momentList, callback);
                            publishMomentsTask.execute();
                        }
                    });
                } else {
                    // A failed status or a response without news_list gives each waiting callback
                    // a null list rather than onError.
                    for (TimelineCallback timelineCallback : callbacks) {
                        if (timelineCallback != null) {
                            timelineCallback.onLoaded(null);
                        }
                    }
                }
            }

            @Override
            public final void onFinish(boolean status) {
                loading.set(false);
                final List<TimelineCallback> callbacks = new ArrayList<>(timelineCallbacks);
                timelineCallbacks.clear();
                // Queued callbacks are never null, because loadTimeline only queues non-null ones,
                // so onError is called without a check.
                for (TimelineCallback timelineCallback : callbacks) {
                    ErrorCode errorCode;
                    if (status) {
                        errorCode = ErrorCode.NETWORK_ERROR;
                    } else {
                        errorCode = ErrorCode.SERVER_ERROR;
                    }
                    timelineCallback.onError();
                }
            }
        });
    }


    //get the events newest -> given cursor
    private void loadMomentsFrom(String place, long cursorId, TimelineCallback callback) {
        // Long.MAX_VALUE as the second bound leaves the range open on that side.
        getDatabase(place).fetchOlderMoments(place, cursorId, Long.MAX_VALUE, callback);
    }


    //get the events given cursors
    private void loadMomentsInRange(String place, long start, long end, TimelineCallback callback) {
        getDatabase(place).fetchOlderMoments(place, start, end, callback);
    }


    // loads the moments between the given cursors in the background
    private void loadMomentsPage(String place, long start, long end, final TimelineCallback callback) {
        final MomentsDatabase database = getDatabase(place);

        // FetchNewerTask takes the end cursor before the start cursor.
        FetchNewerTask task = new FetchNewerTask(database, end, start, place, callback);
        task.execute();
    }


    // latest moment in the current user's database
    private Moment getLatestMoment() {
        // A null place selects the current user's own database.
        return getDatabase(null).findLatestMoment();
    }


    // reloads the default timeline
    private void loadDefaultTimeline() {
        // With a null callback nothing is queued. A request starts only if none is already in
        // flight.
        loadTimeline(null, null);
    }


    // retries unsynced moments (dropping those older than a day) and pending removals
    public final void syncMoments() {
        MomentsDatabase database = getDatabase(null);

        TimelineCallback timelineCallback = new TimelineCallback() {
            @Override
            public final void onLoaded(List<Moment> moments) {
                for (Moment moment : moments) {
                    // 86400000 ms is 24 hours. Because of Math.abs, a createTime more than a day
                    // in the future is purged too. A moment created 25 hours ago is purged, while
                    // one created 2 hours ago is uploaded again.
                    if (Math.abs(new Date().getTime() - moment.createTime.getTime()) >= 86400000L) {
                        MomentsDatabase database = getDatabase(null);
                        PurgeMomentTask task = new PurgeMomentTask(database, moment);
                        task.execute();
                    } else {
                        uploadAttachments(moment);
                    }
                }
            }

            @Override
            public final void onError() {
            }
        };

        // The unsynced-moment task and the pending-removal task run independently, with no
        // ordering between them.
        FetchUnsyncedTask task = new FetchUnsyncedTask(database, timelineCallback);
        task.execute();


        database = getDatabase(null);

        timelineCallback = new TimelineCallback() {
            @Override
            public final void onLoaded(List<Moment> moments) {
                for (Moment moment : moments) {
                    new EmptyCallback() {};
                    // Each pending removal is marked deleted again and sent to the server again.
                    removeMoment(moment);
                }
            }

            @Override
            public final void onError() {
            }
        };

        FetchUnsyncedDeletedTask task2 = new FetchUnsyncedDeletedTask(database, timelineCallback);
        task2.execute();
    }


    // highest cursor id stored for the given place
    public final long getMaxCursorId(String place) {
        // The highest cursor stored for the place, which loadTimeline sends and then uses as its
        // starting maximum.
        return getDatabase(place).getLatestCursorId();
    }


    /**
     * Stores a new cover picture under a fresh name and makes it the user's cover, which uploads
     * it. May run off the main thread: the config change is posted to the main thread, where
     * ApiHelper's requests are made.
     */
    public final void uploadUserCover(Bitmap bitmap) {
        // The name is an MD5 of a random UUID, so each call gets a new file name.
        final String name = Md5Utils.md5(UUID.randomUUID().toString());
        // If the bitmap cannot be saved, the cover setting is left unchanged.
        if (FileManager.getInstance().saveBitmap(bitmap, name, false, false) == null) {
            return;
        }
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                MomentsConfig.getInstance().setCoverFile(name);
            }
        });
    }


    /**
     * Looks only in the current user's own database, so moments stored for other places are not
     * found. The call also switches the cached database back to the user's.
     */
    public final Moment getMomentById(long newsId) {
        MomentsDatabase database = getDatabase(null);
        return database.findMomentByMomentId(newsId);
    }


}
