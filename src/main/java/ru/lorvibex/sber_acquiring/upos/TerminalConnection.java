/*
 * Carries requests to and answers from a payment terminal over a USB serial device, cutting each
 * outgoing request into frames of at most 180 body bytes and collecting the bodies of incoming
 * frames into one response. The caller first calls setContext, then initializeTerminal, whose
 * callback reports success on another thread, and then for each exchange calls setRequest,
 * sendRequest, receiveResponse and getResponse. Device listeners feed two shared states: incoming
 * chunks go into a byte buffer guarded by waitForDataLock, and a byte from the write-result
 * listener becomes the acknowledgement that sendRequest waits for under waitForAckLock. Every
 * write, chunk, frame, acknowledgement and outcome is also sent to AcquiringTrace as a named event
 * with fields.
 */
package ru.lorvibex.sber_acquiring.upos;

import android.content.Context;
import android.hardware.usb.UsbDevice;
import android.util.Log;

import java.io.ByteArrayOutputStream;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.Map;

import ru.lorvibex.sber_acquiring.AcquiringTrace;

/**
 * Send and receive methods block the calling thread, while device listener callbacks reach them
 * only through the two lock objects and the volatile fields below.
 */
public class TerminalConnection {

    private static final String TAG = "TerminalConnection";

    /**
     * Replaced by each initializeTerminal and set to null by closeTerminal; each public sender
     * checks it together with isConnected before writing.
     */
    private MsbTerminalDevice terminalDevice;
    private Context context;
    /**
     * Set from the device's init result; isConnected() also requires the device itself to report
     * isInited.
     */
    private boolean isConnected = false;

    /**
     * All three are in milliseconds and receiveResponseInternal picks one per wait; the 140000
     * value is the first-frame wait used by the no-argument receiveResponse.
     */
    private static final int repeatTimeout = 2500;
    private static final int operationTimeout = 140000;
    private static final int etxTimeout = 1500;
    /**
     * Direction prefixes passed to UposUtils.getDataHex for the debug log: sendHeader for frames
     * sent, recvHeader for the acknowledgement byte received.
     */
    private static final String sendHeader = ">";
    private static final String recvHeader = "<";
    /**
     * Largest body per outgoing frame; for example a 400-byte request goes out as blocks of 180,
     * 180 and 40 bytes.
     */
    private static final int maxFrameLen = 180;
    /**
     * Holds a copy made by setRequest; response holds the joined bodies of the last completed
     * receive and is null before any and after clearBufferedInput.
     */
    private byte[] request;
    private byte[] response;

    /**
     * Guards receivedAck and ackReceived; the write-result listener fills them, and the data
     * listener only notifies so that a waiting sendRequest rechecks the buffer for an implicit
     * acknowledgement.
     */
    private final Object waitForAckLock = new Object();
    private byte receivedAck = 0;
    private boolean ackReceived = false;
    /**
     * Either "no_ack" or "invalid_ack:0x.." after a failed sendRequest, and empty after a
     * successful one or after consumeLastSendFailureReason.
     */
    private volatile String lastSendFailureReason = "";
    /**
     * Wall-clock deadline; chunks arriving before it are dropped by the data listener, and
     * sendRequest sleeps until it has passed.
     */
    private volatile long discardIncomingUntilMs = 0;
    /**
     * These fields only feed the terminal_write_start and terminal_write_result trace events;
     * waitingForRequestAck is true only while sendRequest waits for one block's acknowledgement.
     */
    private volatile String currentWritePurpose = "";
    private volatile long currentWriteStartedAtMs = 0;
    private volatile long writeSequence = 0;
    private volatile boolean waitingForRequestAck = false;
    private volatile long lastHostAckSentAtMs = 0;
    private volatile String lastHostAckHex = "";
    private volatile String lastHostAckPurpose = "";

    /**
     * Guards receivedData and dataReceived. dataReceived means the buffer holds bytes not yet
     * examined, so it can be false while receivedData still holds a partial frame.
     */
    private final Object waitForDataLock = new Object();
    private ByteArrayOutputStream receivedData = new ByteArrayOutputStream();
    private boolean dataReceived = false;
    /**
     * Set by interruptWaiting and cleared at the start of each receive and by clearBufferedInput.
     */
    private volatile boolean waitingInterrupted = false;

    /**
     * Counts a partial frame already examined as buffered data too, because it checks the byte
     * count as well as the flag.
     */
    private boolean hasBufferedIncomingData() {
        synchronized (waitForDataLock) {
            return dataReceived || receivedData.size() > 0;
        }
    }

    private int getBufferedIncomingDataSize() {
        synchronized (waitForDataLock) {
            return receivedData.size();
        }
    }

    /**
     * Drains everything in one locked step and returns an empty array when nothing was buffered.
     */
    private byte[] consumeBufferedIncomingData() {
        synchronized (waitForDataLock) {
            byte[] buffered = receivedData.toByteArray();
            receivedData.reset();
            dataReceived = false;
            return buffered;
        }
    }

