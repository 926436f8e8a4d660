/*
 * Runs a packet-based session with a game server over HTTP POST, using only static state. A send
 * method builds a body in the shared buffer (beginPacket, writes, then sendCurrent), and
 * sendPacket frames it with a header and either queues it in the outbox or posts it at once.
 * runLoop, on the thread that called it, batches the outbox into one POST, stores the reply
 * packets in the inbox and dispatches each through handlePacket, which updates Engine state and
 * may queue further packets. Packets that expect a reply stay in pendingPackets until a reply with
 * the same sequence byte arrives, and are resent on failover or a sequence error. initialize must
 * run first, then runLoop, before any send or wakeRunner call.
 */
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Hashtable;
import java.util.Vector;

import javax.microedition.io.Connector;
import javax.microedition.io.HttpConnection;
import javax.microedition.midlet.MIDlet;

final public class GameClient {

	// marker byte written in front of every packet
	static private final byte CONTINUATION = 1;

	// packet types
	static private final byte OK = 19;
	static private final byte HELLO = 20;
	static private final byte NAME = 21;
	static private final byte POLL = 24;
	static private final byte GOODBYE = 25;
	static private final byte START = 28;
	static private final byte UPLOAD = 29;
	static private final byte SCORES = 30;
	static private final byte DATA = 32;
	static private final byte REDIRECT = 40;
	static private final byte FORWARD = 42;
	static private final byte QA = 43;
	static private final byte INPUT = 44;
	static private final byte JOIN = 45;
	static private final byte LEAVE = 46;
	static private final byte MESSAGE = 47;
	static private final byte PARCEL = 48;
	static private final byte FAILURE = 50;
	static private final byte OFFER = 60;
	static private final byte COMPLETE = 61;

	// redirect types
	static private final byte REDIRECT_SHUTDOWN = 1;
	/**
	 * Failover keeps the pending packets and resends them to the new address; session and shutdown
	 * both drop them, and session also sends a fresh HELLO.
	 */
	static private final byte REDIRECT_FAILOVER = 2;
	static private final byte REDIRECT_SESSION = 3;

	// failure codes
	static private final short ERROR_SEQUENCE = 1001;
	/**
	 * ERROR_SEQUENCE makes handlePacket resend HELLO and every pending packet; this code instead
	 * sets running to false, so runLoop ends after its current pass.
	 */
	static private final short ERROR_CLIENT = 2001;

	/**
	 * Besides supplying application properties, its monitor keeps buffer creation in beginPacket
	 * apart from the outbox drain in runLoop.
	 */
	static private MIDlet midlet;

	/**
	 * host, port and path form the POST URL and are replaced when a REDIRECT packet is handled;
	 * runLoop resets port to 80 on each call.
	 */
	static private String host;
	static private short port;

	/**
	 * Stays 0 until a HELLO reply arrives; it is written into every packet header, and a value
	 * above 0 turns on polling and the Cookie header.
	 */
	static private int userId;
	static private String gameId;
	
	/**
	 * Milliseconds, set by a POLL packet; at 10 or below runLoop sends no POLL packets, and below
	 * 10 it sleeps until wakeRunner is called.
	 */
	static private int pollInterval;
	/**
	 * Lets a second reply with the same sequence as the last matched pending packet pass the
	 * filter in handlePacket after the first reply has removed that packet.
	 */
	static private byte lastAnsweredSequence;

	static private String path = "/session";
	/**
	 * buffer and outputStream hold the body under construction; only one packet can be built at a
	 * time, because beginPacket replaces both.
	 */
	static private DataInputStream inputStream;
	static private DataOutputStream outputStream;
	static private ByteArrayOutputStream buffer;

	/**
	 * Pre-incremented for each new packet, so the first one carries 1; being a byte, it wraps from
	 * 127 to -128.
	 */
	static private byte sequence = 0;
	static private boolean running;
	/**
	 * Set to the runLoop thread; its monitor serves the wait and notify calls, so it stays null
	 * until runLoop starts.
	 */
	static private Thread lock;

	/**
	 * inbox holds received packets starting at the type byte, outbox holds fully framed packets
	 * waiting for the next POST, and pendingPackets holds framed packets that await a reply.
	 */
	static private Vector inbox;
	static private Vector outbox;
	static private Vector pendingPackets;

	static private Hashtable properties;
	/**
	 * Order matters: sendHello writes these six keys in this order, and index 0 is also stored as
	 * gameId.
	 */
	static private final String[] helloKeys = {
		"game", "channel", "locale", "device", "version", "system",
	};

	/**
	 * Set from the serial in the HELLO reply; it keys the UPLOAD scrambling in sendPacket and is
	 * turned back into a string to resend HELLO.
	 */
	static private byte[] secretKey;
	static private long seed;

	/**
	 * Only index 1 is used, to build the URL in reportError and httpPost.
	 */
	static private final String[] connectionTypes = {
		"none", "http", "socket", "datagram",
	};

	static private String connectionFailedTitle = "Connection Failed";
	static private String connectionFailedBody = "Check the java connection settings on your phone.";

	static private void reportError(String message) {
			ClientListener.onFailure((byte)0, (short)1000, connectionFailedTitle, connectionFailedBody + " (" + connectionTypes[1] + "://" + host + ":" + port + path + ", " + message + ")");
	}

	protected GameClient() {
	}

