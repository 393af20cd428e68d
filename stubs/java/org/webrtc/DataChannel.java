// Stands in for the old WebRTC call API's data channel (org.webrtc.DataChannel); none is ever opened.
package org.webrtc;

public class DataChannel {
}
