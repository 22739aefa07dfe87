/*
 * Runs a small message protocol over one or more channel connections. On a new connection it sends
 * a version handshake request, and it also answers the peer's own handshake and handles
 * cancel-animation and close-channel requests and replies. Incoming packets of type 1 are decoded
 * by ProtocolCodec and routed by message class in dispatch. The active channel, the listener list,
 * the pending request and the remote version are shared state. handshakeSucceeded decides whether
 * a new connection starts a handshake or is told at once. Listeners hear about failed sends,
 * handshakes, remote cancels and confirmed closes.
 */
package app.onehop2;

import com.google.protobuf.GeneratedMessageLite;
import com.google.protobuf.MessageLite;
import com.google.protobuf.InvalidProtocolBufferException;
import com.miui.mishare.MiShareApplication;
import com.miui.mishare.message.proto.BasicChannelRequestOuterClass;
import com.miui.mishare.message.proto.BasicChannelResponseOuterClass;
import com.miui.mishare.message.proto.PreCheckMsgRequestOuterClass;
import com.miui.mishare.message.proto.PreCheckMsgResonse;
import com.xiaomi.continuity.channel.Packet;

import app.util2.MiShareLogger;

import mishare.transfer2.ProtocolCodec;

import java.util.ArrayList;
import java.util.concurrent.atomic.AtomicBoolean;

import channel.Connection2;
import transport.PacketListener;

public class MessageManager {
	/**
	 * Listeners registered through onChannelConnected; every event fans out to each of them in
	 * order.
	 */
	private final ArrayList<ChannelListener2> listeners = new ArrayList<>();
	/**
	 * Connections that carry the packet listener; closeAllChannels detaches it from each of them
	 * and then clears this list.
	 */
	private final ArrayList<Connection2> channels = new ArrayList<>();
	/**
	 * Starts from the constructor argument and is set true when a response arrives for a pending
	 * handshake. It decides whether new connections handshake, and it sets the result code of a
	 * close reply.
	 */
	private final AtomicBoolean handshakeSucceeded;
	/**
	 * When false, only a connection that arrives while no channel is active gets the packet
	 * listener.
	 */
	private final boolean allowMultipleChannels;
	private final PacketListener packetListener;
	/**
	 * Connection used for every outgoing message; set in onChannelConnected and cleared by
	 * closeAllChannels.
	 */
	private Connection2 channel;
	/**
	 * Last handshake request sent; a response is only accepted while this is non-null, and its cmd
	 * names the response field to read.
	 */
	private OneHopMessage pendingRequest;
	/**
	 * Version reported by the peer in either handshake direction; 0 until one arrives.
	 */
	private int remoteVersion;

	public MessageManager(boolean handshakeSucceeded, boolean allowMultipleChannels) {
		// One listener instance is built here, so the same object can be added to and removed from
		// each connection.
		this.packetListener = new PacketListener() {
			@Override
			public void onProgress(Object packet, long transferred, long total, boolean inProgress, int resultCode) {
				forwardToSuper((Packet) packet, transferred, total, inProgress, resultCode);
			}

			@Override
			public void onReceived(Object packet) {
				handlePacket((Packet) packet);
			}

			// Hands progress to the interface's default onProgress; no progress handling happens
			// in this class.
			public void forwardToSuper(Packet packet, long transferred, long total, boolean inProgress, int resultCode) {
				PacketListener.super.onProgress(packet, transferred, total, inProgress, resultCode);
			}

			public void handlePacket(Packet packet) {
				// Only packets of type 1 are treated as byte messages; all others are ignored.
				if (packet.getPacketType() == 1) {
					MiShareLogger.info("MsgManager", "onMessageReceived| bytes");
					onMessageReceived(packet.asBytes());
				}
			}
		};
		this.handshakeSucceeded = new AtomicBoolean(handshakeSucceeded);
		this.allowMultipleChannels = allowMultipleChannels;
	}

	private void closeAllChannels() {
		MiShareLogger.info("MsgManager", "close");
		for (Connection2 connection : channels) {
			connection.removePacketListener(this.packetListener);
		}
		this.channels.clear();
		this.channel = null;
	}

