/*
 * Runs a game session against a server over HTTP POST, with one worker thread doing all the
 * network I/O. loadConfig must run first to read the host and the "/play" key=value resource.
 * startSession then turns the calling thread into the worker loop: it queues a handshake, batches
 * queued frames into one POST, and dispatches reply frames through handleMessage to ClientEvents.
 * To send a message, callers run openBuffer, write fields into the shared outputStream, then call
 * a send method, which adds a frame header and queues the frame; notifyWorker wakes the loop. Sent
 * frames are kept in sentFrames to match replies by sequence and can be resent after a redirect or
 * a session error.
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

public final class ProtocolClient {

    /**
     * Only index 1 is used, as the URL scheme for postData and in error reports.
     */
    private static final String[] transportNames;

    private static String host, errorTitle,
            errorMessage;
    private static short port;
    private static String sessionPath;
    private static Hashtable properties;
    private static MIDlet midlet;
    /**
     * Shared message body under construction between openBuffer and the send method that consumes
     * it; openBuffer replaces both streams under the midlet lock.
     */
    private static DataOutputStream outputStream;
    private static DataInputStream inputStream;
    private static boolean running;
    private static Thread worker;
    /**
     * Bytes of the serial from the command-20 reply. They key encrypt, and new String(secretKey)
     * is resent as the serial when the client handshakes again.
     */
    private static byte[] secretKey;
    /**
     * Taken from the handshake reply; with userId and the frame sequence it starts encrypt's
     * generator.
     */
    private static long seed;
    /**
     * Stays 0 until the handshake reply sets it. It is written into every frame header, and once
     * positive it enables the Cookie header and idle polling.
     */
    private static int userId;
    /**
     * Milliseconds passed to worker.wait, set by command 24. Values below 10 make the idle worker
     * wait until notified, and polling runs only when the value is above 10.
     */
    private static int pollInterval;
    private static ByteArrayOutputStream buffer;
    /**
     * Reply frames waiting for the worker to handle them in arrival order.
     */
    private static Vector incomingFrames;
    /**
     * Frames queued for the next batched POST.
     */
    private static Vector pendingFrames;
    /**
     * Frames kept until a reply with the same sequence arrives, or until a redirect or error
     * resends or drops them.
     */
    private static Vector sentFrames;
    private static final String[] METACONFIG = new String[]{"game",
            "channel", "locale", "device", "version", "system"};
    /**
     * Sequence of the last reply that matched a kept frame; later replies with the same sequence
     * are still accepted by handleMessage.
     */
    private static byte lastAnsweredSequence;
    /**
     * Pre-incremented for each new message, so it runs 1, 2, … 127, then wraps to -128.
     */
    private static byte sequence;
    private static String gameId;

    static {
        transportNames = new String[]{"none", "http",
                "socket", "datagram"};

        errorTitle = "Connection Failed";

        errorMessage =
                "Check the java connection settings on your phone.";

        sessionPath = "/session";
    }

    public ProtocolClient() {
    }

    /**
     * Fails before changing any state when the host application property is absent. Each line of
     * the resource is split at its first '=' and both sides are trimmed, so "game =
     * abc\nchannel=x" yields {game=abc, channel=x}.
     */
    public static void loadConfig(MIDlet currentMidlet)
            throws IOException {
        host = currentMidlet.getAppProperty("Glu-Host");
        if (host == null) {
            throw new IOException(
                    "'Glu-Host' jad parameter is missing, " +
                            "disable online features.");
        }
        midlet = currentMidlet;
        properties = new Hashtable();
        InputStream inStream =
                midlet.getClass().getResourceAsStream("/play");
        ByteArrayOutputStream outStream =
                new ByteArrayOutputStream();
        copyStream(inStream, outStream);
        // The appended newline ensures the last line ends like the others.
        String configText = new String(outStream.toByteArray()) + "\n";
        String line;
        int cursor = 0;
        int eolIndex = configText.indexOf("\n");
        // Parsing stops at the first line without '='. A blank line anywhere stops it, as does a
        // first line that is empty, where indexOf returns 0.
        while (eolIndex > 0) {
            line = configText.substring(cursor, eolIndex);
            int eqIndex = line.indexOf("=");
            if (eqIndex < 0) {
                break;
            }
            String key =
                    line.substring(0, eqIndex).trim();
            String value =
                    line.substring(eqIndex + 1,
                            line.length()).trim();
            properties.put(key, value);
            cursor = eolIndex + 1;
            eolIndex = configText.indexOf("\n", cursor);
        }
    }

    /**
     * Blocks the calling thread, which becomes worker, until running turns false through a
     * command-25 reply or error 2001. It needs loadConfig first, because the handshake reads
     * properties and midlet.
     */
    public static void startSession(String serial)
            throws IOException {
        worker = Thread.currentThread();
        port = 80;
        sentFrames = new Vector();
        pendingFrames = new Vector();
        incomingFrames = new Vector();
        prepareConnection();
        running = true;
        sendHandshake(serial, false);
        byte[] frame;
        while (running) {
            try {
                // All queued frames are drained into one payload under the midlet lock, the lock
                // openBuffer also takes. The payload is posted outside the lock, with the frame
                // count passed along.
                if (pendingFrames.size() > 0) {
                    int frames = 0;
                    byte[] payload;
                    synchronized (midlet) {
                        ByteArrayOutputStream buffer = new ByteArrayOutputStream();
                        DataOutputStream outputStream = new DataOutputStream(buffer);
                        while ((frame = pollFirst(pendingFrames)) != null) {
                            outputStream.write(frame);
                            frames++;
                        }
                        payload = buffer.toByteArray();
                        outputStream.close();
                    }
                    postData(payload, frames);
                } else if (userId > 0 && pollInterval > 10) {
                    sendEmptyFlagged((byte) 24, true);
                }
                // Frames that a handler posts immediately add their replies to incomingFrames, so
                // this loop also handles them before waiting.
                while ((frame = pollFirst(incomingFrames)) != null) {
                    handleMessage(frame);
                }
                // The queue is checked again inside the lock so that a frame queued since the last
                // check is not left waiting for an unbounded wait.
                if (pendingFrames.size() <= 0) {
                    try {
                        synchronized (worker) {
                            if (pollInterval < 10) {
                                if (pendingFrames.size() <= 0) {
                                    worker.wait();
                                }
                            } else {
                                worker.wait(pollInterval);
                            }
                        }
                    } catch (InterruptedException ignored) {
                    }
                }
            } catch (IOException e) {
                // The failure is reported through ClientEvents.onError; with polling on, the loop
                // pauses pollInterval before trying again.
                reportError(e.getClass().getName() +
                        ": " + e.getMessage());
                if (pollInterval > 10) {
                    try {
                        synchronized (worker) {
                            worker.wait(pollInterval);
                        }
                    } catch (InterruptedException ignored) {
                    }
                }
            }
        }
    }

    private static void reportError(String message)
            throws IOException {
        ClientEvents.onError(errorTitle, errorMessage + " (" +
                transportNames[1] + "://" + host + ":" + port +
                sessionPath + ", " + message + ")");
    }

    /**
     * After the skipped byte, a short length L is read, then L + 6 bytes: command, sequence, the
     * 4-byte user id and L payload bytes. This mirrors the header that writeMessage writes after
     * its own leading byte and length.
     */
    private static byte[] readFrame(DataInputStream stream)
            throws IOException {
        // The leading byte is skipped.
        stream.readByte();
        int frameLength = stream.readShort();
        byte[] frame = new byte[frameLength + 6];
        stream.readFully(frame);
        return frame;
    }

    /**
     * Copies in 1024-byte chunks until read returns -1. The input is closed afterwards but the
     * output is not.
     */
    private static void copyStream(InputStream stream,
                                   OutputStream output)
            throws IOException {
        byte[] buffer = new byte[1024];
        int bytesRead = stream.read(buffer);
        while (bytesRead >= 0) {
            output.write(buffer, 0, bytesRead);
            bytesRead = stream.read(buffer);
        }
        stream.close();
    }

    public static String getProperty(String key)
            throws IOException {
        return (String) properties.get(key);
    }

    /**
     * The declared pair count is properties.size() + 3, which covers six fixed pairs plus size - 3
     * meta pairs. With 5 properties it declares 8: the six fixed ones, then meta-1 and meta-2.
     */
    private static void sendHandshake(String serial,
                                      boolean immediate)
            throws IOException {
        beginHello((short) 2, serial, (short) (properties.size() + 3));
        gameId = getProperty(METACONFIG[0]);
        writePair(METACONFIG[0], gameId);
        writePair(METACONFIG[1], getProperty(METACONFIG[1]));
        writePair(METACONFIG[2], getProperty(METACONFIG[2]));
        writePair(METACONFIG[3], "sonye_k750");
        writePair(METACONFIG[4], midlet.getAppProperty("MIDlet-Version"));
        writePair(METACONFIG[5], System.getProperty("microedition.platform"));
        for (int index = 0; index < properties.size() - 3; index++) {
            String property = getProperty(
                    "meta-" + (index + 1));
            if (property == null) {
                // An empty pair keeps the number of written pairs equal to the declared count when
                // a meta-N key is absent.
                writePair("", "");
                continue;
            }
            // The meta-N value names an application property, and that property's value is what
            // gets sent.
            writePair(property, midlet.getAppProperty(property));
        }
        sendHello(immediate);
    }

    /**
     * Queues command 25 and wakes the worker; running is cleared only when the server answers with
     * command 25.
     */
    public static void endSession()
            throws IOException {
        if (running) {
            sendGoodbye();
            notifyWorker();
        }
    }

    private static void prepareConnection()
            throws IOException {
    }

    /**
     * Requeues every kept frame unchanged, with its original sequence, for the next batch. The
     * frames also stay in sentFrames.
     */
    private static void resendSent()
            throws IOException {
        int messages = sentFrames.size();
        for (int index = 0; index < messages; index++) {
            byte[] sent = (byte[]) sentFrames.elementAt(index);
            queueOrSend(sent, false);
        }
        notifyWorker();
    }

    /**
     * Byte 4 of a stored frame is its sequence, after the leading byte, two length bytes and the
     * command. A match removes the kept frame.
     */
    private static boolean matchSent(byte sequence)
            throws IOException {
        byte[] frame = findFrame(sentFrames, true, sequence, true);
        if (frame != null) {
            lastAnsweredSequence = sequence;
            return true;
        }
        return false;
    }

    private static void clearSent() {
        sentFrames.removeAllElements();
    }

    /**
     * Removes and returns the oldest frame, or returns null when the vector is empty.
     */
    private static byte[] pollFirst(Vector vector)
            throws IOException {
        return findFrame(vector, true, (byte) 0, false);
    }

    /**
     * A sequence search scans from newest to oldest and returns the first frame whose byte 4
     * equals the sequence, or null. Otherwise the first element is taken. Removing a null result
     * changes nothing.
     */
    private static byte[] findFrame(Vector vector, boolean remove,
                                    byte sequence, boolean bySequence)
            throws IOException {
        byte[] result = null;
        if (bySequence) {
            int offset = vector.size();
            byte[] frame;
            while (--offset >= 0) {
                frame = (byte[]) vector.elementAt(offset);
                if (sequence == frame[4]) {
                    result = frame;
                    break;
                }
            }
        } else if (vector.size() > 0) {
            result = (byte[]) vector.firstElement();
        }
        if (remove) {
            vector.removeElement(result);
        }
        return result;
    }

    /**
     * Wakes the worker from either wait, so queued frames are posted without waiting out
     * pollInterval.
     */
    public static void notifyWorker() {
        synchronized (worker) {
            worker.notify();
        }
    }

    /**
     * Every public send path starts here. A sender writes fields into outputStream, and the send
     * method then takes buffer's bytes and closes the stream.
     */
    public static void openBuffer()
            throws IOException {
        if (!running) throw new IOException("Client not running.");
        synchronized (midlet) {
            buffer = new ByteArrayOutputStream();
            outputStream = new DataOutputStream(buffer);
        }
    }

    public static byte sendCommand(byte command)
            throws IOException {
        return sendSequenced(command, false);
    }

    /**
     * Reuses the given sequence instead of advancing the counter, so the frame carries the number
     * the caller chose.
     */
    private static byte sendWithSequence(byte command, byte sequence)
            throws IOException {
        byte[] body = buffer.toByteArray();
        outputStream.close();
        return writeMessage(command, body, sequence, false);
    }

    /**
     * Consumes the body started by openBuffer and gives it the next sequence number.
     */
    private static byte sendSequenced(byte command, boolean flush)
            throws IOException {
        byte[] body = buffer.toByteArray();
        outputStream.close();
        return writeMessage(command, body, ++sequence, flush);
    }

    private static byte sendEmpty(byte command)
            throws IOException {
        return sendPayload(command, null);
    }

    private static byte sendPayload(byte command, byte[] payload)
            throws IOException {
        return writeMessage(command, payload, ++sequence, false);
    }

    /**
     * Header-only frame; with flush set it is posted at once rather than queued.
     */
    private static byte sendEmptyFlagged(byte command, boolean flush)
            throws IOException {
        return writeMessage(command, null, ++sequence, flush);
    }

    /**
     * Builds a frame: byte 1, a short payload length, command, sequence, an int user id, then the
     * payload. Example: command 21, sequence 5, user 7 with a 3-byte payload gives 01 00 03 15 05
     * 00 00 00 07 plus the 3 bytes, 12 in all.
     */
    private static byte writeMessage(byte command, byte[] payload,
                                     byte sequence, boolean flush)
            throws IOException {
        if (!running) throw new IOException("Client not running.");
        ByteArrayOutputStream buffer = new ByteArrayOutputStream();
        DataOutputStream outputStream = new DataOutputStream(buffer);
        int frameLength = 0;
        if (payload != null) {
            frameLength += payload.length;
        }
        // Leading byte, always 1.
        outputStream.writeByte(1);
        // Payload length
        outputStream.writeShort(frameLength);
        outputStream.writeByte(command);
        // Sequence number, also part of the upload cipher's seed.
        outputStream.writeByte(sequence);
        // User ID
        outputStream.writeInt(userId);
        if (payload != null) {
            // Only command-29 payloads are encrypted, in place, before being copied into the
            // frame.
            if (command == 29) {
                encrypt(payload, sequence);
            }
            outputStream.write(payload);
        }
        byte[] data = buffer.toByteArray();
        outputStream.close();
        queueOrSend(data, flush);
        // Frames for commands 24, 19, 50 and 48, and any flushed frame, are not kept for reply
        // matching or resending.
        if (!(command == 24 || command == 19 ||
                command == 50 || command == 48 || flush)) {
            sentFrames.addElement(data);
        }
        return sequence;
    }

    /**
     * Each step sets random to random * 25214903917 + 17, kept to its low 48 bits, and XORs the
     * byte with the key byte at i modulo the key length and the low 8 bits of random. Example:
     * seed + userId + sequence = 1 gives 25214903934 after the first step, whose low byte is 0x7E.
     */
    private static void encrypt(byte[] data, byte sequence) {
        long random = seed + userId + sequence;
        for (int i = 0; i < data.length; i++) {
            random = (random * 25214903917L + 17L) & 0xFFFFFFFFFFFFL;
            data[i] ^= secretKey[i % secretKey.length] ^ random;
        }
    }

    /**
     * When send is false the frame waits in pendingFrames for the worker's next batch; otherwise
     * it is posted alone with a count of 1.
     */
    private static void queueOrSend(byte[] payload, boolean send)
            throws IOException {
        if (!send) {
            pendingFrames.addElement(payload);
            return;
        }
        postData(payload, 1);
    }

    /**
     * Synchronized on the class, so only one POST runs at a time. The request body is one count
     * byte followed by the concatenated frames. On HTTP 200 the reply holds a count byte and that
     * many frames for readFrame; any other status has its body read as text and reported, and no
     * frames are added.
     */
    private static synchronized void postData(byte[] data, int frameCount)
            throws IOException {
        HttpConnection connection = (HttpConnection) Connector.open(
                transportNames[1] + "://" + host + ":" + port + sessionPath);
        DataOutputStream outputStream = null;
        try {
            connection.setRequestMethod("POST");
            connection.setRequestProperty("Content-Length",
                    Integer.toString(data.length));
            connection.setRequestProperty("Connection",
                    "Keep-Alive");
            if (userId > 0) {
                // The cookie is sent only after the handshake reply has set userId.
                connection.setRequestProperty("Cookie",
                        "user=" + String.valueOf(userId) + "; game=" + gameId);
            }
            outputStream = connection.openDataOutputStream();
            outputStream.writeByte(frameCount);
            // Frames
            outputStream.write(data);
            int status = connection.getResponseCode();
            if (status == HttpConnection.HTTP_OK) {
                inputStream = connection.openDataInputStream();
                frameCount = inputStream.readByte();
                for (int i = 0; i < frameCount; i++) {
                    addIncoming(readFrame(inputStream));
                }
            } else {
                ByteArrayOutputStream outStream =
                        new ByteArrayOutputStream();
                DataOutputStream output =
                        new DataOutputStream(outStream);
                InputStream inStream =
                        connection.openInputStream();
                copyStream(inStream, output);
                reportError(status + ", " + new String(outStream.toByteArray()));
            }
            if (inputStream != null) {
                inputStream.close();
            }
            outputStream.close();
            connection.close();
        } catch (IOException e) {
            connection.close();
            if (outputStream != null) {
                outputStream.close();
            }
            if (inputStream != null) {
                inputStream.close();
            }
            throw e;
        }
    }

    /**
     * Frames added here wait for the worker loop in startSession to handle them.
     */
    private static void addIncoming(byte[] frame)
            throws IOException {
        incomingFrames.addElement(frame);
    }

    /**
     * Starts a fresh body with the version, the serial and the number of pairs writePair will
     * append.
     */
    private static void beginHello(short version, String serial, short propertyCount)
            throws IOException {
        openBuffer();
        outputStream.writeShort(version);
        outputStream.writeUTF(serial);
        outputStream.writeShort(propertyCount);
    }

    /**
     * Appends one key and value as modified-UTF-8 strings to the body under construction.
     */
    private static void writePair(String key, String value)
            throws IOException {
        // Metadata item.
        outputStream.writeUTF(key);
        outputStream.writeUTF(value);
    }

    private static byte sendHello(boolean flush)
            throws IOException {
        return sendSequenced((byte) 20, flush);
    }

    /**
     * Sends code, title and body as command 50; writeMessage never keeps this command for
     * resending.
     */
    private static byte sendFailure(short code, String title,
                                        String body)
            throws IOException {
        openBuffer();
        outputStream.writeShort(code);
        outputStream.writeUTF(title);
        outputStream.writeUTF(body);
        return sendCommand((byte) 50);
    }

    /**
     * Sends the long as command 43, using the caller's identifier as the sequence instead of the
     * counter.
     */
    public static byte sendLongCommand(byte clientIdentifier,
                                       long value)
            throws IOException {
        openBuffer();
        outputStream.writeLong(value);
        byte result = sendWithSequence((byte) 43, clientIdentifier);
        return result;
    }

    /**
     * Writes the query fields in the order the server reads them, ending with name and value, and
     * sends them as command 30.
     */
    public static byte sendScores(String scope, String type,
                                   int index, short limit, byte order,
                                   boolean desc, int time, int user,
                                   String name, long value)
            throws IOException {
        openBuffer();
        outputStream.writeUTF(scope);
        outputStream.writeUTF(type);
        outputStream.writeInt(index);
        outputStream.writeShort(limit);
        outputStream.writeByte(order);
        outputStream.writeBoolean(desc);
        outputStream.writeInt(time);
        outputStream.writeInt(user);
        outputStream.writeUTF(name);
        outputStream.writeLong(value);
        return sendCommand((byte) 30);
    }

    public static byte sendName(String name)
            throws IOException {
        openBuffer();
        outputStream.writeUTF(name);
        return sendCommand((byte) 21);
    }

    public static byte sendQuery(String query)
            throws IOException {
        openBuffer();
        outputStream.writeUTF(query);
        byte result = sendCommand((byte) 60);
        return result;
    }

    private static byte sendOk(byte type, boolean flush)
            throws IOException {
        openBuffer();
        outputStream.writeByte(type);
        return sendSequenced((byte) 19, flush);
    }

    /**
     * Opens the body and writes only the upload header. Callers then append writeBlob entries and
     * send everything with commitUpload.
     */
    public static void createUpload(String scope, String type,
                                  long value, short length)
            throws IOException {
        openBuffer();
        outputStream.writeUTF(scope);
        outputStream.writeUTF(type);
        outputStream.writeLong(value);
        outputStream.writeShort(length);
    }

    /**
     * Writes the key and an int length, then the bytes; a null or empty value writes length 0 and
     * no bytes.
     */
    public static void writeBlob(String key, byte[] value)
            throws IOException {
        outputStream.writeUTF(key);
        if (value == null || value.length <= 0) {
            outputStream.writeInt(0);
            return;
        }
        outputStream.writeInt(value.length);
        outputStream.write(value);
    }

    /**
     * Command 29 bodies are encrypted by writeMessage before the frame is queued.
     */
    public static byte commitUpload()
            throws IOException {
        System.out.println("commitUpload");
        return sendCommand((byte) 29);
    }

    private static byte sendGoodbye()
            throws IOException {
        return sendEmpty((byte) 25);
    }

    /**
     * The frame's leading fields are command, sequence and user id. Commands 50 and 40 are always
     * handled. Other frames are handled only when their sequence matches a kept sent frame, which
     * is then removed, or equals lastAnsweredSequence; anything else is dropped.
     */
    private static void handleMessage(byte[] frame)
            throws IOException {
        DataInputStream stream =
                new DataInputStream(new ByteArrayInputStream(frame));
        byte command = stream.readByte();
        byte sequence = stream.readByte();
        int frameUserId = stream.readInt();
        if (command == 50 || command == 40 ||
                matchSent(sequence) || sequence == lastAnsweredSequence) {
            switch (command) {
                // The handshake reply supplies the serial, which becomes the key, the user id from
                // the frame header, and the seed.
                case 20: {
                    String serial =
                            stream.readUTF();
                    stream.readUTF();
                    stream.readInt();
                    long seed =
                            stream.readLong();
                    ProtocolClient.secretKey = serial.getBytes();
                    ProtocolClient.userId = frameUserId;
                    ProtocolClient.seed = seed;
                    ClientEvents.onSessionStart(serial);
                    break;
                }
                // The blobs are read only to move past them. initLists runs before the entries,
                // and setState after them.
                case 43: {
                    byte listType =
                            stream.readByte();
                    String label =
                            stream.readUTF();
                    String partner =
                            stream.readUTF();
                    byte[] listData =
                            new byte[stream.readInt()];
                    if (listData.length > 0) {
                        // read may return fewer bytes than asked for, so the loop keeps reading
                        // until the array is full.
                        int byteCount = stream.read(listData);
                        while (byteCount < listData.length) {
                            byteCount += stream.read(listData, byteCount, listData.length - byteCount);
                        }
                    }
                    short size =
                            stream.readShort();
                    ClientEvents.initLists(listType, label, partner, size);
                    for (int i = 0; i < size; i++) {
                        long value = stream.readLong();
                        String entryLabel = stream.readUTF();
                        byte[] entryData = new byte[stream.readInt()];
                        if (entryData.length > 0) {
                            int byteCount = stream.read(entryData);
                            while (byteCount < entryData.length) {
                                byteCount += stream.read(entryData, byteCount, entryData.length - byteCount);
                            }
                        }
                        ClientEvents.recordValue(value, entryLabel);
                    }
                    ClientEvents.setState(sequence);
                    break;
                }
                // Performs the HTTP request the server describes and answers with a flushed
                // command 42 under the same sequence. The answer holds the status, the body
                // length, the body, and then the count and pairs of response headers.
                case 42: {
                    String url = stream.readUTF();
                    String method = stream.readUTF();
                    boolean collectResponse =
                            stream.readBoolean();
                    byte[] requestBody = new byte[stream.readInt()];
                    if (requestBody.length > 0) {
                        int byteCount =
                                stream.read(requestBody);
                        while (byteCount < requestBody.length) {
                            byteCount += stream.read(requestBody, byteCount, requestBody.length - byteCount);
                        }
                    }
                    HttpConnection connection = null;
                    try {
                        connection = (HttpConnection) Connector.open(url);
                        connection.setRequestMethod(method);
                        // Request headers come after the request body in the frame, so they are
                        // read only once the connection is open.
                        short size = stream.readShort();
                        for (int i = 0; i < size; i++) {
                            connection.setRequestProperty(stream.readUTF(),
                                    stream.readUTF());
                        }
                        DataOutputStream output =
                                connection.openDataOutputStream();
                        output.write(requestBody);
                        output.close();
                        ByteArrayOutputStream outStream =
                                new ByteArrayOutputStream();
                        DataOutputStream rspStream =
                                new DataOutputStream(outStream);
                        rspStream.writeShort(
                                (short) connection.getResponseCode());
                        // getLength returns -1 when the length is unknown; that -1 is written and
                        // the body is skipped.
                        int dataLength = (collectResponse ?
                                (int) connection.getLength() : 0);
                        int i = 0;
                        // Counts headers up to the first index where both key and value are null.
                        while (connection.getHeaderFieldKey(i) != null ||
                                connection.getHeaderField(i) != null) {
                            i++;
                        }
                        rspStream.writeInt(dataLength);
                        if (dataLength > 0) {
                            InputStream inStream =
                                    connection.openInputStream();
                            copyStream(inStream, rspStream);
                        }
                        rspStream.writeShort((short) i);
                        for (int index = 0; index < i; index++) {
                            // Header name/value pair
                            String key =
                                    connection.getHeaderFieldKey(index);
                            String data =
                                    connection.getHeaderField(index);
                            rspStream.writeUTF((key == null ? "" : key));
                            rspStream.writeUTF((data == null ? "" : data));
                        }
                        writeMessage((byte) 42, outStream.toByteArray(),
                                sequence, true);
                        rspStream.close();
                        connection.close();
                    } catch (Exception ioe) {
                        if (connection != null) {
                            try {
                                connection.close();
                            } catch (IOException ignored) {
                            }
                        }
                        sendFailure((short) 4003, "Forward Failure",
                                ioe.getClass().getName() + ": " + ioe.getMessage());
                    }
                    break;
                }
                case 29: {
                    int rank =
                            stream.readInt();
                    ClientEvents.setUploadRank(rank);
                    break;
                }
                // The payload is read and discarded; only the notification reaches ClientEvents.
                case 32: {
                    byte[] data =
                            new byte[stream.readInt()];
                    if (data.length > 0) {
                        int byteCount =
                                stream.read(data);
                        while (byteCount < data.length) {
                            byteCount += stream.read(data, byteCount, data.length - byteCount);
                        }
                    }
                    ClientEvents.onData();
                    break;
                }
                // Each row holds rank, an unused int, name, value and a count of extra pairs whose
                // long parts go to addScoreData; endScores runs after all rows.
                case 30: {
                    stream.readUTF();
                    stream.readUTF();
                    short size = stream.readShort();
                    for (int i = 0; i < size; i++) {
                        int rank = stream.readInt();
                        stream.readInt();
                        String name = stream.readUTF();
                        long value = stream.readLong();
                        short dataCount = stream.readShort();
                        ClientEvents.addScore(rank, name, value);
                        for (int j = 0; j < dataCount; j++) {
                            stream.readUTF();
                            ClientEvents.addScoreData(stream.readLong());
                        }
                    }
                    ClientEvents.endScores();
                    break;
                }
                // Each entry is passed to parseVersion as three bytes and a string.
                case 28: {
                    stream.readLong();
                    short size = stream.readShort();
                    for (int i = 0; i < size; i++) {
                        ClientEvents.parseVersion(stream.readByte(),
                                stream.readByte(), stream.readByte(),
                                stream.readUTF());
                    }
                    break;
                }
                // These commands are read past and otherwise ignored.
                case 45:
                    stream.readLong();
                    break;
                case 46:
                    stream.readLong();
                    break;
                case 44:
                    stream.readByte();
                    break;
                // Stops the worker loop once the current iteration finishes.
                case 25:
                    stream.readByte();
                    stream.readInt();
                    stream.readInt();
                    running = false;
                    break;
                case 19: {
                    byte stateCode =
                            stream.readByte();
                    ClientEvents.handleKey(stateCode);
                    break;
                }
                // Sets the polling interval used by startSession.
                case 24:
                    pollInterval = stream.readInt();
                    break;
                case 48:
                    break;
                case 47:
                    stream.readUTF();
                    break;
                // The acknowledgement is posted immediately, and so still goes to the old host,
                // before host, port and path switch. Mode 1 drops kept frames, mode 2 requeues
                // them, and mode 3 drops them and posts a new handshake to the new host at once.
                // Other modes keep the frames as they are.
                case 40: {
                    byte reconnectMode =
                            stream.readByte();
                    String newHost = stream.readUTF();
                    short newPort = stream.readShort();
                    String newPath = stream.readUTF();
                    sendOk((byte) 40, true);
                    host = newHost;
                    port = newPort;
                    sessionPath = newPath;
                    prepareConnection();
                    switch (reconnectMode) {
                        case 1:
                            clearSent();
                            break;
                        case 2:
                            resendSent();
                            break;
                        case 3:
                            clearSent();
                            sendHandshake(new String(secretKey), true);
                            break;
                    }
                    break;
                }
                case 50: {
                    short errorCode = stream.readShort();
                    String title = stream.readUTF();
                    String message = stream.readUTF();
                    // Code 1001 sends the handshake again at once and then requeues kept frames.
                    // Any other code drops the matching kept frame, and code 2001 also ends the
                    // loop, before the error is reported.
                    if (errorCode == 1001) {
                        sendHandshake(new String(secretKey), true);
                        resendSent();
                    } else {
                        matchSent(sequence);
                        if (errorCode == 2001) {
                            running = false;
                        }
                        ClientEvents.onError(title, message);
                    }
                    break;
                }
                // Unknown commands are answered with code 4002; a failure to queue that answer is
                // ignored.
                default:
                    try {
                        sendFailure((short) 4002, "Game Failure",
                                "Protocol Not Found. (" + command + ")");
                    } catch (IOException ioe) {
                    }
                    break;
            }
        }
        stream.close();
    }
}
