/*
 * Keeps one shared manager that reads and writes moment comments through a CommentDatabase opened
 * per account, and calls the comment endpoints of ApiHelper. Downloads go out with a listener that
 * parses the reply and saves it. syncComments first saves a comment set, gathers new and deleted
 * comments into its pending list, and sends each one. It rewrites the set as replies arrive.
 * getStore builds the database from the accountId and context fields as they stand at call time.
 */
package com.dalvinor.momentslibrary.moments.store;

import android.content.Context;

import com.alibaba.fastjson.JSONObject;
import com.dalvinor.momentslibrary.moments.model.Comment;
import com.dalvinor.momentslibrary.moments.model.Comment2;
import com.dalvinor.momentslibrary.moments.model.Moment;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;

public final class CommentManager implements CommentCallbacks {
    /**
     * Guards the check-and-replace of store in getStore.
     */
    private Object lock = new Object();
    private CommentDatabase store;
    private static CommentManager instance;

    public String accountId;
    public Context context;

    public static CommentManager getInstance() {
        if (instance == null) {
            instance = new CommentManager();
        }
        return instance;
    }

    public final CommentDatabase getStore() {
        synchronized (lock) {
            // A database opened for another account is closed and replaced, so after accountId
            // changes the next call opens the new account's store.
            if (store == null || !store.userId.equals(accountId)) {
                if (store != null)
                    store.close();
                store = new CommentDatabase(context, accountId);
            }
        }
        return store;
    }

    private void setContext(Context context) { this.context = context; }
    private String getAccountId() { return accountId; }
    private void setAccountId(String accountId) { this.accountId = accountId; }

    /////////////////////////////////////////////////////////////////////////////////////
    // 从网络下载一条动态的评论，并保存到本地
    private void loadMomentComments(Moment moment, CommentResultCallback callback) {
        // Fetches up to 30 comments of the moment by its news id. CommentLoadListener attaches
        // them to the moment and saves them.
        HashMap<String, Object> map = new HashMap<>(2);
        map.put("target_id", moment.newsId);
        map.put("count", 30);

        ApiHelper.getInstance().request(false, "/comment/get", map, new CommentLoadListener(this, callback, moment));
    }
    // 从指定游标开始分页查询某条动态的评论
    private void loadComments(long targetId, long nextCursorId, FeedCallback callback) {
        // Uses the same endpoint as loadMomentComments but pages from nextCursorId. Results go
        // only to the callback through CommentQueryListener and are not stored.
        HashMap<String, Object> map = new HashMap<>(3);
        map.put("target_id", targetId);
        map.put("next_cursor_id", nextCursorId);
        map.put("count", 30);

        ApiHelper.getInstance().request(false, "/comment/get", map, new CommentQueryListener(this, callback, targetId));
    }

    /////////////////////////////////////////////////////////////////////////////////////
    // 保存一个评论集
    public void saveComments(String outerMessageId, long messageId, Comment2 comments) {
        // Plain local save with both flags false and no callback. syncComments calls it after
        // every server reply.
        getStore().saveComment(outerMessageId, messageId, comments, false, false, null);
    }

