/*
 * Drives a USB serial link to a payment terminal on Android. It finds a device by vendor ID or
 * manufacturer name, gets USB permission through a broadcast, opens the port at 115200 baud with 8
 * data bits, 1 stop bit and no parity, then routes incoming bytes. Control runs from init through
 * registerReceiver, findUsbDevice and requestPermission to initSerialDevice, which is reached
 * either directly or from usbReceiver, and ends in callInitCallback. usbDevice, usbConnection and
 * serialDevice are filled during init and cleared by close. isWritten is shared by write and the
 * read callback so a one-byte reply to a write can be told apart from ordinary data.
 */
package ru.lorvibex.sber_acquiring.upos;

import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbDeviceConnection;
import android.hardware.usb.UsbManager;
import android.util.Log;

import com.felhr.usbserial.UsbSerialDevice;
import com.felhr.usbserial.UsbSerialInterface;

import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.atomic.AtomicBoolean;

public class MsbTerminalDevice {
    private static final String TAG = "MsbTerminalDevice";
    /**
     * The permission PendingIntent carries this action and the receiver filter matches on it, so
     * both must use the same value.
     */
    private static final String ACTION_USB_PERMISSION = "ru.lorvibex.sber_acquiring.USB_PERMISSION";
    
    /**
     * isSupported accepts these vendor IDs before it falls back to checking the manufacturer name.
     */
    private static final int VID_PAX = 0x079B;
    private static final int VID_VERIFONE = 0x0B00;
    private static final int VID_KOZEN = 0x0E8D;
    
    private Context context;
    private UsbManager usbManager;
    
    private UsbDevice usbDevice;
    private UsbDeviceConnection usbConnection;
    private UsbSerialDevice serialDevice;
    /**
     * Trimmed name of the device to look for, or null to take the first supported device; close()
     * resets it to null.
     */
    private String targetDeviceName;
    
    private boolean isInited = false;
    /**
     * write sets this and the read callback clears it once a one-byte status reply arrives;
     * volatile makes the change visible across threads, since the serial library invokes the read
     * callback.
     */
    private volatile boolean isWritten = false;
    /**
     * Either the failure path or the success path can reach callInitCallback, and this guard lets
     * the init listener hear only one result per init attempt.
     */
    private final AtomicBoolean initCallbackCalled = new AtomicBoolean(false);
    /**
     * Only the first permission broadcast of each init attempt is acted on.
     */
    private final AtomicBoolean permissionCallbackCalled = new AtomicBoolean(false);
    
    private OnInitedListener onInitedListener;
    private OnDataReceivedListener onDataReceivedListener;
    private OnWriteResultListener onWriteResultListener;
    
    public interface OnInitedListener {
        void onInited(boolean success);
    }
    
    public interface OnDataReceivedListener {
        void onDataReceived(byte[] data);
    }
    
    public interface OnWriteResultListener {
        /**
         * result is the single status byte received after a write (see readCallback).
         */
        void onWriteResult(byte result);
    }
    
    public MsbTerminalDevice(Context context) {
        this.context = context;
        this.usbManager = (UsbManager) context.getSystemService(Context.USB_SERVICE);
    }

    public MsbTerminalDevice(Context context, String targetDeviceName) {
        this(context);
        // A blank or whitespace-only name becomes null, which means any supported device.
        this.targetDeviceName = normalizePortName(targetDeviceName);
    }
    
    public void setOnInitedListener(OnInitedListener listener) {
        this.onInitedListener = listener;
    }
    
    public void setOnDataReceivedListener(OnDataReceivedListener listener) {
        this.onDataReceivedListener = listener;
    }
    
    public void setOnWriteResultListener(OnWriteResultListener listener) {
        this.onWriteResultListener = listener;
    }
    
    public void init() {
        // The field is read here as an argument before init(String) calls close(), which nulls it,
        // so the stored name is still retried.
        init(targetDeviceName);
    }

    /**
     * Resets both once-only guards, so each init() call reports to the init listener at most once.
     * A port left open by an earlier init() is closed first.
     */
    public void init(String targetDeviceName) {
        // close() runs before the new name is stored because close() also clears targetDeviceName.
        close();
        this.targetDeviceName = normalizePortName(targetDeviceName);
        this.usbDevice = null;
        initCallbackCalled.set(false);
        permissionCallbackCalled.set(false);
        // The receiver must be registered before findUsbDevice, because that call may trigger the
        // permission broadcast.
        registerReceiver();
        findUsbDevice(this.targetDeviceName);
    }
    
    private void registerReceiver() {
        try {
            // Unregistering first avoids a double registration when init runs again.
            // unregisterReceiver throws if the receiver was not registered, and that exception is
            // ignored.
            context.unregisterReceiver(usbReceiver);
        } catch (Exception ignored) {}
        
        IntentFilter filter = new IntentFilter(ACTION_USB_PERMISSION);
        context.registerReceiver(usbReceiver, filter);
    }
    