	/*
	 * Initialize the online client
	 *
	 * This method must be called before invoking any
	 * other methods. It fails when the host jad parameter
	 * is missing, then loads the key/value pairs of the
	 * /play resource.
	 */
	static public void initialize(final MIDlet midlet) {
		// If the host property is missing, the IOException is rethrown unchecked before midlet and
		// properties are set, so every later call fails. A missing /play resource gives a null
		// stream, and the first read in copyStream throws.
		try {
			GameClient.host = midlet.getAppProperty("Glu-Host");
			if (GameClient.host == null)
				throw new IOException("'Glu-Host' jad parameter is missing, disable online features.");
			GameClient.midlet = midlet;
			GameClient.properties = new Hashtable();

			final InputStream in = midlet.getClass().getResourceAsStream("/play");
			final ByteArrayOutputStream byteOut = new ByteArrayOutputStream();
			copyStream(in, byteOut);
			// The appended newline lets the last line be parsed like the others.
			final String str = new String(byteOut.toByteArray()) + "\n";

			String key, value;
			int i = 0, j = str.indexOf("\n"), k;
			// Parsing stops at the first line without '=', including an empty line, because
			// indexOf then returns -1. Example: "game=g1\nlocale=en" becomes
			// "game=g1\nlocale=en\n"; the first pass reads positions 0 to 7 and stores game=g1,
			// the second reads 8 to 17 and stores locale=en, and then j is -1 and the loop ends.
			// trim also drops a trailing carriage return.
			while (j > 0 && (k = (value = str.substring(i, j)).indexOf("=")) >= 0) {
				key = value.substring(0, k).trim();
				value = value.substring(k + 1, value.length()).trim();
				GameClient.properties.put(key, value);
				i = j + 1;
				j = str.indexOf("\n", i);
			}
		} catch (Throwable e) {
			throw rethrow(e);
		}
	}

	/**
	 * Blocks the calling thread until running becomes false. lock must be set before sendHello,
	 * because beginPacket and wakeRunner rely on running and lock.
	 */
	static public void runLoop(final String serial) {
		GameClient.lock = Thread.currentThread();

		// initialize various global variables
		GameClient.port = 80;
		GameClient.pendingPackets = new Vector();
		GameClient.outbox = new Vector();
		GameClient.inbox = new Vector();
		GameClient.running = true;

		// Queued rather than posted, so the first pass of the loop below sends it.
		sendHello(serial, false);

		byte[] packet = null;
		while (GameClient.running) {
			try {
				if (GameClient.outbox.size() > 0) {
					int packetCount = 0;
					final byte[] post;
					// All queued packets are drained into one body under the midlet monitor.
					// Drained packets are not put back if the post fails; only those also kept in
					// pendingPackets can be resent later.
					synchronized (GameClient.midlet) {
						final ByteArrayOutputStream buffer = new ByteArrayOutputStream();
						final DataOutputStream outputStream = new DataOutputStream(buffer);
						while ((packet = pollPacket(GameClient.outbox, true, (byte)0, false)) != null) {
							outputStream.write(packet);
							++packetCount;
						}
						
						post = buffer.toByteArray();
						outputStream.close();
					}
					// httpPost adds the reply packets to the inbox, and they are handled below in
					// the same pass.
					httpPost(post, packetCount);
				} else if (GameClient.userId > 0 && GameClient.pollInterval > 10) {

					// POLL is posted immediately and is never kept pending; the server's reply
					// arrives in the inbox.
					GameClient.sendPacket(GameClient.POLL, null, ++GameClient.sequence, true);
				}

				// handlePacket may post more packets immediately, and their replies are appended
				// to the inbox, so this loop keeps going until those are handled too.
				while ((packet = pollPacket(GameClient.inbox, true, (byte)0, false)) != null)
					handlePacket(packet);

				// With an interval below 10 it waits until wakeRunner is called. Otherwise it
				// waits up to pollInterval ms, which sets the poll rate. A GOODBYE reply takes
				// effect only once this wait ends.
				if (GameClient.outbox.size() <= 0)
					try {
						synchronized (GameClient.lock) {
							if (GameClient.pollInterval < 10) {
								if (GameClient.outbox.size() <= 0)
									GameClient.lock.wait();
							} else
								GameClient.lock.wait(GameClient.pollInterval);
						}
					} catch (InterruptedException ex) {}
			} catch (IOException ex) {
				// Only IOException is caught. Any other throwable rethrown by httpPost or
				// handlePacket leaves runLoop.
				reportError(ex.getClass().getName() + ": " + ex.getMessage());
				if (GameClient.pollInterval > 10)
					try {
						synchronized (GameClient.lock) {
							GameClient.lock.wait(GameClient.pollInterval);
						}
					} catch (InterruptedException e) {}
			}
		}
	}

	/**
	 * Skips the marker byte, reads the data length and then reads that length plus 6 bytes: type,
	 * sequence, a 4-byte user id and the data. Example: length 4 gives a 10-byte array starting at
	 * the type byte, which is why handlePacket reads the type first.
	 */
	static private byte[] readPacket(final DataInputStream input) throws IOException {
		input.readByte();
		final byte[] bytes = new byte[input.readShort() + 6];
		input.readFully(bytes);
		return bytes;
	}

	/**
	 * Copies until read returns -1, then closes the input but leaves the output open.
	 */
	static private void copyStream(final InputStream input, final OutputStream output) throws IOException {
		final byte[] bytes = new byte[1024];
		int count = input.read(bytes);
		while (count >= 0) {
			output.write(bytes, 0, count);
			count = input.read(bytes);
		}
		input.close();
	}

	/**
	 * Returns null for a key that /play did not define.
	 */
	static public String getProperty(final String key) {
		return (String)GameClient.properties.get(key);
	}

	/**
	 * Body layout: version short, serial as UTF, entry count, then key/value UTF pairs. writeUTF
	 * throws on a null key or value, e.g. when an application property is missing, and the
	 * throwable is rethrown unchecked.
	 */
	static private void sendHello(final String serial, final boolean immediate) {
		try {
			final byte version = 2;
			
			// Six fixed entries plus properties.size() - 3 meta entries. Example: 5 properties
			// gives a count of 8, made up of the six fixed entries plus meta-1 and meta-2.
			final short propertyCount = (short)(properties.size() + 3);
			System.out.println("create HELLO: (version = " + version + ", " +
			    "serial = '" + serial + "'" + ", " +
			    "length = " + propertyCount + ")");

			GameClient.beginPacket();
			GameClient.outputStream.writeShort(version);
			GameClient.outputStream.writeUTF(serial);
			GameClient.outputStream.writeShort(propertyCount);

			// always send the game id
			GameClient.gameId = GameClient.getProperty(helloKeys[0]);
			GameClient.writeProperty(helloKeys[0], GameClient.gameId);

			GameClient.writeProperty(helloKeys[1], GameClient.getProperty(helloKeys[1]));
			GameClient.writeProperty(helloKeys[2], GameClient.getProperty(helloKeys[2]));
			GameClient.writeProperty(helloKeys[3], "sonye_k750");
			GameClient.writeProperty(helloKeys[4], midlet.getAppProperty("MIDlet-Version"));
			GameClient.writeProperty(helloKeys[5], System.getProperty("microedition.platform"));

			for (int i = 0; i < GameClient.properties.size() - 3; ++i) {
				final String key = GameClient.getProperty("meta-" + (i + 1));
				if (key == null) {
					// A missing meta-N still writes an empty pair, so the number of entries
					// written matches the count.
					GameClient.writeProperty("", "");
				} else {
					GameClient.writeProperty(key, midlet.getAppProperty(key));
				}
			}

			GameClient.sendCurrent(GameClient.HELLO, immediate);
		} catch (Throwable e) {
			throw rethrow(e);
		}
	}

