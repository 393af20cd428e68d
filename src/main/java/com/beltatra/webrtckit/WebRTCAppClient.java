/*
 * Runs one WebRTC call session on Android. The PeerConnectionFactory is built on construction,
 * local audio and optional camera media on request, and one PeerConnection per remote client id,
 * created lazily and kept in peerConnections. call() creates a room and join() joins one, and both
 * register on the room client's signalling channel; SignallingEventHandler takes in its events,
 * while PeerConnectionEventHandler and SessionDescriptionObserver send ICE and SDP results back
 * out through it. The joining side creates offers and the calling side answers them, and every
 * local and remote SDP is rewritten by getSessionDescription for codec order and bitrates. ICE
 * candidates in both directions are held in queues until this side answers or the remote sends
 * preConnect, and the same handshake mutes and unmutes local audio. Most callbacks are moved onto
 * the UI thread of the Activity passed as context, and hangup() tears everything down once,
 * guarded by isHangup.
 */
package com.beltatra.webrtckit;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.os.Message;
import android.util.Log;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.webrtc.AudioSource;
import org.webrtc.AudioTrack;
import org.webrtc.CameraEnumerationAndroid;
import org.webrtc.DataChannel;
import org.webrtc.IceCandidate;
import org.webrtc.MediaCodecVideoEncoder;
import org.webrtc.MediaConstraints;
import org.webrtc.MediaStream;
import org.webrtc.PeerConnection;
import org.webrtc.PeerConnectionFactory;
import org.webrtc.SdpObserver;
import org.webrtc.SessionDescription;
import org.webrtc.VideoCapturerAndroid;
import org.webrtc.VideoSource;
import org.webrtc.VideoTrack;
import org.webrtc.voiceengine.WebRtcAudioUtils;

public class WebRTCAppClient {
    private static final String TAG = "WebRTCAppClient";
    /**
     * Ids given to the local video and audio tracks in createVideoTrack and createAudioTrack; the
     * stream itself is labelled separately in createLocalMediaStream.
     */
    public static final String VIDEO_TRACK_ID = "ARDAMSv0";
    public static final String AUDIO_TRACK_ID = "ARDAMSa0";
    private static final String VIDEO_CODEC_VP8 = "VP8";
    private static final String VIDEO_CODEC_VP9 = "VP9";
    private static final String VIDEO_CODEC_H264 = "H264";
    private static final String AUDIO_CODEC_OPUS = "opus";
    private static final String AUDIO_CODEC_ISAC = "ISAC";
    /**
     * fmtp parameter names written by setStartBitrate: the video one carries kbps unchanged, the
     * audio one carries bits per second, so the kbps figure is multiplied by 1000.
     */
    private static final String VIDEO_CODEC_PARAM_START_BITRATE = "x-google-start-bitrate";
    private static final String AUDIO_CODEC_PARAM_BITRATE = "maxaveragebitrate";
    private static final String MAX_VIDEO_WIDTH_CONSTRAINT = "maxWidth";
    private static final String MIN_VIDEO_WIDTH_CONSTRAINT = "minWidth";
    private static final String MAX_VIDEO_HEIGHT_CONSTRAINT = "maxHeight";
    private static final String MIN_VIDEO_HEIGHT_CONSTRAINT = "minHeight";
    private static final String MAX_VIDEO_FPS_CONSTRAINT = "maxFrameRate";
    private static final String MIN_VIDEO_FPS_CONSTRAINT = "minFrameRate";
    /**
     * HD size is used only when no resolution is given and VP8 hardware encoding is on; the MAX_
     * values clamp the requested size and frame rate and also fill the max constraint keys.
     */
    private static final int HD_VIDEO_WIDTH = 1280;
    private static final int HD_VIDEO_HEIGHT = 720;
    private static final int MAX_VIDEO_WIDTH = 1280;
    private static final int MAX_VIDEO_HEIGHT = 1280;
    private static final int MAX_VIDEO_FPS = 30;
    /**
     * Key of the single optional peer connection constraint, set to true in
     * createMediaConstraintsInternal and passed to every createPeerConnection call.
     */
    private static final String DTLS_SRTP_KEY_AGREEMENT_CONSTRAINT = "DtlsSrtpKeyAgreement";
    /**
     * Field-trial string handed to initializeFieldTrials only when video is on and VP9 is the
     * chosen video codec; otherwise null is passed.
     */
    private static final String FIELD_TRIAL_VP9 = "WebRTC-SupportVP9/Enabled/";

    /**
     * Custom signalling messages. preConnect is sent along with every local offer or answer and
     * puts the sender in supportPreConnect; accept is sent to the other clients by the side that
     * answers, and unmutes the caller.
     */
    private static final String CUSTOM_MESSAGE_PRE_CONNECT = "preConnect";
    private static final String CUSTOM_MESSAGE_ACCEPT = "accept";
    /**
     * One connection per remote client id, filled lazily by peerConnectionForClient and emptied by
     * clearPeerConnection and clearPeerConnections; mapping a connection back to its id scans this
     * map.
     */
    private final HashMap<String, PeerConnection> peerConnections = new HashMap<String, PeerConnection>();
    /**
     * A single signalling listener shared by call() and join(); it stores the invitee name that
     * the REGISTERED event passes on to the listener.
     */
    private final SignallingEventHandler onSignallingEvents = new SignallingEventHandler();
    /**
     * Built with the Looper of the thread that constructs this object, so delayed hangups run
     * there and not on the timer thread.
     */
    private final Handler handler =
            new Handler(new Handler.Callback() {
                @Override
                public boolean handleMessage(Message msg) {
                    switch (msg.what) {
                        case 1:
                            // The timer field is cleared before hanging up, so a message already
                            // queued behind this one finds null and does nothing.
                            if (null != delayHangupTimer) {
                                delayHangupTimer.cancel();
                                delayHangupTimer = null;
                                hangup();
                            }
                            break;
                    }
                    return false;
                }
            });
    private PeerConnectionFactory factory;
    /**
     * Created once in createPeerConnectionFactory and applied to the factory; hangup drops it
     * together with the factory.
     */
    private PeerConnectionFactory.Options peerConnectionFactoryOptions = null;
    /**
     * Cached by getIceServers after the first non-empty fill from the room info.
     */
    private List<PeerConnection.IceServer> iceServers;
    // Local ICE candidates held back until the call is answered or the remote supports pre-connect
    private List<WebRTCSignallingMessageICECandidate> waitForSendICECandidates = new ArrayList<WebRTCSignallingMessageICECandidate>();
    // Remote ICE candidates held back until they can be added to a peer connection
    private List<WebRTCSignallingMessageICECandidate> waitForSetICECandidates = new ArrayList<WebRTCSignallingMessageICECandidate>();
    /**
     * Offer and answer constraints built in createMediaConstraintsInternal; they stay null until
     * createLocalMediaStream has run.
     */
    private MediaConstraints sdpMediaConstraints;
    /**
     * Makes the REGISTERED signalling event act only once, even if the channel reports it again.
     */
    private boolean isRegistered = false;
    /**
     * Ids in the room as reported by onRegister, then edited by the join, hangup and disconnect
     * events; it stays null until onRegister runs. The loops over it skip this client's own id.
     */
    private HashSet<String> clients;
    /**
     * Remote ids that sent preConnect; only the keys are ever read, so the stored value does not
     * matter.
     */
    private HashMap<String, Boolean> supportPreConnect = new HashMap<String, Boolean>();
    private Context context;
    /**
     * Boxed, yet unboxed in createAudioTrack, setRemoteDescription and several callbacks, so call,
     * join or setCaller must set it before those run.
     */
    private Boolean isCaller;
    /**
     * Set by answering() on the callee and by a received accept on the caller; while false, a
     * pre-connected session in a room of more than one id survives ICE closure.
     */
    private boolean isAccepted = false;
    private WebRTCAppClientState state;
    private WebRTCOnAppClientEvents onAppClientEvents;
    /**
     * Starts from the parameters, and createMediaConstraintsInternal turns it off on a device with
     * no camera; it then gates the video track, OfferToReceiveVideo and the video SDP edits.
     */
    private boolean videoCallEnabled;
    private MediaStream mediaStream;
    private VideoSource videoSource;
    /**
     * Records whether videoSource is paused, so repeated stop or start calls do nothing.
     */
    private boolean videoSourceStopped;
    private VideoTrack localVideoTrack;
    private AudioSource audioSource;
    private AudioTrack localAudioTrack;
    private WebRTCPeerConnectionParameters peerConnectionParameters;
    private MediaConstraints videoConstraints;
    private MediaConstraints audioConstraints;
    private MediaConstraints pcConstraints;
    private VideoCapturerAndroid videoCapturer;
    /**
     * Filled in createMediaConstraintsInternal; it stays zero until then, which makes switchCamera
     * refuse.
     */
    private int numberOfCameras;
    private String clientId;
    private WebRTCRoomClient roomClient;
    /**
     * Set in createPeerConnectionFactoryInternal from the chosen audio and video codecs and read
     * by getSessionDescription on every SDP.
     */
    private boolean preferIsac;
    private boolean preferH264;
    /**
     * Set once by answering(); it lets candidates flow at once and unmutes audio in
     * setOrSendICECandidate.
     */
    private boolean isAnswering = false;
    /**
     * Makes hangup run only once; SDP success callbacks still pending check it and stop.
     */
    private boolean isHangup = false;
    /**
     * Set on the first CONNECTED or COMPLETED ICE state and cleared by hangup; while set, a client
     * that only disconnects from signalling keeps its connection.
     */
    private boolean peerConnectionConnected = false;
    /**
     * When false, no camera track is created, and the joiner sends its offers as soon as it
     * registers instead of on answering.
     */
    private boolean videoEnabled = true;
    /**
     * Non-null only while a delayed hangup is pending; delayHangup and cancelDelayHangup test it.
     */
    Timer delayHangupTimer = null;

