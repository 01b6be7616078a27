/*
 * Records one acquiring session at a time as an in-memory tree of maps and events, and writes it
 * as indented JSON under the app cache directory. startSession opens a trace, and the trace
 * methods append timestamped events and schedule a debounced write. finishSuccess and finishError
 * close the trace with a forced write that also archives a per-session copy named by the session
 * id. Every public method holds one shared lock, and so does the write task on the scheduler
 * thread, so appends and writes never interleave. initialize must run first: without a context,
 * events still accumulate in memory but nothing is written and both exports throw.
 */
package ru.lorvibex.sber_acquiring;

import android.content.Context;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;
import java.util.UUID;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;

import org.json.JSONArray;
import org.json.JSONObject;

import ru.lorvibex.sber_acquiring.upos.UposUtils;

public final class AcquiringTrace {
    private static final String TRACE_DIR = "acquiring_traces";
    private static final String LAST_TRACE_FILE = "last_acquiring_trace.json";
    /**
     * Debounce window: the first event after a write schedules one write this many milliseconds
     * later, and events arriving inside the window only mark the trace dirty and are included in
     * that same write.
     */
    private static final long TRACE_FLUSH_DEBOUNCE_MS = 250L;

    /**
     * Created eagerly when the class loads, so getInstance needs no synchronization.
     */
    private static final AcquiringTrace INSTANCE = new AcquiringTrace();

    private final Object lock = new Object();
    /**
     * One background thread runs the debounced writes; each write waits for the lock like any
     * caller.
     */
    private final ScheduledExecutorService persistExecutor = Executors.newSingleThreadScheduledExecutor();
    private Context appContext;
    /**
     * Null means no session is active, and the trace methods then return without recording
     * anything.
     */
    private Map<String, Object> currentTrace;
    /**
     * This same list object is stored under "events" in currentTrace, so appending to it also
     * updates the trace that is written out.
     */
    private List<Map<String, Object>> currentEvents;
    private String currentSessionId;
    private long sessionStartedAtMs;
    private String currentExportPath;
    /**
     * The scheduled write, or null; persistDirty is true when events were appended since the last
     * write.
     */
    private ScheduledFuture<?> pendingPersist;
    private boolean persistDirty;

    private AcquiringTrace() {
    }

    public static AcquiringTrace getInstance() {
        return INSTANCE;
    }

    public void initialize(Context context) {
        if (context == null) {
            return;
        }
        synchronized (lock) {
            // Keeps the application context rather than the one passed in, since the singleton
            // lives as long as the process.
            appContext = context.getApplicationContext();
        }
    }

    public void startSession(String operation, String requestId, Integer amount, Map<String, Object> metadata) {
        synchronized (lock) {
            // An unfinished session is closed first with status "interrupted" and error
            // "interrupted_by_new_session", which also writes its archive copy before its fields
            // are replaced.
            if (currentTrace != null) {
                finishInternal("interrupted", null, "interrupted_by_new_session");
            }
            // Resets the debounce state so that no write left over from the earlier session fires
            // against the new trace.
            cancelPendingPersistLocked();
            persistDirty = false;

            currentSessionId = UUID.randomUUID().toString();
            sessionStartedAtMs = System.currentTimeMillis();
            currentEvents = new ArrayList<>();

            currentTrace = new LinkedHashMap<>();
            currentTrace.put("schema", "acquiring_trace.v1");
            currentTrace.put("sessionId", currentSessionId);
            currentTrace.put("operation", operation == null ? "unknown" : operation);
            currentTrace.put("requestId", requestId == null ? "" : requestId);
            currentTrace.put("amount", amount);
            currentTrace.put("startedAt", isoTimestamp(sessionStartedAtMs));
            currentTrace.put("status", "in_progress");
            // An empty metadata map is left out entirely instead of being written as an empty
            // object.
            if (metadata != null && !metadata.isEmpty()) {
                currentTrace.put("metadata", sanitizeMap(metadata));
            }

            appendEventLocked("session_started", new LinkedHashMap<>());
            // Writes at once, without archiving, so the last-trace file shows the new session
            // immediately instead of the previous one.
            persistLocked(false);
        }
    }

    public void traceStage(String stage, String operation, String requestId, String details) {
        synchronized (lock) {
            if (currentTrace == null) {
                return;
            }
            Map<String, Object> payload = new LinkedHashMap<>();
            payload.put("stage", stage);
            payload.put("operation", operation);
            payload.put("requestId", requestId);
            payload.put("details", details == null ? "" : details);
            appendEventLocked("stage", payload);
            schedulePersistLocked();
        }
    }