    /**
     * Puts the given bytes in front of whatever arrived since they were taken, so order is kept:
     * pushing A B back onto a buffer now holding C leaves A B C. The flag is set and all waiters
     * are woken so the bytes are examined again.
     */
    private void pushBackIncomingData(byte[] data) {
        if (data == null || data.length == 0) {
            return;
        }
        synchronized (waitForDataLock) {
            byte[] tail = receivedData.toByteArray();
            receivedData.reset();
            receivedData.write(data, 0, data.length);
            if (tail.length > 0) {
                receivedData.write(tail, 0, tail.length);
            }
            dataReceived = true;
            waitForDataLock.notifyAll();
        }
    }

    /**
     * Checks only the first two bytes: the stx value followed by the sharp value.
     */
    private boolean looksLikeBufferedMsbFrameCandidate(byte[] data) {
        if (data == null || data.length < 2) {
            return false;
        }
        return data[0] == AsciiCharacters.stx.getValue() &&
                data[1] == AsciiCharacters.sharp.getValue();
    }

    // If the terminal already started answering with a frame, treat it as acknowledgement of our block.
    private boolean tryUseBufferedIncomingAsImplicitAck(byte frameId, boolean isFinal) {
        // Called while sendRequest holds waitForAckLock, so receivedAck and ackReceived are
        // written under that lock. The buffer is left as it was in both branches; only the
        // acknowledgement state changes.
        if (!hasBufferedIncomingData()) {
            return false;
        }
        // The bytes are taken out and then pushed back in front, so a chunk the data listener
        // appends in between still ends up after them.
        byte[] buffered = consumeBufferedIncomingData();
        if (!looksLikeBufferedMsbFrameCandidate(buffered)) {
            pushBackIncomingData(buffered);
            return false;
        }
        pushBackIncomingData(buffered);
        // The symbol chosen is the one getAckSymbol gives for this id and final flag, so
        // checkResponseSymbol in sendRequest always accepts an implicit acknowledgement.
        receivedAck = getAckSymbol(frameId, isFinal);
        ackReceived = true;

        Map<String, Object> implicitAckFields = new LinkedHashMap<>();
        implicitAckFields.put("expectedAckHex", toHex(new byte[]{receivedAck}));
        implicitAckFields.put("bufferedLength", buffered.length);
        implicitAckFields.put("protocol", detectProtocol(buffered));
        traceTransportEvent("rx_implicit_ack_from_buffer", implicitAckFields);
        Log.w(TAG, "Treating buffered incoming frame as implicit ACK");
        return true;
    }

    private void traceTransportEvent(String event, Map<String, Object> fields) {
        AcquiringTrace.getInstance().traceEvent(event, fields);
    }

    /**
     * Copies the extra fields, so the caller's map is not changed, and clamps the duration at 0 in
     * case the wall clock stepped back.
     */
    private void traceTransportTiming(String event, long startedAtMs, Map<String, Object> extraFields) {
        Map<String, Object> details = extraFields != null ? new LinkedHashMap<>(extraFields) : new LinkedHashMap<>();
        details.put("durationMs", Math.max(0, System.currentTimeMillis() - startedAtMs));
        traceTransportEvent(event, details);
    }

    /**
     * Numbers each write, records its purpose and start time for the write-result trace, and
     * traces before writing so the event exists even when the device write throws. A null purpose
     * is stored as an empty string.
     */
    private void writeTerminal(byte[] data, String purpose) throws java.io.IOException {
        long sequence = ++writeSequence;
        currentWritePurpose = purpose == null ? "" : purpose;
        currentWriteStartedAtMs = System.currentTimeMillis();
        Map<String, Object> writeFields = new LinkedHashMap<>();
        writeFields.put("sequence", sequence);
        writeFields.put("purpose", currentWritePurpose);
        writeFields.put("length", data != null ? data.length : 0);
        writeFields.put("hex", toHex(data));
        writeFields.put("waitingForRequestAck", waitingForRequestAck);
        traceTransportEvent("terminal_write_started", writeFields);
        terminalDevice.write(data);
    }

    private void writeTerminal(byte symbol, String purpose) throws java.io.IOException {
        writeTerminal(new byte[]{symbol}, purpose);
    }

    /**
     * Records time, symbol and purpose before writing, so the write-result trace can report how
     * long ago the host acknowledgement was sent.
     */
    private void writeHostAck(byte ack, String purpose) throws java.io.IOException {
        lastHostAckSentAtMs = System.currentTimeMillis();
        lastHostAckHex = toHex(new byte[]{ack});
        lastHostAckPurpose = purpose == null ? "" : purpose;
        writeTerminal(ack, lastHostAckPurpose);
    }

    /**
     * Classifies a frame by its second byte: "#" for the sharp value, "!" for an exclamation mark,
     * otherwise the byte in hex, for example 0x41 gives "0x41". Arrays shorter than two bytes give
     * an empty string.
     */
    private String detectProtocol(byte[] data) {
        if (data == null || data.length < 2) {
            return "";
        }
        if (data[1] == AsciiCharacters.sharp.getValue()) {
            return "#";
        }
        if (data[1] == '!') {
            return "!";
        }
        return "0x" + Integer.toHexString(data[1] & 0xFF);
    }

    private String toHex(byte[] data) {
        return data != null ? UposUtils.printHexBinary(data) : "";
    }

