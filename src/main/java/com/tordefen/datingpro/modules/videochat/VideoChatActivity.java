/*
 * Runs a one-to-one video call. It gets or creates a chat record through the app's API, builds a
 * WebRTC peer connection with the local camera and microphone, fetches a peer id over HTTP, and
 * polls the chat status until both sides have registered ids. The initiator then sends a "start"
 * command and opens a websocket to the signaling server; the other side opens its socket as soon
 * as its own id arrives. Offers, answers and ICE candidates travel as JSON over that socket and
 * are handled by SDPObserver and PCObserver on the UI thread. API commands run one at a time from
 * a queue, and disconnect tears everything down only on its first call.
 */
package com.tordefen.datingpro.modules.videochat;

import android.media.AudioManager;
import android.opengl.GLSurfaceView;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.Menu;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.codebutler.android_websockets.WebSocketClient;
import com.google.firebase.perf.network.FirebasePerfHttpClient;
import com.google.gson.internal.LinkedTreeMap;
import com.loopj.android.http.RequestParams;
import com.tordefen.api.ApiClient;
import com.tordefen.api.handlers.ApiResponseHandler;
import com.tordefen.api.models.ApiMessage;
import com.tordefen.application.Base;
import com.tordefen.application.BaseActivity;
import com.tordefen.application.models.LanguagePages;
import com.tordefen.application.models.Messages;
import com.tordefen.application.util.Utils;
import com.tordefen.datingpro.modules.videochat.handlers.VideochatResponseHandler;

import java.io.IOException;
import java.net.URI;
import java.net.URISyntaxException;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.LinkedList;
import java.util.Map;
import java.util.Random;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.util.EntityUtils;
import org.json.JSONException;
import org.json.JSONObject;
import org.webrtc.AudioTrack;
import org.webrtc.DataChannel;
import org.webrtc.IceCandidate;
import org.webrtc.MediaConstraints;
import org.webrtc.MediaStream;
import org.webrtc.PeerConnection;
import org.webrtc.PeerConnectionFactory;
import org.webrtc.RendererCommon;
import org.webrtc.SdpObserver;
import org.webrtc.SessionDescription;
import org.webrtc.VideoCapturer;
import org.webrtc.VideoRenderer;
import org.webrtc.VideoRendererGui;
import org.webrtc.VideoSource;
import org.webrtc.VideoTrack;

public class VideoChatActivity extends BaseActivity {
    static String TAG = "WebRTC";
    private AudioManager audioManager;
    /**
     * True for the side that creates the offer and whose id is sent as inviter_peer_id. It is read
     * from the intent and defaults to true.
     */
    private boolean initiator = true;
    /**
     * Static so that initializeAndroidGlobals runs once per process, even when the activity is
     * created again.
     */
    private static boolean factoryStaticInitialized;
    private PCObserver pcObserver;
    private SDPObserver sdpObserver;
    private PeerConnectionFactory factory;
    private PeerConnection peerConnection;
    private MediaConstraints sdpMediaConstraints;
    private WebSocketClient client;
    /**
     * Filled with one STUN and one TURN entry in onCreate, before createPeerConnection reads it.
     */
    private LinkedList<PeerConnection.IceServer> iceServers;
    private Toast logToast;
    private boolean video = true, audio = true;
    private VideoTrack videoTrack;
    private AudioTrack audioTrack;
    private GLSurfaceView surfaceView;
    private VideoRenderer localRenderer;
    private MediaStream localMediaStream;
    private VideoSource videoSource;
    private LinearLayout surfaceContainer;
    private VideoRenderer.Callbacks localRender, remoteRender;
    private boolean videoSourceStopped;
    /**
     * Buffers remote candidates that arrive before drainRemoteCandidates runs. Once that method
     * sets the list to null, onMessage passes new candidates straight to the peer connection.
     */
    private LinkedList<IceCandidate> queuedRemoteCandidates;
    /**
     * Holds the flag that disconnect sets on its first call, so every later call returns at once.
     */
    private final Boolean[] quit = new Boolean[]{false};
    private String token = "YOUR_PEERJS_TOKEN";
    /**
     * Starts as "mc_" plus the token. It is replaced by the connectionId in a received offer or
     * answer and is sent in every outgoing SDP and candidate payload.
     */
    private String connectionId = "mc_" + token;
    private String turnServerUsername = "YOUR_TURN_USERNAME", turnServerPassword = "YOUR_TURN_PASSWORD";
    private String roomKey = "peerjs";
    private HttpClient httpClient = new DefaultHttpClient();
    private String idChat;
    private int calledUserId;
    /**
     * Set once a remote description is present after an incoming message. While it is true,
     * further offers are ignored.
     */
    private Boolean connected = false, invited = false;
    private ImageView btStop;
    private Boolean activeChangeStatus = false;
    /**
     * True while a command request is in flight. execCommand returns early in that case, so
     * commands reach the server strictly one after another.
     */
    private Boolean isCommand = false;
    /**
     * This side's own id comes from GetID and the other side's id from the status poll. Together
     * they fill the src and dst fields of signaling messages.
     */
    private String inviterPeerId = "", invitedPeerId = "";
    private TextView textWaitConn, textCloseConn;
    private LanguagePages languagePages = LanguagePages.getInstance();
    /**
     * FIFO queue of maps, each holding a "command" string and an optional "callback" handler.
     */
    private ArrayList<Map<String, Object>> commands = new ArrayList<>();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        iceServers = new LinkedList<PeerConnection.IceServer>();
        queuedRemoteCandidates = new LinkedList<IceCandidate>();
        pcObserver = new PCObserver();
        sdpObserver = new SDPObserver();

