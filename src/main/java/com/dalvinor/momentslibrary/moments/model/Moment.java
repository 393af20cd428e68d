/*
 * Holds one post and converts it to and from fastjson objects. A fresh post gets its id from the
 * MD5 of a random UUID string. Otherwise populateFromJson fills the ids, decoded content, create
 * time, user, optional geo and visibility, tag ids and the attachments built by Attachment.create.
 * toJsonString writes those fields back under the same keys; praise, extra, place, status and the
 * offset, sequence, delay, position, size and version counters are not written. getTagNames
 * resolves tag ids through the shared MomentsConfig instance and builds that instance's id index
 * on first use.
 */
package com.dalvinor.momentslibrary.moments.model;

import android.util.LongSparseArray;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.dalvinor.momentslibrary.moments.codec.ContentCodec;
import com.dalvinor.momentslibrary.moments.model.Attachment.AttachmentType;
import com.dalvinor.momentslibrary.moments.store.MomentsConfig;
import com.dalvinor.momentslibrary.utils.DateUtil;
import com.dalvinor.momentslibrary.utils.Md5Utils;

import java.util.ArrayList;
import java.util.Date;
import java.util.Iterator;
import java.util.List;
import java.util.UUID;

/**
 * A single post. It can be built from JSON or created fresh; toJsonString writes the current
 * fields.
 */
public final class Moment {
	/**
	 * Set by the constructors. populateFromJson replaces it only when the JSON has "unique_id",
	 * and passes it to Attachment.create for each attachment.
	 */
	public String uniqueId;
	public long cursorId;
	public long newsId;
	public UserInfo user;
	/**
	 * A negative offset, sequence or version makes getPosition return -1.
	 */
	public long offset = 0;
	public long sequence = 0;
	public long delay = 0;
	public long position = 0;
	public long size = 0;
	public long version = 0;
	public String place;
	public Comment2 extra;
	public PraiseInfo praise;
	public int status;
	/**
	 * Only markDirty sets this, and nothing in this class clears it.
	 */
	public boolean dirty = false;
	public boolean synced;

	public Date createTime;
	public String content;
	public GeoLocation geo;
	/**
	 * Kept as PUBLIC when the JSON has no "visible" key.
	 */
	public Visibility visibility = Visibility.PUBLIC;
	private List<Long> tagIds;
	public AttachmentType attachmentType = AttachmentType.NONE;
	private List<Attachment> attachments;

	public Moment() {
		this(Md5Utils.md5(UUID.randomUUID().toString()));
	}

	private Moment(String uniqueId) {
		this.uniqueId = uniqueId;
	}

	public Moment(String uniqueId, String jsonString) {
		this(uniqueId, JSONObject.parseObject(jsonString));
	}

	private Moment(String uniqueId, JSONObject json) {
		// this(json) runs populateFromJson before the id below is set. Attachments built there
		// therefore carry the JSON's unique_id, or null if it has none, not this parameter.
		this(json);
		this.uniqueId = uniqueId;
	}

	/**
	 * Leaves uniqueId null unless the JSON has "unique_id". A null json leaves every field at its
	 * default.
	 */
	public Moment(JSONObject json) {
		populateFromJson(json);
	}

	public final boolean isPraised() {
		if (praise != null) {
			return praise.liked;
		}
		return false;
	}

	private String getPlace() {
		return place;
	}

	private void setPlace(String place) {
		this.place = place;
	}

	private Comment2 getExtra() {
		return extra;
	}

	private void setExtra(Comment2 extra) {
		this.extra = extra;
	}

	private PraiseInfo getPraise() {
		return praise;
	}

	private void setPraise(PraiseInfo praise) {
		this.praise = praise;
	}

	private void setPosition(long position) {
		this.position = position;
	}

	private void setSequence(long sequence) {
		this.sequence = sequence;
	}

	public final void setDelay(long delay) {
		// Negative delays are clamped, so setDelay(-5) stores 0.
		this.delay = (delay < 0 ? 0 : delay);
	}

	private void setOffset(long offset) {
		this.offset = offset;
	}

	private void setSize(long size) {
		this.size = size;
	}

	private void setVersion(long version) {
		this.version = version;
	}

	private long getVersion() {
		return version;
	}

	private long getSize() {
		return size;
	}

	private long getOffset() {
		return offset;
	}

	private long getDelay() {
		return delay;
	}

	private long getSequence() {
		return sequence;
	}

	public final long getPosition() {
		// Returns -1 whenever any of the three counters is negative. For example, offset -1 with
		// position 7 gives -1.
		if (offset < 0 || sequence < 0 || version < 0) {
			return -1;
		}
		return position;
	}

	private int getStatus() {
		return status;
	}

	private void setStatus(int status) {
		this.status = status;
	}

	private boolean isDirty() {
		return dirty;
	}

