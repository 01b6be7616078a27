package ru.lorvibex.sber_acquiring;

import android.util.Log;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * A simple event bus for decoupled communication between parts of the app.
 * <p>
 * This class follows the Singleton pattern to ensure that there is only one instance
 * of the event bus. It allows different components to communicate without having
 * direct references to each other.
 * </p>
 * <p>
 * The event bus uses an ExecutorService to dispatch events on a background thread.
 * </p>
 */
public class EventBus {
    private static final String TAG = "EventBus";
    private static EventBus instance;
    /**
     * Holds one listener per event name. Concurrent, because subscribe runs on the caller's thread
     * while the executor thread looks listeners up.
     */
    private final Map<String, Listener> listeners = new ConcurrentHashMap<>();
    private final ExecutorService executor = Executors.newSingleThreadExecutor();

    /**
     * Private constructor to enforce Singleton pattern.
     */
    private EventBus() {
    }

    /**
     * Gets the singleton instance of the EventBus.
     *
     * @return The singleton instance.
     */
    public static synchronized EventBus getInstance() {
        if (instance == null) {
            instance = new EventBus();
        }
        return instance;
    }

    /**
     * Subscribes a listener to a specific event, replacing any previous listener for it.
     *
     * @param event    The name of the event to subscribe to.
     * @param listener The listener that will be notified when the event is emitted.
     */
    public void subscribe(String event, Listener listener) {
        // A later subscription for the same event replaces the earlier listener.
        listeners.put(event, listener);
    }

    /**
     * Emits an event with the given name and data.
     * <p>
     * This method dispatches the event on a background thread.
     * </p>
     *
     * @param event The name of the event to emit.
     * @param data  The data to pass to the event listener.
     */
    public void emit(String event, Object data) {
        // Events are delivered one at a time, in emit order. The listener is looked up when the
        // task runs, not when emit is called. After dispose, submit throws
        // RejectedExecutionException.
        executor.submit(() -> {
            Listener listener = listeners.get(event);
            if (listener != null) {
                listener.onEvent(event, data);
            } else {
                // An event with no listener is logged at debug level and dropped.
                Log.d(TAG, "No listener for event: " + event);
            }
        });
    }

    /**
     * Disposes of the event bus, shutting down the background executor.
     */
    public void dispose() {
        executor.shutdown();
    }

    /**
     * Interface for listening to events.
     * <p>
     * Implement this interface to receive events from the event bus.
     * </p>
     */
    public interface Listener {
        /**
         * Called when an event is emitted.
         *
         * @param event The name of the event that was emitted.
         * @param data  The data that was passed with the event.
         */
        void onEvent(String event, Object data);
    }
}
