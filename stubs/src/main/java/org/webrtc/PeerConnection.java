// Stand-in for org.webrtc.PeerConnection (stream-webrtc-android): offer/answer signalling on a generated SDP, a made-up
// host candidate per m-section and no media. Observers are called on the factory's signalling thread.
package org.webrtc;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Executor;
import java.util.stream.Stream;

public class PeerConnection {
    /**
     * The library's enum also has the remote-offer and pranswer states, but this stub only ever
     * moves between these three.
     */
    public enum SignalingState { STABLE, HAVE_LOCAL_OFFER, CLOSED }

    /**
     * The library also reports COMPLETED, FAILED and DISCONNECTED, while this stub only ever moves
     * to CHECKING, CONNECTED or CLOSED.
     */
    public enum IceConnectionState { NEW, CHECKING, CONNECTED, CLOSED }

    public enum IceGatheringState { NEW, GATHERING, COMPLETE }

    public interface Observer {
        void onSignalingChange(SignalingState newState);

        void onIceConnectionChange(IceConnectionState newState);

        void onIceConnectionReceivingChange(boolean receiving);

        void onIceGatheringChange(IceGatheringState newState);

        void onIceCandidate(IceCandidate candidate);

        void onIceCandidatesRemoved(IceCandidate[] candidates);

        void onAddStream(MediaStream stream);

        void onRemoveStream(MediaStream stream);

        void onDataChannel(DataChannel dataChannel);

        void onRenegotiationNeeded();
    }

    public static class IceServer {
    }

    public static class RTCConfiguration {
        public List<IceServer> iceServers;

        public RTCConfiguration(List<IceServer> iceServers) {
            this.iceServers = iceServers;
        }
    }

    private final Observer observer;
    private final Executor signaling;
    private final List<MediaStreamTrack> tracks = new ArrayList<>();
    private volatile SignalingState state = SignalingState.STABLE;
    private volatile SessionDescription localDescription;
    private volatile SessionDescription remoteDescription;

    PeerConnection(Observer observer, Executor signaling) {
        this.observer = observer;
        this.signaling = signaling;
    }

    /**
     * The library returns an RtpSender for the added track, while here nothing is returned and the
     * track is only listed for later offers.
     */
    public void addTrack(MediaStreamTrack track) {
        tracks.add(track);
        signaling.execute(observer::onRenegotiationNeeded);
    }

    public void createOffer(SdpObserver sdpObserver, MediaConstraints constraints) {
        StringBuilder sdp = new StringBuilder("v=0\r\no=- " + System.currentTimeMillis()
                + " 2 IN IP4 127.0.0.1\r\ns=-\r\nt=0 0\r\na=msid-semantic: WMS stream\r\n");
        int mid = 0;
        for (MediaStreamTrack track : tracks) {
            appendMedia(sdp, track.kind(), mid++, "a=msid:stream " + track.id() + "\r\na=sendrecv");
        }
        for (String kind : new String[] {"audio", "video"}) {
            String key = kind.equals("audio") ? "OfferToReceiveAudio" : "OfferToReceiveVideo";
            boolean wanted = Stream.concat(constraints.mandatory.stream(), constraints.optional.stream())
                    .anyMatch(pair -> pair.getKey().equals(key) && pair.getValue().equals("true"));
            if (wanted && tracks.stream().noneMatch(track -> track.kind().equals(kind))) {
                appendMedia(sdp, kind, mid++, "a=recvonly");
            }
        }
        SessionDescription offer = new SessionDescription(SessionDescription.Type.OFFER, sdp.toString());
        signaling.execute(() -> {
            if (state == SignalingState.CLOSED) {
                sdpObserver.onCreateFailure("PeerConnection is closed.");
            } else {
                sdpObserver.onCreateSuccess(offer);
            }
        });
    }

    private static void appendMedia(StringBuilder sdp, String kind, int mid, String lines) {
        boolean audio = kind.equals("audio");
        sdp.append("m=").append(kind).append(" 9 UDP/TLS/RTP/SAVPF ").append(audio ? "111" : "96")
                .append("\r\nc=IN IP4 0.0.0.0\r\na=mid:").append(mid).append("\r\n").append(lines)
                .append("\r\na=rtcp-mux\r\na=rtpmap:").append(audio ? "111 opus/48000/2" : "96 VP8/90000").append("\r\n");
    }