    private void findUsbDevice(String targetDeviceName) {
        HashMap<String, UsbDevice> deviceList = usbManager.getDeviceList();
        Log.d(TAG, "Found " + deviceList.size() + " USB devices");
        
        // Log all devices for debugging
        for (Map.Entry<String, UsbDevice> entry : deviceList.entrySet()) {
            UsbDevice device = entry.getValue();
            int vid = device.getVendorId();
            String manufacturer = device.getManufacturerName();
            Log.d(TAG, "Device: " + device.getDeviceName() + 
                  ", VID: " + vid + " (0x" + Integer.toHexString(vid) + ")" +
                  ", manufacturer: " + manufacturer);
        }

        // When nothing matches, the init listener gets false straight away; otherwise the code
        // moves on to the permission step.
        usbDevice = findSupportedDevice(usbManager, targetDeviceName);
        if (usbDevice == null) {
            String message = targetDeviceName == null
                    ? "No supported terminal device found"
                    : "Selected USB device is not a supported terminal: " + targetDeviceName;
            Log.e(TAG, message);
            callInitCallback(false);
            return;
        }
        Log.i(TAG, "Found terminal device: " + usbDevice.getDeviceName());
        requestPermission();
    }
    
    private void requestPermission() {
        // If permission is already held, the port is opened on the calling thread and the init
        // listener fires before init returns.
        if (usbManager.hasPermission(usbDevice)) {
            initSerialDevice();
        } else {
            // FLAG_MUTABLE lets the system add EXTRA_DEVICE and EXTRA_PERMISSION_GRANTED to the
            // broadcast; setPackage limits delivery to this app.
            PendingIntent permissionIntent = PendingIntent.getBroadcast(
                context, 0,
                new Intent(ACTION_USB_PERMISSION).setPackage(context.getPackageName()),
                PendingIntent.FLAG_MUTABLE
            );
            usbManager.requestPermission(usbDevice, permissionIntent);
        }
    }
    