    // 先保存评论集，再把待发送的评论逐条提交到服务端；每条提交返回后从 pending 中移除，非删除项加入 saved，
    // 然后再写回本地
    public void syncComments(final String outerMessageId, final long messageId, final Comment2 comments) {
        // The set is written before any request, so local edits are kept even when the id check
        // below returns early.
        getStore().saveComment(outerMessageId, messageId, comments, true, false, null);
        // 更新待提交的评论到网络
        if (messageId <= 0) {
            // Without a positive message id there is nothing to attach comments to on the server,
            // so only the local save happens.
            return;
        }
        // 界面上新加的评论（尚无服务端 id）和已删除的服务端评论都进入 pending，等服务端接收
        if (comments.comments != null) {
            for (Comment item : comments.comments) {
                // Picks two cases. An item with id 0 that is not deleted is sent as a put, and an
                // item with id 5 that is deleted is sent as a remove. An item with id 5 that is
                // not deleted, or id 0 that is deleted, is skipped. Items already in pending with
                // the same unique id are not added twice.
                if ((item.id > 0) == item.deleted && !containsComment(comments.pending, item)) {
                    if (comments.pending == null) comments.pending = new ArrayList<>();
                    comments.pending.add(item);
                }
            }
        }
        if (comments.pending == null) {
            return;
        }
        // total is fixed before any reply arrives; an empty pending list sends nothing and so
        // never reports an end.
        final int total = comments.pending.size();
        // Each reply bumps one counter: onFinish counts a failure and onResult counts a success.
        // Whichever call brings the sum to total writes the final state.
        final AtomicInteger successes = new AtomicInteger(0), failures = new AtomicInteger(0);
        for (final Comment item : comments.pending) {
            HashMap<String, Object> map = new HashMap<>(2);
            // A deleted item goes to remove with its server comment id, or with id 0 plus its
            // unique id when no server id is known. Any other item goes to put with the full
            // content, and parent_comment_id is added only for a positive replyToId.
            String api = item.deleted ? "/comment/remove" : "/comment/put";
            if (item.deleted) {
                if (item.commentId != null && item.commentId > 0) {
                    map.put("comment_id", item.commentId);
                } else { // 尚无 commentId 时以 unique_id 标识
                    map.put("comment_id", 0);
                    map.put("unique_id", item.uniqueId);
                }
            } else {
                map.put("target_id", messageId);
                map.put("type", 0);
                map.put("unique_id", item.uniqueId);
                map.put("content", item.content);
                if (item.replyToId > 0)
                    map.put("parent_comment_id", item.replyToId);
            }

            ApiHelper.getInstance().request(true, api, map, new ApiHelper.UploadCallback() {
                @Override
                public void onFinish(boolean success) {
                    // 有失败时评论集仍标记为未同步，留待 CacheFlushTask 再次发送
                    if (successes.get() + failures.incrementAndGet() >= total)
                        getStore().saveComment(outerMessageId, messageId, comments, true, false, null);
                }

                @Override
                public void onResult(JSONObject result, boolean success) {
                    // 从 pending 中移除
                    if (comments.pending != null) {
                        // Matching is by unique id, so an item whose unique id is null is never
                        // removed from pending here.
                        for (Comment item2 : comments.pending) {
                            if (item2.uniqueId != null && item.uniqueId != null && item2.uniqueId.equals(item.uniqueId)) {
                                comments.pending.remove(item2);
                                if (!item2.deleted) {
                                    // 记下服务端分配的 id，之后不再当作新评论发送
                                    item2.id = result == null ? 0 : result.getLongValue("id");
                                    item2.commentId = item2.id > 0 ? Long.valueOf(item2.id) : null;
                                    if (comments.saved == null) comments.saved = new ArrayList<>();
                                    comments.saved.add(item2);
                                } else if (comments.comments != null) {
                                    // 服务端已删除，从显示列表中去掉
                                    for (int i = comments.comments.size() - 1; i >= 0; i--) {
                                        if (item2.uniqueId.equals(comments.comments.get(i).uniqueId))
                                            comments.comments.remove(i);
                                    }
                                }
                                // The break right after remove is required, because continuing a
                                // for-each over a list such as ArrayList after removing from it
                                // throws ConcurrentModificationException.
                                break;
                            }
                        }
                    }
                    // 保存至本地
                    saveComments(outerMessageId, messageId, comments);
                    // 提交数量计数
                    if (successes.incrementAndGet() + failures.get() >= total){
                        // With total 3 and one failure, the last reply sees 2 + 1 and keeps
                        // pending instead of clearing it.
                        if (failures.get() == 0) { // 只有全部成功时，才清空待发送列表
                            comments.pending = null;
                            saveComments(outerMessageId, messageId, comments);
                        } else // 有失败时仍标记为未同步
                            getStore().saveComment(outerMessageId, messageId, comments, true, false, null);
                    }
                }
            });
        }
    }

    /**
     * Compares unique ids only. A probe with a null unique id always gives false, so such items
     * are never seen as already present.
     */
    private static boolean containsComment(List<Comment> list, Comment comment) {
        if (list != null && comment.uniqueId != null) {
            for (Comment item : list) {
                if (comment.uniqueId.equals(item.uniqueId)) return true;
            }
        }
        return false;
    }

    // 重新获取本地存储的评论数据，再设置到 Moment.extra
    private void attachCommentList(Moment moment) {
        // Replaces whatever the moment held in extra with the stored set found by its unique id.
        moment.extra = getStore().getComment(moment.uniqueId);
    }
    // 启动本地评论缓存的刷新任务
    private void flushComments() {
        // The flush task runs on the store for the current accountId, and its outcome goes to a
        // CommentSyncCallback bound to this manager.
        CommentDatabase store1 = getStore();
        CommentSyncCallback callback1 = new CommentSyncCallback(this);
        CacheFlushTask task1 = new CacheFlushTask(store1, callback1);

        task1.execute();
    }
}
