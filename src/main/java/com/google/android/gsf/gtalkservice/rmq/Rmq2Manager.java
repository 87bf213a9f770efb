package com.google.android.gsf.gtalkservice.rmq;

import android.content.ContentResolver;
import android.text.TextUtils;
import android.util.Log;

import com.google.android.gsf.gtalkservice.LogTag;
import com.google.android.gsf.gtalkservice.PacketSender;
import com.google.android.gsf.gtalkservice.extensions.SelectiveAck;
import com.google.android.gsf.gtalkservice.extensions.StreamAck;
import com.google.android.gsf.gtalkservice.proto.GtalkCoreMessageTypes;
import com.google.android.gsf.gtalkservice.proto.MobileProtoBufStreamConfiguration;
import com.google.android.gsf.gtalkservice.proto.ProtoBufStreamException;
import com.google.android.gsf.gtalkservice.proto.ProtoBufStreamSerializer;
import com.google.android.gsf.gtalkservice.proto.ProtoBufStreamSerializerImpl;
import com.google.common.io.protocol.ProtoBuf;
import com.google.common.io.protocol.ProtoBufType;

import java.io.IOException;
import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import org.jivesoftware.smack.XMPPConnection;
import org.jivesoftware.smack.packet.Packet;

/**
 * Implements acking of D2S and S2D messages, and saving and retrieval of
 * un-acked D2S messages. This implements version 2 of the reliable message
 * queue (RMQ).
 */
public class Rmq2Manager {

	/**
	 * stores the unacked outgoing messages
	 */
	private ReliableMessageQueue mMessageQueue;

	/**
	 * each incoming message has a stream id and (optional) unique id.
	 */
	private int mStreamIdIn;

	/**
	 * each outgoing message has a stream id
	 */
	private int mStreamIdOut;

	/**
	 * we must send acks for all the incoming messages we have received. This
	 * contains the stream id of the last one we acked.
	 */
	private int mLastStreamIdAcked;

	/**
	 * the interval at which we send a StreamAck to the server
	 */
	private int mAckingInterval;

	private Object mRmqAckLock;

	/**
	 * Whether the stream ids are set in the outgoing protobufs.
	 */
	private static boolean sIncludeStreamId = false;

	/**
	 * sends the packets over the connection
	 */
	private PacketSender mPacketSender;

	/**
	 * List of server-to-device ids that have not been acked yet.
	 */
	private List<String> mUnackedS2dIds;

	/**
	 * saves the unacked unique ids of the S2D messages on rmq
	 */
	private Rmq2Server2DeviceIdStore mS2dIdStore;

	public static class D2sInfo {

		public D2sInfo(int streamId, String d2sId) {
			this.streamId = streamId;
			this.d2sId = d2sId;
		}

		public int hashCode() {
			return d2sId.hashCode();
		}

		public boolean equals(Object obj) {
			if (!(obj instanceof D2sInfo)) {
				return false;
			}
			D2sInfo d2sInfo = (D2sInfo) obj;
			return streamId == d2sInfo.streamId
					&& d2sId.equals(d2sInfo.d2sId);
		}

		public int streamId;
		public String d2sId;
	}

	/**
	 * protobuf related classes
	 */
	private MobileProtoBufStreamConfiguration mProtobufConfig;
	private ProtoBufStreamSerializer mProtobufSerializer;

	/**
	 * list of D2S ShortIds sorted by the stream ids. As we receive S2D messages,
	 * we remove the D2S messages with smaller stream ids than the one in
	 * the S2D message
	 */
	private final ArrayList<D2sInfo> mD2sIds;

	/**
	 * S2D rmq ids acked by each outgoing stream id
	 */
	private final Map<Integer, List<String>> mAckedS2dMap;

	/**
	 * packets waiting to be resent in a background thread
	 */
	private final LinkedList mResendQueue;

	public Rmq2Manager(
		PacketSender packetSender, ContentResolver cr) {
		this(packetSender, new PersistentMessageQueue(cr, packetSender.getAccountId()),
				new Rmq2Server2DeviceIdStoreImpl(cr));
	}