    /**
     * Stores a copy, so later changes to the caller's array do not alter what is sent; a null
     * argument throws NullPointerException. It must be called before sendRequest, which reads
     * request.length.
     */
    public void setRequest(byte[] reqData) {
        this.request = Arrays.copyOf(reqData, reqData.length);
    }

    /**
     * Returns the stored array itself, so changes through it alter the request that the next
     * sendRequest sends.
     */
    public byte[] getRequest() {
        return this.request;
    }

    public byte[] getResponse() {
        return response;
    }

    /**
     * Clears the reason as it reads it, so each failure is reported once.
     */
    public String consumeLastSendFailureReason() {
        String reason = lastSendFailureReason;
        lastSendFailureReason = "";
        return reason;
    }

    public void setContext(Context context) {
        this.context = context;
    }

    public boolean isConnected() {
        return isConnected && terminalDevice != null && terminalDevice.isInited();
    }

    public boolean isConnectedToDevice(UsbDevice targetDevice) {
        return terminalDevice != null && terminalDevice.isCurrentDevice(targetDevice);
    }

    public boolean isConnectedToPort(String devicePortName) {
        return terminalDevice != null && terminalDevice.isCurrentDeviceName(devicePortName);
    }

    public String getConnectedDeviceName() {
        return terminalDevice != null ? terminalDevice.getDeviceName() : null;
    }

    public boolean hasPendingIncomingData() {
        return hasBufferedIncomingData();
    }

    /**
     * The flag is volatile and read outside the lock; notifyAll wakes a receive sleeping in
     * waitForBufferedIncomingData. It does not wake sendRequest, which waits on waitForAckLock.
     */
    public void interruptWaiting() {
        Log.i(TAG, "Interrupting waiting");
        waitingInterrupted = true;
        synchronized (waitForDataLock) {
            waitForDataLock.notifyAll();
        }
    }

    /**
     * Empties the buffer, forgets the last response and clears a pending interrupt, but leaves any
     * discard window running.
     */
    public void clearBufferedInput() {
        synchronized (waitForDataLock) {
            receivedData.reset();
            dataReceived = false;
            response = null;
        }
        waitingInterrupted = false;
    }

    /**
     * A negative duration counts as 0; for example discardIncomingDataFor(300) at time T empties
     * the buffer now and drops every chunk that arrives before T + 300.
     */
    public void discardIncomingDataFor(int durationMs) {
        discardIncomingUntilMs = System.currentTimeMillis() + Math.max(durationMs, 0);
        clearBufferedInput();
    }

    /**
     * Returns at once; device setup runs on a new thread, and the callback is invoked there,
     * either from the device's init listener or from the catch block. setContext must have been
     * called first, or the callback gets false at once on the calling thread.
     */
    public void initializeTerminal(String deviceName, InitCallback callback) {
        Log.i(TAG, "Initializing terminal...");

        if (context == null) {
            Log.e(TAG, "Context is null, call setContext first");
            callback.onResult(false, "Context is null");
            return;
        }

        new Thread(() -> {
            try {
                // The three listeners are registered before init is called, so they are already in
                // place for the init result and for any early data.
                terminalDevice = new MsbTerminalDevice(context, deviceName);

                terminalDevice.setOnInitedListener(success -> {
                    Log.i(TAG, "Terminal init result: " + success);
                    isConnected = success;
                    if (success) {
                        callback.onResult(true, null);
                    } else {
                        callback.onResult(false, "Failed to initialize terminal device");
                    }
                });

                // Chunks inside the discard window are only traced and logged. Others are appended
                // under waitForDataLock, which wakes a waiting receive, and then the ack lock is
                // notified so a sendRequest waiting for an acknowledgement can take an answer
                // frame as an implicit one.
                terminalDevice.setOnDataReceivedListener(data -> {
                    if (System.currentTimeMillis() < discardIncomingUntilMs) {
                        Map<String, Object> discardedFields = new LinkedHashMap<>();
                        discardedFields.put("length", data.length);
                        discardedFields.put("hex", toHex(data));
                        discardedFields.put("reason", "discard_window");
                        traceTransportEvent("rx_chunk_discarded", discardedFields);
                        Log.w(TAG, "Discarding stale incoming data, length: " + data.length);
                        return;
                    }
                    Log.d(TAG, "Data received: " + UposUtils.printHexBinary(data));
                    // The size is read before the append under a separate lock hold, and
                    // bufferSizeAfter in the trace is computed from it rather than read back.
                    int bufferSizeBefore = getBufferedIncomingDataSize();
                    synchronized (waitForDataLock) {
                        receivedData.write(data, 0, data.length);
                        dataReceived = true;
                        waitForDataLock.notify();
                    }
                    Map<String, Object> receivedFields = new LinkedHashMap<>();
                    receivedFields.put("length", data.length);
                    receivedFields.put("hex", toHex(data));
                    receivedFields.put("bufferSizeBefore", bufferSizeBefore);
                    receivedFields.put("bufferSizeAfter", bufferSizeBefore + data.length);
                    traceTransportEvent("rx_chunk", receivedFields);
                    synchronized (waitForAckLock) {
                        waitForAckLock.notifyAll();
                    }
                });

                // The byte this listener delivers is stored as the terminal's acknowledgement. It
                // also fires for host acknowledgements and raw writes, which is why sendRequest
                // resets ackReceived right before writing each frame.
                terminalDevice.setOnWriteResultListener(result -> {
                    Log.d(TAG, "Write result: 0x" + Integer.toHexString(result & 0xFF));
                    Map<String, Object> resultFields = new LinkedHashMap<>();
                    resultFields.put("resultHex", toHex(new byte[]{result}));
                    resultFields.put("currentWritePurpose", currentWritePurpose);
                    resultFields.put("currentWriteSequence", writeSequence);
                    resultFields.put("waitingForRequestAck", waitingForRequestAck);
                    resultFields.put("bufferedIncomingBytes", getBufferedIncomingDataSize());
                    resultFields.put("msSinceCurrentWriteStarted", Math.max(0, System.currentTimeMillis() - currentWriteStartedAtMs));
                    resultFields.put("lastHostAckHex", lastHostAckHex);
                    resultFields.put("lastHostAckPurpose", lastHostAckPurpose);
                    resultFields.put("msSinceHostAckSent", lastHostAckSentAtMs > 0 ? Math.max(0, System.currentTimeMillis() - lastHostAckSentAtMs) : -1);
                    traceTransportEvent("terminal_write_result", resultFields);
                    synchronized (waitForAckLock) {
                        receivedAck = result;
                        ackReceived = true;
                        waitForAckLock.notify();
                    }
                });

                terminalDevice.init(deviceName);

            } catch (Exception e) {
                Log.e(TAG, "Error initializing terminal", e);
                // Any exception during setup is reported through the callback as failure with the
                // exception message, which may be null.
                callback.onResult(false, e.getMessage());
            }
        }).start();
    }