    public void traceProtocolMessage(String direction, String command, String instruction,
                                     String device, byte[] raw) {
        synchronized (lock) {
            if (currentTrace == null) {
                return;
            }
            Map<String, Object> payload = new LinkedHashMap<>();
            payload.put("direction", direction);
            payload.put("command", command);
            payload.put("instruction", instruction);
            payload.put("device", device);
            // Raw bytes are stored as hex; a null array gives an empty string and a length of 0.
            payload.put("hex", raw != null ? UposUtils.printHexBinary(raw) : "");
            payload.put("length", raw != null ? raw.length : 0);
            appendEventLocked("protocol_message", payload);
            schedulePersistLocked();
        }
    }

    public void traceEvent(String kind, Map<String, Object> payload) {
        synchronized (lock) {
            if (currentTrace == null) {
                return;
            }
            appendEventLocked(kind, payload);
            schedulePersistLocked();
        }
    }

    public void finishSuccess(Map<String, Object> result) {
        synchronized (lock) {
            finishInternal("completed", result, null);
        }
    }

    public void finishError(String error, Map<String, Object> details) {
        synchronized (lock) {
            // Copies the caller's map so that adding "error" does not change it; a null error
            // becomes "unknown_error" only inside the details, while the top-level "error" field
            // is set only for a non-empty message.
            Map<String, Object> resultDetails = details != null ? new LinkedHashMap<>(details) : new LinkedHashMap<>();
            resultDetails.put("error", error != null ? error : "unknown_error");
            finishInternal("error", resultDetails, error);
        }
    }

    public String exportLastTraceToCache() throws Exception {
        synchronized (lock) {
            if (appContext == null) {
                throw new IllegalStateException("AcquiringTrace is not initialized");
            }
            if (currentTrace != null) {
                // A forced write, so the file includes events still waiting in the debounce
                // window; it also writes the session's archive copy even though the session is
                // still running.
                flushPendingPersistLocked(true);
            }
            File source = new File(getTraceDirLocked(), LAST_TRACE_FILE);
            if (!source.exists()) {
                throw new IllegalStateException("No acquiring trace available");
            }
            // currentSessionId is not cleared when a session finishes, so after finishing, the
            // export is named by the last session; the current time is used only when no session
            // has started. Any character outside letters, digits, underscore and hyphen becomes an
            // underscore.
            String suffix = currentSessionId != null && !currentSessionId.isEmpty()
                    ? currentSessionId
                    : String.valueOf(System.currentTimeMillis());
            File exportFile = new File(appContext.getCacheDir(), "acquiring_trace_" + suffix.replaceAll("[^A-Za-z0-9_-]", "_") + ".json");
            byte[] data = readBytes(source);
            try (FileOutputStream outputStream = new FileOutputStream(exportFile, false)) {
                outputStream.write(data);
            }
            currentExportPath = exportFile.getAbsolutePath();
            return currentExportPath;
        }
    }

    public String exportRecentTracesToCache(int limit) throws Exception {
        synchronized (lock) {
            if (appContext == null) {
                throw new IllegalStateException("AcquiringTrace is not initialized");
            }
            if (currentTrace != null) {
                flushPendingPersistLocked(true);
            }
            // A limit of zero or less is treated as 1.
            int safeLimit = Math.max(1, limit);
            File traceDir = getTraceDirLocked();
            // Only the per-session archive files are taken; the rolling last-trace file is
            // excluded.
            File[] files = traceDir.listFiles((dir, name) -> name != null
                    && name.endsWith(".json")
                    && !LAST_TRACE_FILE.equals(name));
            if (files == null || files.length == 0) {
                throw new IllegalStateException("No acquiring trace history available");
            }
            // Newest first by modification time, so the loop copies the most recent files.
            Arrays.sort(files, new Comparator<File>() {
                @Override
                public int compare(File left, File right) {
                    return Long.compare(right.lastModified(), left.lastModified());
                }
            });

            File exportDir = new File(appContext.getCacheDir(), "acquiring_trace_export");
            // Emptied on every call so the directory holds only this batch.
            clearDirectory(exportDir);
            if (!exportDir.exists()) {
                exportDir.mkdirs();
            }

            int exported = 0;
            for (File source : files) {
                if (exported >= safeLimit) {
                    break;
                }
                File target = new File(exportDir, source.getName());
                try (FileOutputStream outputStream = new FileOutputStream(target, false)) {
                    outputStream.write(readBytes(source));
                }
                exported++;
            }

            if (exported == 0) {
                throw new IllegalStateException("No acquiring trace history available");
            }

            return exportDir.getAbsolutePath();
        }
    }

