/*
 * Connects to the terminal through MsbTerminalDevice and turns its callbacks into blocking send
 * and receive calls. initialize creates the device on a background thread and registers three
 * listeners. The init result sets the connected flag and reports to the caller, received data goes
 * into responseQueue, and each write result reaches sendFrame through waitForAckLock. Callers run
 * setContext and initialize, then sendFrame and waitForResponse, and finally close.
 */
package ru.lorvibex.sber_acquiring.upos;

import android.content.Context;
import android.util.Log;

import java.io.IOException;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

/**
 * Канал связи с терминалом Sber
 */
public class TerminalChannel {
    private static final String TAG = "TerminalChannel";

    private MsbTerminalDevice terminalDevice;
    private Context context;
    /**
     * Set by the init listener and cleared by close. isConnected() also requires the device to
     * report itself inited.
     */
    private boolean isConnected = false;
    /**
     * Cleared by close to end the reader thread's loop, and nothing sets it back to true.
     */
    private volatile boolean running = true;
    private Thread readerThread;

    // Очередь для ответов
    private final BlockingQueue<byte[]> responseQueue = new LinkedBlockingQueue<>();

    // Синхронизация для ожидания ACK
    private final Object waitForAckLock = new Object();
    /**
     * receivedAck and ackReceived are written by the write-result listener and read by sendFrame,
     * both under waitForAckLock.
     */
    private byte receivedAck = 0;
    private boolean ackReceived = false;

    public void setContext(Context context) {
        this.context = context;
    }

    public boolean isConnected() {
        return isConnected && terminalDevice != null && terminalDevice.isInited();
    }

    /**
     * Инициализация канала
     */
    public void initialize(InitCallback callback) {
        Log.i(TAG, "Initializing terminal channel...");

        // Checked before any thread starts, so in this case the callback runs synchronously on the
        // caller's thread.
        if (context == null) {
            Log.e(TAG, "Context is null");
            callback.onResult(false, "Context is null");
            return;
        }

        new Thread(() -> {
            try {
                // The device is created on this worker thread. The callback comes later from the
                // init listener, or from the catch block if construction or init throws.
                terminalDevice = new MsbTerminalDevice(context);

                terminalDevice.setOnInitedListener(result -> {
                    Log.i(TAG, "Terminal init result: " + result);
                    isConnected = result;

                    if (isConnected) {
                        startReaderThread();
                        callback.onResult(true, null);
                    } else {
                        callback.onResult(false, "Failed to initialize terminal device");
                    }
                });

                terminalDevice.setOnDataReceivedListener(data -> {
                    Log.d(TAG, "Data received: " + UposUtils.printHexBinary(data));
                    // offer on an unbounded LinkedBlockingQueue always succeeds, so every received
                    // chunk is kept until it is polled or cleared.
                    responseQueue.offer(data);
                });

                terminalDevice.setOnWriteResultListener(result -> {
                    Log.d(TAG, "Write result: 0x" + Integer.toHexString(result & 0xFF));
                    // Сигнализируем, что получен ACK/NAK
                    synchronized (waitForAckLock) {
                        receivedAck = result;
                        ackReceived = true;
                        // notify wakes a sendFrame thread blocked in wait. If no thread is
                        // waiting, ackReceived still records the result.
                        waitForAckLock.notify();
                    }
                });

                // All listeners are set before init is called, so they are in place when init
                // reports its result.
                terminalDevice.init();

            } catch (Exception e) {
                Log.e(TAG, "Error initializing terminal", e);
                callback.onResult(false, e.getMessage());
            }
        }).start();
    }

    private void startReaderThread() {
        // The thread only sleeps in 10 ms steps until close clears running or interrupts it. It
        // reads no data, since data arrives through the data listener.
        readerThread = new Thread(() -> {
            Log.i(TAG, "Reader thread started");
            while (running) {
                try {
                    Thread.sleep(10);
                } catch (InterruptedException e) {
                    Thread.currentThread().interrupt();
                    break;
                }
            }
            Log.i(TAG, "Reader thread stopped");
        });
        readerThread.start();
    }

    /**
     * Отправка фрейма
     */
    public boolean sendFrame(byte[] frame) throws IOException {
        // Throws instead of returning false when not connected, so callers must tell an
        // IOException apart from a rejected frame.
        if (!isConnected() || terminalDevice == null) {
            throw new IOException("Device not connected");
        }

        Log.d(TAG, "Sending frame: " + UposUtils.printHexBinary(frame));
        // Cleared before the write, so a result that arrives at once is kept.
        synchronized (waitForAckLock) {
            ackReceived = false;
        }
        terminalDevice.write(frame);

        // Ждем ACK/NAK от терминала
        // Waits at most one second for the write-result listener's notify, unless the result is
        // already in. The wait can also end on timeout or spuriously, so ackReceived decides the
        // outcome.
        synchronized (waitForAckLock) {
            try {
                // Ждем до 1 секунды для получения ACK
                if (!ackReceived) {
                    waitForAckLock.wait(1000);
                }
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
                // Restores the interrupt flag and reports failure, just as when no ACK arrives.
                return false;
            }
        }

        if (!ackReceived) {
            Log.e(TAG, "No ACK received");
            return false;
        }

        // Only ACK, BEL and EOT count as success. Any other result byte gives false.
        Log.d(TAG, "ACK received: 0x" + Integer.toHexString(receivedAck & 0xFF));

        // Проверяем, что это ACK, BEL или EOT
        return receivedAck == AsciiCharacters.ack.getValue()
                || receivedAck == AsciiCharacters.bel.getValue()
                || receivedAck == AsciiCharacters.eot.getValue();
    }

    /**
     * Ожидание ответа
     */
    public byte[] waitForResponse(long timeoutMs) {
        try {
            // Returns the oldest queued chunk and removes it. It returns null if nothing arrives
            // within timeoutMs, or if the thread is interrupted.
            return responseQueue.poll(timeoutMs, TimeUnit.MILLISECONDS);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
            return null;
        }
    }

    /**
     * Очистка очереди ответов
     */
    public void clearResponseQueue() {
        // Drops any responses not yet polled, so the next waitForResponse sees only data received
        // after this call.
        responseQueue.clear();
    }

    /**
     * Закрытие соединения
     */
    public void close() {
        // Stops the reader loop, then closes and drops the device. After this, sendFrame throws
        // because isConnected() is false.
        running = false;
        if (readerThread != null) {
            readerThread.interrupt();
        }

        if (terminalDevice != null) {
            terminalDevice.close();
            terminalDevice = null;
        }

        isConnected = false;
    }
}