    /**
     * After this, isConnected is false and sendRequest and receiveResponse throw until
     * initializeTerminal succeeds again. A receive already waiting ends at once, so a command left
     * running on this connection does not hold the command queue until its timeout.
     */
    public void closeTerminal() {
        if (terminalDevice != null) {
            terminalDevice.close();
            terminalDevice = null;
        }
        isConnected = false;
        interruptWaiting();
    }

    /**
     * A final block expects the eot value; a non-final one expects bel when its id is odd and ack
     * when it is even. For example block 0 of three has id 0x80 and expects ack, block 1 has id
     * 0x81, which is 129 and odd, and expects bel, and block 2 expects eot.
     */
    private boolean checkResponseSymbol(byte id, boolean isLastFrame, byte symbol) {
        boolean odd = ((id & 0xFF) % 2 == 1);
        return (isLastFrame && symbol == AsciiCharacters.eot.getValue()) ||
                (!isLastFrame && odd && symbol == AsciiCharacters.bel.getValue()) ||
                (!isLastFrame && !odd && symbol == AsciiCharacters.ack.getValue());
    }

    /**
     * Returns false when a block gets no acknowledgement, a wrong one, or the thread is
     * interrupted, and throws when not connected or when a device write throws. Each block waits
     * up to 1000 ms, then up to 1800 ms more, so one block can take about 2.8 s.
     */
    public boolean sendRequest() throws java.io.IOException {
        long sendStartedAtMs = System.currentTimeMillis();
        if (!isConnected() || terminalDevice == null) {
            throw new java.io.IOException("Device not connected");
        }
        // A request sent while stale data is still being discarded would lose its answer, so it
        // waits for the discard window to end.
        long discardLeftMs = discardIncomingUntilMs - System.currentTimeMillis();
        if (discardLeftMs > 0) {
            try {
                // An interrupt here ends the send with false and restores the thread's interrupt
                // status.
                Thread.sleep(discardLeftMs);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
                return false;
            }
        }

        // Cleared before sending, so a reason left from an earlier failure never describes this
        // send.
        lastSendFailureReason = "";
        int nrOfBlocks = 1;

        if (request.length > maxFrameLen) {
            // Rounds up: 400 bytes give (400 + 179) / 180 = 3 blocks and rest = 400 - 2 * 180 =
            // 40. An empty request gives one final block of 0 bytes, and a request of exactly 180
            // bytes gives one block of 180.
            nrOfBlocks = (request.length + maxFrameLen - 1) / maxFrameLen;
        }
        int rest = request.length - (nrOfBlocks - 1) * maxFrameLen;

        for (int i = 0; i < nrOfBlocks; i++) {
            byte currentId = (byte) i;
            boolean isLastBlock = false;
            int blockLen = maxFrameLen;

            // Non-final blocks carry the continuation bit in their id
            if (i == nrOfBlocks - 1) {
                isLastBlock = true;
                blockLen = rest;
            } else {
                // The id is the block index, so block 0 of three goes out as 0x80, block 1 as
                // 0x81, and the final block as plain 2.
                currentId |= 0x80;
            }

            byte[] block = new byte[blockLen];
            System.arraycopy(request, i * maxFrameLen, block, 0, blockLen);

            UposMsbFrame frame = new UposMsbFrame(currentId);
            byte[] frameBytes = frame.createFrame(block);

            Log.d(TAG, UposUtils.getDataHex(sendHeader, frameBytes));

            Map<String, Object> sendFrameFields = new LinkedHashMap<>();
            sendFrameFields.put("blockIndex", i);
            sendFrameFields.put("blockCount", nrOfBlocks);
            sendFrameFields.put("requestLength", request.length);
            sendFrameFields.put("frameLength", frameBytes.length);
            sendFrameFields.put("frameId", currentId & 0xFF);
            sendFrameFields.put("isFinal", isLastBlock);
            sendFrameFields.put("hex", toHex(frameBytes));
            traceTransportEvent("tx_frame_sent", sendFrameFields);

            long ackWaitStartedAtMs = System.currentTimeMillis();
            // The flags are reset and the frame written while the lock is held, so a write result
            // arriving at once waits on the lock until wait releases it and cannot be wiped by the
            // reset.
            synchronized (waitForAckLock) {
                ackReceived = false;
                receivedAck = 0;
                waitingForRequestAck = true;
                writeTerminal(frameBytes, "request_frame");

                long endTime = System.currentTimeMillis() + 1000;
                try {
                    // The loop ends on a real acknowledgement, on a buffered answer frame accepted
                    // as an implicit one, or at the 1000 ms deadline; each wakeup, whether from
                    // either listener or spurious, recomputes the time left.
                    while (!ackReceived && !tryUseBufferedIncomingAsImplicitAck(currentId, isLastBlock)) {
                        long remaining = endTime - System.currentTimeMillis();
                        if (remaining <= 0) break;
                        waitForAckLock.wait(remaining);
                    }
                } catch (InterruptedException e) {
                    Thread.currentThread().interrupt();
                    waitingForRequestAck = false;
                    return false;
                }
                // Extra grace period, polling for a late ACK or an early answer frame
                if (!ackReceived) {
                    // Polls every 50 ms, because an answer frame may already be complete in the
                    // buffer, with no further notification coming for it.
                    long graceDeadlineMs = System.currentTimeMillis() + 1800;
                    while (!ackReceived && System.currentTimeMillis() < graceDeadlineMs) {
                        if (tryUseBufferedIncomingAsImplicitAck(currentId, isLastBlock)) {
                            Log.w(TAG, "Late follow-up frame arrived during ACK grace window");
                            break;
                        }
                        try {
                            waitForAckLock.wait(50);
                        } catch (InterruptedException e) {
                            Thread.currentThread().interrupt();
                            waitingForRequestAck = false;
                            return false;
                        }
                    }
                }
                // Cleared inside the lock on every normal exit; both interrupt paths clear it
                // themselves before returning.
                waitingForRequestAck = false;
            }

            Map<String, Object> ackFields = new LinkedHashMap<>();
            ackFields.put("blockIndex", i);
            ackFields.put("blockCount", nrOfBlocks);
            ackFields.put("frameId", currentId & 0xFF);
            ackFields.put("isFinal", isLastBlock);
            ackFields.put("ackReceived", ackReceived);
            // The symbol is traced only when one arrived, since receivedAck is reset to 0 before
            // each wait.
            ackFields.put("ackHex", ackReceived ? toHex(new byte[]{receivedAck}) : "");
            traceTransportTiming("tx_ack_wait_finished", ackWaitStartedAtMs, ackFields);

            if (!ackReceived) {
                Log.e(TAG, "No ACK received");
                lastSendFailureReason = "no_ack";
                Map<String, Object> failFields = new LinkedHashMap<>();
                failFields.put("reason", lastSendFailureReason);
                failFields.put("blockIndex", i);
                failFields.put("blockCount", nrOfBlocks);
                traceTransportTiming("tx_send_finished", sendStartedAtMs, failFields);
                return false;
            }

            Log.d(TAG, UposUtils.getDataHex(recvHeader, new byte[]{receivedAck}));

            // Rejects an acknowledgement that does not match the block's position and id parity;
            // the whole send ends there, and later blocks are never sent.
            if (!checkResponseSymbol(currentId, isLastBlock, receivedAck)) {
                Log.e(TAG, "Invalid ACK: 0x" + Integer.toHexString(receivedAck & 0xFF));
                lastSendFailureReason = "invalid_ack:0x" + Integer.toHexString(receivedAck & 0xFF);
                Map<String, Object> failFields = new LinkedHashMap<>();
                failFields.put("reason", lastSendFailureReason);
                failFields.put("blockIndex", i);
                failFields.put("blockCount", nrOfBlocks);
                traceTransportTiming("tx_send_finished", sendStartedAtMs, failFields);
                return false;
            }
        }

        Map<String, Object> successFields = new LinkedHashMap<>();
        successFields.put("requestLength", request.length);
        successFields.put("blockCount", nrOfBlocks);
        successFields.put("status", "sent");
        traceTransportTiming("tx_send_finished", sendStartedAtMs, successFields);
        return true;
    }