    /**
     * Only an offer is accepted here, while the library also takes a local answer after a remote
     * offer has been set.
     */
    public void setLocalDescription(SdpObserver sdpObserver, SessionDescription sdp) {
        signaling.execute(() -> {
            if (sdp == null || sdp.type != SessionDescription.Type.OFFER || state == SignalingState.CLOSED) {
                sdpObserver.onSetFailure("Failed to set local offer sdp: Called in wrong state: " + state);
                return;
            }
            localDescription = sdp;
            changeState(SignalingState.HAVE_LOCAL_OFFER);
            sdpObserver.onSetSuccess();
            signaling.execute(this::gatherCandidates);
        });
    }

    // Adds one host candidate to each m-section of the local description, then reports gathering complete.
    private void gatherCandidates() {
        if (state == SignalingState.CLOSED) {
            return;
        }
        observer.onIceGatheringChange(IceGatheringState.GATHERING);
        String[] lines = localDescription.description.split("\r\n");
        StringBuilder sdp = new StringBuilder();
        int index = -1;
        for (int i = 0; i <= lines.length; i++) {
            boolean end = i == lines.length;
            if (index >= 0 && (end || lines[i].startsWith("m="))) {
                IceCandidate candidate = new IceCandidate(String.valueOf(index), index,
                        "candidate:1 1 udp 2122260223 127.0.0.1 " + (50000 + index) + " typ host");
                sdp.append("a=").append(candidate.sdp).append("\r\n");
                observer.onIceCandidate(candidate);
            }
            if (end) {
                break;
            }
            if (lines[i].startsWith("m=")) {
                index++;
            }
            sdp.append(lines[i]).append("\r\n");
        }
        localDescription = new SessionDescription(localDescription.type, sdp.toString());
        observer.onIceGatheringChange(IceGatheringState.COMPLETE);
    }

    public SessionDescription getLocalDescription() {
        return localDescription;
    }

    /**
     * Only an answer to a local offer is accepted here, while the library also takes a remote
     * offer in the stable state.
     */
    public void setRemoteDescription(SdpObserver sdpObserver, SessionDescription sdp) {
        signaling.execute(() -> {
            if (sdp == null || sdp.type != SessionDescription.Type.ANSWER || state != SignalingState.HAVE_LOCAL_OFFER) {
                sdpObserver.onSetFailure("Failed to set remote answer sdp: Called in wrong state: " + state);
                return;
            }
            remoteDescription = sdp;
            changeState(SignalingState.STABLE);
            MediaStream stream = remoteStream(sdp.description);
            if (!stream.audioTracks.isEmpty() || !stream.videoTracks.isEmpty()) {
                observer.onAddStream(stream);
            }
            sdpObserver.onSetSuccess();
            signaling.execute(() -> {
                if (state != SignalingState.CLOSED) {
                    observer.onIceConnectionChange(IceConnectionState.CHECKING);
                    observer.onIceConnectionChange(IceConnectionState.CONNECTED);
                }
            });
        });
    }

    // One remote track per audio or video m-section that the remote side sends on.
    private static MediaStream remoteStream(String sdp) {
        MediaStream stream = new MediaStream("remote");
        String kind = null;
        boolean sending = false;
        for (String line : (sdp + "\nm=end").split("\r?\n")) {
            if (line.startsWith("m=")) {
                if (sending && kind.equals("audio")) {
                    stream.audioTracks.add(new AudioTrack("remote-audio" + stream.audioTracks.size()));
                } else if (sending && kind.equals("video")) {
                    stream.videoTracks.add(new VideoTrack("remote-video" + stream.videoTracks.size()));
                }
                String[] fields = line.substring(2).split(" ");
                kind = fields[0];
                sending = fields.length > 1 && !fields[1].equals("0");
            } else if (line.equals("a=recvonly") || line.equals("a=inactive")) {
                sending = false;
            }
        }
        return stream;
    }

    /**
     * The candidate is ignored: this returns true whenever a remote description is set and the
     * connection is not closed, while the library hands the candidate to its native side.
     */
    public boolean addIceCandidate(IceCandidate candidate) {
        return remoteDescription != null && state != SignalingState.CLOSED;
    }

    public void close() {
        signaling.execute(() -> {
            if (state != SignalingState.CLOSED) {
                changeState(SignalingState.CLOSED);
                observer.onIceConnectionChange(IceConnectionState.CLOSED);
            }
        });
    }

    /**
     * The library's dispose also frees native resources, while here it only closes.
     */
    public void dispose() {
        close();
    }

    private void changeState(SignalingState newState) {
        if (state != newState) {
            state = newState;
            observer.onSignalingChange(newState);
        }
    }
}
