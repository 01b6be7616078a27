/*
 * Wraps one TCP client socket to a host. createSocket connects and opens the streams, read
 * collects one response, write sends bytes, and closeSocket releases everything. Each step records
 * a trace event through AcquiringTrace with the remote and local endpoints plus sizes, timeouts or
 * error details. Calls depend on order: read returns false and write throws until createSocket has
 * opened the streams. The bytes from the last read stay available through getData.
 */
package ru.lorvibex.sber_acquiring.upos;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.Socket;
import java.net.SocketTimeoutException;
import java.util.LinkedHashMap;
import java.util.Map;

import ru.lorvibex.sber_acquiring.AcquiringTrace;

public class HostConnection {
    private Socket socket;
    private InputStream sin;
    private OutputStream sout;
    /**
     * Replaced by each read that gets past its stream check: empty on timeout, error or end of
     * stream, and partial bytes if a follow-up read fails.
     */
    private byte[] data;
    /**
     * Kept as text only for trace payloads. createSocket and closeSocket reset the local endpoint
     * to empty.
     */
    private String remoteEndpoint = "";
    private String localEndpoint = "";

    public HostConnection() {
    }

    public byte[] getData() {
        return data;
    }

    private void traceHostEvent(String event, Map<String, Object> extra) {
        AcquiringTrace.getInstance().traceEvent(event, extra);
    }

    /**
     * Returns a new mutable map on each call so callers can add keys. LinkedHashMap keeps the key
     * order stable in traces.
     */
    private Map<String, Object> createEndpointPayload() {
        Map<String, Object> payload = new LinkedHashMap<>();
        payload.put("remoteEndpoint", remoteEndpoint);
        payload.put("localEndpoint", localEndpoint);
        return payload;
    }

    /**
     * Falls back to the port number alone when the socket reports no local address.
     */
    private void updateLocalEndpoint() {
        if (socket == null) {
            localEndpoint = "";
            return;
        }
        if (socket.getLocalAddress() != null) {
            localEndpoint = socket.getLocalAddress().getHostAddress() + ":" + socket.getLocalPort();
        } else {
            localEndpoint = String.valueOf(socket.getLocalPort());
        }
    }

    /**
     * Adds the error class and message to the given map, or to a fresh endpoint map when none is
     * given. A null message is stored as empty.
     */
    private void traceException(String event, Exception ex, Map<String, Object> extra) {
        Map<String, Object> payload = extra != null ? extra : createEndpointPayload();
        payload.put("errorClass", ex.getClass().getSimpleName());
        payload.put("errorMessage", ex.getMessage() != null ? ex.getMessage() : "");
        traceHostEvent(event, payload);
    }

    /**
     * Returns true once the socket and both streams exist. Any IOException, including an
     * unresolvable host, is traced and turned into false instead of propagating.
     */
    public boolean createSocket(String ipAddress, int ipPort) {
        boolean result;
        remoteEndpoint = (ipAddress != null ? ipAddress : "") + ":" + ipPort;
        localEndpoint = "";
        traceHostEvent("host_socket_connect_attempt", createEndpointPayload());
        try {
            InetAddress inetAddress = InetAddress.getByName(ipAddress);
            socket = new Socket(inetAddress, ipPort);
            // Disables Nagle's algorithm so small frames are sent at once, and enables TCP
            // keepalive probing on the idle connection.
            socket.setTcpNoDelay(true);
            socket.setKeepAlive(true);
            sin = socket.getInputStream();
            sout = socket.getOutputStream();
            updateLocalEndpoint();
            Map<String, Object> payload = createEndpointPayload();
            payload.put("success", true);
            traceHostEvent("host_socket_connect_result", payload);
            result = true;

        } catch (IOException e) {
            Map<String, Object> payload = createEndpointPayload();
            payload.put("success", false);
            traceException("host_socket_connect_error", e, payload);
            e.printStackTrace();
            result = false;
        }
        return result;
    }