	/**
	 * Constructor that takes the persistence stores to use.
	 */
	public Rmq2Manager(
		PacketSender packetSender, ReliableMessageQueue clientRmq,
		Rmq2Server2DeviceIdStore s2dRmq) {
		mProtobufConfig = new MobileProtoBufStreamConfiguration();
		mProtobufSerializer =
				new ProtoBufStreamSerializerImpl(mProtobufConfig);
		mD2sIds = new ArrayList<D2sInfo>();
		mUnackedS2dIds = new ArrayList<String>();
		mAckedS2dMap = new TreeMap<Integer, List<String>>();
		mRmqAckLock = new Object();

		mPacketSender = packetSender;
		mMessageQueue = clientRmq;
		mS2dIdStore = s2dRmq;
		mResendQueue = new LinkedList();
	}

	/**
	 * resets the stream ids for a new connection
	 */
	public void initConnection(XMPPConnection connection) {
		resetStreamIds();
	}

	/**
	 * mark all the stream ids to be 0.
	 */
	public void resetStreamIds() {
		mStreamIdIn = 0;
		mStreamIdOut = 0;
		mLastStreamIdAcked = 0;
		if (android.util.Log.isLoggable("Rmq", Log.DEBUG)) {
			log("### resetStreamIds: mStreamIdIn=" + mStreamIdIn +
					", mLastStreamIdAcked=" + mLastStreamIdAcked);
		}

		synchronized (mD2sIds) { mD2sIds.clear(); }
		synchronized (mUnackedS2dIds) { mUnackedS2dIds.clear(); }
		synchronized (mAckedS2dMap) { mAckedS2dMap.clear(); }
	}

	/**
	 * Sets whether the protocol buffers will contain a stream id field or not.
	 * 
	 * @param includeId
	 *            true if you want to include stream ids in the messages,
	 *            otherwise false
	 */
	public static void setIncludeStreamId(boolean includeId) {
		sIncludeStreamId = includeId;
	}

	/**
	 * returns whether the stream id fields are enabled in the protocol buffers.
	 * 
	 * @return true if they are enabled, otherwise not enabled
	 */
	public static boolean getIncludeStreamIdInProtobuf() {
		return sIncludeStreamId;
	}

	/**
	 * Returns the last stream id we have received from the server.
	 * 
	 * @return a stream id
	 */
	public int getLastStreamIdReceived() {
		synchronized (mRmqAckLock) {
			return mStreamIdIn;
		}
	}

	/**
	 * return the last stream id we sent to the server
	 * 
	 * @return a stream id
	 */
	public int getStreamId() {
		synchronized (mRmqAckLock) {
			return mStreamIdOut;
		}
	}

	/**
	 * Updates the last stream id that has been acked.
	 * 
	 * @param streamId
	 *            stream id to set to
	 * @return if the last stream id has been changed to the given parameter or not
	 */
	private boolean setLastStreamIdAcked(int streamId) {
		synchronized (mRmqAckLock) {
			// only move the acked stream id forward
			if (streamId > mLastStreamIdAcked) {
				mLastStreamIdAcked = streamId;
				return true;
			}
		}
		if (mLastStreamIdAcked > streamId) {
			Log.e("Rmq", "!!! mLastStreamIdAcked=" + mLastStreamIdAcked +
					" is greater than lastStreamIdReceived=" + streamId);
		}
		return false;
	}

	/**
	 * Returns the interval used for sending acks.
	 * 
	 * @return an interval
	 */
	public int getAckingInterval() {
		return mAckingInterval;
	}

	/**
	 * sets the acking interval.
	 * 
	 * @param ackInterval
	 *            the stream id interval, must be greater than 0
	 */
	public void setAckingInterval(int ackInterval) {
		if (ackInterval <= 0) {
			throw new IllegalArgumentException();
		}

		mAckingInterval = ackInterval;
	}

	/**
	 * retrieves the saved unacked messages from the persistent storage and
	 * returns them
	 * 
	 * @return a list of unacked server-to-device message ids
	 */
	public List<String> processAndRetrieveInitialS2dIds() {
		List<String> s2dIds = mS2dIdStore.getS2dIds();
		synchronized (mUnackedS2dIds) {
			for (String s : s2dIds) {
				mUnackedS2dIds.add(s);
			}
		}
		return s2dIds;
	}