	private void markDirty() {
		dirty = true;
	}

	private boolean isSynced() {
		return synced;
	}

	private void setSynced(boolean synced) {
		this.synced = synced;
	}

	private Visibility getVisibility() {
		return visibility;
	}

	private void setVisibility(Visibility visibility) {
		this.visibility = visibility;
	}

	private AttachmentType getAttachmentType() {
		return attachmentType;
	}

	/**
	 * Creates an empty list on first call. The returned list is the field itself, so adding to it
	 * changes the post and is written by toJsonString.
	 */
	public final List<Attachment> getAttachments() {
		if (attachments == null) {
			attachments = new ArrayList<Attachment>();
		}
		return attachments;
	}

	public final List<Long> getTagIds() {
		if (tagIds == null) {
			tagIds = new ArrayList<Long>();
		}
		return tagIds;
	}

	/**
	 * Puts a comma on both sides of every id. For example, [3, 17] gives ",3,17," and no tags
	 * gives ",".
	 */
	public final String encodeTagIds() {
		String s = ",";
		if (tagIds != null && tagIds.size() > 0) {
			for (int i = 0; i < tagIds.size(); i ++) {
				s = s + tagIds.get(i).longValue();
				s = s + ",";
			}
		}
		return s;
	}

	/**
	 * Joins the known, non-empty tag names with commas, with no leading or trailing comma. Ids
	 * missing from MomentsConfig are skipped.
	 */
	public final String getTagNames() {
		String s = "";
		if (tagIds != null && tagIds.size() > 0) {
			for (int i = 0; i < tagIds.size(); i ++) {
				long tagId = tagIds.get(i).longValue();
				// The index is built from the tag list only while tagIndex is null, sized to the
				// tag count.
				MomentsConfig tagManager = MomentsConfig.getInstance();
				// build the id index of the tags on first use
				if (tagManager.tagIndex == null) {
					// The config drops tagIndex whenever it replaces its tags.
					tagManager.tagIndex = new LongSparseArray<Tag>(tagManager.tags.size());
					for (Tag tag : tagManager.tags) {
						tagManager.tagIndex.put(tag.id, tag);
					}
				}
				String name;
				// Ids missing from the index get "" here instead of a null Tag, and the check
				// below then skips them.
				if (tagManager.tagIndex.indexOfKey(tagId) >= 0) {
					name = tagManager.tagIndex.get(tagId).name;
				} else {
					name = "";
				}
				// Null or empty names are skipped, and a comma is added only before a second or
				// later name. Ids 1, 2, 3 with names "a", unknown and "c" give "a,c".
				if (name != null && name.length() > 0) {
					if (s.length() > 0) {
						s = s + ",";
					}
					s = s + name;
				}
			}
		}
		return s;
	}

	/**
	 * Non-static inner class, so every item is created from and bound to a Moment instance.
	 */
	public final class AttachmentItem {
		public String path;
		public boolean image;
		public String name;

		private String getPath() {
			return path;
		}

		private boolean isImage() {
			return image;
		}

		private String getName() {
			return name;
		}
	}

	public List<AttachmentItem> attachmentItems;

	/**
	 * Removes the item only when remove is true. Returns true only if the list exists and is empty
	 * afterwards; a list that was never built gives false.
	 */
	public final boolean removeAttachmentItem(AttachmentItem item, boolean remove) {
		if (attachmentItems != null && remove) {
			attachmentItems.remove(item);
		}
		return (attachmentItems != null && attachmentItems.size() == 0);
	}

	private List<AttachmentItem> buildAttachmentItems() {
		// Replaces any earlier list, so items removed before are back after a rebuild.
		attachmentItems = new ArrayList<AttachmentItem>();

		for (Attachment attachment : getAttachments()) {
			// An image adds one item: its file path, with the attachment id as the name.
			if (attachment instanceof ImageAttachment) {
				ImageAttachment imageAttachment = (ImageAttachment)attachment;
				AttachmentItem item = new AttachmentItem();
				item.path = imageAttachment.getFile().getPath();
				item.name = imageAttachment.id;
				item.image = true;
				attachmentItems.add(item);
			}

			// A video adds two non-image items, cover first and then the video file. One image
			// plus one video yields three items.
			if (attachment instanceof VideoAttachment) {
				VideoAttachment videoAttachment = (VideoAttachment)attachment;
				AttachmentItem item1 = new AttachmentItem();
				item1.path = videoAttachment.getCoverFile().getPath();
				item1.name = videoAttachment.getCoverId();
				item1.image = false;
				attachmentItems.add(item1);

				AttachmentItem item2 = new AttachmentItem();
				item2.path = videoAttachment.getVideoFile().getPath();
				item2.name = videoAttachment.getFileName();
				item2.image = false;
				attachmentItems.add(item2);
			}
		}

		return attachmentItems;
	}