	/**
	 * A handshake request is parsed on its own, while a response needs pendingRequest to know
	 * which JSON field holds its body. Content that fails to parse comes back null and is logged
	 * and dropped.
	 */
	private void dispatch(MessageLite message) {
		if (message instanceof PreCheckMsgRequestOuterClass.PreCheckMsgRequest) {
			PreCheckMsgRequestOuterClass.PreCheckMsgRequest request = (PreCheckMsgRequestOuterClass.PreCheckMsgRequest) message;
			OneHopMessage msg = OneHopMessage.fromRequest(request.getContent());
			if (msg == null) {
				MiShareLogger.error("MsgManager", "illegal content");
				return;
			}
			handleVersionRequest(request.getRequestId(), msg);
		} else if (message instanceof PreCheckMsgResonse.PreCheckMsgResponse) {
			PreCheckMsgResonse.PreCheckMsgResponse response = (PreCheckMsgResonse.PreCheckMsgResponse) message;
			OneHopMessage msg = OneHopMessage.parseResponse(pendingRequest, response.getContent());
			if (msg == null) {
				MiShareLogger.error("MsgManager", "illegal content");
				return;
			}
			handleVersionResponse(msg);
		} else if (message instanceof BasicChannelRequestOuterClass.BasicChannelRequest) {
			handleBasicRequest((BasicChannelRequestOuterClass.BasicChannelRequest) message);
		} else if (message instanceof BasicChannelResponseOuterClass.BasicChannelResponse) {
			handleBasicResponse((BasicChannelResponseOuterClass.BasicChannelResponse) message);
		} else {
			MiShareLogger.error("MsgManager", "unknown class:" + message.getClass().getName());
		}
	}

	/**
	 * Code 0 counts as success and is not reported. Any other code reaches every listener along
	 * with the connection's advance-channel flag.
	 */
	private void notifyPacketResult(Connection2 conn, int code) {
		if (code != 0) {
			for (ChannelListener2 channelListener : listeners) {
				channelListener.onResult(conn.isAdvanceChannel(), code);
			}
		}
	}

	/**
	 * Decode exceptions are logged and swallowed, and a null decode result is ignored.
	 */
	private void onMessageReceived(byte[] bytes) {
		try {
			MessageLite message = ProtocolCodec.decode(bytes);
			if (message != null) {
				MiShareLogger.info("MsgManager",
						"onMessageReceived:" + message.getClass().getSimpleName());
				dispatch(message);
			}
		} catch (InvalidProtocolBufferException e) {
			MiShareLogger.warnWithThrowable("MsgManager", "onMessageReceived unexcepted ", e);
		}

	}

	/**
	 * cancel_anim passes the error code to each listener. close_channel replies with result 0 if
	 * the handshake succeeded, else 1. The reply must be sent before closeAllChannels, which sets
	 * channel to null. create_advance_channel does nothing.
	 */
	private void handleBasicRequest(BasicChannelRequestOuterClass.BasicChannelRequest request) {
		MiShareLogger.debug("MsgManager", "onReceiveBasicRequest action: " + request.getAction());
		if ("cancel_anim".equals(request.getAction())) {
			for (ChannelListener2 callback : listeners) {
				callback.onCancelAnim(request.getErrorCode());
			}
		} else if ("close_channel".equals(request.getAction())) {
			GeneratedMessageLite message = BasicChannelResponseOuterClass.BasicChannelResponse.newBuilder()
					.setAction("close_channel").setResult(!handshakeSucceeded.get() ? 1 : 0).build();
			send(channel, message);
			closeAllChannels();
		} else if ("create_advance_channel".equals(request.getAction())) {
		}
	}

	/**
	 * Only a close_channel reply with result 0 notifies listeners and closes the channels; any
	 * other action or result is only logged.
	 */
	private void handleBasicResponse(BasicChannelResponseOuterClass.BasicChannelResponse response) {
		MiShareLogger.debug("MsgManager",
				"onReceiveBasicResponse action: " + response.getAction() + " result: " + response.getResult());
		if ("close_channel".equals(response.getAction()) && response.getResult() == 0) {
			for (ChannelListener2 callback : listeners) {
				callback.onClosed();
			}
			closeAllChannels();
		}
	}

	/**
	 * Records the peer's version and answers with the request echoed back, its body filled in by
	 * createResponse. The reply reuses the incoming requestId. Nothing is sent while no channel is
	 * active.
	 */
	private void handleVersionRequest(int requestId, OneHopMessage msg) {
		this.remoteVersion = msg.version;
		MiShareLogger.debug("MsgManager", "onReceiveVersionRequest " + msg);
		OneHopMessage response = OneHopMessage.createResponse(MiShareApplication.getInstance(), msg);
		String content = response.toJson(true).toString();
		MiShareLogger.debug("MsgManager", "send response content: " + content);
		GeneratedMessageLite message = PreCheckMsgResonse.PreCheckMsgResponse.newBuilder().setRequestId(requestId)
				.setContent(content).build();
		if (this.channel != null) {
			send(this.channel, message);
		}
	}