	/**
	 * Sends the given packet. We are also responsible for saving the bytes and
	 * the rmq id in the database, so that we can remove it when the id is acked.
	 */
	public boolean send(Packet packet) {
		long rmqId = mMessageQueue.getNextRmqId();
		String rmq2Id = String.valueOf(rmqId);
		if (LogTag.sDebugRmq) {
			log("send: rmq2Id=" + rmq2Id);
		}
		packet.setRmq2Id(rmq2Id);
		RmqPacket rmqPacket = makeRmqPacket(rmqId, packet);
		boolean sent;
		if (rmqPacket == null) {
			Log.e("Rmq", "send: cannot make RmqPacket from " + packet);
			sent = false;
		} else {
			mMessageQueue.enqueueMessage(rmqId, rmqPacket);

			synchronized (mResendQueue) {
				if (mResendQueue.size() == 0) {
					// send right away. we return the result of the send.
					sent = mPacketSender.sendPacketOverMcsConnection(rmqPacket);
				} else {
					// packets are still being resent; queue this one behind them
					if (LogTag.sDebugRmq) {
						log("send: add packet " + rmqId + " to resend queue");
					}
					mResendQueue.addFirst(packet);
					sent = true;
				}
			}
		}
		return sent;
	}

	private RmqPacket makeRmqPacket(long rmqId, Packet packet) {
		RmqPacket retVal = null;

		try {
			ProtoBuf protoBuf = packet.toProtoBuf();
			byte tag = mProtobufConfig.getTag(protoBuf.getType());
			byte[] bytes = protoBuf.toByteArray();
			retVal = new RmqPacket(packet, rmqId, tag, bytes);
		} catch (IOException ioe) {
			Log.e("Rmq", "makeRmqPacket: caught IOException", ioe);
		}

		return retVal;
	}

	/**
	 * This is called for every outgoing message. The stream id is incremented
	 * by one, and the rmq id of the message is added to the list so that it can
	 * be removed when the server acks it.
	 * 
	 * @param d2sId
	 *            if non-null, a rmq id for this message
	 * @return the stream id
	 */
	public int processD2sMessage(String d2sId) {
		// the stream id is incremented on every d2s message.
		mStreamIdOut += 1;

		// remember the rmq id together with its stream id
		if (!TextUtils.isEmpty(d2sId)) {
			D2sInfo d2sInfo = new D2sInfo(mStreamIdOut, d2sId);
			synchronized (mD2sIds) {
				mD2sIds.add(d2sInfo);
			}
		}

		if (Log.isLoggable("Rmq", Log.DEBUG)) {
			log("processD2sMessage: mStreamIdOut=" + mStreamIdOut);
		}

		// the un-acked server-to-device ids are acked by this outgoing
		// message, so associate them with the current stream id
		List<String> ackedS2dIds = null;
		synchronized (mUnackedS2dIds) {
			if (mUnackedS2dIds.size() > 0) {
				ackedS2dIds = new ArrayList<String>(mUnackedS2dIds);
				mUnackedS2dIds.clear();
			}
		}

		// if we have S2D Ids that need acking, add them to mAckedS2dMap
		synchronized (mAckedS2dMap) {
			if (ackedS2dIds != null) {
				mAckedS2dMap.put(mStreamIdOut, ackedS2dIds);
			}
		}

		return mStreamIdOut;
	}

