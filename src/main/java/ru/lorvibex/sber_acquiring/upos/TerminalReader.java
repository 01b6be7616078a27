package ru.lorvibex.sber_acquiring.upos;

import android.util.Log;

import java.io.IOException;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

/**
 * TerminalReader - читает данные от терминала в отдельном потоке
 * и кладёт их в очередь для обработки
 */
public class TerminalReader {
    private static final String TAG = "TerminalReader";
    
    /**
     * Unbounded queue, so offer() from the reader thread never drops a frame. Frames stay until
     * they are polled or cleared.
     */
    private final BlockingQueue<byte[]> responseQueue = new LinkedBlockingQueue<>();
    /**
     * Volatile so the reader thread sees the value set by stop(). Nothing sets it back to true, so
     * start() after stop() gives a thread that ends at once.
     */
    private volatile boolean running = true;
    private Thread readerThread;
    private final TerminalConnection connection;
    
    public TerminalReader(TerminalConnection connection) {
        this.connection = connection;
    }
    
    /**
     * Запускает поток чтения данных от терминала
     */
    public void start() {
        readerThread = new Thread(() -> {
            Log.i(TAG, "Reader thread started");
            
            while (running) {
                try {
                    byte[] frame = readOneFrame();
                    if (frame != null && frame.length > 0) {
                        Log.i(TAG, "Frame received, size: " + frame.length);
                        responseQueue.offer(frame);
                    }
                } catch (Exception e) {
                    // After stop() errors from the interrupt are expected and are not logged.
                    if (running) {
                        Log.e(TAG, "Error reading from terminal", e);
                    }
                }
            }
            
            Log.i(TAG, "Reader thread stopped");
        });
        
        readerThread.start();
    }
    
    /**
     * Останавливает поток чтения
     */
    public void stop() {
        Log.i(TAG, "Stopping reader thread");
        running = false;
        if (readerThread != null) {
            readerThread.interrupt();
        }
    }
    
    /**
     * Ожидает ответ с таймаутом
     * @param timeoutMs таймаут в миллисекундах
     * @return полученные байты или null
     */
    public byte[] waitForResponse(long timeoutMs) throws InterruptedException {
        // Returns null when the timeout passes with no frame queued.
        return responseQueue.poll(timeoutMs, TimeUnit.MILLISECONDS);
    }
    
    /**
     * Очищает очередь ответов
     */
    public void clearQueue() {
        // Frames left from an earlier exchange would otherwise be returned by the next
        // waitForResponse().
        responseQueue.clear();
    }
    
    /**
     * Читает один фрейм от терминала.
     * Чтение пока не реализовано: всегда возвращает null.
     */
    private byte[] readOneFrame() throws IOException {
        if (!connection.isConnected()) {
            return null;
        }
        
        return null;
    }
}
