// Stand-in for org.webrtc.DataChannel (stream-webrtc-android): only named in PeerConnection.Observer.
package org.webrtc;

public class DataChannel {
}