    /**
     * Waits up to the timeout for the first chunk. It then keeps reading further fragments with a
     * short timeout until the stream pauses, and returns true only if bytes were collected. A
     * timeout on the first read returns false with empty data, end of stream also returns false,
     * and other IO errors are traced and rethrown.
     */
    public boolean read(int maxLen, long timeout) throws IOException {
        if (sin == null) {
            return false;
        }
        if (maxLen <= 0) {
            data = new byte[0];
            return false;
        }

        long startedAt = System.currentTimeMillis();
        // A zero or negative timeout means 200 ms, and larger values are capped to int range for
        // setSoTimeout. Example: 5000 stays 5000, and 0 becomes 200.
        int readTimeout = timeout <= 0 ? 200 : (int) Math.min(timeout, Integer.MAX_VALUE);
        if (socket != null) {
            socket.setSoTimeout(readTimeout);
        }

        // The buffer is the larger of maxLen and 4096, and the collected total is not capped at
        // maxLen.
        byte[] buffer = new byte[Math.max(maxLen, 4096)];
        int read;
        try {
            read = sin.read(buffer);
        } catch (SocketTimeoutException ex) {
            data = new byte[0];
            Map<String, Object> payload = createEndpointPayload();
            payload.put("timeoutMs", readTimeout);
            payload.put("maxLen", maxLen);
            traceException("host_socket_read_timeout", ex, payload);
            return false;
        } catch (IOException ex) {
            data = new byte[0];
            Map<String, Object> payload = createEndpointPayload();
            payload.put("timeoutMs", readTimeout);
            payload.put("maxLen", maxLen);
            traceException("host_socket_read_error", ex, payload);
            throw ex;
        }
        if (read < 0) {
            data = new byte[0];
            Map<String, Object> payload = createEndpointPayload();
            payload.put("timeoutMs", readTimeout);
            payload.put("maxLen", maxLen);
            payload.put("eof", true);
            traceHostEvent("host_socket_read_eof", payload);
            return false;
        }

        ByteArrayOutputStream out = new ByteArrayOutputStream();
        if (read > 0) {
            out.write(buffer, 0, read);
        }

        // Ответ может прийти несколькими TCP-фрагментами: дочитываем их
        // с коротким таймаутом и собираем в один data[].
        if (socket != null && read > 0) {
            // The follow-up timeout is the first timeout clamped to 50..250 ms. Example: 200 stays
            // 200, 5000 becomes 250, and 30 becomes 50.
            int followUpTimeout = Math.min(readTimeout, 250);
            if (followUpTimeout < 50) {
                followUpTimeout = 50;
            }
            socket.setSoTimeout(followUpTimeout);
            try {
                while (true) {
                    int more = sin.read(buffer);
                    // A zero count or end of stream stops collecting and keeps the bytes gathered
                    // so far.
                    if (more <= 0) {
                        break;
                    }
                    out.write(buffer, 0, more);
                }
            } catch (SocketTimeoutException ignored) {
                // Данных больше нет: текущий пакет уже получен.
            } catch (IOException ex) {
                // Bytes collected before the error are kept in data before the exception is
                // rethrown.
                data = out.toByteArray();
                Map<String, Object> payload = createEndpointPayload();
                payload.put("timeoutMs", followUpTimeout);
                payload.put("maxLen", maxLen);
                payload.put("bytesCollected", data.length);
                traceException("host_socket_read_error", ex, payload);
                throw ex;
            }
        }

        data = out.toByteArray();

        Map<String, Object> payload = createEndpointPayload();
        payload.put("timeoutMs", readTimeout);
        payload.put("maxLen", maxLen);
        payload.put("bytesRead", data.length);
        // Clamped at zero in case the wall clock moves backwards between the two readings.
        payload.put("elapsedMs", Math.max(0L, System.currentTimeMillis() - startedAt));
        traceHostEvent("host_socket_read_result", payload);
        return data.length != 0;
    }

    /**
     * Flushes after writing and returns the array length. It throws when no stream is open, and
     * traces and rethrows write errors.
     */
    public int write(byte[] dataToWrite) throws IOException {
        if (sout == null) {
            throw new IOException("Host socket is not open");
        }
        try {
            sout.write(dataToWrite);
            sout.flush();
        } catch (IOException e) {
            Map<String, Object> payload = createEndpointPayload();
            payload.put("bytesToWrite", dataToWrite != null ? dataToWrite.length : 0);
            traceException("host_socket_write_error", e, payload);
            throw e;
        }
        return dataToWrite != null ? dataToWrite.length : 0;
    }

    /**
     * Closes the socket first and then each stream, clearing every reference. The local endpoint
     * is cleared even when a close fails, and that exception is traced and rethrown.
     */
    public void closeSocket() throws IOException {
        try {
            if (socket != null) {
                socket.close();
                this.socket = null;
            }
            if (sin != null) {
                sin.close();
                this.sin = null;
            }
            if (sout != null) {
                sout.close();
                this.sout = null;
            }
            traceHostEvent("host_socket_closed", createEndpointPayload());
        } catch (IOException e) {
            traceException("host_socket_close_error", e, createEndpointPayload());
            throw e;
        } finally {
            localEndpoint = "";
        }
    }
}