	/**
	 * Serialize given packet as protobuf. Note this is not thread safe.
	 * 
	 * @param packet
	 *            packet to serialize
	 * @return byte array of protobuf, or null if an exception occurred
	 */
	public byte[] serializePacketAsProtoBuf(
		ProtoBufStreamSerializer serializer, Packet packet)
			throws ProtoBufStreamException, IOException {
		ProtoBuf protobuf = packet.toProtoBuf();
		byte[] retVal;
		if (protobuf == null) {
			if (Log.isLoggable("Rmq", Log.DEBUG)) {
				log("serializePacketAsProtoBuf: protobuf==null");
			}
			processD2sMessage(null);
			retVal = null;
		} else {
			ProtoBufType type = protobuf.getType();
			int streamId = 0; // the stream id
			int lastStreamId = getLastStreamIdReceived(); // last streamid we got
																										// from server

			try {
				String d2sId = null; // d2sId (if selected from protobuf)

				if (type == GtalkCoreMessageTypes.HEARTBEAT_PING) {
					// increment the output stream id
					streamId = processD2sMessage(null);
					if (getIncludeStreamIdInProtobuf()) {
						protobuf.setInt(1, streamId);
						packet.setStreamId(streamId);
					}
					if (setLastStreamIdAcked(lastStreamId)) {
						// only set the stream id in the protobuf if it has increased
						protobuf.setInt(2, lastStreamId);
						packet.setLastStreamId(lastStreamId);
					}
				} else if (type == GtalkCoreMessageTypes.HEARTBEAT_ACK) {
					// increment the output stream id
					streamId = processD2sMessage(null);
					if (getIncludeStreamIdInProtobuf()) {
						protobuf.setInt(1, streamId);
						packet.setStreamId(streamId);
					}
					if (setLastStreamIdAcked(lastStreamId)) {
						protobuf.setInt(2, lastStreamId);
						packet.setLastStreamId(lastStreamId);
					}
				} else if (type == GtalkCoreMessageTypes.IQ_STANZA) {
					// set the d2s id
					if (protobuf.has(8)) {
						d2sId = protobuf.getString(8);
					}

					// increment d2s message count (by calling processD2sMessage),
					// and set the protobuf stream id and last stream id
					streamId = processD2sMessage(d2sId);
					if (getIncludeStreamIdInProtobuf()) {
						protobuf.setInt(9, streamId);
						packet.setStreamId(streamId);
					}
					if (setLastStreamIdAcked(lastStreamId)) {
						protobuf.setInt(10, lastStreamId);
						packet.setLastStreamId(lastStreamId);
					}

				} else if (type == GtalkCoreMessageTypes.MESSAGE_STANZA) {
					// set the d2s id.
					if (protobuf.has(13)) {
						d2sId = protobuf
								.getString(13);
					}

					// increment d2s message count (by calling processD2sMessage),
					// and set the protobuf stream id and last stream id
					streamId = processD2sMessage(d2sId);
					if (getIncludeStreamIdInProtobuf()) {
						protobuf.setInt(14, streamId);
						packet.setStreamId(streamId);
					}
					if (setLastStreamIdAcked(lastStreamId)) {
						protobuf.setInt(15, lastStreamId);
						packet.setLastStreamId(lastStreamId);
					}
				} else if (type == GtalkCoreMessageTypes.HTTP_REQUEST) {
					if (protobuf.has(4)) {
						d2sId = protobuf.getString(4);
					}
					// increment d2s message count (by calling processD2sMessage),
					// and set the protobuf stream id and last stream id
					streamId = processD2sMessage(d2sId);
					if (getIncludeStreamIdInProtobuf()) {
						protobuf.setInt(5, streamId);
						packet.setStreamId(streamId);
					}
					if (setLastStreamIdAcked(lastStreamId)) {
						protobuf.setInt(6, lastStreamId);
						packet.setLastStreamId(lastStreamId);
					}
				} else if (type == GtalkCoreMessageTypes.PRESENCE_STANZA) {
					// set the d2s id
					if (protobuf.has(13)) {
						d2sId =
								protobuf.getString(13);
					}

					// increment d2s message count (by calling processD2sMessage),
					// and set the
					// protobuf stream id and last stream id
					streamId = processD2sMessage(d2sId);
					if (getIncludeStreamIdInProtobuf()) {
						protobuf.setInt(14, streamId);
						packet.setStreamId(streamId);
					}
					if (setLastStreamIdAcked(lastStreamId)) {
						protobuf
								.setInt(15, lastStreamId);
						packet.setLastStreamId(lastStreamId);
					}
				} else if (type == GtalkCoreMessageTypes.DATA_MESSAGE_STANZA) {
					// set the d2s id.
					if (protobuf.has(9)) {
						d2sId =
								protobuf
										.getString(9);
					}

					// increment d2s message count (by calling processD2sMessage)
					// and set the protobuf stream id and last stream id
					streamId = processD2sMessage(d2sId);
					if (getIncludeStreamIdInProtobuf()) {
						protobuf.setInt(10, streamId);
						packet.setStreamId(streamId);
					}
					if (setLastStreamIdAcked(lastStreamId)) {
						protobuf
								.setInt(11, lastStreamId);
						packet.setLastStreamId(lastStreamId);
					}
				} else if (type == GtalkCoreMessageTypes.LOGIN_REQUEST) {
					processD2sMessage(null);
				} else {
					// other types carry no stream id
					if (Log.isLoggable("Rmq", Log.DEBUG)) {
						log("serializePacketAsProtoBuf: unhandled type " + type);
					}
				}
			} catch (Exception e) {
				Log.w("GTalkService", "serializePacketAsProtoBuf: caught ", e);
				return null;
			}

			retVal = serializer.serialize(protobuf);

			if (retVal != null) {
				LogTag.logRmq2(type, packet.getRmq2Id(), getStreamId(),
						packet.getLastStreamId(), true);
			}
		}
		return retVal;
	}