    /**
     * The caller must hold the lock. The order matters: the status fields and the final event are
     * added, then a forced write and archive happen, and only then is the state cleared, because
     * clearing first would make persistLocked write nothing.
     */
    private void finishInternal(String status, Map<String, Object> details, String errorMessage) {
        if (currentTrace == null) {
            return;
        }
        currentTrace.put("status", status);
        currentTrace.put("finishedAt", isoTimestamp(System.currentTimeMillis()));
        // Clamped to zero in case the clock moved backwards during the session.
        currentTrace.put("durationMs", Math.max(0L, System.currentTimeMillis() - sessionStartedAtMs));
        if (details != null && !details.isEmpty()) {
            // Details go under "result" only for "completed"; both "error" and "interrupted" store
            // them under "errorDetails".
            currentTrace.put(status.equals("completed") ? "result" : "errorDetails", sanitizeMap(details));
        }
        if (errorMessage != null && !errorMessage.isEmpty()) {
            currentTrace.put("error", errorMessage);
        }

        appendEventLocked("session_finished", new LinkedHashMap<>());
        flushPendingPersistLocked(true);
        persistDirty = false;
        cancelPendingPersistLocked();
        currentTrace = null;
        currentEvents = null;
        sessionStartedAtMs = 0L;
    }

    /**
     * The payload is sanitized when it is appended, so later changes to the caller's map are not
     * reflected. elapsedMs is measured from the session start: for example, a start at 1000 and a
     * current time of 1350 gives 350. It is 0 when no start time is set.
     */
    private void appendEventLocked(String kind, Map<String, Object> payload) {
        if (currentEvents == null) {
            currentEvents = new ArrayList<>();
        }
        Map<String, Object> event = new LinkedHashMap<>();
        long now = System.currentTimeMillis();
        event.put("ts", isoTimestamp(now));
        event.put("elapsedMs", sessionStartedAtMs > 0L ? Math.max(0L, now - sessionStartedAtMs) : 0L);
        event.put("kind", kind);
        if (payload != null && !payload.isEmpty()) {
            event.put("payload", sanitizeMap(payload));
        }
        currentEvents.add(event);
        // Putting the same list again changes nothing after the first event; it keeps "events"
        // present in the trace.
        currentTrace.put("events", currentEvents);
    }

    /**
     * Rewrites the whole trace each time; any failure is swallowed so that tracing never throws
     * back into the payment flow.
     */
    private void persistLocked(boolean archiveSession) {
        if (appContext == null || currentTrace == null) {
            return;
        }
        try {
            File dir = getTraceDirLocked();
            Object json = toJson(currentTrace);
            // toJson returns a JSONObject for any map, so the branch taken here is the indented
            // one with two spaces.
            String jsonString = json instanceof JSONObject ? ((JSONObject) json).toString(2) : String.valueOf(json);
            writeString(new File(dir, LAST_TRACE_FILE), jsonString);
            if (archiveSession && currentSessionId != null && !currentSessionId.isEmpty()) {
                writeString(new File(dir, currentSessionId + ".json"), jsonString);
            }
        } catch (Exception ignored) {
        }
    }

    private void schedulePersistLocked() {
        if (appContext == null || currentTrace == null) {
            return;
        }
        persistDirty = true;
        // If a write is already scheduled and has not run yet, the dirty flag is enough, because
        // that write will include this event.
        if (pendingPersist != null && !pendingPersist.isDone()) {
            return;
        }
        pendingPersist = persistExecutor.schedule(new Runnable() {
            @Override
            public void run() {
                synchronized (lock) {
                    // Runs under the same lock with forceArchive false, so it writes only the
                    // last-trace file, and only if the trace is still dirty.
                    flushPendingPersistLocked(false);
                }
            }
        }, TRACE_FLUSH_DEBOUNCE_MS, TimeUnit.MILLISECONDS);
    }

    /**
     * cancel(false) does not interrupt a write that is already running. With forceArchive true the
     * write happens even when nothing is dirty.
     */
    private void flushPendingPersistLocked(boolean forceArchive) {
        if (pendingPersist != null) {
            pendingPersist.cancel(false);
            pendingPersist = null;
        }
        if (!persistDirty && !forceArchive) {
            return;
        }
        // With no session or no context there is nothing to write, so the flag is simply dropped.
        if (appContext == null || currentTrace == null) {
            persistDirty = false;
            return;
        }
        persistDirty = false;
        persistLocked(forceArchive);
    }

    private void cancelPendingPersistLocked() {
        if (pendingPersist != null) {
            pendingPersist.cancel(false);
            pendingPersist = null;
        }
    }