	/**
	 * onHandshake fires only while the flag is still false and the list is non-empty; later
	 * responses just refresh remoteVersion. The flag is set even when no listener exists, so a
	 * listener added later is never told by this path.
	 */
	private void handleVersionResponse(OneHopMessage msg) {
		String logMessage;
		MiShareLogger.info("MsgManager", "onReceiveResponse: " + msg);
		if (this.pendingRequest != null) {
			this.remoteVersion = msg.version;
			if (!this.listeners.isEmpty() && !this.handshakeSucceeded.get()) {
				for (ChannelListener2 callback : this.listeners) {
					callback.onHandshake();
				}
			}
			this.handshakeSucceeded.set(true);
			logMessage = "response msg:" + msg;
		} else {
			logMessage = "response not for current request";
		}
		MiShareLogger.info("MsgManager", logMessage);
	}

	private void requestCancelAnim(int errorCode) {
		GeneratedMessageLite message = BasicChannelRequestOuterClass.BasicChannelRequest.newBuilder()
				.setAction("cancel_anim").setErrorCode(errorCode).build();
		send(this.channel, message);
	}

	private void requestCloseChannel() {
		GeneratedMessageLite message = BasicChannelRequestOuterClass.BasicChannelRequest.newBuilder()
				.setAction("close_channel").build();
		send(this.channel, message);
	}

	/**
	 * Encodes the message into a byte packet and sends it on the given connection. The send result
	 * goes to notifyPacketResult together with that connection.
	 */
	private void send(final Connection2 conn, MessageLite message) {
		conn.sendPacket(Packet.fromBytes(ProtocolCodec.encode(message)),
				result -> notifyPacketResult(conn, result));

	}

	/**
	 * Stores a fresh empty request as pendingRequest before sending, so the reply is accepted. The
	 * requestId is fixed at 2000. With cmd and params empty, the content is just
	 * {"one_hop_version":2}.
	 */
	private void sendHandshake(Connection2 conn) {
		pendingRequest = OneHopMessage.create();
		send(conn, PreCheckMsgRequestOuterClass.PreCheckMsgRequest.newBuilder().setRequestId(2000)
				.setContent(pendingRequest.toJson(false).toString()).build());
	}

	/**
	 * For example, a peer reporting 2 counts as advanced, while 1, or 0 when no version has been
	 * seen, does not.
	 */
	public boolean isAdvanced() {
		return this.remoteVersion > 1;
	}

	/**
	 * Does nothing while no channel is active.
	 */
	public void cancelAnim(int errorCode) {
		if (this.channel != null) {
			MiShareLogger.debug("MsgManager", "onAdvanceConnected requestCancelAnim errorCode: " + errorCode);
			requestCancelAnim(errorCode);
		}
	}

	/**
	 * Attaches the packet listener when multiple channels are allowed or no channel is active. If
	 * the handshake already succeeded, the listener is told at once but is kept, and the
	 * connection made active, only when no channel existed. Otherwise the new connection replaces
	 * the active one and a new handshake is sent on it. Example: with allowMultipleChannels false,
	 * a second connection before the handshake completes gets no packet listener, yet it becomes
	 * channel and receives the handshake request.
	 */
	public void onChannelConnected(Connection2 connection, ChannelListener2 listener) {
		MiShareLogger.info("MsgManager", "onChannelConnected:" + this.channel);
		if (this.allowMultipleChannels || this.channel == null) {
			connection.addPacketListener(this.packetListener);
			this.channels.add(connection);
		}
		MiShareLogger.debug("MsgManager", "mIsHandleShakeSucceed:" + this.handshakeSucceeded.get());
		if (this.handshakeSucceeded.get()) {
			listener.onHandshake();
			if (this.channel == null) {
				this.channel = connection;
				this.listeners.add(listener);
				return;
			}
			return;
		}
		this.channel = connection;
		this.listeners.add(listener);
		sendHandshake(connection);
	}

	/**
	 * Only asks the peer to close; local channels are closed later, when its reply arrives with
	 * result 0.
	 */
	public void closeBasicChannel() {
		if (this.channel != null) {
			MiShareLogger.debug("MsgManager", "onAdvanceConnected close basic channel");
			requestCloseChannel();
		}
	}

	/**
	 * onResult receives only non-zero send codes; onHandshake may also be called directly from
	 * onChannelConnected.
	 */
	public interface ChannelListener2 {
		void onResult(boolean isAdvanceChannel, int code);

		void onClosed();

		void onCancelAnim(int errorCode);

		void onHandshake();
	}
}