    /**
     * Mirrors checkResponseSymbol: eot for a final frame, otherwise bel for an odd id and ack for
     * an even one. It gives both the symbol expected from the terminal and the symbol sent back
     * for each of its frames.
     */
    private byte getAckSymbol(byte id, boolean isLastFrame) {
        boolean odd = ((id & 0xFF) % 2 == 1);
        if (isLastFrame) {
            return AsciiCharacters.eot.getValue();
        } else {
            return odd ? AsciiCharacters.bel.getValue() : AsciiCharacters.ack.getValue();
        }
    }

    /**
     * A negative start counts as 0; returns -1 for a null array or when no etx value occurs from
     * the start on.
     */
    private int findFirstEtxIndex(byte[] data, int startIndex) {
        if (data == null) {
            return -1;
        }
        for (int i = Math.max(0, startIndex); i < data.length; i++) {
            if (data[i] == AsciiCharacters.etx.getValue()) {
                return i;
            }
        }
        return -1;
    }

    /**
     * Waits for bytes not yet looked at, so a partial frame already examined waits for its rest.
     * Sleeps in slices of at most 100 ms, so interruptWaiting and the deadline are noticed even
     * without a notify. A negative timeout counts as 0.
     */
    private boolean waitForBufferedIncomingData(long timeoutMs) {
        // Returns at once when unexamined bytes are already present; otherwise returns false on
        // interrupt, on interruptWaiting or at the deadline, restoring the thread's interrupt
        // status in the first case.
        long endTime = System.currentTimeMillis() + Math.max(0, timeoutMs);
        while (!dataReceived) {
            if (waitingInterrupted) {
                return false;
            }
            long remaining = endTime - System.currentTimeMillis();
            if (remaining <= 0) {
                return false;
            }
            synchronized (waitForDataLock) {
                try {
                    waitForDataLock.wait(Math.min(100, remaining));
                } catch (InterruptedException e) {
                    Thread.currentThread().interrupt();
                    return false;
                }
            }
        }
        return true;
    }