	private String getUniqueId() {
		return uniqueId;
	}

	private void setUniqueId(String id) {
		this.uniqueId = id;
	}

	private long getCursorId() {
		return cursorId;
	}

	private long getNewsId() {
		return newsId;
	}

	private UserInfo getUser() {
		return user;
	}

	private void setCursorId(long cursorId) {
		this.cursorId = cursorId;
	}

	private void setNewsId(long newsId) {
		this.newsId = newsId;
	}

	private void setUser(UserInfo user) {
		this.user = user;
	}

	private void setCreateTime(Date createTime) {
		this.createTime = createTime;
	}

	private void setAttachmentType(AttachmentType attachmentType) {
		this.attachmentType = attachmentType;
	}

	private void setGeo(GeoLocation geo) {
		this.geo = geo;
	}

	private Date getCreateTime() {
		return createTime;
	}

	private void setContent(String content) {
		this.content = content;
	}

	private String getContent() {
		return content;
	}

	private GeoLocation getGeo() {
		return geo;
	}

	public final void populateFromJson(JSONObject json) {
		if (json == null) {
			return;
		}
		// Keeps the current id when the key is absent.
		uniqueId = json.containsKey("unique_id")
				? json.getString("unique_id") : uniqueId;
		cursorId = json.getLong("cursor_id");
		newsId = json.getLong("news_id");
		// Stored content is decoded through ContentCodec. toJsonString writes the field as it is
		// held.
		content = ContentCodec.decode(json.getString("content"));
		createTime = DateUtil.parseDateTime(json.getString("create_time"));

		// The "user" object is read without a presence check, and the user is always replaced.
		user = new UserInfo(json.getJSONObject("user"));

		if (json.containsKey("geo")) {
			// getString followed by parseObject takes geo either as a nested object or as JSON
			// text.
			geo = new GeoLocation(JSON.parseObject(json.getString("geo")));
		}

		if (json.containsKey("visible")) {
			// Codes outside 0 to 4 become PUBLIC through Visibility.valueOf(int).
			visibility = Visibility.valueOf(json.getInteger("visible")
					.intValue());
		}

		// Tags and attachments are reset on each call, so populating twice replaces the lists
		// instead of merging them.
		tagIds = new ArrayList<Long>();
		JSONArray tagArray = json.getJSONArray("tag_list");
		if (tagArray != null) {
			for (int i = 0; i < tagArray.size(); i++) {
				tagIds.add(tagArray.getLong(i));
			}
		}

		attachments = new ArrayList<Attachment>();
		// "attachment_type" must be present, since its Integer is unboxed with intValue.
		attachmentType = AttachmentType.valueOf(json.getInteger(
				"attachment_type").intValue());
		// The attachment array is read only for a type other than NONE. Entries for which
		// Attachment.create returns null are dropped.
		if (attachmentType != AttachmentType.NONE) {
			JSONArray attachmentJsonArray = json.getJSONArray("attachment");
			if (attachmentJsonArray != null) {
				for (int i = 0; i < attachmentJsonArray.size(); i++) {
					Attachment attachment = Attachment.create(
							uniqueId,
							attachmentType,
							attachmentJsonArray.getJSONObject(i));
					if (attachment != null) {
						attachments.add(attachment);
					}
				}
			}
		}
	}

	public final String toJsonString() {
		JSONObject json = new JSONObject();
		json.put("unique_id", uniqueId);
		json.put("cursor_id", new Long(cursorId));
		json.put("news_id", new Long(newsId));
		json.put("content", content);
		json.put("create_time", DateUtil.formatDateTime(createTime));
		// Needs user to be set. A post from the no-argument constructor has no user until one is
		// assigned.
		json.put("user", JSON.parseObject(user.toJson().toJSONString()));

		if (geo != null) {
			json.put("geo", geo.toJson());
		}

		json.put("visible", Integer.valueOf(visibility.value()));
		json.put("attachment_type", Integer.valueOf(attachmentType.value()));

		// "attachment" and "tag_list" are left out when empty, and populateFromJson reads a
		// missing key back as an empty list.
		if (attachments != null && attachments.size() > 0) {
			JSONArray jsonArray = new JSONArray();
			Iterator<Attachment> it = attachments.iterator();
			while (it.hasNext()) {
				Attachment attachment = it.next();
				// Each attachment's JSON text is parsed back so it nests as an object, not as a
				// quoted string.
				jsonArray.add(JSON.parseObject(attachment.toJsonString()));
			}
			json.put("attachment", jsonArray);
		}

		if (tagIds != null &&  tagIds.size() > 0) {
			JSONArray jsonArray = new JSONArray();
			Iterator<Long> it = tagIds.iterator();
			while (it.hasNext()) {
				jsonArray.add(it.next());
			}
			json.put("tag_list", jsonArray);
		}

		return json.toJSONString();
	}

}