	/**
	 * we have received a S2D message. If we have an rmq id, we save it in the
	 * database, and send a stream ack every "mAckingInterval" messages.
	 * 
	 * @param packet
	 *            a S2D message
	 */
	public void processS2dMessage(Packet packet) {
		synchronized (mRmqAckLock) {
			// increment number of messages we have received from the server
			mStreamIdIn += 1;
		}
		String s2dId = packet.getRmq2Id();
		int lastStreamId = packet.getLastStreamId();
		internalProcessS2dMessage(s2dId, lastStreamId);

		sendStreamAck();

		if (packet instanceof SelectiveAck) {
			processSelectiveAck((SelectiveAck) packet);
		}
	}

	private void internalProcessS2dMessage(
		String s2dId, int lastStreamId) {
		if (Log.isLoggable("Rmq", Log.DEBUG)) {
			log("process S2d: s2dId=" + s2dId + ", lastStreamId=" + lastStreamId
					+ ", mStreamIdIn=" + mStreamIdIn);
		}

		// add to our list of unacked server-to-device id
		if (!TextUtils.isEmpty(s2dId)) {
			synchronized (mUnackedS2dIds) {
				mUnackedS2dIds.add(s2dId);
			}
		}

		// temporary list that will be used to store the shortIds that we need
		// to delete
		List<String> s2dIdsToDelete = null;

		List<Integer> deviceStreamIdsAcked = null;

		// if the server acked a D2S messages
		if (lastStreamId != -1) {
			// removed everything up to the last stream id
			List<D2sInfo> d2sIdsToAck = new ArrayList<D2sInfo>();
			synchronized (mD2sIds) {
				for (D2sInfo d2sInfo : mD2sIds) {
					if (lastStreamId < d2sInfo.streamId) {
						break;
					}
					d2sIdsToAck.add(d2sInfo);
				}
			}

			if (d2sIdsToAck.size() > 0) {
				// this method synchronizes on mD2sIds itself
				ackD2sMessagesInternal(d2sIdsToAck);
			}

			// check if lastStreamId is acking anything in mAckedS2dMap
			synchronized (mAckedS2dMap) {
				// we will be removing the s2d ids acked by lastStreamId from
				// the database
				for (int streamId : mAckedS2dMap.keySet()) {
					// loop until the streamId is greater than lastStreamId and
					// collect all the streamids that are equal or less than
					// the lastStreamId
					if (lastStreamId < streamId) {
						break;
					}

					if (deviceStreamIdsAcked == null) {
						deviceStreamIdsAcked = new ArrayList<Integer>();
						s2dIdsToDelete = new ArrayList<String>();
					}
					deviceStreamIdsAcked.add(streamId);
					List<String> acks = mAckedS2dMap.get(streamId);
					// add these to s2dIdsToDelete so that they are deleted
					// from the database
					for (String ack : acks) {
						s2dIdsToDelete.add(ack);
					}
				}
			}
		}

		updateS2dIds(s2dId, s2dIdsToDelete, deviceStreamIdsAcked);
	}

	private void ackD2sMessagesInternal(List<D2sInfo> d2sIdsToAck) {
		int n = d2sIdsToAck.size();
		if (LogTag.sDebugRmq) {
			log("ackD2sMessagesInternal: size=" + n);
		}
		ArrayList<String> rmq2Ids = new ArrayList<String>(n);
		synchronized (mD2sIds) {
			// copy the rmq ids from d2sIdsToAck to rmq2Ids
			for (D2sInfo d2sInfo : d2sIdsToAck) {
				rmq2Ids.add(d2sInfo.d2sId);
				mD2sIds.remove(d2sInfo);
			}
		}

		mMessageQueue.removeMessagesByRmq2Ids(rmq2Ids);
	}