    /**
     * Cuts one frame, from the first stx value through the next etx value, off the front of the
     * buffer. With no stx value the whole buffer is dropped; bytes before it are dropped as noise;
     * with no etx yet the partial frame stays buffered and null is returned. The bytes after the
     * etx stay buffered for the next call.
     */
    private byte[] extractNextFrameCandidateFromBuffer() {
        synchronized (waitForDataLock) {
            byte[] all = receivedData.toByteArray();
            if (all.length == 0) {
                dataReceived = false;
                return null;
            }

            int stxIndex = -1;
            for (int i = 0; i < all.length; i++) {
                if (all[i] == AsciiCharacters.stx.getValue()) {
                    stxIndex = i;
                    break;
                }
            }

            if (stxIndex < 0) {
                Map<String, Object> discardedFields = new LinkedHashMap<>();
                discardedFields.put("discardedBytes", all.length);
                discardedFields.put("hex", toHex(all));
                traceTransportEvent("rx_noise_skipped", discardedFields);
                receivedData.reset();
                dataReceived = false;
                return null;
            }

            if (stxIndex > 0) {
                Map<String, Object> discardedFields = new LinkedHashMap<>();
                discardedFields.put("discardedBytes", stxIndex);
                discardedFields.put("hex", toHex(Arrays.copyOfRange(all, 0, stxIndex)));
                traceTransportEvent("rx_noise_skipped", discardedFields);
                all = Arrays.copyOfRange(all, stxIndex, all.length);
                receivedData.reset();
                receivedData.write(all, 0, all.length);
                dataReceived = all.length > 0;
            }

            // The search starts at index 1, past the stx at index 0, so the shortest frame is two
            // bytes.
            int etxIndex = findFirstEtxIndex(all, 1);
            if (etxIndex < 0) {
                Map<String, Object> pendingFields = new LinkedHashMap<>();
                pendingFields.put("bufferedBytes", all.length);
                pendingFields.put("hex", toHex(all));
                pendingFields.put("reason", "waiting_for_etx");
                traceTransportEvent("rx_partial_frame_buffered", pendingFields);
                // A partial frame stays buffered. dataReceived is cleared, since these bytes have
                // been looked at, and the next chunk sets it again.
                dataReceived = false;
                return null;
            }

            byte[] frame = new byte[etxIndex + 1];
            System.arraycopy(all, 0, frame, 0, frame.length);

            receivedData.reset();
            if (frame.length < all.length) {
                receivedData.write(all, frame.length, all.length - frame.length);
            }
            // The flag stays set when a tail remains, so the next wait returns at once and the
            // next buffered frame is cut without waiting for a new chunk.
            dataReceived = receivedData.size() > 0;

            Map<String, Object> frameFields = new LinkedHashMap<>();
            frameFields.put("frameLength", frame.length);
            frameFields.put("hex", toHex(frame));
            frameFields.put("protocol", detectProtocol(frame));
            frameFields.put("tailBytesRemaining", receivedData.size());
            traceTransportEvent("rx_frame_extracted", frameFields);
            return frame;
        }
    }