        textWaitConn = (TextView) findViewById(R.id.text_wait_conn);
        textCloseConn = (TextView) findViewById(R.id.text_close_conn);
        textCloseConn.setVisibility(View.GONE);

        // Role and invite state come from intent extras. A missing "invited" extra means false.
        initiator = getIntent().getBooleanExtra("initiator", true);
        invited = getIntent().getBooleanExtra("invited", false);
        // A missing or empty chat_id leaves idChat null, which makes onCreate request an invite
        // from the server further down.
        if (getIntent().getStringExtra("chat_id") == null ||
                getIntent().getStringExtra("chat_id").equals("")) {
        } else {
            idChat = getIntent().getStringExtra("chat_id");
        }
        calledUserId = getIntent().getIntExtra("user_id", 0);

        surfaceView = new GLSurfaceView(this);
        // Asks for 8 bits per RGBA channel, a 16-bit depth buffer and no stencil.
        surfaceView.setEGLConfigChooser(8, 8, 8, 8, 16, 0);

        surfaceView.setLayoutParams(new ViewGroup.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT));

        surfaceContainer = (LinearLayout) findViewById(R.id.activity_webrtc_content);
        surfaceContainer.addView(surfaceView);

        VideoRendererGui.setView(surfaceView, new Runnable() {
            @Override
            public void run() {
            }
        });
        // Coordinates are percent of the surface. The remote video fills 0..100 on both axes,
        // while the local preview is a 25x25 inset placed at x=1, y=74.
        remoteRender = VideoRendererGui.create(
                0, 0,
                100, 100, RendererCommon.ScalingType.SCALE_ASPECT_FILL, false);
        localRender = VideoRendererGui.create(
                1, 74,
                25, 25, RendererCommon.ScalingType.SCALE_ASPECT_FILL, false);

        if (!factoryStaticInitialized) {
            PeerConnectionFactory.initializeAndroidGlobals(
                    this, true, true, true);
            factoryStaticInitialized = true;
        }

        btStop = (ImageView) findViewById(R.id.btStop);
        btStop.setVisibility(View.GONE);
        btStop.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                stopChat();
            }
        });

        audioManager = ((AudioManager) getSystemService(AUDIO_SERVICE));
        boolean isWiredHeadsetOn = audioManager.isWiredHeadsetOn();
        // With a wired headset the mode is MODE_IN_CALL and the speaker is off; otherwise the mode
        // is MODE_IN_COMMUNICATION and the speaker is on.
        audioManager.setMode(isWiredHeadsetOn ? AudioManager.MODE_IN_CALL : AudioManager.MODE_IN_COMMUNICATION);
        audioManager.setSpeakerphoneOn(!isWiredHeadsetOn);

        // These constraints are reused for both createOffer and createAnswer.
        sdpMediaConstraints = new MediaConstraints();
        sdpMediaConstraints.mandatory.add(new MediaConstraints.KeyValuePair("OfferToReceiveAudio", "true"));
        sdpMediaConstraints.mandatory.add(new MediaConstraints.KeyValuePair("OfferToReceiveVideo", "true"));
        iceServers.add(new PeerConnection.IceServer(getString(R.string.videochat_stun_url)));
        iceServers.add(new PeerConnection.IceServer(getString(R.string.videochat_turn_url), turnServerUsername, turnServerPassword));

        // Without a chat id the server is asked to invite calledUserId. A reply with error_online,
        // a reply without chat_id, or a failed request each end in the closed screen. A chat_id is
        // stored and the call setup continues.
        if (idChat == null || idChat.isEmpty()) {
            ApiClient.getInstance().post("chats/ajax_invite_form/" + calledUserId, new RequestParams(), new ApiResponseHandler() {
                @Override
                public void onSuccess(Map<String, Object> response) {
                    if (response.containsKey("error_online")) {
                        closeChat();
                    } else if (response.containsKey("chat_id")) {
                        idChat = Utils.toString(response.get("chat_id"));
                        createPeerConnection();
                    } else {
                        closeChat();
                    }
                    super.onSuccess(response);
                }

                @Override
                public void onFailure(Map<String, Object> response) {
                    super.onFailure(response);
                    closeChat();
                }
            });
        } else {
            createPeerConnection();
        }
    }

    /**
     * Builds the factory, the peer connection and the local stream, then starts GetID. It is
     * called from onCreate, the invite reply, and checkStatus when the server holds no id for this
     * side.
     */
    private void createPeerConnection() {
        factory = new PeerConnectionFactory();
        MediaConstraints pcConstraints = new MediaConstraints();
        pcConstraints.mandatory.add(new MediaConstraints.KeyValuePair("OfferToReceiveAudio", "true"));
        pcConstraints.mandatory.add(new MediaConstraints.KeyValuePair("OfferToReceiveVideo", "true"));
        pcConstraints.optional.add(new MediaConstraints.KeyValuePair("RtpDataChannels", "true"));
        pcConstraints.optional.add(new MediaConstraints.KeyValuePair("DtlsSrtpKeyAgreement", "true"));
        peerConnection = factory.createPeerConnection(iceServers, pcConstraints, pcObserver);
        // Creates a data channel labelled "dcLabel" with default settings, then closes and
        // disposes it right away.
        createDataChannelToRegressionTestBug2302(peerConnection);

        MediaConstraints videoConstraints = new MediaConstraints();
        // Limits camera capture to at most 320x240.
        videoConstraints.mandatory.add(new MediaConstraints.KeyValuePair("maxHeight", "240"));
        videoConstraints.mandatory.add(new MediaConstraints.KeyValuePair("maxWidth", "320"));

        localMediaStream = factory.createLocalMediaStream("ARDAMS");
        VideoCapturer videoCapturer = getVideoCapturer();
        videoSource = factory.createVideoSource(videoCapturer, videoConstraints);
        videoTrack = factory.createVideoTrack("ARDAMSv0", videoSource);
        // The local track is drawn into the small inset renderer, not the full-screen one.
        localRenderer = new VideoRenderer(localRender);
        videoTrack.addRenderer(localRenderer);
        localMediaStream.addTrack(videoTrack);
        audioTrack = factory.createAudioTrack(
                "ARDAMSa0",
                factory.createAudioSource(new MediaConstraints()));
        localMediaStream.addTrack(audioTrack);
        peerConnection.addStream(localMediaStream);
        // GetID fetches this side's peer id off the UI thread; its onPostExecute continues with
        // connect and polling. If execute itself throws, a toast is shown and the chat is closed.
        GetID task = new GetID();
        try {
            task.execute();
        } catch (Exception ex) {
            logAndToast("No Internet connection");
            closeChat();
        }
    }

    /**
     * Polls the chat status with this side's peer id, every 2000 ms while the reply holds a chat
     * map and the screen lives. Errors, server messages, a reply without a chat map and a
     * completed chat end the polling.
     */
    private void checkStatus() {
        final RequestParams params = new RequestParams();
        // Only this side's own id is sent, under a parameter name that depends on the role.
        if (initiator) {
            params.put("inviter_peer_id", inviterPeerId);
        } else {
            params.put("invited_peer_id", invitedPeerId);
        }
        ApiClient.getInstance().post("chats/ajaxChangeStatus/" + idChat, params, new ApiResponseHandler() {
            @Override
            public void onSuccess(Map<String, Object> response, ArrayList<ApiMessage> messages, ArrayList<ApiMessage> error_messages) {
                // Server messages are shown and no further poll is scheduled.
                if (!messages.isEmpty()) {
                    ArrayList<String> items = new ArrayList<>();
                    for (ApiMessage message : messages) {
                        items.add(message.getText());
                    }
                    showMessages(items.toArray(new String[items.size()]));
                    items.clear();
                } else {
                    // A non-empty errors list is shown and polling stops.
                    if (response.containsKey("errors") &&
                            response.get("errors") instanceof ArrayList && ((ArrayList) response.get("errors")).size() > 0) {
                        ArrayList<String> items = (ArrayList<String>) response.get("errors");
                        showMessages(items.toArray(new String[items.size()]));
                    } else {
                        if (response.containsKey("chat") &&
                                response.get("chat") instanceof LinkedTreeMap) {
                            Map<String, Object> chat = (Map<String, Object>) response.get("chat");
                            if (chat.containsKey("status") &&
                                    chat.containsKey("inviter_peer_id") &&
                                    chat.containsKey("invited_peer_id")) {
                                String status = Utils.toString(chat.get("status"));
                                String old_inviter_peer_id = Utils.toString(chat.get("inviter_peer_id"));
                                String old_invited_peer_id = Utils.toString(chat.get("invited_peer_id"));
                                // Only "approve" and "completed" are acted on. Any other status
                                // just waits for the next poll.
                                switch (status) {
                                    case "approve":
                                        // The server has no id for this side, so
                                        // createPeerConnection runs again. Its GetID posts a fresh
                                        // id and calls checkStatus, which is why this path returns
                                        // without scheduling a poll.
                                        if ((initiator && old_inviter_peer_id.isEmpty()) ||
                                                (!initiator && old_invited_peer_id.isEmpty())) {
                                            createPeerConnection();
                                            return;
                                        } else {
                                            // Copying both ids from the server is how this side
                                            // learns the other side's peer id.
                                            inviterPeerId = old_inviter_peer_id;
                                            invitedPeerId = old_invited_peer_id;
                                            // Only the initiator starts, and only once both ids
                                            // are known. Example: inviter "abc" with invited ""
                                            // keeps polling; when the other side posts "xyz", the
                                            // next poll calls startChat.
                                            if (initiator && !old_inviter_peer_id.isEmpty() && !old_invited_peer_id.isEmpty()) {
                                                startChat();
                                            }
                                        }
                                        break;
                                    case "completed":
                                        closeChat();
                                        return;
                                }
                            } else {
                                // A chat map missing any of the three keys shows an error, but
                                // polling still continues below.
                                showMessages(Base.getApiError());
                            }
                            // The next poll runs after 2000 ms on the UI thread and is skipped
                            // once the activity is destroyed.
                            new Handler().postDelayed(new Runnable() {
                                @Override
                                public void run() {
                                    if (!isDestroyed()) {
                                        checkStatus();
                                    }
                                }
                            }, 2000L);
                        } else {
                            showMessages(Base.getApiError());
                        }
                    }
                }
                super.onSuccess(response, messages, error_messages);
            }

            @Override
            public void onFailure(Map<String, Object> response, ArrayList<ApiMessage> messages, ArrayList<ApiMessage> error_messages) {
                showMessages(Base.getApiError());
                super.onFailure(response, messages, error_messages);
            }
        });
    }

    public void sendCommand(String cmd) {
        sendCommand(cmd, null);
    }

    /**
     * Queues the command and tries to send it. A null callback means the reply is only checked for
     * errors.
     */
    public void sendCommand(String cmd, final VideochatResponseHandler callback) {
        final Map<String, Object> command = new LinkedTreeMap<>();
        command.put("command", cmd);
        command.put("callback", callback);
        commands.add(command);
        execCommand();
    }

    public void execCommand() {
        // Returns if nothing is queued or a request is still pending; the pending request's
        // handler calls this method again.
        if (commands.size() == 0 || isCommand) return;
        final Map<String, Object> command = commands.get(0);
        commands.remove(0);
        isCommand = true;
        RequestParams params = new RequestParams();
        params.put("command", command.get("command"));
        ApiClient.getInstance().post("chats/sendCommand/" + idChat, params, new ApiResponseHandler() {
            @Override
            public void onSuccess(Map<String, Object> response, ArrayList<ApiMessage> messages, ArrayList<ApiMessage> error_messages) {
                isCommand = false;
                if (!messages.isEmpty()) {
                    ArrayList<String> items = new ArrayList<>();
                    for (ApiMessage message : messages) {
                        items.add(message.getText());
                    }
                    showMessages(items.toArray(new String[items.size()]));
                    items.clear();
                } else {
                    if (response.containsKey("chat") &&
                            response.get("chat") instanceof LinkedTreeMap) {
                        // The callback receives the chat map and then its no-argument onSuccess,
                        // which startChat and stopChat override.
                        if (command.get("callback") != null) {
                            VideochatResponseHandler callback = (VideochatResponseHandler) command.get("callback");
                            Map<String, Object> chat = (Map<String, Object>) response.get("chat");
                            callback.onSuccess(chat);
                            callback.onSuccess();
                        }
                    } else {
                        showMessages(Base.getApiError());
                    }
                }
                // The next queued command is sent only from the success path. On failure the flag
                // is cleared, but the remaining commands wait until the next sendCommand call.
                execCommand();
                super.onSuccess(response, messages, error_messages);
            }

            @Override
            public void onFailure(Map<String, Object> response, ArrayList<ApiMessage> messages, ArrayList<ApiMessage> error_messages) {
                isCommand = false;
                showMessages(Base.getApiError());
                super.onFailure(response, messages, error_messages);
            }
        });
    }

    /**
     * The websocket is opened only after the server accepts "start" and returns a chat map.
     */
    public void startChat() {
        sendCommand("start", new VideochatResponseHandler() {
            @Override
            public void onSuccess() {
                connect();
            }
        });
    }

    public void pauseChat() {
        sendCommand("pause");
    }

    public void resumeChat() {
        sendCommand("resume");
    }

    /**
     * The screen closes only after the server confirms "stop".
     */
    public void stopChat() {
        sendCommand("stop", new VideochatResponseHandler() {
            @Override
            public void onSuccess() {
                closeChat();
            }
        });
    }

    public void reconnectChat() {
        sendCommand("reconnect");
    }

    /**
     * Tears down WebRTC and the socket, then shows the closed text in place of the video and stop
     * button. On repeat calls disconnect returns at once, so only the views change.
     */
    public void closeChat() {
        disconnect();
        textWaitConn.setVisibility(View.GONE);
        textCloseConn.setVisibility(View.VISIBLE);
        surfaceContainer.setVisibility(View.GONE);
        btStop.setVisibility(View.GONE);
    }

    // Cycle through likely device names for the camera and return the first
    // capturer that works, or null if none do.
    private VideoCapturer getVideoCapturer() {
        // Names are tried front before back, index 0 before 1, and orientations 0 to 270, for
        // 2*2*4 = 16 names at most.
        String[] cameraFacing = {"front", "back"};
        int[] cameraIndex = {0, 1};
        int[] cameraOrientation = {0, 90, 180, 270};
        for (String facing : cameraFacing) {
            for (int index : cameraIndex) {
                for (int orientation : cameraOrientation) {
                    String name = "Camera " + index + ", Facing " +
                            facing + ", Orientation " + orientation;
                    VideoCapturer capturer = VideoCapturer.create(name);
                    if (capturer != null) {
                        return capturer;
                    }
                }
            }
        }
        return null;
    }

    @Override
    protected void onDestroy() {
        // Releases the peer connection, socket and factory unless closeChat already did so.
        disconnect();
        super.onDestroy();
    }

    private void logAndToast(String msg) {
        // Cancels the previous toast so that only the newest message shows.
        if (logToast != null) {
            logToast.cancel();
        }
        logToast = Toast.makeText(this, msg, Toast.LENGTH_LONG);
        logToast.show();
    }

    /**
     * Needs client to be set, which happens in connect; disconnect sets it back to null.
     */
    private void sendMessage(JSONObject data) {
        client.send(data.toString());
    }

    @SuppressWarnings("unused")
    private class SDPObserver implements SdpObserver {
        private SessionDescription localSdp;

        @Override
        public void onCreateSuccess(final SessionDescription sdp) {
            // The description is kept in localSdp for sendLocalDescription and is reordered by
            // preferISAC before it is applied.
            final SessionDescription newSdp = localSdp = new SessionDescription(
                    sdp.type, preferISAC(sdp.description));
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    peerConnection.setLocalDescription(sdpObserver, newSdp);
                }
            });
        }

        private void sendLocalDescription() {
            logAndToast(languagePages.get("text_connection", getString(R.string.text_connection)));
            JSONObject sdptype = new JSONObject();
            JSONObject payload = new JSONObject();
            JSONObject sdpObj = new JSONObject();
            // The outer type is upper case, e.g. "OFFER", while the nested sdp type is lower case,
            // e.g. "offer". The payload also carries "media", connectionId and a fixed browser
            // name.
            jsonPut(sdptype, "type", localSdp.type.canonicalForm().toUpperCase());
            jsonPut(sdpObj, "sdp", localSdp.description);
            jsonPut(sdpObj, "type", localSdp.type.canonicalForm()
                    .toLowerCase());
            jsonPut(payload, "sdp", sdpObj);
            jsonPut(payload, "type", "media");
            jsonPut(payload, "connectionId", connectionId);
            jsonPut(payload, "browser", "Chrome");
            jsonPut(sdptype, "payload", payload);
            // The message goes to the other side's peer id.
            if (initiator) {
                jsonPut(sdptype, "dst", invitedPeerId);
            } else {
                jsonPut(sdptype, "dst", inviterPeerId);
            }
            sendMessage(sdptype);
        }

        @Override
        public void onSetSuccess() {
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    // Initiator: after its own offer is set and no remote description exists, it
                    // sends the offer; after the answer is set, it drains queued candidates. Other
                    // side: after the remote offer is set, it creates an answer; once that answer
                    // is set locally, it sends it and drains candidates.
                    if (initiator) {
                        if (peerConnection.getRemoteDescription() != null) {
                            drainRemoteCandidates();
                        } else {
                            sendLocalDescription();
                        }
                    } else {
                        if (peerConnection.getLocalDescription() == null) {
                            logAndToast(languagePages.get("text_connection", getString(R.string.text_connection)));
                            peerConnection.createAnswer(SDPObserver.this, sdpMediaConstraints);
                        } else {
                            sendLocalDescription();
                            drainRemoteCandidates();
                        }
                    }
                }
            });
        }

        @Override
        public void onCreateFailure(String error) {
        }

        @Override
        public void onSetFailure(String error) {
        }

        private void drainRemoteCandidates() {
            // After draining, the list is set to null so that onMessage adds later candidates
            // directly.
            for (IceCandidate candidate : queuedRemoteCandidates) {
                peerConnection.addIceCandidate(candidate);
            }
            queuedRemoteCandidates = null;
        }
    }

    // Put a |key|->|value| mapping in |json|.
    private static void jsonPut(JSONObject json, String key, Object value) {
        // A JSONException is swallowed and leaves the key unset.
        try {
            json.put(key, value);
        } catch (JSONException e) {
        }
    }

    // Mangle SDP to prefer ISAC/16000 over any other audio codec.
    private static String preferISAC(String sdpDescription) {
        // Splits on CRLF. The loop stops as soon as both the m=audio line and the ISAC/16000
        // payload number are found.
        String[] lines = sdpDescription.split("\r\n");
        int mLineIndex = -1;
        String isac16kRtpMap = null;
        Pattern isac16kPattern =
                Pattern.compile("^a=rtpmap:(\\d+) ISAC/16000[\r]?$");
        for (int i = 0;
             (i < lines.length) && (mLineIndex == -1 || isac16kRtpMap == null);
             ++i) {
            if (lines[i].startsWith("m=audio ")) {
                mLineIndex = i;
                continue;
            }
            Matcher isac16kMatcher = isac16kPattern.matcher(lines[i]);
            if (isac16kMatcher.matches()) {
                isac16kRtpMap = isac16kMatcher.group(1);
            }
        }
        // The text is returned unchanged when there is no audio m-line or no ISAC/16000 rtpmap.
        if (mLineIndex == -1) {
            return sdpDescription;
        }
        if (isac16kRtpMap == null) {
            return sdpDescription;
        }
        String[] origMLineParts = lines[mLineIndex].split(" ");
        StringBuilder newMLine = new StringBuilder();
        int origPartIndex = 0;
        // Format is: m=<media> <port> <proto> <fmt> ...
        newMLine.append(origMLineParts[origPartIndex++]).append(" ");
        newMLine.append(origMLineParts[origPartIndex++]).append(" ");
        newMLine.append(origMLineParts[origPartIndex++]).append(" ");
        newMLine.append(isac16kRtpMap);
        // ISAC moves to the front and the other formats keep their order. Example: "m=audio 9
        // RTP/SAVPF 111 103 104" with ISAC as 103 becomes "m=audio 9 RTP/SAVPF 103 111 104".
        for (; origPartIndex < origMLineParts.length; ++origPartIndex) {
            if (!origMLineParts[origPartIndex].equals(isac16kRtpMap)) {
                newMLine.append(" ").append(origMLineParts[origPartIndex]);
            }
        }
        lines[mLineIndex] = newMLine.toString();
        StringBuilder newSdpDescription = new StringBuilder();
        for (String line : lines) {
            // Every line, including the last, gets CRLF appended, so the result always ends with
            // CRLF.
            newSdpDescription.append(line).append("\r\n");
        }
        return newSdpDescription.toString();
    }

    /**
     * Opens the signaling socket. The listener turns socket events into peer connection calls and
     * chat closes, each on the UI thread.
     */
    public void connect() {
        final WebSocketClient.Listener listener = new WebSocketClient.Listener() {
            @Override
            public void onConnect() {
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        // Only the initiator creates an offer; the other side waits for it to
                        // arrive.
                        if (initiator) {
                            logAndToast(languagePages.get("text_connection", getString(R.string.text_connection)));
                            peerConnection.createOffer(sdpObserver, sdpMediaConstraints);
                        }
                    }
                });
            }

            @Override
            public void onMessage(String data) {
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        try {
                            Log.d("DATINGDEBUG", "onMessage = " + data);
                            JSONObject json = new JSONObject(data);
                            // A candidate is queued or applied. An "answer" is always applied as
                            // the remote description, and an "offer" only while not connected;
                            // both adopt the sender's connectionId.
                            String type = (String) json.get("type");
                            if (type.equalsIgnoreCase("candidate")) {
                                JSONObject jsonPayload = json.getJSONObject("payload");
                                JSONObject jsonCandidate = jsonPayload.getJSONObject("candidate");
                                IceCandidate candidate = new IceCandidate((String) jsonCandidate.get("sdpMid"),
                                        jsonCandidate.getInt("sdpMLineIndex"), (String) jsonCandidate.get("candidate"));
                                if (queuedRemoteCandidates != null) {
                                    queuedRemoteCandidates.add(candidate);
                                } else {
                                    peerConnection.addIceCandidate(candidate);
                                }
                            } else if (type.equalsIgnoreCase("answer") ||
                                    (type.equalsIgnoreCase("offer") && !connected)) {
                                connectionId = json.getJSONObject("payload").getString("connectionId");
                                JSONObject jsonPayload = json.getJSONObject("payload").getJSONObject("sdp");
                                SessionDescription sdp = new SessionDescription(SessionDescription.Type.fromCanonicalForm(type),
                                        preferISAC((String) jsonPayload.get("sdp")));
                                peerConnection.setRemoteDescription(sdpObserver, sdp);
                                // connected is set only if the remote description reads as
                                // non-null right after the call.
                                if (peerConnection.getRemoteDescription() != null) {
                                    connected = true;
                                }
                            } else if (type.equalsIgnoreCase("bye")) {
                                logAndToast("Remote end hung up; dropping PeerConnection");
                                closeChat();
                            }
                        } catch (JSONException e) {
                        }
                    }
                });
            }

            @Override
            public void onMessage(byte[] data) {
            }

            @Override
            public void onDisconnect(int code, String reason) {
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        // Socket closure ends the chat, while a socket error in onError sends a
                        // "reconnect" command instead.
                        closeChat();
                    }
                });
            }

            @Override
            public void onError(Exception error) {
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        reconnectChat();
                    }
                });
            }

        };
        // The socket URL carries this side's own id. Example: with roomKey "peerjs" and id "abc"
        // it is the signal URL plus "peerjs?key=peerjs&id=abc&token=" followed by the token.
        String peer_id;
        if (initiator) {
            peer_id = inviterPeerId;
        } else {
            peer_id = invitedPeerId;
        }
        URI url = null;
        try {
            url = new URI(getString(R.string.videochat_signal_url) + "peerjs?key="
                    + this.roomKey + "&id=" + peer_id + "&token=" + this.token);
        } catch (URISyntaxException e) {
            closeChat();
        } catch (Exception ex) {
            reconnectChat();
        }
        client = new WebSocketClient(url, listener, null);
        client.connect();
    }

    public void disconnect() {
        // The first call sets quit and releases everything; later calls return immediately. The
        // peer connection and video source are disposed before the factory that created them, and
        // "bye" is sent before the socket closes.
        synchronized (quit[0]) {
            if (quit[0]) {
                return;
            }
            quit[0] = true;
            if (peerConnection != null) {
                peerConnection.dispose();
                peerConnection = null;
            }
            if (client != null) {
                client.send("{\"type\": \"bye\"}");
                client.disconnect();
                client = null;
            }
            if (videoSource != null) {
                videoSource.dispose();
                videoSource = null;
            }
            if (factory != null) {
                factory.dispose();
                factory = null;
            }
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        // Stops camera capture while paused and records this, so that onResume restarts only a
        // source that onPause stopped.
        surfaceView.onPause();
        if (videoSource != null) {
            videoSource.stop();
            videoSourceStopped = true;
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        surfaceView.onResume();
        if (videoSource != null && videoSourceStopped) {
            videoSource.restart();
        }
    }

    @SuppressWarnings("unused")
    private class PCObserver implements PeerConnection.Observer {
        @Override
        public void onIceCandidate(final IceCandidate candidate) {
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    JSONObject json = new JSONObject();
                    JSONObject jsonPayload = new JSONObject();
                    JSONObject jsonCandidate = new JSONObject();
                    // The candidate is sent as a CANDIDATE message, with src set to this side's id
                    // and dst to the other side's id, depending on the role.
                    jsonPut(json, "type", "CANDIDATE");
                    jsonPut(jsonCandidate, "sdpMid", candidate.sdpMid);
                    jsonPut(jsonCandidate, "sdpMLineIndex", candidate.sdpMLineIndex);
                    jsonPut(jsonCandidate, "candidate", candidate.sdp);
                    jsonPut(jsonPayload, "candidate", jsonCandidate);
                    jsonPut(jsonPayload, "type", "media");
                    jsonPut(jsonPayload, "connectionId", connectionId);
                    jsonPut(json, "payload", jsonPayload);
                    if (initiator) {
                        jsonPut(json, "dst", invitedPeerId);
                        jsonPut(json, "src", inviterPeerId);
                    } else {
                        jsonPut(json, "dst", inviterPeerId);
                        jsonPut(json, "src", invitedPeerId);
                    }
                    sendMessage(json);
                }
            });
        }

        @Override
        public void onIceConnectionChange(final PeerConnection.IceConnectionState newState) {
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    // States are compared by name. DISCONNECTED queues a finished message and
                    // tears down. CONNECTED hides both status texts and shows the stop button.
                    if (newState.toString().equals("DISCONNECTED")) {
                        Messages.getInstance().add(languagePages.get("text_chat_finished", getString(R.string.text_chat_finished)));
                        disconnect();
                    } else if (newState.toString().equals("CONNECTED")) {
                        textWaitConn.setVisibility(View.GONE);
                        textCloseConn.setVisibility(View.GONE);
                        activeChangeStatus = true;
                        btStop.setVisibility(View.VISIBLE);
                    }
                }
            });
        }

        @Override
        public void onSignalingChange(PeerConnection.SignalingState newState) {
        }

        @Override
        public void onAddStream(final MediaStream stream) {
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    // Only a stream with exactly one video track is attached to the full-screen
                    // renderer.
                    if (stream.videoTracks.size() == 1) {
                        stream.videoTracks.get(0).addRenderer(new VideoRenderer(remoteRender));
                    }
                }
            });
        }

        @Override
        public void onRemoveStream(final MediaStream stream) {
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    stream.videoTracks.get(0).dispose();
                }
            });

        }

        @Override
        public void onDataChannel(final DataChannel dc) {
        }

        @Override
        public void onRenegotiationNeeded() {
        }

        @Override
        public void onIceGatheringChange(PeerConnection.IceGatheringState newState) {
        }

        @Override
        public void onIceConnectionReceivingChange(boolean receiving) {
        }
    }

    private static void createDataChannelToRegressionTestBug2302(PeerConnection pc) {
        DataChannel dc = pc.createDataChannel("dcLabel", new DataChannel.Init());
        dc.close();
        dc.dispose();
    }

    @Override
    public int getActivityLayout() {
        // API 21 (Lollipop) and newer get content_videochat; older versions get the kitkat layout.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            return R.layout.content_videochat;
        } else {
            return R.layout.content_videochat_kitkat;
        }
    }

    @Override
    public boolean isBackNavigation() {
        return true;
    }

    @Override
    protected LanguagePages setLangs() {
        // Sets the title and the two status texts from language pages, falling back to string
        // resources.
        LanguagePages pages = super.setLangs();
        getSupportActionBar().setTitle(pages.get("title_videochat", getString(R.string.video_chat)));
        textWaitConn.setText(pages.get("text_wait_connection", getString(R.string.text_wait_connection)));
        textCloseConn.setText(pages.get("text_complete_lang", getString(R.string.text_complete_lang)));
        return pages;
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Returning false keeps the options menu from showing.
        return false;
    }

    /**
     * Fetches a fresh peer id with a GET request. The result sets this side's id, then starts the
     * socket for the non-initiator and starts polling for both roles.
     */
    private class GetID extends AsyncTask<Void, Void, String> {
        @Override
        protected String doInBackground(Void... voids) {
            String connectionId = null;
            int status = 0;

            // A timestamp and a random suffix in [0, 1000000000) form the query. Example: ms 1000
            // and suffix 42 give ".../peerjs/id?ts=1000.42".
            long ms = Calendar.getInstance().getTimeInMillis();
            Random random = new Random();
            int randomSuffix = random.nextInt(1000000000);
            HttpGet request = new HttpGet(getString(R.string.videochat_id_url)
                    + roomKey + "/id?ts=" + ms + "." + randomSuffix);
            httpClient = new DefaultHttpClient();
            HttpResponse response = null;

            try {
                response = FirebasePerfHttpClient.execute(httpClient, request);
            } catch (IOException e) {
                e.printStackTrace();
            }

            // An IOException, a non-200 status or an unreadable body yields null, and
            // onPostExecute then does nothing, so neither connect nor polling starts.
            if (response == null)
                return null;

            status = response.getStatusLine().getStatusCode();
            if (status == 200) {
                HttpEntity resposneEntity = response.getEntity();
                try {
                    connectionId = EntityUtils.toString(resposneEntity);
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }

            if (connectionId == null)
                return null;
            // Strips newlines from the body, e.g. "abc\n" becomes "abc".
            connectionId = connectionId.replace("\n", "");

            return connectionId;
        }

        @Override
        protected void onPostExecute(String connectionId) {
            super.onPostExecute(connectionId);
            if (connectionId == null)
                return;
            // The id is stored in the field for this side's role.
            if (initiator) {
                inviterPeerId = connectionId;
            } else {
                invitedPeerId = connectionId;
            }
            if (!initiator) {
                connect();
            }
            checkStatus();
        }
    }
}