    public Boolean getCaller() {
        return isCaller;
    }

    public void setCaller(Boolean caller) {
        isCaller = caller;
    }

    /**
     * The factory and its Android globals are set up right here, while constraints and the media
     * stream wait for createLocalMediaStream.
     */
    public WebRTCAppClient(Context context, WebRTCRoomClient roomClient, String clientId,
                           WebRTCPeerConnectionParameters peerConnectionParameters,
                           WebRTCOnAppClientEvents onAppClientEvents) {
        this.context = context;
        this.roomClient = roomClient;
        this.clientId = clientId;
        this.peerConnectionParameters = peerConnectionParameters;
        videoCallEnabled = peerConnectionParameters.videoCallEnabled;
        this.onAppClientEvents = onAppClientEvents;
        state = WebRTCAppClientState.DISCONNECTED;
        createPeerConnectionFactory();
    }

    /**
     * True only when there is at least one connection and every connected client id has sent
     * preConnect; for example, connections to A and B with only A marked give false.
     */
    public boolean isSupportPreConnect() {
        if (supportPreConnect.size() == 0 || peerConnections.size() == 0) {
            return false;
        }
        Iterator iter = peerConnections.entrySet().iterator();
        while (iter.hasNext()) {
            Map.Entry entry = (Map.Entry) iter.next();
            String clientId = (String) entry.getKey();
            if (!supportPreConnect.containsKey(clientId)) {
                return false;
            }
        }
        return true;
    }

    public boolean isAccepted() {
        return isAccepted;
    }

    /**
     * Reverse lookup by identity, linear in the number of connections; a connection not in the
     * map, null included, yields an empty string.
     */
    private String clientIdByPeerConnection(PeerConnection peerConnection) {
        Iterator iter = peerConnections.entrySet().iterator();
        while (iter.hasNext()) {
            Map.Entry entry = (Map.Entry) iter.next();
            String clientId = (String) entry.getKey();
            PeerConnection value = (PeerConnection) entry.getValue();
            if (value == peerConnection) {
                return clientId;
            }
        }
        return "";
    }

    /**
     * Returns the cached connection or creates one; a failed creation, which happens when there is
     * no factory, is not cached, so a later call tries again.
     */
    private PeerConnection peerConnectionForClient(String clientId) {
        PeerConnection ret;
        if (peerConnections.containsKey(clientId)) {
            ret = peerConnections.get(clientId);
        } else {
            ret = createPeerConnectionInternal(clientId);
            if (ret != null) {
                peerConnections.put(clientId, ret);
            }
        }
        return ret;
    }

    /**
     * Detaches the local stream and closes each connection; every close has its own try, so one
     * failure does not stop the others, and the map is emptied at the end.
     */
    private void clearPeerConnections() {
        for (PeerConnection peerConnection : peerConnections.values()) {
            try {
                if (mediaStream != null) {
                    peerConnection.removeStream(mediaStream);
                }
                peerConnection.close();
            } catch (Exception e) {
                e.printStackTrace();
            }
            Log.i(TAG, "clearPeerConnection:" + peerConnection.toString());
        }
        peerConnections.clear();
    }