	/**
	 * add s2d id to the permanent storage, delete the s2d ids contained in
	 * s2dIdsToDelete list, and also remove all the items associated with the
	 * deviceStreamIdsAcked from mAckedS2dMap
	 * 
	 * @param s2dIdToAdd
	 *            s2dId string to add to the database
	 * @param s2dIdsToDelete
	 *            s2dId list to delete from the database
	 * @param deviceStreamIdsAcked
	 *            streamids in the map mAckedS2dMap corresponding to the strings
	 *            in the s2dIdsToDelete
	 */
	private void updateS2dIds(String s2dIdToAdd,
		List<String> s2dIdsToDelete, List<Integer> deviceStreamIdsAcked) {
		if (!TextUtils.isEmpty(s2dIdToAdd)) {
			if (LogTag.sDebugRmq) {
				log("updateS2dIds: add s2did=" + s2dIdToAdd);
			}
			mS2dIdStore.addS2dId(s2dIdToAdd);
		}

		int size = s2dIdsToDelete != null ? s2dIdsToDelete.size() : 0;
		if (size > 0) {
			if (LogTag.sDebugRmq) {
				log("updateS2dIds: delete " + size + " s2d ids");
			}
			mS2dIdStore.deleteS2dIds(s2dIdsToDelete);
		}

		// remove the entries of mAckedS2dMap for the acked stream ids
		if (deviceStreamIdsAcked != null && deviceStreamIdsAcked.size() > 0) {
			for (Integer streamId : deviceStreamIdsAcked) {
				if (LogTag.sDebugRmq) {
					log("updateS2dIds: remove streamId " + streamId + " from map");
				}
				synchronized (mAckedS2dMap) {
					mAckedS2dMap.remove(streamId);
				}
			}
		}
	}

	/**
	 * Sends a StreamAck if mAckInterval number of S2D messages have been
	 * received.
	 */
	private void sendStreamAck() {
		boolean needToSendAck = false;

		synchronized (mRmqAckLock) {

			int ackInterval = getAckingInterval();

			if (android.util.Log.isLoggable("Rmq", Log.VERBOSE)) {
				log("sendStreamAck(?): mStreamIdIn=" + mStreamIdIn +
						", mLastStreamIdAcked=" + mLastStreamIdAcked +
						", ackInterval=" + ackInterval);
			}

			if ((mStreamIdIn - mLastStreamIdAcked) >= ackInterval) {
				needToSendAck = true;
			}
		}

		if (needToSendAck) {
			// send the ack to the server
			StreamAck ack = new StreamAck();
			mPacketSender.sendPacketOverMcsConnection(ack);
		}
	}

	/**
	 * Removes a list of unacked client rmq2 messages from the rmq2 store. The
	 * server gives us a list of acks that were received ok, so we can remove
	 * those messages from the rmq store.
	 */
	private void processSelectiveAck(SelectiveAck ack) {
		List<String> rmq2Ids = ack.getIdList();
		if (LogTag.sDebugRmq) {
			log("got SelectiveAck, size=" + rmq2Ids.size());
		}
		// remove them from the persistent rmq
		mMessageQueue.removeMessagesByRmq2Ids(rmq2Ids);

		// the remaining packets in the persistent rmq are sent again on a
		// different thread.
		resendRmqPackets();
	}

	/**
	 * queues the packets left in the client rmq to be resent. We do this in a
	 * separate thread, which terminates when the queue is empty
	 */
	private void resendRmqPackets() {
		RmqPacketList packets = mMessageQueue.getRmq2Packets();
		int N = packets.size();
		try {
			if (N == 0) {
				if (Log.isLoggable("GTalkService", Log.DEBUG)) {
					log("no rmq packets to resend");
				}
				return;
			}

			synchronized (mResendQueue) {
				for (int i = 0; i < N; i++) {
					Packet p = packets.getPacketAt(i);
					if (LogTag.sDebugRmq) {
						log("resendRmqPackets: add packet " + p.getRmqId() + " to queue");
					}
					mResendQueue.addFirst(p);
				}
			}

			new Thread(new Runnable() {
						public void run() {
							resendPackets();
							if (LogTag.sDebugRmq) {
								log("finished resending packets");
							}
						}
					})
					.start();

		} finally {
			packets.close();
		}
	}

	/**
	 * takes the packets from the resend queue and resends them one by one
	 */
	private void resendPackets() {
		while (true) {
			synchronized (mResendQueue) {
				if (mResendQueue.size() == 0) {
					// we are done if the size is zero
					break;
				}
				Packet p = (Packet) mResendQueue.removeLast();
				if (LogTag.sDebugRmq) {
					log("resend packet " + p.getRmq2Id());
				}
				// the return value is ignored here
				mPacketSender.sendPacketOverMcsConnection(p);
			}
		}
	}

	private void log(String message) {
		Log.d("Rmq", "[Rmq2Mgr] " + message);
	}
}