    /**
     * Looks only at frames already buffered, without waiting: each one equal byte for byte to the
     * last accepted frame is acknowledged again and dropped. The first different or unparsable
     * frame is pushed back to the front of the buffer and ends the scan; a null or empty previous
     * frame does nothing.
     */
    private void consumeImmediateDuplicateFrames(byte[] previousFrame) throws java.io.IOException {
        if (previousFrame == null || previousFrame.length == 0) {
            return;
        }
        while (true) {
            byte[] nextFrame = extractNextFrameCandidateFromBuffer();
            if (nextFrame == null) {
                return;
            }

            UposMsbFrame parsed = new UposMsbFrame();
            if (!parsed.parseFrame(nextFrame)) {
                Map<String, Object> failFields = new LinkedHashMap<>();
                failFields.put("frameLength", nextFrame.length);
                failFields.put("hex", toHex(nextFrame));
                failFields.put("protocol", detectProtocol(nextFrame));
                traceTransportEvent("rx_frame_parse_failed", failFields);
                pushBackIncomingData(nextFrame);
                return;
            }

            if (!Arrays.equals(nextFrame, previousFrame)) {
                pushBackIncomingData(nextFrame);
                return;
            }

            byte ack = getAckSymbol(parsed.getId(), parsed.isFinalFrame());
            // The duplicate gets the same symbol as the frame it repeats, since the id and final
            // flag are the same.
            writeHostAck(ack, "ack_for_duplicate_rx_frame");

            Map<String, Object> duplicateFields = new LinkedHashMap<>();
            duplicateFields.put("frameLength", nextFrame.length);
            duplicateFields.put("hex", toHex(nextFrame));
            duplicateFields.put("ackHex", toHex(new byte[]{ack}));
            duplicateFields.put("frameId", parsed.getId() & 0xFF);
            duplicateFields.put("isFinal", parsed.isFinalFrame());
            traceTransportEvent("rx_duplicate_frame_detected", duplicateFields);
            Log.w(TAG, "Discarded immediate duplicate frame, ACK=0x" + Integer.toHexString(ack & 0xFF));
        }
    }

    /**
     * Writes the packet as given, with no framing and no wait for an acknowledgement; write errors
     * and a missing connection are only logged, never thrown.
     */
    public void sendCancel(byte[] cancelPacket) {
        if (isConnected() && terminalDevice != null) {
            try {
                Log.i(TAG, "Sending cancel command to terminal");
                writeTerminal(cancelPacket, "cancel_command");
            } catch (Exception e) {
                Log.e(TAG, "Error sending cancel command", e);
            }
        } else {
            Log.e(TAG, "Device not connected, cannot send cancel");
        }
    }

    /**
     * Same pattern as sendCancel: unframed write, no acknowledgement wait, failures only logged.
     */
    public void sendRawData(byte[] data) {
        if (isConnected() && terminalDevice != null) {
            try {
                Log.i(TAG, "Sending raw data: " + UposUtils.printHexBinary(data));
                writeTerminal(data, "raw_data");
            } catch (Exception e) {
                Log.e(TAG, "Error sending raw data", e);
            }
        } else {
            Log.e(TAG, "Device not connected, cannot send data");
        }
    }

    /**
     * First throws away everything buffered, a partial frame included, then waits up to 100 ms in
     * 10 ms slices for any chunk. All buffered bytes are returned unparsed, and acknowledged with
     * the plain ack value whatever their id, only when they start with the stx value; otherwise
     * they are dropped and null is returned. Unlike receiveResponse it returns null instead of
     * throwing when not connected.
     */
    public byte[] readOneFrame() throws java.io.IOException {
        if (!isConnected() || terminalDevice == null) {
            return null;
        }

        receivedData.reset();
        dataReceived = false;

        long startTime = System.currentTimeMillis();
        while (!dataReceived) {
            if (System.currentTimeMillis() - startTime >= 100) {
                return null;
            }
            synchronized (waitForDataLock) {
                try {
                    waitForDataLock.wait(10);
                } catch (InterruptedException e) {
                    Thread.currentThread().interrupt();
                    return null;
                }
            }
        }

        byte[] responseData = consumeBufferedIncomingData();

        if (responseData.length > 0 && responseData[0] == AsciiCharacters.stx.getValue()) {
            Log.d(TAG, "Frame received: " + UposUtils.printHexBinary(responseData));
            writeHostAck(AsciiCharacters.ack.getValue(), "ack_for_read_one_frame");
            return responseData;
        }

        return null;
    }

    /**
     * Waits up to 140000 ms for the first frame.
     */
    public boolean receiveResponse() throws java.io.IOException {
        return receiveResponseInternal(operationTimeout);
    }

    public boolean receiveResponse(int firstFrameTimeout) throws java.io.IOException {
        return receiveResponseInternal(firstFrameTimeout);
    }