    private final BroadcastReceiver usbReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (ACTION_USB_PERMISSION.equals(intent.getAction())) {
                UsbDevice device = intent.getParcelableExtra(UsbManager.EXTRA_DEVICE);
                boolean granted = intent.getBooleanExtra(UsbManager.EXTRA_PERMISSION_GRANTED, false);
                Log.d(TAG, "USB permission result - granted: " + granted);

                // Devices are matched by name. A broadcast with no device extra passes this check
                // and is then handled as a denial.
                if (usbDevice != null && device != null && !isSameDevice(usbDevice, device)) {
                    Log.d(TAG, "Ignoring permission result for another USB device: " + device.getDeviceName());
                    return;
                }
                
                // Prevent double callback
                if (permissionCallbackCalled.getAndSet(true)) {
                    Log.d(TAG, "Permission callback already called, ignoring");
                    return;
                }
                
                if (granted && device != null) {
                    // Takes the device object from the intent, which names the same device that
                    // was requested.
                    usbDevice = device;
                    initSerialDevice();
                } else {
                    isInited = false;
                    callInitCallback(false);
                }
            }
        }
    };
    
    /**
     * Opens the port with up to three attempts 200 ms apart, so at most 400 ms of sleeping, then
     * configures the line and starts asynchronous reads. Any failure closes everything and reports
     * false.
     */
    private void initSerialDevice() {
        try {
            if (!UsbSerialDevice.isSupported(usbDevice)) {
                Log.e(TAG, "Device not supported");
                callInitCallback(false);
                return;
            }
            
            usbConnection = usbManager.openDevice(usbDevice);
            serialDevice = UsbSerialDevice.createUsbSerialDevice(usbDevice, usbConnection);
            
            boolean opened = false;
            int attempts = 0;
            while (attempts < 3) {
                attempts++;
                Log.i(TAG, "Opening serial device, attempt " + attempts);
                
                // A null serialDevice makes all three attempts fail without throwing.
                if (serialDevice != null && serialDevice.open()) {
                    opened = true;
                    break;
                }
                
                if (attempts < 3) {
                    Thread.sleep(200);
                }
            }
            
            if (opened) {
                serialDevice.setBaudRate(115200);
                serialDevice.setDataBits(UsbSerialInterface.DATA_BITS_8);
                serialDevice.setStopBits(1);
                serialDevice.setParity(UsbSerialInterface.PARITY_NONE);
                // From here on, every received chunk goes through readCallback.
                serialDevice.read(readCallback);
                
                isInited = true;
                Log.i(TAG, "Serial device initialized successfully");
                callInitCallback(true);
            } else {
                Log.e(TAG, "Failed to open serial device after " + attempts + " attempts");
                // close() also unregisters the receiver and clears the device, so a later init
                // starts fresh.
                close();
                callInitCallback(false);
            }
            
        } catch (Exception e) {
            Log.e(TAG, "Error initializing serial device", e);
            close();
            callInitCallback(false);
        }
    }
    
    private void callInitCallback(boolean success) {
        // Prevent double callback
        if (initCallbackCalled.getAndSet(true)) {
            Log.d(TAG, "Init callback already called, ignoring");
            return;
        }
        if (onInitedListener != null) {
            onInitedListener.onInited(success);
        }
    }
    
    private final UsbSerialInterface.UsbReadCallback readCallback = new UsbSerialInterface.UsbReadCallback() {
        @Override
        public void onReceivedData(byte[] data) {
            // Empty chunks are dropped and leave isWritten unchanged.
            if (data == null || data.length == 0) {
                return;
            }
            
            Log.d(TAG, "Received data length: " + data.length);
            
            // Handle write result codes
            if (isWritten && data.length == 1) {
                byte code = data[0];
                if (code == AsciiCharacters.ack.getValue() || code == AsciiCharacters.bel.getValue()
                        || code == AsciiCharacters.eot.getValue() || code == AsciiCharacters.nak.getValue()) {
                    isWritten = false;
                    if (onWriteResultListener != null) {
                        onWriteResultListener.onWriteResult(code);
                    }
                    return;
                }
            }
            
            if (onDataReceivedListener != null) {
                onDataReceivedListener.onDataReceived(data);
            }
        }
    };
    
    public void write(byte[] data) {
        // A write before a successful init, or after close, is dropped with only a log entry; no
        // listener is told.
        if (!isInited || serialDevice == null) {
            Log.e(TAG, "Device not initialized");
            return;
        }
        // The flag is set before sending so that a fast reply is already recognised as a write
        // result.
        isWritten = true;
        serialDevice.write(data);
        Log.d(TAG, "Written " + data.length + " bytes");
    }
    
    public void write(byte data) {
        write(new byte[] { data });
    }
    
    /**
     * Can be called more than once: null fields are skipped and a receiver that is not registered
     * is ignored.
     */
    public void close() {
        isInited = false;
        
        if (serialDevice != null) {
            try {
                serialDevice.close();
            } catch (Exception e) {
                Log.e(TAG, "Error closing serial device", e);
            }
            serialDevice = null;
        }
        
        if (usbConnection != null) {
            usbConnection.close();
            usbConnection = null;
        }
        
        usbDevice = null;
        // Because the name is cleared, getDeviceName returns null after close.
        targetDeviceName = null;
        
        try {
            context.unregisterReceiver(usbReceiver);
        } catch (Exception ignored) {}
    }
    
    public boolean isInited() {
        // Unlike the bare field, this also requires the port to still be open.
        return isInited && serialDevice != null && serialDevice.isOpen();
    }

    public String getDeviceName() {
        // Falls back to the requested name while no device has been found.
        return usbDevice != null ? usbDevice.getDeviceName() : targetDeviceName;
    }

    public boolean isCurrentDevice(UsbDevice usbDevice) {
        return usbDevice != null && this.usbDevice != null && isSameDevice(this.usbDevice, usbDevice);
    }

    public boolean isCurrentDeviceName(String deviceName) {
        String normalized = normalizePortName(deviceName);
        String currentDeviceName = getDeviceName();
        return normalized != null && currentDeviceName != null && normalized.equals(currentDeviceName);
    }

    /**
     * With a name, only the exact device-name match counts, so an unsupported match gives null
     * even when another supported device exists. Without a name, the first supported device in
     * HashMap iteration order is returned, and that order is unspecified.
     */
    public static UsbDevice findSupportedDevice(UsbManager usbManager, String targetDeviceName) {
        if (usbManager == null) {
            return null;
        }

        String normalized = normalizePortName(targetDeviceName);
        HashMap<String, UsbDevice> deviceList = usbManager.getDeviceList();

        if (normalized != null) {
            for (UsbDevice device : deviceList.values()) {
                if (normalized.equals(device.getDeviceName())) {
                    return isSupported(device) ? device : null;
                }
            }
            return null;
        }

        for (UsbDevice device : deviceList.values()) {
            if (isSupported(device)) {
                return device;
            }
        }
        return null;
    }

    /**
     * A vendor-ID match still needs serial-library support. Otherwise the manufacturer name,
     * upper-cased with Locale.US so case folding does not depend on the device locale, must
     * contain one of the three names; a lower-case name therefore still matches.
     */
    public static boolean isSupported(UsbDevice device) {
        if (device == null) {
            return false;
        }

        int vid = device.getVendorId();
        if (vid == VID_PAX || vid == VID_VERIFONE || vid == VID_KOZEN) {
            return UsbSerialDevice.isSupported(device);
        }

        String manufacturer = device.getManufacturerName();
        if (manufacturer != null) {
            String normalized = manufacturer.toUpperCase(Locale.US);
            if ((normalized.contains("PAX")
                    || normalized.contains("VERIFONE")
                    || normalized.contains("KOZEN")) && UsbSerialDevice.isSupported(device)) {
                return true;
            }
        }

        return false;
    }

    private static boolean isSameDevice(UsbDevice first, UsbDevice second) {
        // Devices with no name never match, not even each other.
        return first != null && second != null
                && first.getDeviceName() != null
                && first.getDeviceName().equals(second.getDeviceName());
    }

    /**
     * For example, "  x  " gives "x", while "" or "   " gives null.
     */
    private static String normalizePortName(String deviceName) {
        if (deviceName == null) {
            return null;
        }
        String trimmed = deviceName.trim();
        return trimmed.isEmpty() ? null : trimmed;
    }
}