	/*
	 * Terminate online session
	 */
	static public void sendGoodbye() throws IOException {
		// GOODBYE is queued and kept pending; running stays true until the server's GOODBYE reply
		// is handled.
		if (!GameClient.running)
			return;

		System.out.println("send GOODBYE: (EMPTY)");
		GameClient.sendPacket(GameClient.GOODBYE, null, ++GameClient.sequence, false);
		GameClient.wakeRunner();
	}

	/**
	 * Each pending packet is queued again with its original sequence byte and stays in
	 * pendingPackets, so a later reply can still remove it.
	 */
	static private void resendPending() {
		byte[] pending;
		final int pendingLength = GameClient.pendingPackets.size();
		for (int i = 0; i < pendingLength; ++i) {
			pending = (byte[])GameClient.pendingPackets.elementAt(i);
			enqueueOrSend(pending, false);
		}
		GameClient.wakeRunner();
	}

	/**
	 * On a match, the packet is removed and its sequence is recorded, so a further reply with the
	 * same sequence is still accepted.
	 */
	static private boolean takePending(final byte sequence) {
		final byte[] pending = pollPacket(GameClient.pendingPackets, true, sequence, true);
		if (pending != null) {
			GameClient.lastAnsweredSequence = sequence;
			return true;
		}
		return false;
	}

	/**
	 * In selective mode it searches from the newest packet back, comparing byte 4, which in a
	 * framed packet (marker, two length bytes, type) is the sequence. Otherwise it takes the
	 * oldest packet, giving first-in, first-out order. When nothing matches, removeElement(null)
	 * leaves the vector unchanged and null is returned.
	 */
	static private byte[] pollPacket(final Vector vector, final boolean force, final byte sequence, final boolean selective) {
		byte[] dequeued = null;
		if (selective) {
			byte[] packet;
			for (int i = vector.size(); --i >= 0;) {
				packet = (byte[])vector.elementAt(i);
				if (sequence == packet[4]) {
					dequeued = packet;
					break;
				}
			}
		} else if (vector.size() > 0)
			dequeued = (byte[])vector.firstElement();
		vector.removeElement(dequeued);
		return dequeued;
	}

	/**
	 * Throws NullPointerException if called before runLoop has set lock.
	 */
	static public void wakeRunner() {
		synchronized (GameClient.lock) {
			GameClient.lock.notify();
		}
	}

	/**
	 * Requires running, so no packet can be built before runLoop starts or after a GOODBYE reply
	 * has been handled.
	 */
	static private void beginPacket() throws IOException {
		if (!GameClient.running)
			throw new IOException("Client not running.");
		synchronized (GameClient.midlet) {
			GameClient.buffer = new ByteArrayOutputStream();
			GameClient.outputStream = new DataOutputStream(GameClient.buffer);
		}
	}

	/**
	 * Copies the finished body and sends it under a new sequence, which is returned for matching
	 * replies.
	 */
	static private byte sendCurrent(final byte type, final boolean immediate) throws IOException {
		final byte[] data = GameClient.buffer.toByteArray();
		GameClient.outputStream.close();
		return GameClient.sendPacket(type, data, ++GameClient.sequence, immediate);
	}

	/**
	 * Header: marker byte, data length as a short, type, sequence and the 4-byte user id, 9 bytes
	 * in all. Example: NAME "Bob" has 5 data bytes (a 2-byte UTF length and 3 characters), giving
	 * a 14-byte packet with length field 5.
	 */
	static private byte sendPacket(final byte type, final byte[] data, final byte sequence, final boolean immediate) throws IOException {

		if (!GameClient.running)
			throw new IOException("Client not running.");
		final ByteArrayOutputStream buffer = new ByteArrayOutputStream();
		final DataOutputStream outputStream = new DataOutputStream(buffer);

		int length = 0;
		if (data != null) {
			length += data.length;
		}

		outputStream.writeByte(GameClient.CONTINUATION);
		outputStream.writeShort(length);

		outputStream.writeByte(type);
		outputStream.writeByte(sequence);

		outputStream.writeInt(GameClient.userId);

		if (data != null) {
			// encrypt manually
			if (type == GameClient.UPLOAD) {
				// The data array is changed in place. Each byte is XORed with the key byte at i
				// modulo the key length and with the low 8 bits of a 48-bit linear congruential
				// state. The state starts at seed + userId + sequence, so the HELLO reply must
				// have set secretKey and seed first.
				long random = GameClient.seed + GameClient.userId + sequence;
				for (int i = 0; i < data.length; ++i) {
					random = (random * 25214903917L + 17) & 0xffffffffffffL;
					data[i] = (byte)(data[i] ^ (GameClient.secretKey[i % GameClient.secretKey.length] ^ random));
				}
			}
			outputStream.write(data);
		}

		final byte[] packet = buffer.toByteArray();
		outputStream.close();

		GameClient.enqueueOrSend(packet, immediate);

		// Packets of these four types and immediate packets never wait for a reply; all others
		// stay pending until handlePacket or a redirect removes them.
		if (!(type == GameClient.POLL || type == GameClient.OK
		    || type == GameClient.FAILURE || type == GameClient.PARCEL) && !immediate) {

			GameClient.pendingPackets.addElement(packet);
		}
		return sequence;
	}