    /**
     * Returns true once a final frame is parsed, and false on interrupt, timeout, or a frame that
     * fails to parse, except frames whose second byte is '!', which are skipped. Every parsed
     * frame is acknowledged before its body is used.
     */
    private boolean receiveResponseInternal(int firstFrameTimeout) throws java.io.IOException {
        long startedAtMs = System.currentTimeMillis();
        Log.i(TAG, "receiveResponse called on thread: " + Thread.currentThread().getName());

        if (!isConnected() || terminalDevice == null) {
            throw new java.io.IOException("Device not connected");
        }

        // Cleared here, so an interruptWaiting called before this receive starts has no effect on
        // it.
        waitingInterrupted = false;

        boolean result = false;
        ByteArrayOutputStream resp = new ByteArrayOutputStream();
        byte[] previousFrame = null;

        while (!result) {
            if (waitingInterrupted) {
                Log.i(TAG, "Waiting interrupted, exiting receiveResponse");
                Map<String, Object> interruptedFields = new LinkedHashMap<>();
                interruptedFields.put("result", "interrupted");
                interruptedFields.put("firstFrameTimeoutMs", firstFrameTimeout);
                interruptedFields.put("receivedBytes", resp.size());
                traceTransportTiming("receive_response_finished", startedAtMs, interruptedFields);
                return false;
            }

            // The long first-frame timeout applies until some body bytes have been collected;
            // after that each gap may be at most repeatTimeout, 2500 ms. The rest of a partial
            // frame already buffered must come within etxTimeout, 1500 ms.
            int currentTimeout = hasBufferedIncomingData() ? etxTimeout
                    : resp.size() == 0 ? firstFrameTimeout : repeatTimeout;
            if (!waitForBufferedIncomingData(currentTimeout)) {
                Log.e(TAG, "Timeout waiting for data");
                Map<String, Object> timeoutFields = new LinkedHashMap<>();
                timeoutFields.put("result", "timeout");
                timeoutFields.put("timeoutMs", currentTimeout);
                timeoutFields.put("firstFrameTimeoutMs", firstFrameTimeout);
                timeoutFields.put("receivedBytes", resp.size());
                traceTransportTiming("receive_response_finished", startedAtMs, timeoutFields);
                return false;
            }

            // Null means noise was dropped or only a partial frame is buffered, so the loop waits
            // again.
            byte[] responseData = extractNextFrameCandidateFromBuffer();
            if (responseData == null) {
                continue;
            }

            UposMsbFrame parsedFrame = new UposMsbFrame();
            if (!parsedFrame.parseFrame(responseData)) {
                Map<String, Object> failFields = new LinkedHashMap<>();
                failFields.put("frameLength", responseData.length);
                failFields.put("hex", toHex(responseData));
                failFields.put("protocol", detectProtocol(responseData));
                traceTransportEvent("rx_frame_parse_failed", failFields);
                // These frames are skipped without an acknowledgement, and the receive goes on
                // with the same timeouts.
                if (responseData.length >= 2 && responseData[1] == '!') {
                    Log.i(TAG, "Ignoring informational frame (protocol '!'), continuing...");
                    continue;
                }
                Log.e(TAG, "Failed to parse frame");
                Map<String, Object> parseFailureFields = new LinkedHashMap<>();
                parseFailureFields.put("result", "parse_failed");
                parseFailureFields.put("firstFrameTimeoutMs", firstFrameTimeout);
                parseFailureFields.put("receivedBytes", resp.size());
                traceTransportTiming("receive_response_finished", startedAtMs, parseFailureFields);
                return false;
            }

            // Acknowledged even when it repeats the last frame, since the terminal repeats a frame
            // whose acknowledgement it did not receive.
            byte ack = getAckSymbol(parsedFrame.getId(), parsedFrame.isFinalFrame());

            writeHostAck(ack, "ack_for_rx_frame");
            Map<String, Object> ackSentFields = new LinkedHashMap<>();
            ackSentFields.put("frameLength", responseData.length);
            ackSentFields.put("protocol", detectProtocol(responseData));
            ackSentFields.put("frameId", parsedFrame.getId() & 0xFF);
            ackSentFields.put("isFinal", parsedFrame.isFinalFrame());
            ackSentFields.put("ackHex", toHex(new byte[]{ack}));
            traceTransportEvent("rx_frame_acked", ackSentFields);
            Log.d(TAG, "SENT ACK: 0x" + Integer.toHexString(ack & 0xFF));

            // Compares only with the last accepted frame, so a repeat arriving right after its
            // original adds nothing while one arriving later is appended again.
            if (previousFrame == null || !Arrays.equals(previousFrame, responseData)) {
                resp.write(parsedFrame.getBody());
                previousFrame = responseData;
            } else {
                Map<String, Object> duplicateFields = new LinkedHashMap<>();
                duplicateFields.put("frameLength", responseData.length);
                duplicateFields.put("hex", toHex(responseData));
                duplicateFields.put("frameId", parsedFrame.getId() & 0xFF);
                duplicateFields.put("isFinal", parsedFrame.isFinalFrame());
                traceTransportEvent("rx_duplicate_frame_detected", duplicateFields);
                Log.w(TAG, "Duplicate frame received, skipping body append");
            }

            if (parsedFrame.isFinalFrame()) {
                result = true;
            }
        }

        // Drains repeats of the final frame already buffered, so the next receive does not take
        // them as the start of a new answer.
        consumeImmediateDuplicateFrames(previousFrame);

        // Set only on success; a failed receive leaves the previous response in place.
        response = resp.toByteArray();
        Log.i(TAG, "Response received, size: " + response.length);
        Map<String, Object> receiveFields = new LinkedHashMap<>();
        receiveFields.put("result", "received");
        receiveFields.put("firstFrameTimeoutMs", firstFrameTimeout);
        receiveFields.put("responseLength", response.length);
        traceTransportTiming("receive_response_finished", startedAtMs, receiveFields);
        return true;
    }

}
