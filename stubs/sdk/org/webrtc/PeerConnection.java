// Stand-in for WebRTC (org.webrtc, no native library here): a peer connection without media or
// network. It writes an offer or answer that describes the local streams, hands out one host
// candidate per media line once its local description is set, tells of the remote streams that the
// remote description names, and reports CONNECTED once both descriptions are set and a remote
// candidate has come. The observer is called on the calling thread.
package org.webrtc;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;

public class PeerConnection {

    public enum IceConnectionState {
        NEW, CHECKING, CONNECTED, COMPLETED, FAILED, DISCONNECTED, CLOSED
    }

    public enum IceGatheringState {
        NEW, GATHERING, COMPLETE
    }

    public enum SignalingState {
        STABLE, HAVE_LOCAL_OFFER, HAVE_REMOTE_OFFER, CLOSED
    }

    public static class IceServer {
        public final String uri;
        public final String username;
        public final String password;

        public IceServer(String uri) {
            this(uri, "", "");
        }

        public IceServer(String uri, String username, String password) {
            this.uri = uri;
            this.username = username;
            this.password = password;
        }
    }

    public interface Observer {
        void onSignalingChange(SignalingState newState);

        void onIceConnectionChange(IceConnectionState newState);

        void onIceConnectionReceivingChange(boolean receiving);

        void onIceGatheringChange(IceGatheringState newState);

        void onIceCandidate(IceCandidate candidate);

        void onAddStream(MediaStream stream);

        void onRemoveStream(MediaStream stream);

        void onDataChannel(DataChannel dataChannel);

        void onRenegotiationNeeded();
    }

    /** Ports of the made-up host candidates, one each. */
    private static final AtomicInteger ports = new AtomicInteger(50000);

    private final Observer observer;
    private final List<MediaStream> localStreams = new ArrayList<>();
    private SessionDescription localDescription;
    private SessionDescription remoteDescription;
    private boolean remoteCandidate;
    private boolean connected;

    PeerConnection(Observer observer) {
        this.observer = observer;
    }

    public boolean addStream(MediaStream stream) {
        return localStreams.add(stream);
    }

    public DataChannel createDataChannel(String label, DataChannel.Init init) {
        return new DataChannel();
    }

    public void createOffer(SdpObserver sdpObserver, MediaConstraints constraints) {
        sdpObserver.onCreateSuccess(new SessionDescription(SessionDescription.Type.OFFER, localSdp()));
    }

    public void createAnswer(SdpObserver sdpObserver, MediaConstraints constraints) {
        if (remoteDescription == null || remoteDescription.type != SessionDescription.Type.OFFER) {
            sdpObserver.onCreateFailure("no remote offer to answer");
            return;
        }
        sdpObserver.onCreateSuccess(new SessionDescription(SessionDescription.Type.ANSWER, localSdp()));
    }

    public void setLocalDescription(SdpObserver sdpObserver, SessionDescription description) {
        localDescription = description;
        sdpObserver.onSetSuccess();
        String[] lines = description.description.split("\r\n");
        int index = 0;
        for (String line : lines) {
            if (line.startsWith("m=")) {
                String mid = line.substring(2, line.indexOf(' '));
                observer.onIceCandidate(new IceCandidate(mid, index++,
                        "candidate:1 1 udp 2122260223 127.0.0.1 " + ports.getAndIncrement() + " typ host"));
            }
        }
        checkConnected();
    }

    public void setRemoteDescription(SdpObserver sdpObserver, SessionDescription description) {
        remoteDescription = description;
        MediaStream stream = null;
        // Each a=msid-semantic line starts a new stream and drops the one before, so at most one
        // stream, the last, is reported, where the library reports each.
        for (String line : description.description.split("\r\n")) {
            if (line.startsWith("a=msid-semantic: WMS ")) {
                stream = new MediaStream(line.substring("a=msid-semantic: WMS ".length()));
            } else if (stream != null && line.startsWith("m=audio ")) {
                stream.addTrack(new AudioTrack());
            } else if (stream != null && line.startsWith("m=video ")) {
                stream.addTrack(new VideoTrack());
            }
        }
        if (stream != null) {
            observer.onAddStream(stream);
        }
        sdpObserver.onSetSuccess();
        checkConnected();
    }

    public SessionDescription getLocalDescription() {
        return localDescription;
    }

    public SessionDescription getRemoteDescription() {
        return remoteDescription;
    }

    public boolean addIceCandidate(IceCandidate candidate) {
        if (remoteDescription == null) {
            return false;
        }
        remoteCandidate = true;
        checkConnected();
        return true;
    }

    /**
     * This only forgets the local streams, and the connection still works afterwards, unlike the
     * library's dispose, which frees it.
     */
    public void dispose() {
        localStreams.clear();
    }

    /** The streams of this side as a session description: a media line for each kind of track. */
    private String localSdp() {
        StringBuilder sdp = new StringBuilder("v=0\r\no=- " + System.identityHashCode(this)
                + " 2 IN IP4 127.0.0.1\r\ns=-\r\nt=0 0\r\n");
        for (MediaStream stream : localStreams) {
            sdp.append("a=msid-semantic: WMS ").append(stream.label).append("\r\n");
            if (!stream.audioTracks.isEmpty()) {
                sdp.append("m=audio 9 UDP/TLS/RTP/SAVPF 111 103\r\na=rtpmap:111 opus/48000/2\r\n"
                        + "a=rtpmap:103 ISAC/16000\r\n");
            }
            if (!stream.videoTracks.isEmpty()) {
                sdp.append("m=video 9 UDP/TLS/RTP/SAVPF 100\r\na=rtpmap:100 VP8/90000\r\n");
            }
        }
        return sdp.toString();
    }

    private void checkConnected() {
        if (!connected && localDescription != null && remoteDescription != null && remoteCandidate) {
            connected = true;
            observer.onIceConnectionChange(IceConnectionState.CONNECTED);
        }
    }
}
