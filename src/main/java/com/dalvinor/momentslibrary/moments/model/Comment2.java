package com.dalvinor.momentslibrary.moments.model;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;

import java.util.ArrayList;
import java.util.List;

/**
 * The comments of one moment (Moment.extra), as the comments store keeps them: comments is the
 * list shown, pending holds the comments and deletions not yet taken by the server, saved what the
 * server has.
 */
public final class Comment2 {
	public String uniqueId;
	public long momentId;
	public List<Comment> comments;
	public List<Comment> pending;
	public List<Comment> saved;
	public List<Comment> replies;
	public List<Comment> extraComments;
	public List<Comment> newItems;

	public Comment2(String uniqueId, long momentId) {
		this.uniqueId = uniqueId;
		this.momentId = momentId;
		this.comments = new ArrayList<Comment>();
	}

	/**
	 * From a server reply: every comment is on the server, so saved starts as a copy of comments.
	 */
	public Comment2(String uniqueId, long momentId, JSONArray comments) {
		this(uniqueId, momentId);
		this.comments = parse(comments);
		this.saved = new ArrayList<Comment>(this.comments);
	}

	/**
	 * From a row of the comments store (getComments and getMyComments).
	 */
	public Comment2(String uniqueId, long momentId, String comments, String myComments) {
		this(uniqueId, momentId);
		this.comments = parse(JSON.parseArray(comments));
		List<Comment> mine = parse(JSON.parseArray(myComments));
		this.pending = mine.size() > 0 ? mine : null;
	}

	private static List<Comment> parse(JSONArray array) {
		List<Comment> list = new ArrayList<Comment>();
		if (array != null) {
			for (int i = 0; i < array.size(); i++) {
				list.add(new Comment(array.getJSONObject(i)));
			}
		}
		return list;
	}

	private static String toJson(List<Comment> list) {
		JSONArray array = new JSONArray();
		if (list != null) {
			for (Comment comment : list) {
				array.add(comment.toJson());
			}
		}
		return array.toJSONString();
	}

	public final String getComments() {
		return toJson(comments);
	}

	public final String getMyComments() {
		return toJson(pending);
	}
}