    /**
     * Closes one client's connection. With no connections at all, the whole session is hung up
     * instead, and an unknown id is ignored.
     */
    private void clearPeerConnection(String clientId) {
        if (peerConnections.size() == 0) {
            try {
                hangup();
            } catch (Exception e) {
                e.printStackTrace();
            }
            return;
        }
        if (!peerConnections.containsKey(clientId)) {
            return;
        }
        PeerConnection peerConnection = peerConnections.get(clientId);
        // The entry is removed before any hangup, so hangup's clearPeerConnections does not close
        // this connection; it is closed below in either case.
        peerConnections.remove(clientId);
        // The session ends when the last connection is gone and at most one id is left in clients.
        if (peerConnections.size() == 0 && clients.size() <= 1) {
            try {
                hangup();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        try {
            if (mediaStream != null) {
                peerConnection.removeStream(mediaStream);
            }
            peerConnection.close();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Builds the constraints once, since a non-null pcConstraints means they are already built. It
     * also sets videoCallEnabled from the camera count.
     */
    private void createMediaConstraintsInternal() {
        if (pcConstraints != null) {
            return;
        }
        pcConstraints = new MediaConstraints();
        pcConstraints.optional.add(
                new MediaConstraints.KeyValuePair(DTLS_SRTP_KEY_AGREEMENT_CONSTRAINT, "true"));

        // Create video constraints if video call is enabled.
        numberOfCameras = CameraEnumerationAndroid.getDeviceCount();
        if (numberOfCameras == 0) {
            videoCallEnabled = false;
        }
        if (videoCallEnabled) {
            videoConstraints = new MediaConstraints();
            int videoWidth = peerConnectionParameters.videoWidth;
            int videoHeight = peerConnectionParameters.videoHeight;

            // If video resolution is not specified, default to HD.
            if ((videoWidth == 0 || videoHeight == 0)
                    && peerConnectionParameters.videoCodecHwAcceleration
                    && MediaCodecVideoEncoder.isVp8HwSupported()) {
                videoWidth = HD_VIDEO_WIDTH;
                videoHeight = HD_VIDEO_HEIGHT;
            }

            // Add video resolution constraints.
            if (videoWidth > 0 && videoHeight > 0) {
                videoWidth = Math.min(videoWidth, MAX_VIDEO_WIDTH);
                videoHeight = Math.min(videoHeight, MAX_VIDEO_HEIGHT);
                videoConstraints.mandatory.add(new MediaConstraints.KeyValuePair(MIN_VIDEO_WIDTH_CONSTRAINT,
                        Integer.toString(videoWidth)));
                videoConstraints.mandatory.add(new MediaConstraints.KeyValuePair(MAX_VIDEO_WIDTH_CONSTRAINT,
                        Integer.toString(MAX_VIDEO_WIDTH)));
                videoConstraints.mandatory.add(new MediaConstraints.KeyValuePair(MIN_VIDEO_HEIGHT_CONSTRAINT,
                        Integer.toString(videoHeight)));
                videoConstraints.mandatory.add(new MediaConstraints.KeyValuePair(MAX_VIDEO_HEIGHT_CONSTRAINT,
                        Integer.toString(MAX_VIDEO_HEIGHT)));
            }

            // Add fps constraints.
            int videoFps = peerConnectionParameters.videoFps;
            // Frame rate is clamped to 30 with a fixed floor of 8, so 60 gives 8 to 30 and 15
            // gives 8 to 15; zero or less adds no fps keys.
            if (videoFps > 0) {
                videoFps = Math.min(videoFps, MAX_VIDEO_FPS);
                videoConstraints.mandatory.add(new MediaConstraints.KeyValuePair(MIN_VIDEO_FPS_CONSTRAINT,
                        Integer.toString(8)));
                videoConstraints.mandatory.add(new MediaConstraints.KeyValuePair(MAX_VIDEO_FPS_CONSTRAINT,
                        Integer.toString(videoFps)));
            }
        }

        // Create audio constraints.
        audioConstraints = new MediaConstraints();
        // These processing flags are mandatory constraints on the audio source built in
        // createAudioTrack.
        audioConstraints.mandatory.add(new MediaConstraints.KeyValuePair("googEchoCancellation", "true"));
        audioConstraints.mandatory.add(new MediaConstraints.KeyValuePair("googAutoGainControl", "true"));
        audioConstraints.mandatory.add(new MediaConstraints.KeyValuePair("googNoiseSuppression", "true"));
        audioConstraints.mandatory.add(new MediaConstraints.KeyValuePair("googHighpassFilter", "true"));

        // Create SDP constraints.
        sdpMediaConstraints = new MediaConstraints();
        // Audio is always requested from the remote; video is requested only when this side can
        // send video too.
        sdpMediaConstraints.mandatory.add(
                new MediaConstraints.KeyValuePair("OfferToReceiveAudio", "true"));
        if (videoCallEnabled) {
            sdpMediaConstraints.mandatory.add(new MediaConstraints.KeyValuePair("OfferToReceiveVideo", "true"));
        } else {
            sdpMediaConstraints.mandatory.add(
                    new MediaConstraints.KeyValuePair("OfferToReceiveVideo", "false"));
        }
    }

    private WebRTCSignallingChannel getSignallingChannel() {
        // Looked up through the room client on each use, never cached here.
        return roomClient.getSignallingChannel();
    }

    private List<PeerConnection.IceServer> getIceServers() {
        // The list is filled from the current room info only while it is empty, so a room that
        // lists no servers is read again on the next call.
        if (iceServers == null) {
            iceServers = new ArrayList<PeerConnection.IceServer>();
        }
        if (iceServers.size() == 0) {
            WebRTCRoomInformation roomInfo = getSignallingChannel().getRoomInfo();
            for (WebRTCRoomInformation.ICEServer iceServer : roomInfo.getIceServers()) {
                iceServers.add(new PeerConnection.IceServer(iceServer.getUri(), iceServer.getUser(),
                        iceServer.getPass()));
            }
        }
        return iceServers;
    }

    /**
     * createLocalMediaStream must run first: pcConstraints is dereferenced for logging, and
     * mediaStream is added to each new connection.
     */
    private PeerConnection createPeerConnectionInternal(String clientId) {
        if (factory == null) {
            Log.e(TAG, "PeerConnection factory is not created");
            return null;
        }
        Log.d(TAG, "PCConstraints: " + pcConstraints.toString());
        if (videoConstraints != null) {
            Log.d(TAG, "VideoConstraints: " + videoConstraints.toString());
        }

        PeerConnection.RTCConfiguration rtcConfig = new PeerConnection.RTCConfiguration(getIceServers());
        // TCP candidates are not gathered for any connection.
        rtcConfig.tcpCandidatePolicy = PeerConnection.TcpCandidatePolicy.DISABLED;

        PeerConnectionEventHandler peerConnectionEventHandler = new PeerConnectionEventHandler();
        PeerConnection ret = factory.createPeerConnection(rtcConfig, pcConstraints, peerConnectionEventHandler);
        // The handler learns its connection and remote id only after createPeerConnection returns;
        // until then its peerConnection is null, which its stream callbacks check.
        peerConnectionEventHandler.peerConnection = ret;
        peerConnectionEventHandler.remoteClientId = clientId;
        ret.addStream(mediaStream);
        return ret;
    }

    public void setVideoEnabled(boolean videoEnabled) {
        this.videoEnabled = videoEnabled;
    }

    public boolean isVideoEnabled() {
        return videoEnabled;
    }

    /**
     * Builds the local stream once, and only after the factory exists: audio always, plus a camera
     * track when video is both possible and wanted. The constraints are built here too, so this
     * must come before any offer or answer.
     */
    public void createLocalMediaStream() {
        if (mediaStream != null) {
            return;
        }
        if (factory == null) {
            return;
        }
        webRecInit();
        createMediaConstraintsInternal();
        mediaStream = factory.createLocalMediaStream("ARDAMS");
        mediaStream.addTrack(createAudioTrack());
        if (videoCallEnabled && videoEnabled) {
            String cameraDeviceName = CameraEnumerationAndroid.getDeviceName(0);
            String frontCameraDeviceName =
                    CameraEnumerationAndroid.getNameOfFrontFacingDevice();
            // The front camera is picked only on devices with more than one camera that report
            // one; otherwise device 0 is used.
            if (numberOfCameras > 1 && frontCameraDeviceName != null) {
                cameraDeviceName = frontCameraDeviceName;
            }
            videoCapturer = VideoCapturerAndroid.create(cameraDeviceName);
            // A camera that fails to open is reported, but the stream keeps its audio track and
            // the call goes on without local video.
            if (videoCapturer == null) {
                if (onAppClientEvents != null) {
                    onAppClientEvents.onError("Failed to open camera");
                }
            }
            if (videoCapturer != null) {
                mediaStream.addTrack(createVideoTrack(videoCapturer));
            }
        }
    }

    public int getNumberOfCameras() {
        return numberOfCameras;
    }

    /**
     * The caller's audio starts on and the callee's starts muted; isCaller must be non-null here.
     */
    private AudioTrack createAudioTrack() {
        audioSource = factory.createAudioSource(audioConstraints);
        localAudioTrack = factory.createAudioTrack(AUDIO_TRACK_ID, audioSource);
        localAudioTrack.setEnabled(isCaller); //被邀请方在answering的时候再调用
        return localAudioTrack;
    }

    /**
     * The new source is marked running, and the listener gets the local track for display right
     * away.
     */
    private VideoTrack createVideoTrack(VideoCapturerAndroid capturer) {
        videoSource = factory.createVideoSource(capturer, videoConstraints);
        localVideoTrack = factory.createVideoTrack(VIDEO_TRACK_ID, videoSource);
        localVideoTrack.setEnabled(true);
        if (onAppClientEvents != null) {
            onAppClientEvents.onReceiveLocalVideoTrack(localVideoTrack);
        }
        videoSourceStopped = false;
        return localVideoTrack;
    }

    /**
     * Options are made only once; a networkIgnoreMask of 0 leaves no network type ignored.
     */
    private void createPeerConnectionFactory() {
        if (peerConnectionFactoryOptions == null) {
            peerConnectionFactoryOptions = new PeerConnectionFactory.Options();
            peerConnectionFactoryOptions.networkIgnoreMask = 0;
        }
        createPeerConnectionFactoryInternal();
    }

    // Adds the start bitrate parameter for the codec to its a=fmtp line, creating the line if missing.
    private static String setStartBitrate(String codec, boolean isVideoCodec, String sdpDescription,
                                          int bitrateKbps) {
        // Works line by line on CRLF text. For audio with 32 kbps, 'a=rtpmap:111 opus/48000/2' and
        // 'a=fmtp:111 minptime=10;useinbandfec=1', the fmtp line gets '; maxaveragebitrate=32000'
        // appended; for VP8 at 1000 kbps with 'a=rtpmap:100 VP8/90000' and no fmtp line,
        // 'a=fmtp:100 x-google-start-bitrate=1000' is inserted right after the rtpmap line.
        String[] lines = sdpDescription.split("\r\n");
        int rtpmapLineIndex = -1;
        boolean sdpFormatUpdated = false;
        String codecRtpMap = null;
        // Search for codec rtpmap in format
        // a=rtpmap:<payload type> <encoding name>/<clock rate> [/<encoding parameters>]
        String regex = "^a=rtpmap:(\\d+) " + codec + "(/\\d+)+[\r]?$";
        // The codec name goes into the pattern as given and the match is case sensitive; only the
        // first matching rtpmap line is used.
        Pattern codecPattern = Pattern.compile(regex);
        for (int i = 0; i < lines.length; i++) {
            Matcher codecMatcher = codecPattern.matcher(lines[i]);
            if (codecMatcher.matches()) {
                codecRtpMap = codecMatcher.group(1);
                rtpmapLineIndex = i;
                break;
            }
        }
        // With the codec absent, the input is returned as is and is not rebuilt.
        if (codecRtpMap == null) {
            Log.w(TAG, "No rtpmap for " + codec + " codec");
            return sdpDescription;
        }
        Log.d(TAG, "Found " + codec + " rtpmap " + codecRtpMap + " at " + lines[rtpmapLineIndex]);

        // Check if a=fmtp string already exist in remote SDP for this codec and
        // update it with new bitrate parameter.
        regex = "^a=fmtp:" + codecRtpMap + " \\w+=\\d+.*[\r]?$";
        // An existing fmtp line counts only if its first parameter is word characters, then '='
        // and digits; only the first such line is extended.
        codecPattern = Pattern.compile(regex);
        for (int i = 0; i < lines.length; i++) {
            Matcher codecMatcher = codecPattern.matcher(lines[i]);
            if (codecMatcher.matches()) {
                Log.d(TAG, "Found " + codec + " " + lines[i]);
                if (isVideoCodec) {
                    lines[i] += "; " + VIDEO_CODEC_PARAM_START_BITRATE + "=" + bitrateKbps;
                } else {
                    lines[i] += "; " + AUDIO_CODEC_PARAM_BITRATE + "=" + (bitrateKbps * 1000);
                }
                Log.d(TAG, "Update remote SDP line: " + lines[i]);
                sdpFormatUpdated = true;
                break;
            }
        }

        // The rebuild ends every line with CRLF, the last one included.
        StringBuilder newSdpDescription = new StringBuilder();
        for (int i = 0; i < lines.length; i++) {
            newSdpDescription.append(lines[i]).append("\r\n");
            // Append new a=fmtp line if no such line exist for a codec.
            if (!sdpFormatUpdated && i == rtpmapLineIndex) {
                String bitrateSet;
                if (isVideoCodec) {
                    bitrateSet =
                            "a=fmtp:" + codecRtpMap + " " + VIDEO_CODEC_PARAM_START_BITRATE + "=" + bitrateKbps;
                } else {
                    bitrateSet = "a=fmtp:" + codecRtpMap + " " + AUDIO_CODEC_PARAM_BITRATE
                            + "=" + (bitrateKbps * 1000);
                }
                newSdpDescription.append(bitrateSet).append("\r\n");
            }

        }
        return newSdpDescription.toString();
    }

    // Moves the codec's payload type to the front of the m=audio or m=video line.
    private static String preferCodec(String originalSdp, String codec, boolean isAudio) {
        // For 'm=video 9 UDP/TLS/RTP/SAVPF 100 101 107' with H264 mapped to 107, the line becomes
        // 'm=video 9 UDP/TLS/RTP/SAVPF 107 100 101': the first three fields stay, the payload type
        // moves to the front, and its old place is dropped.
        String sdpDescription = originalSdp;
        String[] lines = sdpDescription.split("\r\n");
        int mLineIndex = -1;
        String codecRtpMap = null;
        // a=rtpmap:<payload type> <encoding name>/<clock rate> [/<encoding parameters>]
        String regex = "^a=rtpmap:(\\d+) " + codec + "(/\\d+)+[\r]?$";
        Pattern codecPattern = Pattern.compile(regex);
        String mediaDescription = "m=video ";
        if (isAudio) {
            mediaDescription = "m=audio ";
        }
        // The scan stops once it has both the first m= line of the wanted kind and a codec rtpmap.
        for (int i = 0; (i < lines.length) && (mLineIndex == -1 || codecRtpMap == null); i++) {
            if (lines[i].startsWith(mediaDescription)) {
                mLineIndex = i;
                continue;
            }
            Matcher codecMatcher = codecPattern.matcher(lines[i]);
            if (codecMatcher.matches()) {
                codecRtpMap = codecMatcher.group(1);
            }
        }
        // Without the media line or the codec's payload type, the SDP is returned unchanged.
        if (mLineIndex == -1) {
            Log.w(TAG, "No " + mediaDescription + " line, so can't prefer " + codec);
            return sdpDescription;
        }
        if (codecRtpMap == null) {
            return sdpDescription;
        }
        Log.d(TAG, "Found " + codec + " rtpmap " + codecRtpMap + ", prefer at "
                + lines[mLineIndex]);
        String[] origLineParts = lines[mLineIndex].split(" ");
        // An m= line needs more than three fields to have payload types to reorder; otherwise only
        // an error is logged and the SDP is rebuilt unchanged.
        if (origLineParts.length > 3) {
            StringBuilder newMLine = new StringBuilder();
            int origPartIndex = 0;
            // Format is: m=<media> <port> <proto> <fmt> ...
            newMLine.append(origLineParts[origPartIndex++]).append(" ");
            newMLine.append(origLineParts[origPartIndex++]).append(" ");
            newMLine.append(origLineParts[origPartIndex++]).append(" ");
            newMLine.append(codecRtpMap);
            for (; origPartIndex < origLineParts.length; origPartIndex++) {
                if (!origLineParts[origPartIndex].equals(codecRtpMap)) {
                    newMLine.append(" ").append(origLineParts[origPartIndex]);
                }
            }
            lines[mLineIndex] = newMLine.toString();
            Log.d(TAG, "Change media description: " + lines[mLineIndex]);
        } else {
            Log.e(TAG, "Wrong SDP media description format: " + lines[mLineIndex]);
        }
        StringBuilder newSdpDescription = new StringBuilder();
        for (String line : lines) {
            newSdpDescription.append(line).append("\r\n");
        }
        return newSdpDescription.toString();
    }

    /**
     * Audio processing choices, field trials and the Android globals are all set before the
     * PeerConnectionFactory is constructed.
     */
    private void createPeerConnectionFactoryInternal() {
        webRecInit();
        Log.d(TAG, "Create peer connection factory Use video: " + peerConnectionParameters.videoCallEnabled);

        if (videoCallEnabled && peerConnectionParameters.videoCodec != null
                && peerConnectionParameters.videoCodec.equals(VIDEO_CODEC_VP9)) {
            PeerConnectionFactory.initializeFieldTrials(FIELD_TRIAL_VP9);
        } else {
            PeerConnectionFactory.initializeFieldTrials(null);
        }
        // Check preferred video codec.
        preferH264 = false;
        if (videoCallEnabled && peerConnectionParameters.videoCodec != null) {
            if (peerConnectionParameters.videoCodec.equals(VIDEO_CODEC_H264)) {
                preferH264 = true;
            }
        }
        // Check if ISAC is used by default.
        preferIsac = false;
        if (peerConnectionParameters.audioCodec != null
                && peerConnectionParameters.audioCodec.equals(AUDIO_CODEC_ISAC)) {
            preferIsac = true;
        }
        // A failed global initialisation is reported to the listener, but a factory is still
        // created and used.
        if (!PeerConnectionFactory.initializeAndroidGlobals(context, true, true,
                peerConnectionParameters.videoCodecHwAcceleration)) {
            if (onAppClientEvents != null) {
                onAppClientEvents.onError("PeerConnectionFactory Failed to initializeAndroidGlobals");
            }
        }
        factory = new PeerConnectionFactory();
        // Always true here, since createPeerConnectionFactory creates the options before calling
        // this.
        if (peerConnectionFactoryOptions != null) {
            Log.d(TAG, "Factory networkIgnoreMask option: " + peerConnectionFactoryOptions.networkIgnoreMask);
            factory.setOptions(peerConnectionFactoryOptions);
        }
    }

    /**
     * Selects WebRTC's own echo cancellation, noise suppression and gain control; it runs before
     * the factory is created and again before the local stream is built.
     */
    private void webRecInit() {
        WebRtcAudioUtils.setWebRtcBasedAcousticEchoCanceler(true);
        WebRtcAudioUtils.setWebRtcBasedNoiseSuppressor(true);
        WebRtcAudioUtils.setWebRtcBasedAutomaticGainControl(true);

        WebRtcAudioUtils.useWebRtcBasedAcousticEchoCanceler();
        WebRtcAudioUtils.useWebRtcBasedAutomaticGainControl();
        WebRtcAudioUtils.useWebRtcBasedNoiseSuppressor();
    }

    /**
     * The listener hears only real changes; setting the current state again does nothing.
     */
    public void setState(WebRTCAppClientState state) {
        if (this.state == state) {
            return;
        }
        this.state = state;
        if (onAppClientEvents != null) {
            onAppClientEvents.onChangeAppClientState(state);
        }
    }

    /**
     * First, create one room,and tell remote with room id
     */
    public void call(final String remote) {
        // Any active session is hung up first. The caller then creates a room and registers, and
        // the REGISTERED event later moves it to CALLING and asks the listener to invite the
        // remote.
        if (state != WebRTCAppClientState.DISCONNECTED) {
            hangup();
        }
        this.isCaller = true;
        onSignallingEvents.setInvitee(remote);
        setState(WebRTCAppClientState.REGISTERING);
        roomClient.createRoom(new WebRTCCreateRoomResult() {
            @Override
            public void onCreateRoom(final WebRTCRoomInformation roomInfo, String error) {
                if (null == error) {
                    // Registering routes all channel events for this session to
                    // onSignallingEvents.
                    getSignallingChannel().register(roomInfo, clientId, onSignallingEvents);
                } else {
                    if (onAppClientEvents != null) {
                        onAppClientEvents.onError(error);
                    }
                    hangup();
                }
            }
        });
    }

    /**
     * Joins the room with the given id and registers on its signalling channel.
     */
    public void join(final String roomID) {
        // The joiner registers with an empty invitee. After REGISTERED it sends offers itself: at
        // once when video is off, otherwise when it answers.
        if (state != WebRTCAppClientState.DISCONNECTED) {
            hangup();
        }
        this.isCaller = false;
        onSignallingEvents.setInvitee("");
        setState(WebRTCAppClientState.REGISTERING);
        roomClient.joinRoom(roomID, new WebRTCJoinRoomResult() {
            @Override
            public void onJoinRoom(final WebRTCRoomInformation roomInfo, String error) {
                if (null == error) {
                    getSignallingChannel().register(roomInfo, clientId, onSignallingEvents);
                } else {
                    if (onAppClientEvents != null) {
                        onAppClientEvents.onError(error);
                    }
                    hangup();
                }
            }
        });
    }

    /**
     * Called when ICE reaches CONNECTED or COMPLETED, so a short drop does not end the call.
     */
    private void cancelDelayHangup() {
        if (delayHangupTimer != null) {
            delayHangupTimer.cancel();
            delayHangupTimer = null;
        }
    }

    /**
     * Ends the call 5 seconds after an ICE drop unless cancelled first; a second drop while one is
     * pending does not restart the count. The TimerTask only posts message 1, so hangup runs on
     * the handler's thread.
     */
    private void delayHangup() {
        if (delayHangupTimer != null) {
            return;
        }
        delayHangupTimer = new Timer();
        TimerTask task = new TimerTask() {
            @Override
            public void run() {
                Message m = new Message();
                m.what = 1;
                handler.sendMessage(m);
            }
        };
        // Repeats every 5 seconds, but the handler cancels the timer when the first message
        // arrives.
        delayHangupTimer.schedule(task, 5000, 5000);
    }

    /*
    * 释放资源
    * 网络切断
    * 通道移除该客户
    * */
    public void hangup() {
        // The connected flag is cleared even when the session is already hung up.
        peerConnectionConnected = false;
        if (isHangup) {
            return;
        }
        isHangup = true;
        // The channel is told first, then connections are closed and the room is left; each remote
        // step has its own try, so a failure does not block local cleanup.
        try {
            getSignallingChannel().hangup();
        } catch (Exception e) {
            e.printStackTrace();
        }
        clearPeerConnections();
        try {
            roomClient.leaveRoom();
        } catch (Exception e) {
            e.printStackTrace();
        }
        if (mediaStream != null) {
            // Tracks are detached from the stream before the stream and track references are
            // dropped.
            if (localVideoTrack != null) {
                mediaStream.removeTrack(localVideoTrack);
            }
            if (localAudioTrack != null) {
                mediaStream.removeTrack(localAudioTrack);
            }
            mediaStream = null;
        }
        if (videoCapturer != null) {
            videoCapturer = null;
        }
        if (localVideoTrack != null) {
            localVideoTrack = null;
        }
        // Only the sources get dispose calls here; the tracks are just dereferenced.
        if (audioSource != null) {
            audioSource.dispose();
            audioSource = null;
        }
        if (localAudioTrack != null) {
            localAudioTrack = null;
        }
        if (videoSource != null) {
            try {
                videoSource.stop();
            } catch (Exception e) {
                e.printStackTrace();
            }
            // The source owns the capturer it was made from and frees it with itself.
            videoSource.dispose();
            videoSource = null;
        }
        // The factory is disposed after the connections and sources it made.
        if (factory != null) {
            factory.dispose();
            factory = null;
        }
        peerConnectionFactoryOptions = null;
        // Dropping the listener silences every later callback, since each use checks it for null.
        onAppClientEvents = null;
    }

    public void stopVideoSource() {
        // Pauses capture without freeing the source, so startVideoSource can resume it.
        if (videoSource != null && !videoSourceStopped) {
            videoSource.stop();
            videoSourceStopped = true;
        }
    }

    public void startVideoSource() {
        // Only a source paused by stopVideoSource is restarted.
        if (videoSource == null || !videoSourceStopped) {
            return;
        }
        videoSource.restart();
        videoSourceStopped = false;
    }

    public String getClientId() {
        return clientId;
    }

    public void setClientId(String id) {
        clientId = id;
    }

    public boolean switchCamera() {
        // Needs video on, at least two cameras and an open capturer; the switch is asked for with
        // no completion handler.
        if (!videoCallEnabled || numberOfCameras < 2 || videoCapturer == null) {
            Log.e(TAG, "Failed to switch camera. Video: " + videoCallEnabled + ". Number of cameras: "
                    + numberOfCameras);
            return false; // No video is sent or only one camera is available or error happened.
        }
        videoCapturer.switchCamera(null);
        return true;
    }

    public void switchMuteRecord() {
        // Toggles whatever state the track has, including the mute set by preConnect.
        if (localAudioTrack != null) {
            localAudioTrack.setEnabled(!localAudioTrack.enabled());
        }
    }

    public void setAudioEnabled(boolean enabled) {
        // Has no effect before the local stream exists; preConnect, accept and answering can later
        // override it.
        if (localAudioTrack != null) {
            localAudioTrack.setEnabled(enabled);
        }
    }

    private void sendOfferToClient(String clientId) {
        // Offer creation needs sdpMediaConstraints, so createLocalMediaStream must have run; the
        // flow goes on in SessionDescriptionObserver.onCreateSuccess.
        PeerConnection peerConnection = peerConnectionForClient(clientId);
        if (peerConnection == null) {
            return;
        }
        peerConnection.createOffer(new SessionDescriptionObserver(peerConnection), sdpMediaConstraints);
    }

    private void setRemoteDescription(PeerConnection peerConnection, SessionDescription sdp) {
        // Remote SDP gets the same rewriting as local SDP before it is set. On the caller, the
        // same observer then creates an answer, so its onSetSuccess fires once for the remote
        // description and again after the answer is set locally.
        if (peerConnection == null) {
            return;
        }
        String sdpString = sdp.description;
        sdpString = getSessionDescription(sdpString);
        SessionDescription sessionDescription = new SessionDescription(sdp.type, sdpString);
        final SessionDescriptionObserver sessionDescriptionObserver = new SessionDescriptionObserver(peerConnection);
        peerConnection.setRemoteDescription(sessionDescriptionObserver, sessionDescription);
        if (isCaller) {
            peerConnection.createAnswer(sessionDescriptionObserver, sdpMediaConstraints);
        }
    }

    /**
     * Applies, in order: ISAC first on the audio line, H264 first on the video line, start
     * bitrates for VP8, VP9 and H264, and the audio bitrate for ISAC or opus. It then strips every
     * 'UDP/TLS/', so 'UDP/TLS/RTP/SAVPF' becomes 'RTP/SAVPF'; edits for codecs not in the SDP are
     * skipped.
     */
    private String getSessionDescription(String sdpString) {
        String sdpDescription = sdpString;
        if (preferIsac) {
            sdpDescription = preferCodec(sdpDescription, AUDIO_CODEC_ISAC, true);
        }
        if (videoCallEnabled && preferH264) {
            sdpDescription = preferCodec(sdpDescription, VIDEO_CODEC_H264, false);
        }
        if (videoCallEnabled && peerConnectionParameters.videoStartBitrate > 0) {
            sdpDescription =
                    setStartBitrate(VIDEO_CODEC_VP8, true, sdpDescription,
                            peerConnectionParameters.videoStartBitrate);
            sdpDescription =
                    setStartBitrate(VIDEO_CODEC_VP9, true, sdpDescription,
                            peerConnectionParameters.videoStartBitrate);
            sdpDescription =
                    setStartBitrate(VIDEO_CODEC_H264, true, sdpDescription,
                            peerConnectionParameters.videoStartBitrate);
        }
        if (peerConnectionParameters.audioStartBitrate > 0) {
            sdpDescription =
                    setStartBitrate(preferIsac ? AUDIO_CODEC_ISAC : AUDIO_CODEC_OPUS, false, sdpDescription,
                            peerConnectionParameters.audioStartBitrate);
        }
        sdpDescription = sdpDescription.replaceAll("UDP\\/TLS\\/", "");
        return sdpDescription;
    }

    public void answering() {
        // Runs once. If signalling is not yet REGISTERED or CONNECTED, only the flags are set, and
        // the REGISTERED event finishes the work.
        if (isAnswering) {
            return;
        }
        isAnswering = true;
        isAccepted = true;
        if (state == WebRTCAppClientState.REGISTERED || state == WebRTCAppClientState.CONNECTED) {
            setOrSendICECandidate();
        }
    }

    /**
     * Flushes both candidate queues. When answering, it also unmutes, sends offers if video is on
     * (video-off offers already went out at registration) and handles the other clients in the
     * room; a received preConnect leads here too.
     */
    private void setOrSendICECandidate() {
        if (isAnswering) {
            if (localAudioTrack != null) {
                localAudioTrack.setEnabled(true);
            }
            if (videoEnabled) {
                sendOfferToClients();
            }
            dropOtherClient();
        }
        setICECandidates();
        sendICECandidates();
    }

    private void sendICECandidates() {
        // Each held local candidate goes to its client; the lookup creates the connection if
        // needed, and the target id is read back from it, so it is empty when no connection could
        // be made.
        for (WebRTCSignallingMessageICECandidate item : waitForSendICECandidates) {
            final PeerConnection peerConnection = peerConnectionForClient(item.getClientId());
            getSignallingChannel().sendSignallingMessage(item, clientIdByPeerConnection(peerConnection));
        }
        waitForSendICECandidates.clear();
    }

    private void setICECandidates() {
        // Held remote candidates are added to their connections, which are created if needed; a
        // candidate whose connection cannot be made is dropped when the queue is cleared.
        List<WebRTCSignallingMessageICECandidate> items = waitForSetICECandidates;
        for (WebRTCSignallingMessageICECandidate item : items) {
            final PeerConnection peerConnection = peerConnectionForClient(item.getClientId());
            if (peerConnection != null) {
                peerConnection.addIceCandidate(item.getCandidate());
            }
        }
        waitForSetICECandidates.clear();
    }

    /**
     * An id prefix is the text before the first '_'. With clientId 'u7_phone', the room id
     * 'u7_tab' gives 'u7_', which occurs in the own id, so that client is dropped; 'u9_pc' gets an
     * accept message instead. An id with no '_' is tested whole, with '_' added.
     */
    private void dropOtherClient() {
        String shouldDeleteClient = null;
        for (String client : clients) {
            //skip myself
            if (client.equals(clientId)) {
                continue;
            }
            //another client sharing my id prefix
            String[] tmp = client.split("_");
            if (clientId.indexOf(tmp[0] + "_") >= 0) {
                getSignallingChannel().drop(client);
                shouldDeleteClient = client;
            } else {
                if (!isAnswering) {
                    continue;
                }
                getSignallingChannel().sendCustomMessage(CUSTOM_MESSAGE_ACCEPT, client);
            }
        }
        // The set is changed only after the loop, because changing it during the for-each would
        // throw ConcurrentModificationException.
        if (shouldDeleteClient != null) {
            clients.remove(shouldDeleteClient);
        }
    }

    private void sendOfferToClients() {
        // Nothing is sent before onRegister fills clients; clients sharing this client's id
        // prefix, as defined in dropOtherClient, get no offer.
        if (clients == null) {
            return;
        }
        for (String client : clients) {
            //skip myself
            if (client.equals(clientId)) {
                continue;
            }
            //skip clients sharing my id prefix
            String[] tmp = client.split("_");
            if (clientId.indexOf(tmp[0] + "_") >= 0) {
                continue;
            }
            sendOfferToClient(client);
        }
    }

    /**
     * Closes any connections still open when the object is collected; super.finalize runs first
     * and its failure is only printed.
     */
    @Override
    protected void finalize() {
        try {
            super.finalize();
        } catch (Throwable e) {
            e.printStackTrace();
        }
        try {
            clearPeerConnections();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Peer connection observer.
     */
    private final class PeerConnectionEventHandler implements PeerConnection.Observer {
        /**
         * Filled by createPeerConnectionInternal after the connection exists, and null before
         * that.
         */
        private PeerConnection peerConnection;
        private String remoteClientId;

        /**
         * Each event is moved onto the UI thread of context, which must therefore be an Activity.
         * A candidate goes out at once when this side is the caller, has answered, or the remote
         * sent preConnect; otherwise it waits in waitForSendICECandidates.
         */
        @Override
        public void onIceCandidate(final IceCandidate candidate) {
            ((Activity) context).runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    WebRTCSignallingMessageICECandidate msg = new WebRTCSignallingMessageICECandidate(candidate);
                    msg.setClientId(remoteClientId);
                    if (isCaller || isAnswering || supportPreConnect.containsKey(remoteClientId)) {
                        getSignallingChannel().sendSignallingMessage(msg, remoteClientId);
                    } else {
                        waitForSendICECandidates.add(msg);
                    }
                }
            });
        }

        @Override
        public void onSignalingChange(PeerConnection.SignalingState newState) {
            Log.i(TAG, "SignalingState: " + newState);
        }

        @Override
        public void onIceConnectionChange(final PeerConnection.IceConnectionState newState) {
            Log.i(TAG, "IceConnectionState: " + newState);
            ((Activity) context).runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    // CLOSED hangs up at once and DISCONNECTED or FAILED after 5 seconds, unless
                    // the remote sent preConnect, the call is not yet accepted and more than one
                    // id is in the room.
                    if (newState == PeerConnection.IceConnectionState.CLOSED) {
                        if (supportPreConnect.containsKey(remoteClientId)
                                && !isAccepted && clients.size() > 1) {
                            return;
                        }
                        hangup();
                    } else if (newState == PeerConnection.IceConnectionState.DISCONNECTED
                            || newState == PeerConnection.IceConnectionState.FAILED) {
                        if (supportPreConnect.containsKey(remoteClientId)
                                && !isAccepted && clients.size() > 1) {
                            return;
                        }
                        delayHangup();
                    } else if (newState == PeerConnection.IceConnectionState.CONNECTED
                            || newState == PeerConnection.IceConnectionState.COMPLETED) {
                        // Only the first connection unmutes, and only for a remote without
                        // preConnect; pre-connected sessions wait for answering or accept.
                        if (!peerConnectionConnected) {
                            if (!supportPreConnect.containsKey(remoteClientId) && localAudioTrack != null) {
                                localAudioTrack.setEnabled(true);
                            }
                            peerConnectionConnected = true;
                        }
                        // Any connected state cancels a pending delayed hangup, so a drop that
                        // recovers within 5 seconds keeps the call.
                        cancelDelayHangup();
                    }
                    // The listener gets every state unless a hangup just ran, because hangup sets
                    // the listener to null.
                    if (onAppClientEvents != null) {
                        onAppClientEvents.onChangeIceConnectionState(newState);
                    }
                }
            });

        }

        @Override
        public void onIceConnectionReceivingChange(boolean receiving) {
        }

        @Override
        public void onIceGatheringChange(PeerConnection.IceGatheringState newState) {
            Log.i(TAG, "IceGatheringState: " + newState);
        }

        @Override
        public void onAddStream(final MediaStream stream) {
            ((Activity) context).runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    if (peerConnection == null) {
                        return;
                    }
                    // Streams with more than one audio or video track are rejected; an audio-only
                    // stream needs no action here.
                    if (stream.audioTracks.size() > 1 || stream.videoTracks.size() > 1) {
                        if (onAppClientEvents != null) {
                            onAppClientEvents.onError("Weird-looking stream: " + stream);
                        }
                        return;
                    }
                    if (stream.videoTracks.size() == 1) {
                        // The single remote video track is enabled before it is handed to the
                        // listener.
                        stream.videoTracks.get(0).setEnabled(true);
                        if (onAppClientEvents != null) {
                            onAppClientEvents.onReceiveRemoteVideoTrack(stream.videoTracks.get(0));
                        }
                    }
                }
            });
        }

        @Override
        public void onRemoveStream(final MediaStream stream) {
            ((Activity) context).runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    if (peerConnection == null) {
                        return;
                    }
                    // Only the first remote video track is handled; it is freed right after the
                    // listener hears of its removal.
                    if (stream.videoTracks.isEmpty()) {
                        return;
                    }
                    if (onAppClientEvents != null) {
                        onAppClientEvents.onRemoveRemoteVideoTrack(stream.videoTracks.get(0));
                    }
                    stream.videoTracks.get(0).dispose();
                }
            });
        }

        @Override
        public void onDataChannel(DataChannel dc) {
        }

        @Override
        public void onRenegotiationNeeded() {
        }
    }

    /**
     * Handles signalling events for both call() and join() sessions. Most handlers post to the UI
     * thread, but onReceiveCustomMessage and onRegister run on the thread that calls them.
     */
    private final class SignallingEventHandler implements WebRTCSignallingChannel.OnSignallingChannelEvents {
        String invitee;

        private void setInvitee(String invitee) {
            this.invitee = invitee;
        }

        @Override
        public void onChangeSignallingChannelState(final WebRTCSignallingChannel.WebRTCSignallingChannelState state) {
            Log.i(TAG, "Signaling state changed:" + state);
            ((Activity) context).runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    // OPENED needs no action, REGISTERED is acted on only once through
                    // isRegistered, and CLOSED ends the session.
                    switch (state) {
                        case OPENED:
                            break;
                        case REGISTERED:
                            if (isRegistered) {
                                return;
                            }
                            isRegistered = true;
                            // The caller reports REGISTERED and then CALLING, so the listener sees
                            // both changes.
                            setState(WebRTCAppClientState.REGISTERED);
                            if (isCaller) {
                                setState(WebRTCAppClientState.CALLING);
                                if (onAppClientEvents != null) {
                                    onAppClientEvents.onInviteSomebody(invitee, getSignallingChannel().getRoomInfo());
                                }
                            } else {
                                // The joiner offers right away when video is off; with video on,
                                // its offers wait for answering.
                                if (!videoEnabled) {
                                    sendOfferToClients();
                                }
                                if (isAnswering) {
                                    setOrSendICECandidate();
                                }
                            }
                            break;
                        case CLOSED:
                            hangup();
                            break;
                    }
                }
            });
        }

        @Override
        public void onReceiveCustomMessage(String customMsg, String clientId) {
            // A preConnect mutes local audio until accept or answering, records the sender and
            // flushes both candidate queues.
            if (customMsg.equals(CUSTOM_MESSAGE_PRE_CONNECT)) {
                if (localAudioTrack != null) {
                    localAudioTrack.setEnabled(false);
                }
                supportPreConnect.put(clientId, true);
                setOrSendICECandidate();
            } else if (customMsg.equals(CUSTOM_MESSAGE_ACCEPT)) {
                // An accept matters only on the caller; the callee sets isAccepted in answering().
                if (isCaller) {
                    isAccepted = true;
                    if (localAudioTrack != null) {
                        localAudioTrack.setEnabled(true);
                    }
                    if (onAppClientEvents != null) {
                        onAppClientEvents.onAccept();
                    }
                }
            }
        }

        @Override
        public void onReceiveSignallingMessage(final WebRTCSignallingMessage message, final String fromClientId) {
            // A null message is dropped before any thread hop.
            if (message == null) {
                return;
            }
            ((Activity) context).runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    WebRTCSignallingMessageSessionDescription sdp;
                    WebRTCSignallingMessageICECandidate ice;
                    // OFFER and ANSWER take the same path; only isCaller decides whether
                    // setRemoteDescription goes on to create an answer.
                    switch (message.getType()) {
                        case OFFER:
                            sdp = (WebRTCSignallingMessageSessionDescription) message;
                            setRemoteDescription(peerConnectionForClient(fromClientId), sdp.getSessionDescription());
                            break;
                        case ANSWER:
                            sdp = (WebRTCSignallingMessageSessionDescription) message;
                            setRemoteDescription(peerConnectionForClient(fromClientId), sdp.getSessionDescription());
                            break;
                        case CANDIDATE:
                            ice = (WebRTCSignallingMessageICECandidate) message;
                            // Candidates are tagged with their sender, so queued ones reach the
                            // right connection later.
                            ice.setClientId(fromClientId);
                            if (isCaller || isAnswering || supportPreConnect.containsKey(fromClientId)) {
                                final PeerConnection peerConnection = peerConnectionForClient(fromClientId);
                                // Even when allowed, a candidate waits until its connection has a
                                // remote description.
                                if (peerConnection == null || peerConnection.getRemoteDescription() == null) {
                                    waitForSetICECandidates.add(ice);
                                } else {
                                    peerConnection.addIceCandidate(ice.getCandidate());
                                }
                            } else {
                                waitForSetICECandidates.add(ice);
                            }
                            break;
                        default:
                            break;
                    }
                }
            });
        }

        @Override
        public void onClientJoin(final String clientId) {
            ((Activity) context).runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    // Membership edits run on the UI thread, like the loops that read clients.
                    clients.add(clientId);
                }
            });
        }

        @Override
        public void onClientHangup(final String clientId) {
            ((Activity) context).runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    // A remote that hung up loses its connection, which may end the whole session
                    // through clearPeerConnection.
                    clients.remove(clientId);
                    clearPeerConnection(clientId);
                }
            });
        }

        @Override
        public void onClientDisconnect(final String clientId) {
            ((Activity) context).runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    clients.remove(clientId);
                    // A client that only left signalling has its connection closed only if no ICE
                    // connection was ever established.
                    if (!peerConnectionConnected) {
                        clearPeerConnection(clientId);
                    }
                }
            });

        }

        @Override
        public void onRegister(ArrayList<String> clients) {
            // Copies the initial member list into a set, so duplicate ids collapse into one.
            WebRTCAppClient.this.clients = new HashSet<String>(clients);
        }

        @Override
        public void onDrop() {
            ((Activity) context).runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    // Forwards the drop notice to the listener on the UI thread and does nothing
                    // else locally.
                    if (onAppClientEvents != null) {
                        onAppClientEvents.onDrop();
                    }
                }
            });
        }
    }

    /**
     * One observer per offer or answer: it creates at most one local description, observes setting
     * it, and in setRemoteDescription also observes setting the remote one.
     */
    private final class SessionDescriptionObserver implements SdpObserver {
        private PeerConnection peerConnection;
        private SessionDescription localDescription;

        public SessionDescriptionObserver(PeerConnection peerConnection) {
            this.peerConnection = peerConnection;
        }

        // On success, apply codec preferences and set the local description.
        @Override
        public void onCreateSuccess(SessionDescription sdp) {
            // A second create on the same observer is reported and ignored, since localDescription
            // is already set.
            if (localDescription != null) {
                if (onAppClientEvents != null) {
                    onAppClientEvents.onError("Multiple SDP create.");
                }
                return;
            }
            String sdpDescription = sdp.description;
            // Local SDP gets the same codec and bitrate rewriting as remote SDP, so both sides of
            // the connection see the same edits.
            sdpDescription = getSessionDescription(sdpDescription);
            final SessionDescription localSdp = new SessionDescription(sdp.type, sdpDescription);
            ((Activity) context).runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    localDescription = localSdp;
                    if (peerConnection != null) {
                        Log.d(TAG, "Set local SDP from " + localSdp.type);
                        peerConnection.setLocalDescription(SessionDescriptionObserver.this, localSdp);
                    }
                }
            });

        }

        @Override
        public void onSetSuccess() {
            ((Activity) context).runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    // A set that finishes after hangup is ignored. Which set just succeeded is
                    // told apart by which descriptions the connection now has.
                    if (isHangup) {
                        return;
                    }
                    if (peerConnection == null) {
                        return;
                    }
                    if (isCaller) {
                        // On the caller, a local description means its answer was just set, so
                        // preConnect and the answer go out; otherwise the remote offer was just
                        // set.
                        if (peerConnection.getLocalDescription() != null) {
                            // as caller send sdp,must send preconnect
                            getSignallingChannel().sendCustomMessage(CUSTOM_MESSAGE_PRE_CONNECT,
                                    clientIdByPeerConnection(peerConnection));
                            // Send answer.
                            WebRTCSignallingMessageSessionDescription sdp =
                                    new WebRTCSignallingMessageSessionDescription(peerConnection.getLocalDescription());
                            getSignallingChannel().sendSignallingMessage(sdp,
                                    clientIdByPeerConnection(peerConnection));
                        } else {
                            // Remote description is set; add the queued candidates.
                            setICECandidates();
                        }
                    } else {
                        // On the joiner, no remote description yet means its own offer was just
                        // set locally.
                        if (peerConnection.getRemoteDescription() == null) {
                            // as called send sdp,must send preconnect
                            getSignallingChannel().sendCustomMessage(CUSTOM_MESSAGE_PRE_CONNECT,
                                    clientIdByPeerConnection(peerConnection));
                            // Send offer.
                            WebRTCSignallingMessageSessionDescription sdp =
                                    new WebRTCSignallingMessageSessionDescription(peerConnection.getLocalDescription());
                            getSignallingChannel().sendSignallingMessage(sdp,
                                    clientIdByPeerConnection(peerConnection));
                        } else {
                            // Remote description is set; add the queued candidates.
                            if (isAnswering || supportPreConnect.containsKey(clientIdByPeerConnection(peerConnection))) {
                                // Reached only when answering or when the remote sent preConnect;
                                // otherwise the queue waits for setOrSendICECandidate.
                                setICECandidates();
                            }
                        }
                    }
                }
            });

        }

        @Override
        public void onCreateFailure(final String error) {
            ((Activity) context).runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    // A failed create is only reported; the observer keeps no description, and
                    // nothing is retried.
                    if (onAppClientEvents != null) {
                        onAppClientEvents.onError("createSDP error: " + error);
                    }
                }
            });
        }

        @Override
        public void onSetFailure(final String error) {
            ((Activity) context).runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    // A failed set is only reported; the session continues, and hangup is left to
                    // ICE or signalling events.
                    if (onAppClientEvents != null) {
                        onAppClientEvents.onError("setSDP error: " + error);
                    }
                }
            });
        }
    }
}