    private File getTraceDirLocked() {
        // Created on demand; if mkdirs fails, the later file write throws, and that exception is
        // swallowed or passed on by the caller.
        File dir = new File(appContext.getCacheDir(), TRACE_DIR);
        if (!dir.exists()) {
            dir.mkdirs();
        }
        return dir;
    }

    private void writeString(File file, String data) throws Exception {
        try (FileOutputStream outputStream = new FileOutputStream(file, false)) {
            outputStream.write(data.getBytes(StandardCharsets.UTF_8));
        }
    }

    private byte[] readBytes(File file) throws Exception {
        try (FileInputStream inputStream = new FileInputStream(file);
             ByteArrayOutputStream outputStream = new ByteArrayOutputStream()) {
            byte[] buffer = new byte[4096];
            int read;
            while ((read = inputStream.read(buffer)) != -1) {
                outputStream.write(buffer, 0, read);
            }
            return outputStream.toByteArray();
        }
    }

    private void clearDirectory(File dir) {
        if (dir == null || !dir.exists()) {
            return;
        }
        File[] files = dir.listFiles();
        if (files == null) {
            return;
        }
        for (File file : files) {
            // Subdirectories are emptied first, because File.delete removes only empty
            // directories.
            if (file.isDirectory()) {
                clearDirectory(file);
            }
            file.delete();
        }
    }

    private String isoTimestamp(long millis) {
        // Formats in UTC with a literal Z; for example, millisecond 0 becomes
        // "1970-01-01T00:00:00.000Z".
        SimpleDateFormat formatter = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'", Locale.US);
        formatter.setTimeZone(TimeZone.getTimeZone("UTC"));
        return formatter.format(new Date(millis));
    }

    private Map<String, Object> sanitizeMap(Map<String, Object> source) {
        Map<String, Object> sanitized = new LinkedHashMap<>();
        for (Map.Entry<String, Object> entry : source.entrySet()) {
            sanitized.put(entry.getKey(), sanitizeValue(entry.getKey(), entry.getValue()));
        }
        return sanitized;
    }

    /**
     * Redaction depends on the lowercased key. A String under a key containing "encrypteddata",
     * "cardhash" or "track2" becomes "<redacted>", and one under a key containing "cardnumber" is
     * masked. List items use the key of their list, while nested maps use their own keys. Byte
     * arrays are turned into hex without any key check. Null becomes JSONObject.NULL so that the
     * key is kept in the JSON output.
     */
    private Object sanitizeValue(String key, Object value) {
        if (value == null) {
            return JSONObject.NULL;
        }
        String lowerKey = key != null ? key.toLowerCase(Locale.US) : "";
        if (value instanceof Map) {
            return sanitizeMap((Map<String, Object>) value);
        }
        if (value instanceof List) {
            List<Object> list = new ArrayList<>();
            for (Object item : (List<?>) value) {
                list.add(sanitizeValue(key, item));
            }
            return list;
        }
        if (value instanceof byte[]) {
            return UposUtils.printHexBinary((byte[]) value);
        }
        if (value instanceof String) {
            String stringValue = (String) value;
            if (lowerKey.contains("encrypteddata") || lowerKey.contains("cardhash") || lowerKey.contains("track2")) {
                return "<redacted>";
            }
            if (lowerKey.contains("cardnumber")) {
                return maskPan(stringValue);
            }
            return stringValue;
        }
        return value;
    }

    /**
     * Trims the value and keeps only its last four characters after twelve asterisks, whatever the
     * length: "4111111111111234" becomes "************1234". Values of four characters or fewer
     * are returned unchanged.
     */
    private String maskPan(String value) {
        if (value == null) {
            return "";
        }
        String digits = value.trim();
        if (digits.length() <= 4) {
            return digits;
        }
        return "************" + digits.substring(digits.length() - 4);
    }

    /**
     * Recursively turns maps into JSONObject and lists into JSONArray, and passes other values
     * through; an entry that JSONObject rejects, such as a NaN double, is dropped silently.
     */
    private Object toJson(Object value) {
        if (value == null || value == JSONObject.NULL) {
            return JSONObject.NULL;
        }
        if (value instanceof Map) {
            JSONObject object = new JSONObject();
            for (Map.Entry<?, ?> entry : ((Map<?, ?>) value).entrySet()) {
                // Keys of any type are converted to strings, so a null key becomes "null".
                String key = String.valueOf(entry.getKey());
                try {
                    object.put(key, toJson(entry.getValue()));
                } catch (Exception ignored) {
                }
            }
            return object;
        }
        if (value instanceof List) {
            JSONArray array = new JSONArray();
            for (Object item : (List<?>) value) {
                array.put(toJson(item));
            }
            return array;
        }
        return value;
    }
}
