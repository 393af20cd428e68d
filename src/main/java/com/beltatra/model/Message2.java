/*
 * Holds one chat message: its raw fields, a payload string whose format depends on contentType,
 * and an extraJson string that carries status such as read or call state. Typed views of the
 * payload (image, voice, video, file, map, call, card, link, system, app) are decoded on first
 * request and cached in private fields until setPayload replaces the payload. The static build
 * methods produce the payload strings that those parsers read back. Other methods turn a message
 * into list text, an avatar or a name through the session singletons, download and play voice
 * clips, locate attached files, and work out call status text from extraJson.
 */
package com.beltatra.model;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONException;
import com.alibaba.fastjson.JSONObject;
import com.baidu.mapapi.model.LatLng;
import com.beltatra.app.IMClientApplication;
import com.beltatra.banbi.R;
import com.beltatra.helper.DurationFormat;
import com.beltatra.helper.JsonUtils;
import com.beltatra.helper.StringUtils;
import com.beltatra.session.AppManager;
import com.beltatra.session.CallManager;
import com.beltatra.session.LoginInformation;
import com.beltatra.session.MessageManager;
import com.beltatra.session.OnlineUserManager;
import com.beltatra.session.TeamManager;
import com.beltatra.session.VoicePlaybackManager;
import com.beltatra.utils.AppStorage;
import com.beltatra.utils.DateUtil;
import com.beltatra.utils.FileDownloader;
import com.beltatra.utils.FileUtils;
import com.beltatra.utils.HashUtils;

import java.io.File;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.UUID;

public final class Message2 implements Cloneable {
    public static final String  SMALL_IMAGE_EXT = ".small";
    public static final String  SMALL_CROP_IMAGE_EXT = ".square_small";
    public long messageId;//消息id
    public long sessionId;//会话id
    public long senderId;
    public long senderUid;//发消息的人
    public long readTime;
    public ChatKind kind;//会话类型
    public long receiverId;//接收者id
    String name;//名称
    public ClientStatus.ClientType clientType; //客户端类型
    public Date date;
    public MessageType contentType;
    public String payload;//消息内容
    public String attachmentPath;//文件路径
    public long groupId;
    public boolean sendSuccess;//发送成功
    public boolean canceled;//消息是否被撤回了
    public String localText;//本地显示文本
    public String extraJson;//扩展信息
    public boolean failed; // send failed
    public boolean outgoing;
    public boolean read;//是否已读
    /**
     * Set to true only by setInitialized; nothing in this class clears it.
     */
    public boolean initialized = false;//是否已初始化内容
    /**
     * Guards playVoice. It is true while a voice download started by this message is outstanding,
     * and the download callback clears it on success or on error.
     */
    public boolean recording = false;//是否正在下载语音
    private ImageInfo imageInfo = null; // 当为图片的时候才有值
    private MapInfo mapInfo = null; // 当为地图的时候才有值
    public UserRecordStore extraInfo = null;// 独立保存的用户扩展信息
    public VoiceInfo voiceInfo = null; // 当为语音的时候才有值
    private VideoInfo videoInfo = null; // 当为视频的时候才有值
    public FileInfo fileInfo = null; // 当为文件的时候才有值
    private SystemPayload systemPayload = null; // 当为系统消息的时候才有值
    private CallInfo callInfo = null; // 当为通话的时候才有值
    private CardInfo cardInfo = null; // 当为名片的时候才有值
    private LinkInfo linkInfo = null; // 当为链接的时候才有值
    public List<SystemTextItem> systemTexts = null; // 当为系统消息的时候才有值

    private AppInfo appInfo = null;
    /**
     * Each new instance gets its own identifier, the MD5 of a fresh random UUID. isSentByMe and
     * playMessage compare it with the playback manager's voice id.
     */
    public String clientId = HashUtils.md5(UUID.randomUUID().toString());
    public static final long MESSAGE_ID_RECORDING = -2;
    public ChatHistory content;
    /**
     * Source JSON array for getSystemTexts. It is read only when contentType is SYSTEM, and only
     * while systemTexts is still null.
     */
    public String textJson;

    private void setContent(ChatHistory content) {
        this.content = content;
    }

    /**
     * Returns false when there is no extra-info store or when the current user sent the message.
     * Otherwise it returns true if the store holds an entry for user 0 or for the current user.
     */
    private boolean needsRefresh(long currentUserId) {
        if (extraInfo == null)
            return false;
        
        if (senderUid == currentUserId)
            return false;
        
        return (extraInfo.containsUser(0) || extraInfo.containsUser(currentUserId));
    }
    