	/**
	 * Immediate packets are posted on the calling thread as a batch of one; all others wait for
	 * runLoop.
	 */
	static private void enqueueOrSend(final byte[] packet, final boolean immediate) {
		if (!immediate) {
			GameClient.outbox.addElement(packet);
		} else {
			GameClient.httpPost(packet, 0x01);
		}
	}

	/**
	 * Being static synchronized, posts from runLoop and immediate posts from other threads never
	 * overlap. Only the low 8 bits of packetCount are written.
	 */
	static private synchronized void httpPost(final byte[] data, final int packetCount) {
		HttpConnection connection = null;
		DataOutputStream outputStream = null;
		try {
			connection = (HttpConnection)Connector.open(
			    GameClient.connectionTypes[1] + "://" + GameClient.host + ":" + GameClient.port + GameClient.path);

			connection.setRequestMethod("POST");
			connection.setRequestProperty("Content-Length", Integer.toString(data.length));
			connection.setRequestProperty("Connection", "Keep-Alive");

			// The cookie is added only after a HELLO reply has set userId.
			if (GameClient.userId > 0)
				connection.setRequestProperty("Cookie", "user=" + GameClient.userId + "; game=" + GameClient.gameId);

			outputStream = connection.openDataOutputStream();
			outputStream.writeByte(packetCount);
			outputStream.write(data);

			final int response = connection.getResponseCode();
			// A 200 response starts with a count byte followed by that many packets, all of which
			// are added to the inbox. Any other status is reported through reportError and does
			// not throw.
			if (response == HttpConnection.HTTP_OK) {
				GameClient.inputStream = connection.openDataInputStream();
				final byte count = GameClient.inputStream.readByte();

				for (int i = 0; i < count; ++i) {
					final byte[] packet = GameClient.readPacket(GameClient.inputStream);
					GameClient.inbox.addElement(packet);
				}
				GameClient.inputStream.close();
			} else {
				final ByteArrayOutputStream byteOut = new ByteArrayOutputStream();
				final DataOutputStream dataOut = new DataOutputStream(byteOut);
				GameClient.copyStream(connection.openInputStream(), dataOut);
				GameClient.reportError(response + ", " + (new String(byteOut.toByteArray())));
			}
			outputStream.close();
			connection.close();
		} catch (Throwable e) {
			try {
				if (connection != null)
					connection.close();
				if (outputStream != null)
					outputStream.close();
				if (GameClient.inputStream != null)
					GameClient.inputStream.close();
			} catch (IOException ex) {}
			throw rethrow(e);
		}
	}

	static private void writeProperty(final String key, final String value) throws IOException {
		System.out.println("add PROPERTY: (name = '" + key + "'" + ", " +
		    "value = '" + value + "'" + ")");
		GameClient.outputStream.writeUTF(key);
		GameClient.outputStream.writeUTF(value);
	}

	/**
	 * Body: error code, title and body. FAILURE is queued but never kept pending.
	 */
	static private byte sendFailure(final short error, final String title, final String body) throws IOException {
		System.out.println("send FAILURE: (code = " + error + ", " +
		    "title = '" + title + "'" + ", " + "body = '" + body + "'" + ")");
		GameClient.beginPacket();
		GameClient.outputStream.writeShort(error);
		GameClient.outputStream.writeUTF(title);
		GameClient.outputStream.writeUTF(body);
		return GameClient.sendCurrent(GameClient.FAILURE, false);
	}

	/*
	 * Provide question answer to the server
	 */
	static public byte sendQaId(final byte sequence, final long id) throws IOException {
		// Reuses the caller's sequence instead of pre-incrementing, so the answer carries the
		// question's sequence. The body is therefore taken by hand rather than through
		// sendCurrent. QA packets are kept pending.
		System.out.println("send QA: " + "(sequence " + sequence + ", " + "id = " + id + ")");
		GameClient.beginPacket();
		GameClient.outputStream.writeLong(id);
		final byte[] data = GameClient.buffer.toByteArray();
		GameClient.outputStream.close();
		return GameClient.sendPacket(GameClient.QA, data, sequence, false);
	}

	/*
	 * Request scores from the server
	 *
	 * Only scope, type and name are taken from the arguments;
	 * all other fields are always sent with fixed values.
	 */
	static public byte sendScores(final String scope, final String type, final int index,
	    final short limit, final byte order, final boolean desc, final int time, final int user, final String name, final long value) throws IOException {
		System.out.println("send SCORES: " + "(scope = '" + scope + "'" + ", " +
		    "type = '" + type + "'" + ", " + "index = " + 0 + ", " +
		    "limit = " + 10 + ", " + "order = " + 1 + ", " +
		    "desc = " + true + ", " + "time = " + 0 + ", " +
		    "user = " + 0 + ", " + "name = '" + name + "'" + ", " +
		    "value = " + 0L + ")");
		// The SCORES reply carrying the returned sequence is matched in handlePacket.
		GameClient.beginPacket();
		GameClient.outputStream.writeUTF(scope);
		GameClient.outputStream.writeUTF(type);
		GameClient.outputStream.writeInt(0);
		GameClient.outputStream.writeShort(10);
		GameClient.outputStream.writeByte(1);
		GameClient.outputStream.writeBoolean(true);
		GameClient.outputStream.writeInt(0);
		GameClient.outputStream.writeInt(0);
		GameClient.outputStream.writeUTF(name);
		GameClient.outputStream.writeLong(0L);
		return GameClient.sendCurrent(GameClient.SCORES, false);
	}

	static public byte sendName(final String name) throws IOException {
		System.out.println("send NAME: (name = '" + name + "'" + ")");
		GameClient.beginPacket();
		GameClient.outputStream.writeUTF(name);
		return GameClient.sendCurrent(GameClient.NAME, false);
	}

	/*
	 * Start an upload packet; entries are added with addData
	 * and the packet is sent with commitUpload. The length
	 * field is always written as 1.
	 */
	static public void createUpload(final String scope, final String type,
	    final long value, final short length) throws IOException {
		// Leaves the packet open in the shared buffer. No other packet may begin before
		// commitUpload, because beginPacket would discard the entries.
		System.out.println("create UPLOAD: " + "(scope = '" + scope + "'" + ", "
		    + "type = '" + type + "'" + ", " + "value = " + value + ", "
		    + "length = " + 1 + ")");
		GameClient.beginPacket();
		GameClient.outputStream.writeUTF(scope);
		GameClient.outputStream.writeUTF(type);
		GameClient.outputStream.writeLong(value);
		GameClient.outputStream.writeShort(1);
	}