    /**
     * Parses the image payload once and keeps the result until setPayload clears it. For a message
     * that is not an image, it returns an empty ImageInfo whose path is "".
     */
    public ImageInfo getImageInfo() {
        if (imageInfo == null) {
            imageInfo = new ImageInfo();
            if (contentType == MessageType.IMAGE) {
                // payload 形如 [IMG:md5?info={...}]
                String body = payload.substring(5, payload.length() - 1);
                int infoIndex = body.indexOf(IMAGE_INFO_START);
                // A positive index means the marker exists and has a non-empty hash before it. The
                // JSON text starts right after the six characters of "?info=".
                if (infoIndex > 0) {
                    infoIndex += IMAGE_INFO_START.length();
                    String info = body.substring(infoIndex);
                    try {
                        JSONObject json = JSON.parseObject(info);
                        // When the info text parses to null, the method returns here, before the
                        // path is set, so the cached object keeps path "".
                        if (json == null)
                            return imageInfo;

                        imageInfo.type = json.containsKey("type") ? json.getString("type") : "";
                        imageInfo.length = json.containsKey("len") ? json.getIntValue("len") : 0;
                        imageInfo.hasLength = imageInfo.length > 0;
                        if (json.containsKey("size")) {
                            String size = json.getString("size");
                            // size is stored as "{w,h}". For "{640,480}" the braces are cut to
                            // give "640,480", that is split at the comma, and width becomes 640
                            // and height 480.
                            String sizeValue = size.substring(1, size.length() - 1);
                            int commaIndex = sizeValue.indexOf(",");
                            imageInfo.width = new Integer(sizeValue.substring(0, commaIndex).trim());
                            imageInfo.height = new Integer(sizeValue.substring(commaIndex + 1, sizeValue.length()).trim());
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }
                // The path is the hash before the first '?', or the whole body when there is no
                // query. For "abc?info=..." it is "abc".
                int queryIndex = body.indexOf("?");
                if (queryIndex > 0)
                    imageInfo.path = body.substring(0, queryIndex);
                else
                    imageInfo.path = body;
            }
        }

        return imageInfo;
    }

    /**
     * 获取用户扩展信息存储对象
     *
     * @return 用户扩展信息存储
     */
    public UserRecordStore getExtraInfo() {
        if (extraInfo == null)
            extraInfo = new UserRecordStore();

        return extraInfo;
    }

    private void setExtraInfo(UserRecordStore extraInfo) {
        this.extraInfo = extraInfo;
    }

    /**
     * Builds the voice payload that getVoiceInfo reads back, with the upper-case keys MD5 and LEN.
     * If fastjson throws a JSONException, the bare hash is returned instead.
     */
    public static String buildVoiceContent(String md5, long length) {
        JSONObject json = new JSONObject();
        try {
            json.put("MD5", md5);
            json.put("LEN", length);
            return json.toString();
        } catch (JSONException e) {
            e.printStackTrace();
        }

        return md5;
    }

    /**
     * Builds the file payload that getFileInfo reads back: the hash, the file's byte length at
     * call time, and its file name under the key "file".
     */
    public static String buildFileContent(String md5, File file) {
        JSONObject json = new JSONObject();
        try {
            json.put("md5", md5);
            json.put("size", file.length());
            json.put("file", com.beltatra.utils.FileUtils.getFileName(file.getAbsolutePath()));
            return json.toString();
        } catch (JSONException e) {
            e.printStackTrace();
        }

        return md5;
    }

    /**
     * Builds the payload that getImageInfo parses, with type always ".jpg". When hasLength is
     * false, len is written as 0, which the parser turns back into hasLength false. For example,
     * md5 abc, 640 by 480 and length 9000 with hasLength give "[IMG:abc?info=" plus an object
     * holding len 9000 and size "{640,480}", then "]".
     */
    public static String buildImageContent(String md5, int width, int height, long length, boolean hasLength) {
        JSONObject json = new JSONObject();
        try {
            json.put("type", ".jpg");
            json.put("len", hasLength ? length : 0);
            json.put("size", "{" + width + "," + height + "}");
            return "[IMG:" + md5 + IMAGE_INFO_START + json.toString() + "]";
        } catch (JSONException e) {
            e.printStackTrace();
        }

        return md5;
    }

    /**
     * Builds the video payload that getVideoInfo reads back: the hash and the file's byte length.
     */
    public static String buildVideoContent(String md5, File file) {
        JSONObject json = new JSONObject();
        try {
            json.put("md5", md5);
            json.put("size", file.length());
            return json.toString();
        } catch (JSONException e) {
            e.printStackTrace();
        }

        return md5;
    }

    /**
     * A shallow copy made by Object.clone. The copy shares the cached info objects, and those
     * inner-class objects stay bound to the original message. CallInfo status text read through a
     * copy therefore uses the original's fields.
     */
    @Override
    public Object clone() throws CloneNotSupportedException {
        return super.clone();
    }

    /**
     * True when this message's clientId equals the voice id that VoicePlaybackManager holds.
     * playMessage uses this to stop playback instead of starting it again.
     */
    public boolean isSentByMe() {
        return clientId.equals(VoicePlaybackManager.getInstance().voiceId);
    }

    private boolean isRecording() {
        return recording;
    }

    public interface PlayCallback {
        void onResult(boolean success);
    }

    /**
     * Downloads the voice file through FileDownloader, with getVoicePath as the URL; the recording
     * flag allows only one download at a time per message. It reads the voiceInfo field directly,
     * so getVoiceInfo must have filled it since the last setPayload.
     */
    public void playVoice(final PlayCallback callback) {
        if (recording)
            return;

        recording = true;
        FileDownloader.getInstance().download(voiceInfo.md5, FileDownloader.FileType.VOICE, new FileDownloader.DownloadCallback() {
            @Override
            public String getUrl() {
                return getVoicePath();
            }

            @Override
            public void onProgress(long current, long total) {
            }

            @Override
            public boolean shouldRetry(int errorCode) {
                // On any error the flag is cleared first, the callback, if one was given, receives
                // false, and the method returns true.
                recording = false;
                if (!recording && callback != null)
                    callback.onResult(false);

                return !recording;
            }

            @Override
            public void onDone() {
                // The flag is cleared before the callback runs, so the callback may start another
                // playVoice.
                recording = false;
                if (callback != null)
                    callback.onResult(true);
            }
        });
    }

    /**
     * Checks local storage for a voice file named by the voice hash; it goes through getVoiceInfo,
     * so the payload is parsed if needed.
     */
    public boolean isVoiceCached() {
        return AppStorage.getInstance().voiceFileExists(getVoiceInfo().md5);
    }

    /**
     * Returns at once if something is playing and stopPlayer is false. If this message's id is the
     * one the manager holds, it stops playback. Otherwise it plays the cached file on the given
     * stream type, or starts a download with no callback, and nothing here plays that download
     * when it finishes.
     */
    public void playMessage(Context context, boolean stopPlayer, int streamType) {
        if (!stopPlayer && VoicePlaybackManager.getInstance().isPlaying()) {
            return;
        }

        if (this.isSentByMe()) {
            VoicePlaybackManager.getInstance().stopPlayback();
            return;
        }

        if (isVoiceCached()) {
            VoicePlaybackManager.getInstance().play(context, getClientId(),AppStorage.getInstance().getVoiceFile(getVoiceInfo().md5),streamType);
        } else {
            playVoice(null);
        }

    }

    public boolean isSendFailed() {

        // An outgoing message that was not marked sent and that MessageManager no longer holds
        // counts as failed. In every other case the explicit failed flag decides.
        if (outgoing && !sendSuccess && !MessageManager.getInstance().hasMessage(this)) {
            return true;
        }
        return failed;
    }

    /**
     * The numbers are the stored type codes, and value() returns them.
     */
    public enum MessageType {
        TEXT(0),//文字消息 payload=内容
        TIP(99),//提示消息 payload=内容
        VOICE(100),//音频消息
        IMAGE(101),//图片消息
        FILE(102),//文件消息
        MAP(103),//地图消息
        CALL(104),//通话消息
        CARD(105),//名片消息
        LINK(106),//链接消息
        VIDEO(107),//视频消息
        HISTORY(108),//历史记录消息
        CANCELED(109),//已经被撤回
        CANCELING(110),//正在被撤回
        SUBSCRIPTION(111),//订阅消息
        SYSTEM(200),//系统消息 payload=json格式的结构化消息数据
        UNKNOWN(999);//未知消息

        private int value = 0;

        MessageType(int value) {
            this.value = value;
        }

        /**
         * Codes not listed here, such as 300, map to UNKNOWN. This overload takes an int, so the
         * generated valueOf(String) stays available as well.
         */
        public static MessageType valueOf(int value) {
            switch (value) {
                case 0:
                    return TEXT;
                case 99:
                    return TIP;
                case 100:
                    return VOICE;
                case 101:
                    return IMAGE;
                case 102:
                    return FILE;
                case 103:
                    return MAP;
                case 104:
                    return CALL;
                case 105:
                    return CARD;
                case 106:
                    return LINK;
                case 107:
                    return VIDEO;
                case 108:
                    return HISTORY;
                case 109:
                    return CANCELED;
                case 110:
                    return CANCELING;
                case 111:
                    return SUBSCRIPTION;
                case 200:
                    return SYSTEM;
                default:
                    return UNKNOWN;
            }
        }

        public int value() {
            return value;
        }
    }

    public enum ChatKind {
        USER_MESSAGE(0),//用户消息
        TEAM_MESSAGE(1),//讨论组消息
        APP_MESSAGE(2),//应用消息
        ;

        private int value = 0;

        private ChatKind(int value) {
            this.value = value;
        }

        /**
         * Unknown codes, such as 5, fall back to USER_MESSAGE instead of failing.
         */
        public static ChatKind valueOf(int value) {
            switch (value) {
                case 0:
                    return USER_MESSAGE;
                case 1:
                    return TEAM_MESSAGE;
                case 2:
                    return APP_MESSAGE;
                default:
                    return USER_MESSAGE;
            }
        }

        public int value() {
            return this.value;
        }
    }

    private String getPayload() {
        return payload;
    }

    /**
     * For system messages it joins the title, a newline and the cleaned text of each item, with no
     * separator between items. [br] becomes a newline, and the [b] and [u] tags are removed. Items
     * ("A", "x[br]y") and ("B", "z") give "A\nx\nyB\nz". Other types return the raw payload.
     */
    private String getDisplayContent() {
        if (contentType == MessageType.SYSTEM) {
            String primaryTitle = "";

            for (SystemItem item : getSystemPayload().messages) {
                String title = item.title;
                String detail = item.text.replace("[br]", "\n");

                detail = detail.replace("[b]", "");
                detail = detail.replace("[/b]", "");
                detail = detail.replace("[u]", "");
                detail = detail.replace("[/u]", "");
                detail.replaceAll("\\\\[font[^\\\\]]*\\\\]", "");

                primaryTitle += title + "\n" + detail;
            }
            return primaryTitle;
        }
        return payload;
    }

    /**
     * Only a changed value has any effect. It stores the new payload and nulls the cached voice,
     * image, map, file, call, card, system and video views, so the next getter parses again.
     * linkInfo, appInfo, content and systemTexts keep what they decoded before.
     */
    public void setPayload(String val) {
        if (payload == null || !payload.equals(val)) {
            payload = val;
            voiceInfo = null;
            imageInfo = null;
            mapInfo = null;
            fileInfo = null;
            callInfo = null;
            cardInfo = null;
            systemPayload = null;
            videoInfo = null;
        }
    }

    private String getCallStatusText(Context context) {
        return getCallInfo().getStatusText(context);
    }

    /**
     * Maps the call's media type "audio" or "video" to its string resource; any other type gives
     * "".
     */
    private String getCallTypeText(Context context) {
        String res = "";
        switch (getCallInfo().type) {
            case "audio":
                res = context.getString(R.string.message_call_audio);
                break;
            case "video":
                res = context.getString(R.string.message_call_video);
                break;
        }
        return res;
    }

    private String getVideoPath() {
        return LoginInformation.getInstance().buildPhotoUrl(getVideoInfo().md5);
    }

    private String getVideoThumbPath() {
        return LoginInformation.getInstance().buildPhotoUrl(getVideoInfo().getThumbName());
    }

    private String getFileLocalPath() {
        return LoginInformation.getInstance().buildPhotoUrl(getFileInfo().md5);
    }

    /**
     * When the image payload carried a positive length, this is the URL of the small variant (path
     * plus ".small"). Otherwise it is the same URL as getImageThumbPath.
     */
    public String getImagePath() {
        if (getImageInfo().hasLength()) {
            return LoginInformation.getInstance().buildPhotoUrl(getImageInfo().getThumbPath());
        } else {
            return getImageThumbPath();
        }
    }

    /**
     * URL built from the plain image path, whatever hasLength says.
     */
    public String getImageThumbPath() {
        return LoginInformation.getInstance().buildPhotoUrl(getImageInfo().path);
    }

    public String getVoicePath() {
        return LoginInformation.getInstance().buildPhotoUrl(getVoiceInfo().md5);
    }

    /**
     * The payload must be a JSON object holding the chosen key. Outgoing and team messages read
     * "ID", and incoming user or app messages read "SID". For {"ID":42,"SID":7}, an outgoing
     * message gets 42 and an incoming user message gets 7.
     */
    public long getTargetId() {
        JSONObject json = JSON.parseObject(payload);
        return json.getLong((this.outgoing || this.kind == ChatKind.TEAM_MESSAGE) ? "ID" : "SID");

    }

    private long getSenderId() {
        return senderId;
    }

    private void setSenderId(long senderId) {
        this.senderId = senderId;
    }

    private long getSessionId() {
        return sessionId;
    }

    private void setSessionId(long sessionId) {
        this.sessionId = sessionId;
    }

    /**
     * Replaces this payload with the other message's ids in the {"ID","SID"} shape that
     * getTargetId reads. Because it goes through setPayload, the cached decoded views are dropped.
     */
    private void writeIdsToContent(Message2 message) {
        JSONObject json = new JSONObject();
        json.put("ID", message.messageId);
        json.put("SID", message.sessionId);

        setPayload(json.toJSONString());
    }

    public Message2() {
    }

    /**
     * Looks up the picture by chat kind: a user's avatar, a fixed team or discussion drawable, or
     * an app's stored photo. It returns null when the user or app cannot be loaded.
     */
    public Bitmap getAvatar(Context context) {
        Bitmap bitmap = null;
        switch (kind) {
            case USER_MESSAGE: {
                OnlineUserManager manager = OnlineUserManager.getInstance();
                Contact contact = manager.loadUser(receiverId, false, true);
                if (contact != null) {
                    bitmap = contact.getAvatarBitmap(context, false, true);
                }
            }
            break;
            case TEAM_MESSAGE: {
                TeamManager manager = TeamManager.getInstance();
                Team team = manager.getTeam(receiverId, false);
                // A team that is missing, or whose group id is -1, gets the discussion image
                // instead of the team image.
                if (team != null && team.getGroupID() != -1) {
                    bitmap = ((BitmapDrawable)context.getResources().getDrawable(R.drawable.headimage_team)).getBitmap();
                } else {
                    bitmap = ((BitmapDrawable)context.getResources().getDrawable(R.drawable.headimage_discussion)).getBitmap();
                }
            }
            break;
            case APP_MESSAGE: {
                AppInfo appInfo = AppManager.getInstance().getApp(receiverId);
                if (appInfo != null) {
                    bitmap = AppStorage.getInstance().loadImage(appInfo.getPhoto(), false);
                }
            }
            break;
        }
        return bitmap;
    }

    /**
     * Uses the live name of the user, team or app when the lookup succeeds. Otherwise it falls
     * back to the stored name field, and then to "".
     */
    public String getName3() {
        switch (kind) {
            case USER_MESSAGE: {
                OnlineUserManager manager = OnlineUserManager.getInstance();
                Contact contact = manager.loadUser(receiverId, false, true);
                if (contact != null)
                    return contact.getDisplayName();
            }
            break;
            case TEAM_MESSAGE: {
                TeamManager manager = TeamManager.getInstance();
                Team team = manager.getTeam(receiverId, false);
                if (team != null)
                    return team.getName();
            }
            break;
            case APP_MESSAGE: {
                AppInfo appInfo = AppManager.getInstance().getApp(receiverId);
                if (appInfo != null)
                    return appInfo.getName();
            }
            break;
        }
        if (name != null)
            return name;
        return "";
    }

    private ChatKind getKind() {
        return kind;
    }

    /**
     * One status text entry in a system message's history. It is a non-static inner class, so each
     * entry is bound to the message that created it.
     */
    public final class SystemTextItem {
        public String text;
        public Date date;
        public boolean fail;
        public boolean sendSuccess;

        private void setFail(boolean fail) {
            this.fail = fail;
        }

        private void setSendSuccess(boolean sendSuccess) {
            this.sendSuccess = sendSuccess;
        }

        private boolean isSendSuccess() {
            return sendSuccess;
        }

        private boolean isFail() {
            return fail;
        }

        private String getText() {
            return text;
        }

        private Date getDate() {
            return date;
        }
    }

    /**
     * Writes the entries back out with the same four keys that getSystemTexts reads, so the result
     * can be stored as textJson and parsed again later. It builds the list first if needed.
     */
    public String getSystemTextsJson() {
        JSONArray array = new JSONArray();
        for (SystemTextItem item : getSystemTexts()) {
            JSONObject json = new JSONObject();
            json.put("date", item.date);
            json.put("text", item.text);
            json.put("fail", item.fail);
            json.put("sendSuccess", item.sendSuccess);
            array.add(json);
        }

        return array.toJSONString();
    }

    /**
     * Builds the list once from textJson. For non-system messages, or when textJson is null, the
     * JSON is "", which parses to null and gives an empty list. Missing fail or sendSuccess keys
     * read as false. Later calls return the same list object.
     */
    public List<SystemTextItem> getSystemTexts() {
        if (systemTexts == null) {
            systemTexts = new ArrayList<>();

            String json = "";
            if (contentType == MessageType.SYSTEM)
                json = textJson == null ? "" : textJson;

            JSONArray array = JSON.parseArray(json);
            if (array == null) {
                systemTexts.clear();
                return systemTexts;
            }
            for (int i = 0; i < array.size(); i++) {
                JSONObject object = array.getJSONObject(i);
                SystemTextItem item = new SystemTextItem();
                item.date = object.getDate("date");
                item.text = object.getString("text");
                item.fail = object.containsKey("fail") ? object.getBoolean("fail") : false;
                item.sendSuccess = object.containsKey("sendSuccess") ? object.getBoolean("sendSuccess") : false;
                systemTexts.add(item);
            }
        }
        return systemTexts;
    }

    /**
     * Appends an entry stamped with the current time to the cached list and returns it, so the
     * caller can set fail or sendSuccess on it. Call getSystemTextsJson afterwards to get JSON
     * that includes it.
     */
    private SystemTextItem addSystemText(String text) {
        if (systemTexts == null) {
            systemTexts = getSystemTexts();
        }
        SystemTextItem item = new SystemTextItem();
        item.date = new Date();
        item.text = text;
        systemTexts.add(item);
        return item;
    }

    private void setTextJson(String val) {
        textJson = val;
    }

    private void setKind(ChatKind val) {
        this.kind = val;
    }

    private long getReceiverId() {
        return receiverId;
    }

    private void setReceiverId(long receiverId) {
        this.receiverId = receiverId;
    }

    private MessageType getContentType() {
        return contentType;
    }

    private void setContentType(MessageType contentType) {
        this.contentType = contentType;
    }

    private String getLocalText() {
        return this.localText;
    }

    /**
     * True for a withdrawn message or for one with any non-empty extraJson, even when that text is
     * not valid JSON.
     */
    public boolean isCanceledOrHasExtra() {
        return canceled || (extraJson != null && extraJson.length() > 0);
    }

    private ClientStatus.ClientType getClientType() {
        return clientType;
    }

    private void setClientType(ClientStatus.ClientType clientType) {
        this.clientType = clientType;
    }

    /**
     * A non-empty localText always wins. Otherwise a failed or still-sending prefix is chosen, and
     * then the content text for the type is appended.
     */
    public String getDisplayText(Context context) {

        if (localText != null && localText.length() > 0)
            return localText;

        String ret = "";
        if (isSendFailed())
            ret = context.getString(R.string.message_send_fail);
        else if (outgoing && !sendSuccess) {
            ret = context.getString(R.string.message_sending);
        }

        // In team chats the sender's name is assigned, not appended, so when the sender can be
        // loaded it replaces any failed or sending prefix. A team text "hi" then reads "<name>:
        // hi".
        if (kind == ChatKind.TEAM_MESSAGE) {
            OnlineUserManager manager = OnlineUserManager.getInstance();
            Contact contact = manager.loadUser(senderUid, false, true);
            if (contact != null)
                ret = contact.getDisplayName() + ": ";
        }

        switch (contentType) {
            case SYSTEM:
                ret += context.getString(R.string.message_sys);
                break;
            case TEXT:
                ret += payload;
                break;
            // Tip, call and withdrawn messages discard any prefix: tips show only the payload, and
            // calls return only the media type text.
            case TIP:
                ret = payload;
                break;
            case VOICE:
                ret += context.getString(R.string.message_voice);
                break;
            case IMAGE:
                ret += context.getString(R.string.message_image);
                break;
            case FILE:
                ret += context.getString(R.string.message_file);
                break;
            case VIDEO:
                ret += context.getString(R.string.message_video);
                break;
            case MAP:
                ret += context.getString(R.string.message_map);
                break;
            case CALL:
                return getCallTypeText(context);
            case CARD:
                ret += context.getString(R.string.message_card) + " - " + getCardInfo().displayName;
                break;
            case SUBSCRIPTION:
                ret += "[" + getAppInfo().getName() + "]";
                break;
            case LINK:
                ret += context.getString(R.string.message_link) + " - " + getLinkInfo().getDisplayTitle();
                break;
            case HISTORY:
                ret += context.getString(R.string.message_history);
                break;
            case CANCELED:
            case CANCELING:
                // Side effect: showing a withdrawn message sets the canceled flag on it. The text
                // becomes the localized "you" or the sender's quoted name, followed by the
                // withdrawn notice. An unknown sender leaves the name empty.
                canceled = true;
                IMClientApplication app = (IMClientApplication) context
                        .getApplicationContext();
                String name = "";
                if (senderUid == (IMClientApplication.getLoginInformation()
                        .getCurrentUser().userId)) {
                    name = app.getString(R.string.string_you);
                } else {
                    OnlineUserManager manager = OnlineUserManager.getInstance();
                    Contact contact = manager.loadUser(senderUid, false, true);
                    if (contact != null)
                        name = "\"" + contact.getDisplayName() + "\"";
                }

                ret = name
                        + app.getString(R.string.string_canceled_one_message);
                break;
            // UNKNOWN and HISTORY-like codes with no case here, currently only UNKNOWN, show as
            // "".
            default:
                ret = "";
                break;
        }

        return ret;
    }

    private long getMessageId() {
        return messageId;
    }

    private void setMessageId(long messageId) {
        this.messageId = messageId;
    }

    private long getReadTime() {
        return readTime;
    }

    private void setReadTime(long readTime) {
        this.readTime = readTime;
    }

    private Date getDate() {
        return date;
    }

    private void setDate(Date date) {
        this.date = date;
    }

    private void resetAttachmentPath(String value) {
        attachmentPath = value;
    }

    /**
     * Parses a system payload once and keeps the result until setPayload. Missing string keys
     * become "" and missing enum keys go through the enum's default. On a JSONException it returns
     * whatever was filled in before the failure.
     */
    public SystemPayload getSystemPayload() {
        if (systemPayload == null) {
            systemPayload = new SystemPayload();
            if (contentType == MessageType.SYSTEM) {

                try {
                    JSONObject json = JSON.parseObject(payload);
                    if (json == null)
                        return systemPayload;

                    systemPayload.msgId = json.containsKey("msg_id") ? json.getString("msg_id") : "";
                    JSONArray messages = json.getJSONArray("Messages");
                    // Without a Messages array the method returns here, so Buttons, FullScreenPush
                    // and OpenAppUrl are not read either.
                    if (messages == null)
                        return systemPayload;

                    // 解析各个消息
                    for (int i = 0; i < messages.size(); i++) {
                        JSONObject item = messages.getJSONObject(i);
                        SystemItem systemItem = new SystemItem();
                        // The item is added to the list before its fields are filled, so a parse
                        // failure partway through leaves a partly filled item in messages.
                        systemPayload.messages.add(systemItem);

                        systemItem.title = item.containsKey("Title") ? item.getString("Title") : "";
                        systemItem.text = item.containsKey("Text") ? item.getString("Text") : "";
                        systemItem.type = ClickAction.valueOfString(item.containsKey("Type") ? item.getString("Type") : "");
                        systemItem.target = item.containsKey("Target") ? item.getString("Target") : "";

                        // 解析图片
                        systemItem.hasImage = item.containsKey("Image");
                        if (systemItem.hasImage) {
                            JSONObject imageItem = item.getJSONObject("Image");

                            systemItem.align = ImageAlign.valueOfString(imageItem.containsKey("Align") ? imageItem.getString("Align") : "");
                            systemItem.width = imageItem.containsKey("Width") ? imageItem.getIntValue("Width") : 0;
                            systemItem.height = imageItem.containsKey("Height") ? imageItem.getIntValue("Height") : 0;
                            systemItem.imageType = imageItem.containsKey("Type") ? ImageKind.valueOfString(imageItem.getString("Type")) : ImageKind.IMAGE;
                            systemItem.src = imageItem.containsKey("Src") ? imageItem.getString("Src") : "";
                            // For a user image, Src itself holds JSON, and its "User" value
                            // becomes userId. Plain images, or an empty Src, give 0.
                            systemItem.userId = systemItem.imageType == ImageKind.USER && systemItem.src.length() > 0 ? JSON.parseObject(systemItem.src).getLong("User") : 0;
                            systemItem.imageTitle = imageItem.containsKey("Title") ? imageItem.getString("Title") : "";
                        }
                    }

                    if (json.containsKey("Buttons")) {
                        JSONArray buttons = json.getJSONArray("Buttons");

                        // 解析各个按钮
                        for (int i = 0; i < buttons.size(); i++) {
                            JSONObject item = buttons.getJSONObject(i);
                            SystemButton button = new SystemButton();
                            systemPayload.buttons.add(button);

                            button.name = item.containsKey("Name") ? item.getString("Name") : "";
                            button.key = item.containsKey("Key") ? item.getString("Key") : "";
                            button.type = ButtonType.valueOfString(item.containsKey("Type") ? item.getString("Type") : "");
                            button.url = item.containsKey("Url") ? item.getString("Url") : "";
                            button.color = item.containsKey("Color") ? item.getString("Color") : "";
                            button.param = item.containsKey("Param") ? item.getString("Param") : "";
                        }
                    }

                    if(json.containsKey("FullScreenPush")) {
                        // FullScreenPush is read as a string and parsed again, so it works whether
                        // the value is a nested object or a JSON string. A missing expire is
                        // passed to DateUtil as "".
                        JSONObject temp = JSONObject.parseObject(json.getString("FullScreenPush"));

                        systemPayload.fullScreenImageUrl = temp.containsKey("image_url") ? temp.getString("image_url") : "";
                        systemPayload.fullScreenUrl = temp.containsKey("url") ? temp.getString("url") : "";
                        systemPayload.fullScreenExpire = DateUtil.parseDate(temp.containsKey("expire") ? temp.getString("expire") : "");
                    }

                    systemPayload.openAppUrl = json.containsKey("OpenAppUrl") ? json.getString("OpenAppUrl") : "";
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        }

        return systemPayload;
    }

    private void setVoiceInfo(VoiceInfo voiceInfo) {
        this.voiceInfo = voiceInfo;
    }

    /**
     * Parses {"MD5":...,"LEN":...} once, the format that buildVoiceContent writes. Other content
     * types get an empty VoiceInfo with a null md5.
     */
    public VoiceInfo getVoiceInfo() {
        if (voiceInfo == null) {
            voiceInfo = new VoiceInfo();
            if (contentType == MessageType.VOICE) {

                try {
                    JSONObject json = JSON.parseObject(payload);
                    if (json == null)
                        return voiceInfo;

                    voiceInfo.md5 = json.containsKey("MD5") ? json.getString("MD5") : "";
                    voiceInfo.length = json.containsKey("LEN") ? json.getIntValue("LEN") : 0;
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        }

        return voiceInfo;
    }

    /**
     * Parses {"md5","size"} once, the format that buildVideoContent writes. Missing keys give ""
     * and 0.
     */
    public VideoInfo getVideoInfo() {
        if (videoInfo == null) {
            videoInfo = new VideoInfo();
            if (contentType == MessageType.VIDEO) {

                try {
                    JSONObject json = JSON.parseObject(payload);
                    if (json == null)
                        return videoInfo;

                    videoInfo.md5 = json.containsKey("md5") ? json.getString("md5") : "";
                    videoInfo.size = json.containsKey("size") ? json.getIntValue("size") : 0;
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        }

        return videoInfo;
    }

    private void setFileInfo(FileInfo fileInfo) {
        this.fileInfo = fileInfo;
    }

    /**
     * Built from the payload on first use and never reset by setPayload.
     */
    public ChatHistory getContentInfo() {
        if (content == null)
            content = new ChatHistory(payload);

        return content;
    }

    /**
     * Parses {"md5","size","file"} once, the format that buildFileContent writes. The file name
     * lands in FileInfo.name.
     */
    public FileInfo getFileInfo() {
        if (fileInfo == null) {
            fileInfo = new FileInfo();
            if (contentType == MessageType.FILE) {

                try {
                    JSONObject json = JSON.parseObject(payload);
                    if (json == null)
                        return fileInfo;

                    fileInfo.md5 = json.containsKey("md5") ? json.getString("md5") : "";
                    fileInfo.size = json.containsKey("size") ? json.getLong("size") : 0;
                    fileInfo.name = json.containsKey("file") ? json.getString("file") : "";
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        }

        return fileInfo;
    }

    /**
     * Only link messages parse the payload; every other type gets a LinkInfo with null fields.
     */
    public LinkInfo getLinkInfo() {
        if (linkInfo == null) {
            linkInfo = new LinkInfo();
            if (contentType == MessageType.LINK)
                linkInfo.parseJson(payload);
        }

        return linkInfo;
    }

    /**
     * Unlike the other getters, this one parses the payload without checking contentType. The
     * result is cached only when AppManager returns a non-null object.
     */
    public AppInfo getAppInfo() {
        if (appInfo == null) {
            appInfo = AppManager.getInstance().fromJson(JSON.parseObject(payload));
        }
        return appInfo;
    }

    public CardInfo getCardInfo() {
        if (cardInfo == null) {
            cardInfo = new CardInfo();
            if (contentType == MessageType.CARD)
                cardInfo.parseJson(payload);
        }

        return cardInfo;
    }

    /**
     * Reads the text fields with "" defaults and both coordinate pairs, Baidu and Google, from the
     * payload JSON.
     */
    public MapInfo getMapInfo() {
        if (mapInfo == null) {
            mapInfo = new MapInfo();
            if (contentType == MessageType.MAP) {

                try {
                    JSONObject json = JSON.parseObject(payload);
                    if (json == null)
                        return mapInfo;

                    mapInfo.address = json.containsKey("address") ? json.getString("address") : "";
                    mapInfo.region = json.containsKey("region") ? json.getString("region") : "";
                    mapInfo.city = json.containsKey("city") ? json.getString("city") : "";
                    mapInfo.road = json.containsKey("road") ? json.getString("road") : "";
                    mapInfo.baiduLatLng = new LatLng(json.getDouble("baidu_lat"), json.getDouble("baidu_lng"));
                    mapInfo.googleLatLng = new LatLng(json.getDouble("google_lat"), json.getDouble("google_lng"));
                } catch (JSONException e) {
                    e.printStackTrace();
                }

            }
        }

        return mapInfo;
    }

    /**
     * Only call messages are parsed. An empty payload skips the payload keys, but extraJson is
     * still applied to the call state. Any exception while reading the payload is caught.
     */
    public CallInfo getCallInfo() {
        if (callInfo == null) {
            callInfo = new CallInfo();
            if (contentType == MessageType.CALL) {
                try {
                    if (!StringUtils.isEmpty(payload)) {
                        JSONObject json = JSON.parseObject(payload);
                        // When the payload parses to null, it returns here, before extraJson is
                        // applied.
                        if (json == null)
                            return callInfo;

                        callInfo.type = json.containsKey("type") ? json.getString("type") : "";
                        callInfo.roomInfo = json.containsKey("roomInfo") ? json.getString("roomInfo") : "";
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }


                callInfo.setCallJson(extraJson);
            }
        }

        return callInfo;
    }

    private void setName(String val) {
        name = val;
    }

    private void setRead(boolean read) {
        this.read = read;
    }

    /**
     * The read flag: for an outgoing message, the peer has read it, as the status the server
     * reports for it says (outgoing messages are read for their own sender from the start).
     */
    public boolean hasUnreadFlag() {
        // Outgoing messages answer from the status stored in extraJson (see hasExtraStatus);
        // incoming messages return the read field.
        return outgoing ? hasExtraStatus() : read;
    }

    private void setCanceled(boolean canceled) {
        this.canceled = canceled;
    }

    private void setLocalText(String localText) {
        this.localText = localText;
    }

    private static final String IMAGE_INFO_START = "?info=";

    /**
     * Keeps a call message's CallInfo in step with the new status. This creates and parses
     * CallInfo if it was not cached yet, and that also clears its cached status text.
     */
    public void setExtraJson(String json) {
        extraJson = json;
        if (contentType == MessageType.CALL)
            getCallInfo().setCallJson(json);
    }

    private String getExtraJson() {
        return extraJson;
    }

    private void setSendSuccess(boolean sendSuccess) {
        this.sendSuccess = sendSuccess;
    }

    private boolean isSendSuccess() {
        return sendSuccess;
    }

    private void setGroupId(long groupId) {
        this.groupId = groupId;
    }

    private long getGroupId() {
        return groupId;
    }

    public String getFileName() {
        return attachmentPath;
    }

    private void setAttachmentPath(String attachmentPath) {
        this.attachmentPath = attachmentPath;
    }

    private void setFailed(boolean value) {
        this.failed = value;
    }

    private boolean isFailed() {
        return failed;
    }

    private long getSenderUid() {
		return senderUid;
	}

	private void setSenderUid(long senderUid) {
		this.senderUid = senderUid;
	}

    private String getClientId() {
        return clientId;
    }

    private void setClientId(String clientId) {
        this.clientId = clientId;
    }

    private boolean isInitialized() {
        return initialized;
    }

    private void setInitialized() {
        initialized = true;
    }

    private boolean isOutgoing() {
        return outgoing;
    }

    private void setOutgoing(boolean outgoing) {
        this.outgoing = outgoing;
    }

    /**
     * Takes the part after the last '/', and appends ".doc" when that part has no dot.
     * "/a/b/report" gives "report.doc", "/a/y.pdf" gives "y.pdf", and an empty or null path gives
     * ".doc".
     */
    public String getAttachmentFileName() {
        String fileName;
        if (attachmentPath != null && attachmentPath.length() > 0)
            fileName = attachmentPath;
        else
            fileName = "";

        int index = fileName.lastIndexOf("/");
        if (index >= 0) {
            index++;
            fileName = fileName.substring(index);
        }
        // 没有扩展名时按 .doc 处理
        return fileName.lastIndexOf('.') == -1 ? fileName + ".doc" : fileName;
    }

    /**
     * Looks for an entry in the downloader's tasks map under the file hash joined directly to the
     * file name; hash "abc" and "y.pdf" give the key "abcy.pdf". An empty attachment path always
     * gives false.
     */
    public boolean isFileCached() {
        if (attachmentPath != null && attachmentPath.length() != 0) {
            FileDownloader downloader = FileDownloader.getInstance();
            String key = getFileInfo().md5 + getAttachmentFileName();
            return downloader.tasks.containsKey(key);
        }
        return false;
    }

    /**
     * An outgoing file counts as available when FileUtils reports that its name exists. Anything
     * else counts only if FileDownloader says the name was downloaded as a FILE.
     */
    public boolean isFileAvailable() {
        if (attachmentPath != null && attachmentPath.length() != 0) {
            if (getAttachmentFileName().length() == 0)
                return false;

            if (outgoing && FileUtils.fileExists(getAttachmentFileName()))
                return true;

            FileDownloader downloader = FileDownloader.getInstance();
            return downloader.isDownloaded(getAttachmentFileName(), FileDownloader.FileType.FILE);
        }
        return false;
    }

    /**
     * Returns null while a download task for the file is registered, or when the file is not
     * available. Outgoing messages try their local file first, and then the downloader's copy is
     * returned.
     */
    public File getFile() {
        if (isFileCached())
            return null;

        if (!isFileAvailable())
            return null;

        if (outgoing) {
            File file = new File(getAttachmentFileName());
            if (file.exists())
                return file;
        }
        FileDownloader downloader = FileDownloader.getInstance();
        return downloader.getFile(getAttachmentFileName(), FileDownloader.FileType.FILE);
    }

    /**
     * The current extraJson is parsed, with an empty or invalid value starting as {}. The keys of
     * the new JSON then overwrite it. {"S":0,"a":1} merged with {"S":2} gives S 2 and a 1. Empty
     * or invalid input changes nothing. The result goes through setExtraJson, so call state
     * follows it.
     */
    public void mergeExtraJson(String json) {
        JSONObject extra = null;
        JSONObject merged;
        try {
            if (extraJson != null && extraJson.length() > 0)
                merged = JSON.parseObject(extraJson);
            else
                merged = null;
        } catch (JSONException e) {
            merged = null;
        }
        if (merged == null)
            merged = new JSONObject();

        try {
            if (json != null && json.length() > 0)
                extra = JSON.parseObject(json);
        } catch (JSONException e) {
            // 无效的扩展信息不合并
        }
        if (extra != null) {
            for (Map.Entry<String, Object> entry : extra.entrySet())
                merged.put(entry.getKey(), entry.getValue());

            setExtraJson(merged.toJSONString());
        }
    }

    /**
     * For files, any non-empty extraJson counts. Other types need a positive integer under "S":
     * {"S":1} gives true, while {"S":0}, a missing S, or unparseable text give false.
     */
    public boolean hasExtraStatus() {
        if (contentType == MessageType.FILE)
            return extraJson != null && extraJson.length() > 0;

        JSONObject json = null;
        try {
            if (extraJson != null && extraJson.length() > 0)
                json = JSON.parseObject(extraJson);
        } catch (JSONException e) {
            // 解析失败视为没有状态
        }
        if (json != null)
            return json.containsKey("S") && json.getInteger("S") > 0;

        return false;
    }

    /**
     * Decoded voice payload: the hash names the stored file and the download URL, and length is
     * the LEN value.
     */
    public final class VoiceInfo {
        public String md5;
        public int length;

        public VoiceInfo(String md5) {
            this.md5 = md5;
        }

        public VoiceInfo() {

        }

        private int getLength() {
            return length;
        }

        private String getMd5() {
            return md5;
        }
    }

    /**
     * Decoded file payload; the constructor's path argument is stored in name.
     */
    public final class FileInfo {
        public String name;
        public long size;
        public String md5;

        public FileInfo(String path, long size, String md5) {
            this.name = path;
            this.size = size;
            this.md5 = md5;
        }

        public FileInfo() {

        }

        private String getPath() {
            return name;
        }

        private long getSize() {
            return size;
        }

        private String getMd5() {
            return md5;
        }
    }

    /**
     * Decoded video payload; the file and thumbnail are located in AppStorage by the hash.
     */
    public final class VideoInfo {
        public String md5;
        int size;

        private VideoInfo(int size, String md5) {
            this.size = size;
            this.md5 = md5;
        }

        public VideoInfo() {

        }

        private int getSize() {
            return size;
        }

        public String getMd5() {
            return md5;
        }

        /**
         * Thumbnail name is the hash plus ".small", as with image thumbnails.
         */
        public String getThumbName() {
            return md5 + SMALL_IMAGE_EXT;
        }

        public File getFile() {
            return AppStorage.getInstance().getVideoFile(md5);
        }

        public File getThumbFile() {
            return AppStorage.getInstance().getImageFile(getThumbName());
        }
    }

    public final class LinkInfo {
        //{"url":"url","imageUrl":"http://","title":"title","summary":"summary"}
        public String url;
        public String imageUrl;
        public String title;
        public String summary;

        private LinkInfo(String json) {
            parseJson(json);
        }

        public LinkInfo() {

        }

        private String getSummary() {
            return summary;
        }

        private String getTitle() {
            return title;
        }

        private String getImageUrl() {
            return imageUrl;
        }

        private String getUrl() {
            return url;
        }

        public LinkInfo(String url, String imageUrl, String title, String summary) {
            this.url = url;
            this.imageUrl = imageUrl;
            this.title = title;
            this.summary = summary;
        }

        /**
         * Falls back from title to summary to url, skipping null or empty values, and ends at "".
         */
        private String getDisplayTitle() {
            if (title != null && title.length() > 0)
                return title;

            if (summary != null && summary.length() > 0)
                return summary;

            if (url != null && url.length() > 0)
                return url;

            return "";
        }

        /**
         * Writes the same four keys that parseJson reads, so toJson followed by parseJson gives
         * back the same fields.
         */
        public String toJson() {
            JSONObject json = new JSONObject();
            try {
                json.put("url", url);
                json.put("imageUrl", imageUrl);
                json.put("title", title);
                json.put("summary", summary);
            } catch (JSONException e) {
                e.printStackTrace();
            }

            return json.toString();
        }

        /**
         * A payload that parses to null leaves the fields unchanged. Keys missing from a parsed
         * object set their fields to null.
         */
        public void parseJson(String value) {
            try {
                JSONObject json = JSON.parseObject(value);
                if (json == null)
                    return;

                url = json.getString("url");
                imageUrl = json.getString("imageUrl");
                summary = json.getString("summary");
                title = json.getString("title");
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Decoded image payload. width and height come from the "{w,h}" size text, and hasLength is
     * true only when len was positive.
     */
    public final class ImageInfo {
        public int width;
        public int height;
        public int length;
        public String path = "";
        String type;
        public boolean hasLength;
        /** Measured at half its pixel size; the payload carries no such flag, so it stays false. */
        public boolean highDensity;

        private String getPath() {
            return path;
        }

        private boolean hasLength() {
            return hasLength;
        }

        private String getType() {
            return type;
        }

        private int getHeight() {
            return height;
        }

        private int getWidth() {
            return width;
        }

        private int getLength() {
            return length;
        }

        /**
         * With a known length the thumbnail is the path plus ".small"; otherwise it is the plain
         * path.
         */
        public String getThumbPath() {
            return hasLength ? path + SMALL_IMAGE_EXT : path;
        }
    }

    public final class MapInfo {
        public LatLng baiduLatLng;
        LatLng googleLatLng;
        String city;
        String road;
        public String region;
        String address;

        /**
         * Prefers the street address and falls back to region, which may itself be null or empty.
         */
        public String getDisplayAddress() {
            if (address != null && address.length() != 0)
                return address;

            return region;
        }

        private String getRegion() {
            return region;
        }

        private String getCity() {
            return city;
        }

        private String getRoad() {
            return road;
        }

        private LatLng getGoogleLatLng() {
            return googleLatLng;
        }

        private LatLng getBaiduLatLng() {
            return baiduLatLng;
        }
    }

    /**
     * Call state derived from the outer message. callJson holds the parsed extraJson, and
     * statusCache keeps the last computed text until setCallJson resets it.
     */
    public final class CallInfo {
        /**
         * No status JSON is treated as Hangup; otherwise the "type" value is mapped by
         * CallManager.
         */
        private CallManager.CallAction getCallState() {
            if (callJson == null)
                return CallManager.CallAction.Hangup;

            return CallManager.CallAction.valueOfString(JsonUtils.getJsonString(callJson, "type"));
        }

        private long getSender() {
            return JsonUtils.getJsonInt(callJson, "sender");
        }

        private int getTime() {
            return JsonUtils.getJsonInt(callJson, "time");
        }

        private int getClient() {
            return JsonUtils.getJsonInt(callJson, "client");
        }
        public JSONObject callJson;
        private String statusCache;
        public String type = "";
        public String roomInfo = "";

        private String getType() {
            return type;
        }

        private String getRoomInfo() {
            return roomInfo;
        }

        /**
         * Computes the text once and reuses it until setCallJson clears the cache. Later changes
         * to the outer message's fields do not show up before then.
         */
        public String getStatusText(Context context) {
            if (statusCache != null)
                return statusCache;

            statusCache = computeStatusText(context);
            return statusCache;
        }

        private String computeStatusText(Context context) {
            CallManager manager = CallManager.getInstance();

            // With no status yet, an outgoing call shows an error if it failed, "calling" while
            // messageId is 0, and the media type once it is no longer the active call.
            if (StringUtils.isEmpty(extraJson)) {
                if (outgoing) {
                    if (failed)
                        return context.getString(R.string.call_status_error);

                    if (messageId == 0) {
                        return context.getString(R.string.call_status_calling);
                    }
                    if (!manager.isActiveCall(messageId)) {
                        switch (type) {
                            case "video":
                                return context.getString(R.string.call_video);
                            case "audio":
                                return context.getString(R.string.call_audio);
                        }
                    }
                    return context.getString(R.string.call_status_calling);

                }
                long messageId = Message2.this.messageId;

                // An incoming call that is not the manager's current call, while the manager is
                // not in a call, shows only its media type; otherwise it shows the incoming-call
                // text.
                boolean on_call = !manager.inCall && manager.currentCall != null
                        && manager.currentCall.messageId == messageId;
                if (!on_call) {
                    // 接到音／视频通话
                    switch (type) {
                        case "video":
                            return context.getString(R.string.call_video);
                        case "audio":
                            return context.getString(R.string.call_audio);
                    }
                }
                return context.getString(R.string.call_status_calling_my);
            }

            try {
                callJson = JSON.parseObject(extraJson);
                // This local type is the status kind from extraJson. The field this.type, used
                // below, is the media type from the payload.
                String type = JsonUtils.getJsonString(callJson, "type");
                int client = JsonUtils.getJsonInt(callJson, "client");
                ClientStatus.ClientType.valueOf(client);
                switch (type) {
                    case "show":
                        if (CallManager.getInstance().isActiveCall(messageId))
                            return context.getString(R.string.call_status_call);
                        else
                            return context.getString(R.string.call_status_call);
                    case "busy":
                        return context.getString(R.string.call_status_busy);
                    case "call":
                        // A "call" status shows the media type, and it falls back to the busy text
                        // when the media type is neither audio nor video.
                        switch (this.type) {
                            case "audio":
                                return context.getString(R.string.call_audio);
                            case "video":
                                return context.getString(R.string.call_video);
                            default:
                                return context.getString(R.string.call_status_busy);
                        }
                    default:
                        break;
                }
                long sender = JsonUtils.getJsonLong(callJson, "sender");
                int time = JsonUtils.getJsonInt(callJson, "time");
                long uid = LoginInformation.getInstance().userId;
                // With no positive duration the call counts as cancelled, and who cancelled
                // depends on whether the sender is the logged-in user. Otherwise the text is the
                // duration label followed by the time formatted by DurationFormat.
                if (time <= 0) {
                    if (sender == uid) {
                        return context.getString(R.string.call_status_my_cancel);
                    } else {
                        return context.getString(R.string.call_status_target_cancel);
                    }
                }
                return context.getString(R.string.call_status_time) + DurationFormat.formatDuration(time);
            } catch (Exception e) {
                e.printStackTrace();
            }

            // Reached when parsing or reading the status throws.
            return context.getString(R.string.call_status_end);
        }

        /**
         * Always clears the cached text and the old JSON first, so an empty value leaves callJson
         * null and getCallState reports Hangup.
         */
        public void setCallJson(String json) {
            statusCache = null;
            callJson = null;
            if (StringUtils.isEmpty(json) || json == "show")
                return;

            try {
                callJson = JSON.parseObject(json);
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Contact card carried in a card message, with the same keys written by toJson and read by
     * parseJson.
     */
    public final class CardInfo {
        public long userId;
        long userNumber;
        public String displayName;
        public Contact.Gender sex;

        private long getUserId() {
            return userId;
        }

        private long getUserNumber() {
            return userNumber;
        }

        private String getDisplayName() {
            return displayName;
        }

        private Contact.Gender getSex() {
            return sex;
        }

        /**
         * Copies the contact's id, name and sex; userNumber is taken from the contact's timestamp
         * field.
         */
        public CardInfo(Contact user) {
            this.userId = user.userId;
            displayName = user.getName();
            userNumber = user.timestamp;
            sex = user.getSex();
        }

        public Contact getUser() {
            OnlineUserManager manager = OnlineUserManager.getInstance();
            return manager.loadUser(userId, true, true);
        }

        public CardInfo() {

        }

        private String getDisplayNameValue() {
            return displayName;
        }

        /**
         * sex is written through its value() code, which parseJson turns back into a Gender with
         * Contact.Gender.valueOf.
         */
        public String toJson() {
            JSONObject json = new JSONObject();
            try {
                json.put("userId", userId);
                json.put("userNumber", userNumber);
                json.put("userDisplayName", displayName);
                json.put("userSex", sex.value());
            } catch (JSONException e) {
                e.printStackTrace();
            }

            return json.toString();
        }

        /**
         * A payload that parses to null leaves all fields unchanged.
         */
        private void parseJson(String json) {
            try {
                JSONObject object = JSON.parseObject(json);
                if (object == null)
                    return;

                userId = object.getLong("userId");
                userNumber = object.getLong("userNumber");
                displayName = object.getString("userDisplayName");
                sex = Contact.Gender.valueOf(object.getIntValue("userSex"));
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * One content block of a system message, filled by getSystemPayload. The image fields are
     * meaningful only when hasImage is true.
     */
    public final class SystemItem {
        public String title;
        public boolean hasImage; // 是否包含图片
        public String text;
        public ClickAction type;
        public String target;
        public ImageKind imageType;
        public String src;
        public ImageAlign align;

        public int width;
        public int height;

        /**
         * Set only for USER images, from the "User" key in the Src JSON; otherwise it is 0.
         */
        public long userId;
        public String imageTitle;

        private String getImageTitle() {
            return imageTitle;
        }

        private String getTarget() {
            return target;
        }

        private ClickAction getType() {
            return type;
        }

        private long getUserId() {
            return userId;
        }

        private int getHeight() {
            return height;
        }

        private int getWidth() {
            return width;
        }

        private String getSrc() {
            return src;
        }

        private ImageKind getImageType() {
            return imageType;
        }

        private ImageAlign getAlign() {
            return align;
        }

        private boolean hasImage() {
            return hasImage;
        }

        private String getText() {
            return text;
        }

        private String getTitle() {
            return title;
        }
    }

    /**
     * One action button of a system message, filled from the Buttons array by getSystemPayload.
     */
    public final class SystemButton {
        public String name;
        public String key;
        public ButtonType type;
        public String url;
        public String color;
        public String param;

        private void setName(String name) {
            this.name = name;
        }

        private void setColor(String color) {
            this.color = color;
        }

        private void setKey(String key) {
            this.key = key;
        }

        private void setUrl(String url) {
            this.url = url;
        }

        private void setType(ButtonType type) {
            this.type = type;
        }

        private String getUrl() {
            return url;
        }

        private String getParam() {
            return param;
        }

        private String getKey() {
            return key;
        }

        private String getColor() {
            return color;
        }

        private ButtonType getType() {
            return type;
        }

        private String getName4() {
            return name;
        }
    }

    public enum ImageAlign {
        TOP,
        LEFT,
        RIGHT,
        BOTTOM;

        /**
         * Exact, case-sensitive match on "Top", "Left", "Right" or "Bottom"; any other text,
         * including "", gives TOP.
         */
        public static ImageAlign valueOfString(String val) {
            if (val.equals("Top"))
                return TOP;
            else if (val.equals("Left"))
                return LEFT;
            else if (val.equals("Right"))
                return RIGHT;
            else if (val.equals("Bottom"))
                return BOTTOM;
            else
                return TOP;
        }
    }

    public enum ImageKind {
        IMAGE,
        USER;

        /**
         * Only the exact text "User" gives USER; everything else is IMAGE.
         */
        public static ImageKind valueOfString(String val) {
            if (val.equals("User"))
                return USER;
            else
                return IMAGE;
        }
    }

    public enum ClickAction {
        NONE,
        URL,
        EVENT;

        /**
         * "Url" and "Event" map to their constants; any other text, such as the "" used for a
         * missing key, gives NONE.
         */
        public static ClickAction valueOfString(String val) {
            if (val.equals("Url")) {
                return URL;
            } else if (val.equals("Event")) {
                return EVENT;
            } else
                return NONE;
        }
    }

    /**
     * Decoded system payload. messages and buttons start empty and keep their parse order, and the
     * full-screen fields are set only when FullScreenPush was present.
     */
    public final class SystemPayload {
        public String msgId = "";
        public List<SystemItem> messages = new ArrayList<>();
        public List<SystemButton> buttons = new ArrayList<>();
        public String openAppUrl;

        String fullScreenImageUrl;
        String fullScreenUrl;
        public Date fullScreenExpire;

        private String getMsgId() {
            return msgId;
        }

        private String getOpenAppUrl() {
            return openAppUrl;
        }

        private List<SystemItem> getMessages() {
            return messages;
        }

        private List<SystemButton> getButtons() {
            return buttons;
        }

        private String getFullScreenImageUrl() {
            return fullScreenImageUrl;
        }

        private String getFullScreenUrl() {
            return fullScreenUrl;
        }

        private Date getFullScreenExpire() {
            return fullScreenExpire;
        }

        private void setFullScreenExpire(Date fullScreenExpire) {
            this.fullScreenExpire = fullScreenExpire;
        }

        private void setFullScreenUrl(String fullScreenUrl) {
            this.fullScreenUrl = fullScreenUrl;
        }

        private void setFullScreenImageUrl(String fullScreenImageUrl) {
            this.fullScreenImageUrl = fullScreenImageUrl;
        }

        /**
         * True when the payload carries at least one message item.
         */
        public boolean hasContent() {
            return messages.size() > 0;
        }

        /**
         * A full-screen push counts only when it has a non-empty image URL.
         */
        public boolean hasFullScreen() {
            return fullScreenImageUrl != null && fullScreenImageUrl.length() > 0;
        }

        /**
         * Without an image URL this is false, and without an expiry it is true. Otherwise the push
         * stays valid until 23:59:59 of the expiry day, so an expiry on day D at 00:00 is still
         * valid at D 18:00.
         */
        public boolean isFullScreenValid() {
            if(!hasFullScreen())
                return false;

            if(fullScreenExpire == null)
                return true;

            Date now = new Date();
            // These setters change the stored expiry Date in place. Calling again gives the same
            // value, but every holder of that Date sees the new time.
            fullScreenExpire.setHours(23);
            fullScreenExpire.setMinutes(59);
            fullScreenExpire.setSeconds(59);
            return now.before(fullScreenExpire);
        }
    }

    public enum ButtonType {
        URL,
        EVENT,
        OPEN_APP,
        REPLY;

        /**
         * "Url" and "OpenApp" map to their constants; any other text gives EVENT, so REPLY is
         * never produced here.
         */
        public static ButtonType valueOfString(String val) {
            if (val.equals("Url"))
                return URL;
            else if (val.equals("OpenApp"))
                return OPEN_APP;
            else
                return EVENT;
        }
    }
}