	/**
	 * Each entry is a UTF type followed by an int length and the bytes; null or empty data writes
	 * only a length of 0. Requires an open upload from createUpload.
	 */
	static public void addData(final String type, final byte[] data) throws IOException {
		System.out.println("add DATA: (type = '" + type + "'" + ", " + "data = "
		    + (data == null ? "null" : new String(data)) + ")");
		GameClient.outputStream.writeUTF(type);
		if (data != null && data.length > 0) {
			GameClient.outputStream.writeInt(data.length);
			GameClient.outputStream.write(data);
		} else {
			GameClient.outputStream.writeInt(0);
		}
	}

	/**
	 * The body is scrambled in sendPacket, which needs secretKey from a HELLO reply.
	 */
	static public byte commitUpload() throws IOException {
		System.out.println("commitUpload");
		return GameClient.sendCurrent(GameClient.UPLOAD, false);
	}

	/**
	 * packet starts at the type byte, as stored by readPacket.
	 */
	static private void handlePacket(final byte[] packet) {
		try {
			final DataInputStream dataInputStream = new DataInputStream(new ByteArrayInputStream(packet));
			final byte type = dataInputStream.readByte();
			final byte sequence = dataInputStream.readByte();
			final int user = dataInputStream.readInt();
			// FAILURE and REDIRECT always pass. Any other type passes only if it removes a pending
			// packet or repeats lastAnsweredSequence. Example: NAME sent as sequence 5 gets an OK
			// with sequence 5, which removes the pending packet and records 5; a second packet
			// with sequence 5 passes, while one with sequence 6 and no pending match is dropped.
			if (type != GameClient.FAILURE && type != GameClient.REDIRECT &&
			    !GameClient.takePending(sequence) && sequence !=
			    GameClient.lastAnsweredSequence) {
				return;
			}

			switch (type) {
			case GameClient.HELLO:
				String serial = dataInputStream.readUTF();
				final String name = dataInputStream.readUTF();
				final int privileges = dataInputStream.readInt();
				final long seed = dataInputStream.readLong();
				// The serial becomes the UPLOAD key and is reused to resend HELLO after a sequence
				// error or a session redirect.
				GameClient.secretKey = serial.getBytes();
				GameClient.userId = user;
				GameClient.seed = seed;
				System.out.println("receive HELLO: " + "(sequence " +
						sequence + ", " + "serial = '" + serial + "'" + ", " +
						"name = '" + name + "'" + ", " + "privilege = " +
						privileges + ", " + "seed = " + seed + ")");
				
				if(!Engine.settings.onlineActivated){
					Engine.settings.onlineActivated = true;
					Engine.settings.serial = serial;
					Engine.setClientMode(1);
				}	
				
				Engine.debug("doHelloStuff Engine.clientState : " + Engine.clientState);
				// State 4 commits whatever upload is open in the shared buffer. State 6 only wakes
				// the loop. State 7 sends an OFFER when the billing property is "1", starts the
				// game for any other value and does nothing when the property is missing.
				if(Engine.clientState == 4 || Engine.clientState == 6 || Engine.clientState == 7){
					if(Engine.clientState == 4 ){
						try{
							commitUpload();
							wakeRunner();
						}catch(Exception e){
							Engine.debug("Upload profile failed: " + e);
						}	
					}
					else if(Engine.clientState == 6){
						try{	
							Engine.debug("calling: Client.(Client.SOURCE_PRIMARY");
							Engine.debug("Engine.vOnlineProfileDataIds " + Engine.vOnlineProfileDataIds.size());
							Engine.debug("Engine.vOnlineProfileDataIds " + Engine.vOnlineProfileDataIds.size());
							wakeRunner();
						}catch(Exception e){
							Engine.debug("doHelloStuff : download profile data failed: " + e);
						}	
					}else if(Engine.clientState == 7){
						try{
							
							String strBilling = getProperty("billing");
							Engine.debug("strBilling " + strBilling);
							if(strBilling != null){
								if(strBilling.equals("1")){
									Engine.debug("kick in online ppp stuff...");
									String bundle = "PLAY";
									System.out.println("send OFFER: (name = '" + bundle + "'" + ")");
									GameClient.beginPacket();
									GameClient.outputStream.writeUTF(bundle);
									sendCurrent(GameClient.OFFER, false);
									wakeRunner(); 
								}else{
									Engine.debug("billing NOT set start the game");
									Engine.gameAction = 100;
								}
									
							}	
						}catch(Exception e){
							Engine.debug("ppp stuff ERROR");
						}	
					}		
				}else{
					Engine.debug("i'm here");
					// State 5 clears both profile lists, then requests profile scores using the
					// scope application property, or DEFAULT if it is missing.
					if(Engine.clientState == 5){
						try{
							Engine.vOnlineProfiles.removeAllElements();
							Engine.vOnlineProfileDataIds.removeAllElements();
							String scope = null;
							if ((scope = Engine.getJadProperty("Glu-Scope")) == null)
								scope = "DEFAULT";
							int scoresSequence = sendScores(scope, "profile",
							        0, (short)10,
							        (byte)1, true, 0, 0, "", 0L);
							wakeRunner();
							Engine.debug("*********************************called sendScores() for second time ..setting profile list menu");
							Engine.debug("Client.sendScores returned " + scoresSequence);
						}catch(Exception gse){
							Engine.debug("send scores ERROR! " + gse);
						}
					}else{
						Engine.debug("i'm here2");
						Engine.onHelloReceived();
					}	
					
				}
				
				Engine.debug("End doHelloStuff() ");
				Engine.debug("Engine.clientState " + Engine.clientState);
				Engine.debug("clientPrevState  " + Engine.clientPrevState);
				
				break;
			case GameClient.START:
				final long time = dataInputStream.readLong();
				final short termLength = dataInputStream.readShort();
				System.out.println("receive START: " + "(sequence " +
				    sequence + ", " + "time = " + time + ", " + "length " +
				    termLength + ")");
				byte termManager, termAction, termType;
				String termValue;
				// Each term overwrites pppGameType, so the last matching term decides. (1,1,4) and
				// (2,2,4) set a level count with type 1, (1,2,4) a level count with type 0,
				// (2,2,1) type 2 and (2,0,3) type 3. A non-numeric value throws, and since that is
				// not an IOException it also leaves runLoop.
				for (int i = 0; i < termLength; ++i) {
					termManager = dataInputStream.readByte();
					termAction = dataInputStream.readByte();
					termType = dataInputStream.readByte();
					termValue = dataInputStream.readUTF();
					System.out.println("receive TERM: " + "(sequence " +
					    sequence + ", " + "manager = " + termManager + ", " +
					    "action = " + termAction + ", " + "type = " + termType
					    + ", " + "value = '" + termValue + "'" + ")");
					if(termManager == 1 && termAction == 1 && termType == 4){
						Engine.debug("Client.TERM_LEVEL ");
						Engine.billingPPPLevels = Integer.parseInt(termValue);
						Engine.debug("Engine.billingPPPLevels " + Engine.billingPPPLevels);	
						Engine.pppGameType = 1;
					}
					if(termManager == 2 && termAction == 2 && termType == 4){
						Engine.debug("Client.TERM_LEVEL demo");
						Engine.billingPPPLevels = Integer.parseInt(termValue);
						Engine.pppGameType = 1;
					}
					if(termManager == 1 && termAction == 2 && termType == 4){
						Engine.billingPPPLevels = Integer.parseInt(termValue);
						Engine.pppGameType = 0;
					}else if(termManager == 2 && termAction == 2 && termType == 1){	
						Engine.debug("Client.TERM_DURATION ");
						// the duration is only checked to be a number
						Long.parseLong(termValue);
						Engine.pppGameType = 2;
					}else if(termManager == 2 && termAction == 0 && termType == 3){
						Engine.debug("Client.TERM_BUYOUT ");
						Engine.pppGameType = 3;
					}
				}
				System.out.println("end START: " + "(sequence " + sequence +
				    ")");
				Engine.debug("Engine.pppGameType " + Engine.pppGameType);
				break;
			case GameClient.OK:
				final byte okType = dataInputStream.readByte();
				System.out.println("receive OK: " +
					"(sequence " + sequence + ", " + "type = " + okType + ")");
				// An OK is ignored entirely when the previous client state is 4; otherwise type 6
				// calls goBack.
				if(Engine.clientPrevState == 4){
					break;
				}
				if(okType == 6){
					Engine.debug("going back from receiveOK() ");
					Engine.goBack();
				}else if (okType == GameClient.NAME){
					Engine.debug("SHIT!!!!!");
				}
				break;
			case GameClient.GOODBYE:
				final byte byeState = dataInputStream.readByte();
				final int received = dataInputStream.readInt();
				final int sent = dataInputStream.readInt();
				System.out.println("receive GOODBYE: " + "(sequence " +
				    sequence + ", " + "state = " + byeState + ", " +
				    "received = " + received + ", " + "sent = " + sent + ")");
				// Ends runLoop once its current pass and wait finish.
				GameClient.running = false;
				break;
			case GameClient.FAILURE:
				final short error = dataInputStream.readShort();
				final String title = dataInputStream.readUTF();
				final String body = dataInputStream.readUTF();
				// For a sequence error, HELLO is posted immediately before the pending packets are
				// queued again, so the session exists before the resends. Any other code removes
				// the matching pending packet and is passed to the listener.
				if (error == GameClient.ERROR_SEQUENCE) {
					GameClient.sendHello(new String(GameClient.secretKey), true);
					GameClient.resendPending();
				} else {
					GameClient.takePending(sequence);
					if (error == GameClient.ERROR_CLIENT)
						GameClient.running = false;
					ClientListener.onFailure(sequence, error, title, body);
				}
				break;
			case GameClient.REDIRECT:
				final byte redirectType = dataInputStream.readByte();
				final String redirectHost = dataInputStream.readUTF();
				final short redirectPort = dataInputStream.readShort();
				final String redirectPath = dataInputStream.readUTF();
				System.out.println("receive REDIRECT: " + "(sequence " +
				    sequence + ", " + "type = " + redirectType + ", " +
				    "host = '" + redirectHost + "'" + ", " + "port = " +
				    redirectPort + ", " + "path = '" + redirectPath + "'" +
				    ")");
				// The OK is posted immediately, before host, port and path change, so it goes to
				// the old address; everything sent afterwards uses the new one.
				System.out.println("send OK: " + "(type = " + GameClient.REDIRECT + ")");
				GameClient.beginPacket();
				GameClient.outputStream.writeByte(GameClient.REDIRECT);
				GameClient.sendCurrent(GameClient.OK, true);
				GameClient.host = redirectHost;
				GameClient.port = redirectPort;
				GameClient.path = redirectPath;
				// Failover resends pending packets to the new address. Session drops them and
				// posts a new HELLO there. Shutdown only drops them. Any other type changes only
				// the address.
				switch (redirectType) {
				case GameClient.REDIRECT_FAILOVER:
					GameClient.resendPending();
					break;
				case GameClient.REDIRECT_SESSION:
					GameClient.pendingPackets.removeAllElements();
					GameClient.sendHello(new String(GameClient.secretKey), true);
					break;
				case GameClient.REDIRECT_SHUTDOWN:
					GameClient.pendingPackets.removeAllElements();
					break;
				}
				break;
			case GameClient.INPUT:
				final byte limitTime = dataInputStream.readByte();
				System.out.println("receive INPUT: " + "(sequence " +
				    sequence + ", " + "limit = " + limitTime + ")");
				break;
			case GameClient.PARCEL:
				System.out.println("receive PARCEL: " + "(sequence = " +
				    sequence + ", " + "user = " + GameClient.userId + ")");
				break;
			case GameClient.QA:
				final byte qaType = dataInputStream.readByte();
				final String qaTitle = dataInputStream.readUTF();
				final String qaBody = dataInputStream.readUTF();
				// read may return fewer bytes than asked for, so the loop keeps reading until the
				// array is full.
				final byte[] qaData = new byte[dataInputStream.readInt()];
				if (qaData.length > 0) {
					int i = dataInputStream.read(qaData);
					while (i < qaData.length)
						i += dataInputStream.read(qaData, i, qaData.length - i);
				}
				final short qaLength = dataInputStream.readShort();
				System.out.println("receive QA: " + "(sequence " + sequence +
				    ", " + "type = " + qaType + ", " + "title = '" + qaTitle +
				    "'" + ", " + "body = '" + qaBody + "'" + ", " + "data = " +
				    new String(qaData) + ", " + "length " + qaLength + ")");
				Engine.billingQuestionBody = qaBody;
				// State 0 sizes the answer arrays. Otherwise, type 0 with pppGameType 0 moves to
				// state 2, and type 1 moves to state 2 after sending an empty COMPLETE packet when
				// the state was 1.
				if (Engine.clientState == 0) {
					Engine.debug("receiveQA Engine.clientState : " + Engine.clientState);
					if (qaLength != 0) {
						Engine.answerNames = new String[qaLength];
						Engine.answerIds = new long[qaLength];
					}
				}else {
					Engine.debug("Engine.clientState " + Engine.clientState);
					Engine.debug("type ======  " + qaType);
					if(qaType == 0){
						Engine.debug("DATA IS COMMING BACK!");
						if(Engine.pppGameType == 0){
							Engine.clientPrevState = Engine.clientState;
							Engine.clientState = 2;
							Engine.debug("********CAME BACK WITH BILLING QUESTION");
							Engine.debug("********BILLING QUESTION LEN " + qaLength);
						}		
					}
					if(qaType == 1){
						Engine.clientPrevState = Engine.clientState;
						if(Engine.clientState == 1){
							try{
								GameClient.beginPacket();
								sendCurrent(GameClient.COMPLETE, false);
								wakeRunner();
							}catch(Exception e){
								Engine.debug("receiveOK ERROR: " + e);
							}	
						}
						Engine.clientState = 2;
						Engine.debug("********CAME BACK WITH BILLING QUESTION");
						Engine.debug("********BILLING QUESTION LEN " + qaLength);
					}
				}
				
				for (int i = 0; i < qaLength; ++i) {
					final long answerId = dataInputStream.readLong();
					final String answerName = dataInputStream.readUTF();
					final byte[] answerData = new byte[dataInputStream.readInt()];
					if (answerData.length > 0) {
						int j = dataInputStream.read(answerData);
						while (j < answerData.length)
							j += dataInputStream.read(answerData, j, answerData.length - j);
					}
					System.out.println("receive ANSWER: " + "(sequence " +
					    sequence + ", " + "id = " + answerId + ", " + "name = '"
					    + answerName + "'" + ", " + "data = " +
					    new String(answerData) + ")");
					// Answers are kept only in state 0; in other states they are read and logged.
					if (Engine.clientState == 0) {
						Engine.addAnswer(answerName, answerId);
					}
				}
				
				System.out.println("end QA: " + "(sequence " + sequence + ")");
			
				
				// The switch sees the state as updated above. Example: state 1 with QA type 1
				// becomes 2, so case 2 records currentBundleSequence. State 0 records it, moves to
				// state 2 and shows the question menu.
				switch (Engine.clientState) {
				case 1:
					Engine.debug("endQA: Engine.CLIENT_STATE_SEND_GET_DATA:");
					break;
				case 0: {
					Engine.debug("endQA: Engine.CLIENT_STATE_START:");
					Engine.currentBundleSequence = sequence;
					Engine.clientState = 2;
					Engine.showQuestionMenu(0);
					break;                                           
				}
				case 3:
					Engine.debug("endQA: Engine.CLIENT_STATE_RECEIVED_QPACK:");
					break;
				case 2:
				case 4:
				case 6:{
					
					Engine.currentBundleSequence = sequence;
					Engine.debug("setting billing question Engine.clientState" + Engine.clientState);
					Engine.debug("setting billing question Engine.clientPrevState" + Engine.clientPrevState);
					Engine.debug("endQA: Engine.setBillingQuestionMenu ");
					Engine.debug("endQA: Engine.setBillingQuestionMenu after");
					break;
				}
				}
				
				break;
			case GameClient.JOIN:
				final long room = dataInputStream.readLong();
				System.out.println("receive JOIN: " + "(sequence " + sequence +
				    ", " + "user " + user + ", " + "room = " + room + ")");
				break;
			case GameClient.LEAVE:
				final long leaveRoom = dataInputStream.readLong();
				System.out.println("receive LEAVE: " + "(sequence " + sequence +
				    ", " + "user " + user + ", " + "room = " + leaveRoom + ")");
				break;
			case GameClient.MESSAGE:
				final String text = dataInputStream.readUTF();
				System.out.println("receive MESSAGE: " + "(sequence " +
				    sequence + ", " + "user " + user + ", " + "text = '" +
				    text + "'" + ")");
				break;
			case GameClient.SCORES:
				final String scope = dataInputStream.readUTF();
				final String scoresType = dataInputStream.readUTF();
				final short scoresLength = dataInputStream.readShort();
				System.out.println("receive SCORES: " + "(sequence " +
				    sequence + ", " + "scope = '" + scope + "'" + ", " +
				    "type = '" + scoresType + "'" + ", " + "length " +
				    scoresLength + ")");
				int rank, scoreUser;
				long scoreValue;
				String scoreName;
				short scoreLength;
				
				// Each entry appends its name and value, cut to an int, to vOnlineProfiles. In
				// state 5 a "rank. name" label comes first, so each entry adds three elements
				// there and two otherwise. Each data id is added once, and a second time in state
				// 5.
				for (int i = 0; i < scoresLength; ++i) {
					rank = dataInputStream.readInt();
					scoreUser = dataInputStream.readInt();
					scoreName = dataInputStream.readUTF();
					scoreValue = dataInputStream.readLong();
					scoreLength = dataInputStream.readShort();
					System.out.println("receive SCORE: " + "(sequence " +
					    sequence + ", " + "rank = " + rank + ", " + "user = " + scoreUser + ", " + 
					    "name = '" + scoreName + "'" + ", " + "value = " + scoreValue + ", " + "length "
					    + scoreLength + ")");
					
					if(Engine.clientState == 5){
						Engine.debug("calling Engine.vOnlineProfiles.addElement(s);");
						String profileMenu = rank + ". " + scoreName;
						Engine.vOnlineProfiles.addElement(profileMenu);
					}
					Engine.vOnlineProfiles.addElement(scoreName);
					Engine.vOnlineProfiles.addElement(((int) scoreValue) + "");
					
					for (int j = 0; j < scoreLength; ++j) {
						final String dataName = dataInputStream.readUTF();
						final long dataId = dataInputStream.readLong();
						System.out.println("receive DATA: " + "(sequence " +
						    sequence + ", " + "type = '" + dataName + "'" + ", "
						    + "data = " + dataId + ")");
						if(Engine.clientState == 5){
							Engine.debug("calling Engine.vOnlineProfileDataIds.addElement(data);");
							Engine.vOnlineProfileDataIds.addElement(dataId + "");
						}
						Engine.vOnlineProfileDataIds.addElement(dataId + "");
					}
				}
				System.out.println("end SCORES: " + "(sequence " + sequence +
				    ")");
				Engine.onScoresReceived();
				break;
			case GameClient.UPLOAD:
				final int uploadRank = dataInputStream.readInt();
				System.out.println("receive UPLOAD: " + "(sequence " + sequence +
				    ", " + "rank = " + uploadRank + ")");
				//here we get the ranking after upload
				Engine.uploadRank = uploadRank;
				Engine.onUploadRanked();
				 
				break;
			case GameClient.POLL:
				final int poll = dataInputStream.readInt();
				System.out.println("receive POLL: " + "(sequence " + sequence +
				    ", " + "millisec = " + poll + ")");
				// Takes effect at runLoop's next wait, changing both the poll rate and the choice
				// between a timed and an untimed wait.
				GameClient.pollInterval = poll;
				break;
			case GameClient.DATA:
				int dataSize = dataInputStream.readInt();
				final byte[] datacontent = new byte[dataSize];
				if (datacontent.length > 0) {
					int k = dataInputStream.read(datacontent);
					while (k < datacontent.length)
						k += dataInputStream.read(datacontent, k, datacontent.length - k);
				}

				// The bytes are passed with the packet's sequence to ClientListener.onData.
				ClientListener.onData(sequence , datacontent);
				break;
			case GameClient.FORWARD:
				// The server supplies a URL, method, a flag saying whether to return the body, and
				// a request body. The header pairs follow in the packet and are read only after
				// the connection is open.
				final String forwardURL = dataInputStream.readUTF();
				final String forwardMethod = dataInputStream.readUTF();
				final boolean  collectResponse = dataInputStream.readBoolean();
				final byte[] forwardData = new byte[dataInputStream.readInt()];
				if (forwardData.length > 0) {
					int j = dataInputStream.read(forwardData);
					while (j < forwardData.length)
						j += dataInputStream.read(forwardData, j, forwardData.length - j);
				}
				
				HttpConnection httpc = null;
				try {
					// Connection to URL
					httpc = (HttpConnection) Connector
							.open(forwardURL);
					
					httpc.setRequestMethod(forwardMethod);
					// request headers
					final short headerCount = dataInputStream.readShort();
					for (int i = 0; i < headerCount; i++) {
						httpc.setRequestProperty(dataInputStream.readUTF(), dataInputStream.readUTF());
					}
					// the payload
					DataOutputStream os = httpc
							.openDataOutputStream();
					os.write(forwardData);
		
					os.close();
					
					final ByteArrayOutputStream byteOut = new ByteArrayOutputStream();
					final DataOutputStream dataOut = new DataOutputStream(byteOut);
					// Get the Response Code
					final int responseCode = httpc.getResponseCode();
					dataOut.writeShort((short)responseCode );
					// getLength returns -1 when the length is unknown; that value is then written
					// and no body is copied.
					final int forwardDataSize = (collectResponse ? (int) httpc.getLength():0);
					int    headerFieldIndex   = 0;
		
					// Iterate till we have headers
					while (httpc.getHeaderFieldKey(headerFieldIndex) != null || httpc.getHeaderField(headerFieldIndex) != null){
						headerFieldIndex++;
					}
					dataOut.writeInt(forwardDataSize);
					if (forwardDataSize > 0){// get the body only when size > 0
						copyStream(httpc.openInputStream(), dataOut);
					}
					dataOut.writeShort((short)headerFieldIndex);
					for (int i = 0 ; i < headerFieldIndex; i++){
						String key = httpc.getHeaderFieldKey(i);
						String value = httpc.getHeaderField(i);
						
						dataOut.writeUTF((key != null)?key:"");
						dataOut.writeUTF((value != null)?value:"");
					}
					// The reply goes out immediately with the request's sequence. Its layout is
					// status short, body length int, the body, header count and the header pairs.
					sendPacket(GameClient.FORWARD, byteOut.toByteArray(), sequence, true);
					dataOut.close();
					httpc.close();
				}catch (Exception e){
					if (httpc != null)
						try {
							httpc.close();
						} catch (IOException ex) {}
					// Any failure while forwarding is reported with a queued FAILURE packet rather
					// than thrown.
					sendFailure((short) 0x0FA3,"Forward Failure" ,e.getClass().getName() + ": " + e.getMessage() );
				}
					

				break;	
			default:
				// An unknown type is answered with a queued FAILURE; if the client is no longer
				// running, beginPacket's IOException is ignored.
				try {
					sendFailure((short) 0x0FA2,
						    "Game Failure", "Protocol Not Found. (" + type + ")");
				} catch (IOException e) {
				}
				
				break;
			}
			dataInputStream.close();
		} catch (Throwable e) {
			// Any throwable, including a short read, escapes unchecked; runLoop catches it only if
			// it is an IOException.
			throw rethrow(e);
		}
	}

	// rethrows any throwable without declaring it
	private static <T extends Throwable> RuntimeException rethrow(Throwable throwable) throws T{
	    // The cast is unchecked and erased, so the original throwable propagates unchanged. The
	    // declared return type lets callers write "throw rethrow(e)" so that the branch ends.
	    throw (T) throwable;
	}
}
