/*
 * Connects a Flutter method channel to a USB payment terminal. Dart calls arrive in onMethodCall
 * and are checked there. Each accepted call becomes a Parameters object wrapped in a Command or
 * CompositeCommand, and is queued on the CommandQueue, which drives a single TerminalConnection.
 * Command futures complete off the main thread; their bytes are decoded by buildTransactionResult
 * or parseResponse into maps that finalizeSuccess marks approved, declined or unknown, and the map
 * is posted to Dart on the main looper. A broadcast receiver tracks USB attach, detach and
 * permission events, pushes port lists to Dart and drops the session when the connected terminal
 * is unplugged, so init must succeed again before payment calls are accepted.
 */
package ru.lorvibex.sber_acquiring;

import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbManager;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import androidx.annotation.NonNull;

import io.flutter.embedding.engine.plugins.FlutterPlugin;
import io.flutter.plugin.common.MethodCall;
import io.flutter.plugin.common.MethodChannel;
import io.flutter.plugin.common.MethodChannel.MethodCallHandler;
import io.flutter.plugin.common.MethodChannel.Result;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;

import ru.lorvibex.sber_acquiring.upos.Command;
import ru.lorvibex.sber_acquiring.upos.CommandQueue;
import ru.lorvibex.sber_acquiring.upos.CompositeCommand;
import ru.lorvibex.sber_acquiring.upos.InitCallback;
import ru.lorvibex.sber_acquiring.upos.MessageId;
import ru.lorvibex.sber_acquiring.upos.MsbTerminalDevice;
import ru.lorvibex.sber_acquiring.upos.Parameters;
import ru.lorvibex.sber_acquiring.upos.PrinterEmulation;
import ru.lorvibex.sber_acquiring.upos.TLV;
import ru.lorvibex.sber_acquiring.upos.TerminalCancelDetector;
import ru.lorvibex.sber_acquiring.upos.TerminalConnection;
import ru.lorvibex.sber_acquiring.upos.TransactionSessionResult;
import ru.lorvibex.sber_acquiring.upos.UposCommandFlags;
import ru.lorvibex.sber_acquiring.upos.UposCommandProcess;
import ru.lorvibex.sber_acquiring.upos.UposOperation;
import ru.lorvibex.sber_acquiring.upos.UposUtils;

/**
 * Registered as the Flutter plugin and as the handler of its own channel, so one instance holds
 * all session state between calls. Handlers run on the main thread. Command completion callbacks
 * may run on other threads, and they hop back to the main looper before touching the channel or a
 * pending Result.
 */
public class SberAcquiringPlugin implements FlutterPlugin, MethodCallHandler {

  private static final String TAG = "SberAcquiring";

  /**
   * The Dart side must open a MethodChannel with exactly this name, or no calls reach onMethodCall
   * and no events reach Dart.
   */
  private static final String CHANNEL_NAME = "ru.lorvibex/sber_acquiring";
  /**
   * Action of the PendingIntent passed to UsbManager.requestPermission; the receiver registered in
   * registerUsbReceiver filters on it to learn the user's answer.
   */
  private static final String ACTION_USB_PERMISSION = "ru.lorvibex.sber_acquiring.USB_PERMISSION";

  /**
   * Created in onAttachedToEngine and set to null in onDetachedFromEngine; scanAndSendPorts and
   * sendUsbDeviceEvent check for null before sending.
   */
  private MethodChannel channel;
  private final ExecutorService executor = Executors.newSingleThreadExecutor();
  private final ExecutorService urgentExecutor = Executors.newSingleThreadExecutor();
  private Context context;
  /**
   * Holds the same application context as context, but is not cleared on engine detach; it is
   * handed to AcquiringTrace and to every new TerminalConnection.
   */
  private android.content.Context applicationContext;
  /**
   * Future of the last queued transaction, settlement or reversal; getStatus reports it as isBusy
   * while not done, and USB detach or dispose cancel it. Payment status and cancel requests do not
   * set it.
   */
  private Future<?> currentOperation;

  // Device terminalConnection and commands
  private MessageId messageId;
  /**
   * Only read by handleGetStatus to report an operation name; each handler builds its own
   * Parameters for the command it queues.
   */
  private Parameters parameters;
  private UposCommandProcess commandProcess;
  private UsbManager usbManager;
  private BroadcastReceiver usbReceiver;
  private TerminalConnection terminalConnection;
  /**
   * Singleton queue started on attach; every terminal exchange goes through it, and handleInit
   * points it at the new TerminalConnection before the port is opened.
   */
  private CommandQueue commandQueue;
  /**
   * Set true only when the init callback reports success; cleared on init failure, on detach of
   * the connected terminal, on dispose and on engine detach. It gates transaction, paymentStatus,
   * settlement and reversal, but not cancel.
   */
  private boolean isInitialized = false;
  /**
   * Snapshot of the previous scan, compared against the current one to fill the changed flag sent
   * to Dart.
   */
  private List<String> lastKnownPorts = new ArrayList<>();

  /**
   * Cancellation markers compared with exception messages along the whole cause chain by
   * isCanceledError and buildCanceledMap, so wrapped exceptions are still recognised.
   */
  private static final String CANCEL_BY_APP = "CANCELED_BY_USER";
  private static final String CANCEL_ON_TERMINAL = "CANCELED_ON_TERMINAL";
  /**
   * Seed for the client ERN counter: wall-clock millis modulo 10^10, so it always lies below
   * 10,000,000,000; for example 12,345,678,901,234 gives 5,678,901,234. nextClientErn increments
   * it and wraps at the same bound.
   */
  private long nextClientErnValue = Math.abs(System.currentTimeMillis() % 10000000000L);
  /**
   * Filled once on the first payment status request and reused for every later one, so successive
   * status queries carry the same client ECR.
   */
  private String configuredClientEcr;

  @Override
  public void onAttachedToEngine(@NonNull FlutterPluginBinding flutterPluginBinding) {
    // The channel and its handler are set before anything else, because scanAndSendPorts at the
    // end of this method already sends an event over the channel.
    channel = new MethodChannel(flutterPluginBinding.getBinaryMessenger(), CHANNEL_NAME);
    channel.setMethodCallHandler(this);
    context = flutterPluginBinding.getApplicationContext();
    this.applicationContext = flutterPluginBinding.getApplicationContext();
    // The trace store is initialised before any command exists, so startSession and finish calls
    // in later handlers have somewhere to write.
    AcquiringTrace.getInstance().initialize(applicationContext);

    parameters = new Parameters();
    messageId = new MessageId(System.currentTimeMillis());
    // The receiver, port scans and permission checks all use usbManager, so it is obtained before
    // registerUsbReceiver runs.
    usbManager = (UsbManager) context.getSystemService(Context.USB_SERVICE);
    registerUsbReceiver();
    commandQueue = CommandQueue.getInstance();
    // The queue is started here, once per attach; handleDispose and onDetachedFromEngine stop it.
    commandQueue.start();

    // Scan and send initial port list
    scanAndSendPorts();
  }

  /**
   * Sends Dart the current list of supported terminal ports and whether it differs from the last
   * scan. List equality depends on order, so the same devices returned in a different order count
   * as a change.
   */
  private void scanAndSendPorts() {
    List<String> currentPorts = getAvailablePorts();
    boolean changed = !currentPorts.equals(lastKnownPorts);
    // The snapshot is copied, so the next comparison is made against this scan's list.
    lastKnownPorts = new ArrayList<>(currentPorts);

    Log.d(TAG, "Ports changed: " + changed + ", ports: " + currentPorts);

    // After engine detach the channel is null, and the scan then only updates the snapshot and
    // logs.
    if (channel != null) {
      Map<String, Object> event = new HashMap<>();
      event.put("ports", currentPorts);
      event.put("changed", changed);
      channel.invokeMethod("onUsbDevicesChanged", event);
    }
  }

  /**
   * Collects the names of attached devices that MsbTerminalDevice accepts; duplicate names are
   * skipped, and without a UsbManager the list is empty.
   */
  private List<String> getAvailablePorts() {
    List<String> ports = new ArrayList<>();
    if (usbManager != null) {
      HashMap<String, UsbDevice> deviceList = usbManager.getDeviceList();
      for (UsbDevice device : deviceList.values()) {
        String deviceId = device.getDeviceName();
        if (MsbTerminalDevice.isSupported(device) && !ports.contains(deviceId)) {
          ports.add(deviceId);
        }
      }
    }
    return ports;
  }

  private boolean isSupportedTerminalDevice(UsbDevice device) {
    return MsbTerminalDevice.isSupported(device);
  }

  /**
   * Forwards an attach or detach event with the device's vendor and product ids. The supported
   * flag is forced true when the connected terminal was just closed, so Dart learns of the
   * disconnect even if isSupported rejects the device.
   */
  private void sendUsbDeviceEvent(String event, UsbDevice device, boolean terminalDisconnected) {
    if (channel == null || device == null) {
      return;
    }

    Map<String, Object> eventData = new HashMap<>();
    eventData.put("event", event);
    eventData.put("device", device.getDeviceName());
    eventData.put("vid", device.getVendorId());
    eventData.put("pid", device.getProductId());
    eventData.put("supported", isSupportedTerminalDevice(device) || terminalDisconnected);
    eventData.put("terminalDisconnected", terminalDisconnected);

    channel.invokeMethod("onUsbDeviceEvent", eventData);
  }

  /**
   * Returns true only when the detached device is the one the open connection is using. The queue
   * is interrupted and the running future cancelled before the port is closed, so no command keeps
   * writing to a closed connection. Clearing isInitialized makes payment calls fail with
   * NOT_INITIALIZED until init runs again.
   */
  private boolean closeTerminalIfDetached(UsbDevice detachedDevice) {
    if (detachedDevice == null || terminalConnection == null) {
      return false;
    }

    if (!terminalConnection.isConnectedToDevice(detachedDevice)) {
      return false;
    }

    Log.i(TAG, "Connected terminal detached, closing session: " + detachedDevice.getDeviceName());
    if (commandQueue != null) {
      commandQueue.interruptCurrent();
    }

    if (currentOperation != null && !currentOperation.isDone()) {
      currentOperation.cancel(true);
    }

    terminalConnection.closeTerminal();
    terminalConnection = null;
    isInitialized = false;
    return true;
  }
  /**
   * Builds and registers one receiver for the permission action and for USB attach and detach.
   * Each branch that matters to Dart sends an event and then rescans ports, so Dart always gets a
   * fresh port list after a change.
   */
  private void registerUsbReceiver() {
    usbReceiver =
    new BroadcastReceiver() {
      @Override
      public void onReceive(Context context, Intent intent) {
        String action = intent.getAction();
        Log.d(TAG, "USB Broadcast received: " + action);

        // Reply to requestUsbPermission: the status is reported as granted or denied, and the port
        // list is sent again.
        if (ACTION_USB_PERMISSION.equals(action)) {
          synchronized (this) {
            UsbDevice device = intent.getParcelableExtra(UsbManager.EXTRA_DEVICE);
            boolean granted = intent.getBooleanExtra(UsbManager.EXTRA_PERMISSION_GRANTED, false);

            Log.d(
            TAG,
            "USB permission result - granted: "
            + granted
            + ", device: "
            + (device != null ? device.getDeviceName() : "null"));

            Map<String, Object> result = new HashMap<>();
            // A missing device extra is reported as denied even when the granted flag is true,
            // since there is no device name to give.
            if (granted && device != null) {
              Log.i(TAG, "USB permission granted for device: " + device.getDeviceName());
              result.put("status", "granted");
              result.put("device", device.getDeviceName());
            } else {
              Log.e(TAG, "USB permission denied");
              result.put("status", "denied");
              result.put("device", device != null ? device.getDeviceName() : null);
            }

            channel.invokeMethod("onUsbPermissionResult", result);

            // Scan and send updated port list after permission change
            scanAndSendPorts();
          }
        } else if (UsbManager.ACTION_USB_DEVICE_ATTACHED.equals(action)) {
          UsbDevice device = intent.getParcelableExtra(UsbManager.EXTRA_DEVICE);
          Log.d(
          TAG, "USB device attached: " + (device != null ? device.getDeviceName() : "null"));
          // Attach events for devices MsbTerminalDevice rejects are only logged, so Dart hears
          // only about candidate terminals.
          if (isSupportedTerminalDevice(device)) {
            sendUsbDeviceEvent("attached", device, false);
            scanAndSendPorts();
          } else {
            Log.d(TAG, "Ignoring non-terminal USB attach event");
          }
        } else if (UsbManager.ACTION_USB_DEVICE_DETACHED.equals(action)) {
          UsbDevice device = intent.getParcelableExtra(UsbManager.EXTRA_DEVICE);
          Log.d(
          TAG, "USB device detached: " + (device != null ? device.getDeviceName() : "null"));
          // Support is checked before closeTerminalIfDetached runs, and the event is sent if
          // either the device is supported or it was the connected terminal.
          boolean supported = isSupportedTerminalDevice(device);
          boolean terminalWasConnected = closeTerminalIfDetached(device);
          if (supported || terminalWasConnected) {
            sendUsbDeviceEvent("detached", device, terminalWasConnected);
            scanAndSendPorts();
          } else {
            Log.d(TAG, "Ignoring non-terminal USB detach event");
          }
        }
      }
    };
    
    IntentFilter filter = new IntentFilter();
    filter.addAction(ACTION_USB_PERMISSION);
    filter.addAction(UsbManager.ACTION_USB_DEVICE_ATTACHED);
    filter.addAction(UsbManager.ACTION_USB_DEVICE_DETACHED);
    // From API 33 the flag overload is used to state the receiver's export mode explicitly;
    // earlier versions use the two-argument form.
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
      context.registerReceiver(usbReceiver, filter, Context.RECEIVER_EXPORTED);
    } else {
      context.registerReceiver(usbReceiver, filter);
    }
    Log.d(TAG, "USB receiver registered");
  }
  /**
   * Returns false only when no supported device matches the port, after sending
   * onUsbPermissionDenied. True means either that permission already exists or that a system
   * prompt was started; in the second case the final answer arrives later through the receiver as
   * onUsbPermissionResult.
   */
  private boolean requestUsbPermission(String deviceId) {
    Log.d(TAG, "Checking USB permission for port: " + deviceId);
    UsbDevice device = MsbTerminalDevice.findSupportedDevice(usbManager, deviceId);
    if (device == null) {
      Log.e(TAG, "No supported terminal device found for port: " + deviceId);
      channel.invokeMethod("onUsbPermissionDenied", "No supported terminal device connected");
      return false;
    }

    boolean hasPermission = usbManager.hasPermission(device);
    Log.d(
    TAG, "Device: " + device.getDeviceName() + ", hasPermission: " + hasPermission);

    if (hasPermission) {
      Log.i(TAG, "Permission already granted, proceeding...");
      Map<String, Object> result = new HashMap<>();
      result.put("status", "already_granted");
      result.put("device", device.getDeviceName());
      channel.invokeMethod("onUsbPermissionResult", result);
      return true;
    } else {
      Log.i(TAG, "No permission, requesting...");
      Intent intent = new Intent(ACTION_USB_PERMISSION);
      // Setting the package makes the permission broadcast explicit, so it is delivered only
      // inside this app.
      intent.setPackage(context.getPackageName());
      PendingIntent permissionIntent;
      // From Android 12 a PendingIntent must declare mutability; it is mutable here because
      // UsbManager adds the device and granted extras to it when it fires.
      if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
        permissionIntent =
        PendingIntent.getBroadcast(
        context, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_MUTABLE);
      } else {
        permissionIntent =
        PendingIntent.getBroadcast(context, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT);
      }
      usbManager.requestPermission(device, permissionIntent);

      Map<String, Object> result = new HashMap<>();
      result.put("status", "requested");
      result.put("device", device.getDeviceName());
      channel.invokeMethod("onUsbPermissionResult", result);
      return true;
    }
  }
  /**
   * Round-trip check for the channel: it pushes an onTest event to Dart and answers the call with
   * true.
   */
  private void testInvoke(MethodCall call, Result result) {
    Log.i(TAG, "testInvoke called from Dart");
    Map<String, Object> map = new HashMap<>();
    map.put("test", "Hello from Java");
    channel.invokeMethod("onTest", map);
    result.success(true);
  }
  /**
   * Dispatches each Dart call by method name. Transaction, settlement, reversal and cancel answer
   * true as soon as the command is queued and report the outcome later through channel events;
   * paymentStatus answers with the final result map. Unknown names get notImplemented.
   */
  @Override
  public void onMethodCall(@NonNull MethodCall call, @NonNull Result result) {
    switch (call.method) {
      case "writeLastTraceToCache":
        handleWriteLastTraceToCache(result);
        break;

      case "writeRecentTracesToCache":
        handleWriteRecentTracesToCache(call, result);
        break;

      case "init":
        handleInit(call, result);
        break;

      case "transaction":
        handleTransaction(call, result);
        break;

      case "paymentStatus":
        handlePaymentStatus(call, result);
        break;

      case "cancel":
        handleCancel(call, result);
        break;

      case "settlement":
        handleSettlement(call, result);
        break;

      case "reversal":
        handleReversal(call, result);
        break;

      case "getStatus":
        handleGetStatus(call, result);
        break;

      // ПРОВЕРКА РАЙНТАЙМ РАЗРЕШЕНИЯ
      case "requestPermission":
        // The port argument goes through unchanged, without the trimming that handleInit applies.
        boolean requested = requestUsbPermission((String) call.argument("port"));
        result.success(requested);
        break;

      case "dispose":
        handleDispose(call, result);
        break;

      case "getAvailablePorts":
        List<String> ports = getAvailablePorts();
        result.success(ports);
        break;

      case "testInvoke":
        testInvoke(call, result);
        break;

      default:
        result.notImplemented();
    }
  }

  /**
   * Answers with the file path returned by the trace export, or with TRACE_EXPORT_ERROR and the
   * exception message.
   */
  private void handleWriteLastTraceToCache(@NonNull Result result) {
    try {
      String tracePath = AcquiringTrace.getInstance().exportLastTraceToCache();
      result.success(tracePath);
    } catch (Exception e) {
      Log.e(TAG, "Failed to export acquiring trace", e);
      result.error("TRACE_EXPORT_ERROR", e.getMessage(), null);
    }
  }

  private void handleWriteRecentTracesToCache(@NonNull MethodCall call, @NonNull Result result) {
    try {
      Integer maxCountArg = call.argument("maxCount");
      // When Dart omits maxCount, the ten most recent traces are exported.
      int maxCount = maxCountArg != null ? maxCountArg : 10;
      String exportDirPath =
          AcquiringTrace.getInstance().exportRecentTracesToCache(maxCount);
      result.success(exportDirPath);
    } catch (Exception e) {
      Log.e(TAG, "Failed to export recent acquiring traces", e);
      result.error("TRACE_EXPORT_ERROR", e.getMessage(), null);
    }
  }

  /**
   * Opens the terminal on the given port, or confirms an existing connection. The Result is
   * answered either right away or from the InitCallback on the main looper.
   */
  private void handleInit(MethodCall call, Result result) {
    try {
      String port = normalizePortName((String) call.argument("port"));
      // One-element array so the callback lambda can record that the Result was used; a
      // MethodChannel result may be answered only once, so a repeated callback is dropped.
      boolean[] resultUsed = {false};

      Log.i(TAG, "Initializing terminal on port: " + port);

      // With a live connection, a null port or the same port returns success without reopening. A
      // different port is refused with ALREADY_CONNECTED until dispose closes the current one.
      if (terminalConnection != null && terminalConnection.isConnected()) {
        if (port != null && !terminalConnection.isConnectedToPort(port)) {
          String connectedDeviceName = terminalConnection.getConnectedDeviceName();
          Log.w(
              TAG,
              "Terminal already connected to "
                  + connectedDeviceName
                  + ", refusing reconnect to "
                  + port);
          result.error(
              "ALREADY_CONNECTED",
              "Terminal already connected to " + connectedDeviceName + ". Dispose before switching ports.",
              null);
          return;
        }
        Log.i(TAG, "Terminal is already connected, skipping reinitialization");
        result.success(true);
        return;
      }

      // Fails with PORT_ERROR before any connection object is created when no supported terminal
      // matches the port.
      UsbDevice supportedPort = MsbTerminalDevice.findSupportedDevice(usbManager, port);
      if (supportedPort == null) {
        Log.e(TAG, "No supported terminal for port: " + port);
        result.error("PORT_ERROR", "No supported terminal for port " + port, null);
        return;
      }

      // The new connection is given to the queue before it is opened, so commands queued after a
      // successful init use it.
      terminalConnection = new TerminalConnection();
      terminalConnection.setContext(applicationContext);
      commandQueue.setTerminalConnection(terminalConnection);

      terminalConnection.initializeTerminal(
          port,
          new InitCallback() {
            @Override
            public void onResult(boolean success, String error) {
              // The outcome is moved to the main looper because it answers the Flutter Result and
              // changes fields that the handlers read on that thread.
              new Handler(Looper.getMainLooper())
                  .post(
                      () -> {
                        if (resultUsed[0]) {
                          Log.w(TAG, "Result already used, ignoring duplicate callback");
                          return;
                        }
                        resultUsed[0] = true;

                        if (success) {
                          Log.i(TAG, "Port opened successfully");
                          isInitialized = true;
                          // Bytes left in the input buffer are discarded before the first command,
                          // so they are not read as that command's response.
                          terminalConnection.clearBufferedInput();

                          result.success(true);
                        } else {
                          Log.e(
                              TAG, "Cannot open port: " + port + ", error: " + error);
                          // On failure the half-open connection is closed and dropped, so the next
                          // init starts from scratch rather than reaching the already-connected
                          // path.
                          if (terminalConnection != null) {
                            terminalConnection.closeTerminal();
                            terminalConnection = null;
                          }
                          isInitialized = false;
                          result.error(
                              "PORT_ERROR",
                              "Cannot open port " + port + ": " + error,
                              null);
                        }
                      });
            }
          });

    } catch (Exception e) {
      Log.e(TAG, "Init error", e);
      result.error("INIT_ERROR", e.getMessage(), null);
    }
  }

  /**
   * Trims the port name and turns an empty or whitespace-only value into null; "
   * /dev/bus/usb/001/002 " becomes "/dev/bus/usb/001/002".
   */
  private String normalizePortName(String port) {
    if (port == null) {
      return null;
    }
    String trimmed = port.trim();
    return trimmed.isEmpty() ? null : trimmed;
  }
  private void sendGetReady() {
    try {
      Log.i(TAG, "Sending GetReady after initialization");

      Parameters params = new Parameters();
      params.setOperation(UposOperation.GetReady);

      Command getReadyCommand = new Command(UposOperation.GetReady, params, false);

      getReadyCommand
      .getFuture()
      .whenComplete(
      (response, error) -> {
        if (error != null) {
          Log.e(TAG, "GetReady failed", error);
        } else {
          Log.i(TAG, "GetReady completed successfully");
        }
      });

      commandQueue.addCommand(getReadyCommand);
    } catch (Exception e) {
      Log.e(TAG, "Error sending GetReady", e);
    }
  }
  /**
   * Queues a payment-type operation and answers true at once. The outcome reaches Dart later as
   * onTransactionComplete, onTransactionCanceled or onTransactionError.
   */
  private void handleTransaction(MethodCall call, Result result) {
    try {
      if (!isInitialized) {
        Log.e(TAG, "Not initialized");
        result.error("NOT_INITIALIZED", "Call init first", null);
        return;
      }

      String operation = call.argument("operation");
      // A missing amount unboxes null and throws, which the catch turns into TRANSACTION_ERROR
      // before anything is queued.
      int amount = call.argument("amount");
      Integer cashback = call.argument("cashback");
      String linkNumberOperation = call.argument("linkNumberOperation");

      Log.i(
          TAG, String.format("Creating transaction command: operation=%s amount=%d", operation, amount));

      UposOperation uposOperation = UposOperation.getUposOperation(operation);

      // Cancelling a purchase needs the link number of the original operation; without it the call
      // fails before a trace session is started.
      if (uposOperation == UposOperation.CancelPurchase &&
          (linkNumberOperation == null || linkNumberOperation.trim().isEmpty())) {
        result.error(
            "TRANSACTION_ERROR",
            "linkNumberOperation is required for cancel purchase",
            null);
        return;
      }

      Parameters params = new Parameters();
      params.setOperation(uposOperation);
      params.setAmount(amount);

      if (cashback != null) {
        params.setAmountAdditional(cashback);
      }
      // Only purchases get a locally generated request id. It is returned to Dart in hex, and Dart
      // can pass it to paymentStatus to learn the outcome if the result is lost.
      if (uposOperation == UposOperation.Purchase ||
          uposOperation == UposOperation.PurchaseWithCashback) {
        params.setRequestId(Parameters.generateRequestId());
        logPaymentStage("purchase_started", params, "amount=" + amount + ", operation=" + uposOperation);
      }
      // The trimmed link number is stored twice: as text and as ASCII bytes in the RRN field.
      if (linkNumberOperation != null) {
        params.setLinkNumberOperation(linkNumberOperation.trim());
        params.setRrn(linkNumberOperation.trim().getBytes(StandardCharsets.US_ASCII));
      }
      params.setFlags(UposCommandFlags.TlvResponse.getFlagValue());
      // The trace session is opened before queueing, so the finish calls in the completion
      // callback always have a session to close.
      startTraceSession(uposOperation, params, null);

      CompositeCommand transactionCommand = new CompositeCommand(uposOperation, params);
      transactionCommand
      .getCompositeFuture()
      .whenComplete(
            (response, error) -> {
              // Errors are sorted in order: cancellations first, then purchase failures, which are
              // reported as completions with unknown status, then all other failures as
              // onTransactionError.
              if (error != null) {
                if (isCanceledError(error)) {
                  Map<String, Object> canceledMap = buildCanceledMap(error);
                  Log.i(TAG, "Transaction canceled: " + canceledMap);
                  new Handler(Looper.getMainLooper())
                      .post(
                          () -> {
                            try {
                              channel.invokeMethod("onTransactionCanceled", canceledMap);
                              Log.i(TAG, "onTransactionCanceled invoked");
                            } catch (Exception e) {
                              Log.e(TAG, "invokeMethod(onTransactionCanceled) failed", e);
                            }
                          });
                  // A cancellation closes the trace as an error with the cancel map and sends no
                  // completion event.
                  AcquiringTrace.getInstance().finishError(error.getMessage(), canceledMap);
                  return;
                }
                Log.e(TAG, "Transaction failed", error);
                Map<String, Object> errorMap = new HashMap<>();
                errorMap.put("success", false);
                errorMap.put("error", error.getMessage());
                // After a failed purchase it is not known whether the payment went through, so
                // Dart receives a completion with status unknown, recoveryRecommended and the hex
                // request id (0x1A2B is sent as "00001A2B"). The trace is finished as a success
                // because a result map is delivered.
                if (uposOperation == UposOperation.Purchase ||
                    uposOperation == UposOperation.PurchaseWithCashback) {
                  errorMap.put("status", "unknown");
                  errorMap.put("recoveryRecommended", true);
                  errorMap.put("transportError", error.getMessage());
                  errorMap.put("approvalReason", "transport_error");
                  if (params.getRequestId() != 0) {
                    errorMap.put(
                        "requestId",
                        String.format(Locale.US, "%08X", params.getRequestId()));
                  }
                  logPaymentStage(
                      "recovery_recommended",
                      params,
                      "transportError=" + error.getMessage());
                  AcquiringTrace.getInstance().finishSuccess(errorMap);
                  dispatchTransactionComplete(errorMap);
                  return;
                }
                AcquiringTrace.getInstance().finishError(error.getMessage(), errorMap);
                new Handler(Looper.getMainLooper()).post(() -> channel.invokeMethod("onTransactionError", errorMap));
              } else {
                Log.i(
                    TAG,
                    "Transaction completed, response length: " +
                        (response != null ? response.length : 0));
                if (response != null && response.length >= 2) {
                  Log.i(
                      TAG,
                      "First bytes: "
                          + Integer.toHexString(response[0] & 0xFF)
                          + " "
                          + Integer.toHexString(response[1] & 0xFF));
                }
                // The decoded map is built first, and any post-processing failure recorded by the
                // composite command is then laid over it.
                Map<String, Object> resultMap =
                    buildTransactionResult(response, transactionCommand.getSessionResult());
                applyPostProcessingFailure(resultMap, transactionCommand);
                if (uposOperation == UposOperation.Purchase ||
                    uposOperation == UposOperation.PurchaseWithCashback) {
                  // The id decoded from the terminal frame is kept as transportRequestId, and
                  // requestId is replaced by the locally generated one, so Dart always gets the id
                  // it can later pass to paymentStatus.
                  Object responseRequestId = resultMap.get("requestId");
                  if (responseRequestId instanceof String &&
                      !((String) responseRequestId).isEmpty()) {
                    resultMap.put("transportRequestId", responseRequestId);
                  }
                  if (params.getRequestId() != 0) {
                    resultMap.put(
                        "requestId",
                        String.format(Locale.US, "%08X", params.getRequestId()));
                  }
                  logPaymentStage(
                      "purchase_result_ready",
                      params,
                      "status=" + resultMap.get("status") + ", approvalReason=" + resultMap.get("approvalReason"));
                }
                Log.i(TAG, "Result map: " + resultMap.toString());
                AcquiringTrace.getInstance().finishSuccess(resultMap);

                Log.i(TAG, "Dispatch onTransactionComplete on main thread");
                dispatchTransactionComplete(resultMap);
              }
            });

      // currentOperation tracks getFuture(), while the result handling above is attached to
      // getCompositeFuture().
      currentOperation = transactionCommand.getFuture();
      commandQueue.addCommand(transactionCommand);
      result.success(true);
    } catch (Exception e) {
      Log.e(TAG, "Transaction start error", e);
      result.error("TRANSACTION_ERROR", e.getMessage(), null);
    }
  }

  /**
   * Logs a payment stage and writes it to the trace, only for Purchase and PurchaseWithCashback;
   * it returns early for other operations and for null parameters.
   */
  private void logPaymentStage(String stage, Parameters params, String details) {
    if (params == null) {
      return;
    }
    UposOperation operation = params.getOperation();
    if (operation != UposOperation.Purchase && operation != UposOperation.PurchaseWithCashback) {
      return;
    }
    String requestId = params.getRequestId() != 0
        ? String.format(Locale.US, "", params.getRequestId())
        : "none";
    Log.i(
        TAG,
        "[payment_stage] stage=" + stage +
        ", operation=" + operation +
        ", requestId=" + requestId +
        (details != null && !details.isEmpty() ? ", " + details : ""));
    AcquiringTrace.getInstance().traceStage(
        stage,
        operation.name(),
        requestId,
        details);
  }

  /**
   * Channel calls must happen on the platform main thread, so the map is posted to the main
   * looper; a failing invokeMethod is logged, not thrown.
   */
  private void dispatchTransactionComplete(Map<String, Object> resultMap) {
    new Handler(Looper.getMainLooper())
        .post(
            () -> {
              try {
                channel.invokeMethod("onTransactionComplete", resultMap);
                Log.i(TAG, "onTransactionComplete invoked");
              } catch (Exception e) {
                Log.e(TAG, "invokeMethod(onTransactionComplete) failed", e);
              }
            });
  }

  /**
   * Leaves the financial status as it is but adds the failed step and error, and sets
   * recoveryRecommended to true even over an approved decision. transportError is overwritten with
   * the post-processing error.
   */
  private void applyPostProcessingFailure(
      Map<String, Object> resultMap,
      CompositeCommand transactionCommand) {
    if (resultMap == null || transactionCommand == null || !transactionCommand.hasPostProcessingFailure()) {
      return;
    }

    String transportError = transactionCommand.getPostProcessingError();
    resultMap.put("postProcessingError", transportError);
    resultMap.put("postProcessingFailedStep", transactionCommand.getPostProcessingFailedStep());
    resultMap.put("transportError", transportError);
    resultMap.put("recoveryRecommended", true);
    resultMap.put("recoveryReason", "post_processing_transport_error");
  }

  /**
   * Opens a trace session described by the operation name, amount and a merged info map. Entries
   * from requestInfo are copied first, so parameter values with the same key replace them.
   */
  private void startTraceSession(
      UposOperation operation, Parameters params, Map<String, Object> requestInfo) {
    Map<String, Object> operationInfo = new HashMap<>();
    if (requestInfo != null) {
      operationInfo.putAll(requestInfo);
    }
    if (params != null) {
      operationInfo.put("flags", params.getFlags());
      if (params.getLinkNumberOperation() != null) {
        operationInfo.put("linkNumberOperation", params.getLinkNumberOperation());
      }
      if (params.getClientEcr() != null) {
        operationInfo.put("clientEcr", params.getClientEcr());
      }
      if (params.getClientErn() != null) {
        operationInfo.put("clientErn", params.getClientErn());
      }
    }

    String requestId = "";
    if (params != null && params.getRequestId() != 0) {
      requestId = String.format(Locale.US, "", params.getRequestId());
    }
    // The amount is narrowed to int with a cast, and becomes null when there are no parameters.
    Integer amountKopecks = params != null ? (int) params.getAmount() : null;

    AcquiringTrace.getInstance().startSession(
        operation != null ? operation.name() : "unknown",
        requestId,
        amountKopecks,
        operationInfo);
  }

  /**
   * Asks the terminal for the status of an earlier request. Unlike the other payment handlers, the
   * Result is held until the command completes and is answered on the main looper with the decoded
   * map or STATUS_REQUEST_ERROR.
   */
  private void handlePaymentStatus(MethodCall call, Result result) {
    try {
      if (!isInitialized) {
        result.error("NOT_INITIALIZED", "Call init first", null);
        return;
      }

      // The queried id must parse as hex and is normalised to eight uppercase digits; anything
      // else fails before a command is built.
      String queryRequestId = normalizeRequestIdHex((String) call.argument("requestId"));
      if (queryRequestId == null) {
        result.error("STATUS_REQUEST_ERROR", "requestId is required and must be hex", null);
        return;
      }

      Parameters params = new Parameters();
      params.setOperation(UposOperation.StatusRequest);
      params.setAmount(0);
      params.setFlags(UposCommandFlags.TlvResponse.getFlagValue());
      // The status request carries a fresh request id of its own; the id being queried travels
      // separately in the query field.
      params.setRequestId(Parameters.generateRequestId());
      params.setQueryRequestIdHex(queryRequestId);
      if (this.configuredClientEcr == null || this.configuredClientEcr.trim().isEmpty()) {
        this.configuredClientEcr = normalizeClientEcr(null);
      }
      params.setClientEcr(this.configuredClientEcr);
      // Each status request advances the client ERN counter, so requests in one session get
      // distinct values.
      params.setClientErn(nextClientErn());

      Map<String, Object> requestInfo = new HashMap<>();
      requestInfo.put("queriedRequestId", queryRequestId);
      startTraceSession(UposOperation.StatusRequest, params, requestInfo);

      Log.i(
          TAG,
          "Creating payment status command for requestId=" + queryRequestId +
              " clientEcr=" + params.getClientEcr() +
              " clientErn=" + params.getClientErn());
      Command statusCommand = new Command(UposOperation.StatusRequest, params, false);
      statusCommand
      .getFuture()
      .whenComplete(
            (response, error) -> {
              new Handler(Looper.getMainLooper())
                  .post(
                      () -> {
                        if (error != null) {
                          Log.e(TAG, "Payment status failed", error);
                          Map<String, Object> errorMap = new HashMap<>();
                          errorMap.put("success", false);
                          errorMap.put("error", error.getMessage());
                          errorMap.put("operation", "paymentStatus");
                          errorMap.put("queriedRequestId", queryRequestId);
                          AcquiringTrace.getInstance().finishError(error.getMessage(), errorMap);
                          result.error("STATUS_REQUEST_ERROR", error.getMessage(), null);
                        } else {
                          Map<String, Object> statusMap =
                              buildTransactionResult(response, statusCommand.getSessionResult());
                          statusMap.put("operation", "paymentStatus");
                          statusMap.put("queriedRequestId", queryRequestId);
                          AcquiringTrace.getInstance().finishSuccess(statusMap);
                          result.success(statusMap);
                        }
                      });
            });

      commandQueue.addCommand(statusCommand);
    } catch (Exception e) {
      Log.e(TAG, "Payment status start error", e);
      result.error("STATUS_REQUEST_ERROR", e.getMessage(), null);
    }
  }

  /**
   * Walks the cause chain and returns true at the first message that equals one of the cancel
   * markers; for example, a wrapper whose cause has the message CANCELED_ON_TERMINAL counts as
   * canceled.
   */
  private boolean isCanceledError(Throwable error) {
    Throwable current = error;
    while (current != null) {
      String message = current.getMessage();
      if (CANCEL_BY_APP.equals(message) || CANCEL_ON_TERMINAL.equals(message) || "Operation canceled".equals(message)) {
        return true;
      }
      current = current.getCause();
    }
    return false;
  }

  /**
   * Builds the cancel payload sent to Dart. Along the cause chain, the first marker found decides
   * the source: terminal for CANCELED_ON_TERMINAL, app for the others. If no marker is found, the
   * source stays app.
   */
  private Map<String, Object> buildCanceledMap(Throwable error) {
    Map<String, Object> canceledMap = new HashMap<>();
    canceledMap.put("success", false);
    canceledMap.put("canceled", true);

    String message = "Operation canceled by user";
    String source = "app";
    Throwable current = error;
    while (current != null) {
      String markerMessage = current.getMessage();
      if (CANCEL_ON_TERMINAL.equals(markerMessage)) {
        source = "terminal";
        message = "Operation canceled on terminal";
        break;
      }
      if (CANCEL_BY_APP.equals(markerMessage) || "Operation canceled".equals(markerMessage)) {
        source = "app";
        message = "Operation canceled by user";
        break;
      }
      current = current.getCause();
    }

    canceledMap.put("error", message);
    canceledMap.put("message", message);
    canceledMap.put("cancelSource", source);
    return canceledMap;
  }
  /**
   * Queues a settlement with amount 0 and a TLV response requested, and answers true once queued.
   * The result reaches Dart as onSettlementComplete or onSettlementError.
   */
  private void handleSettlement(MethodCall call, Result result) {
    try {
      if (!isInitialized) {
        Log.e(TAG, "Not initialized");
        result.error("NOT_INITIALIZED", "Call init first", null);
        return;
      }

      Log.i(TAG, "Creating settlement command");

      Parameters params = new Parameters();
      params.setOperation(UposOperation.Settlement);
      params.setAmount(0);
      params.setFlags(UposCommandFlags.TlvResponse.getFlagValue());
      startTraceSession(UposOperation.Settlement, params, null);
      AcquiringTrace.getInstance().traceStage(
          "settlement_started",
          UposOperation.Settlement.name(),
          "",
          "");

      CompositeCommand settlementCommand = new CompositeCommand(UposOperation.Settlement, params);

      settlementCommand
          .getCompositeFuture()
          .whenComplete(
              (response, error) -> {
                if (error != null) {
                  Log.e(TAG, "Settlement failed", error);

                  Map<String, Object> errorMap = new HashMap<>();
                  errorMap.put("success", false);
                  errorMap.put("error", error.getMessage());
                  errorMap.put("operation", "settlement");
                  AcquiringTrace.getInstance().finishError(error.getMessage(), errorMap);

                  new Handler(Looper.getMainLooper())
                      .post(
                          () -> {
                            try {
                              channel.invokeMethod("onSettlementError", errorMap);
                              Log.i(TAG, "onSettlementError invoked");
                            } catch (Exception e) {
                              Log.e(TAG, "invokeMethod(onSettlementError) failed", e);
                            }
                          });

                } else {
                  Log.i(
                      TAG,
                      "Settlement completed, response length: " + (response != null ? response.length : 0));

                  Map<String, Object> settlementMap =
                      parseSettlementResponse(response, settlementCommand.getSessionResult());

                  Log.i(TAG, "Settlement result map: " + settlementMap);
                  AcquiringTrace.getInstance().finishSuccess(settlementMap);

                  new Handler(Looper.getMainLooper())
                      .post(
                          () -> {
                            try {
                              channel.invokeMethod("onSettlementComplete", settlementMap);
                              Log.i(TAG, "onSettlementComplete invoked");
                            } catch (Exception e) {
                              Log.e(TAG, "invokeMethod(onSettlementComplete) failed", e);
                            }
                          });
                }
              });

      currentOperation = settlementCommand.getFuture();
      commandQueue.addCommand(settlementCommand);
      result.success(true);

    } catch (Exception e) {
      Log.e(TAG, "Settlement start error", e);
      result.error("SETTLEMENT_ERROR", e.getMessage(), null);
    }
  }

  /**
   * Decodes the settlement through the same path as transactions and tags it as settlement. If
   * decoding throws, it falls back to a minimal failure map, so the completion callback always has
   * a map to send.
   */
  private Map<String, Object> parseSettlementResponse(byte[] response, TransactionSessionResult sessionResult) {
    try {
      Map<String, Object> result = buildTransactionResult(response, sessionResult);
      result.put("operation", "settlement");
      return result;
    } catch (Exception e) {
      Log.e(TAG, "Error parsing settlement response", e);
      Map<String, Object> error = new HashMap<>();
      error.put("operation", "settlement");
      error.put("success", false);
      error.put("error", e.getMessage());
      return error;
    }
  }

  /**
   * Queues a reversal as a plain Command without TLV flags. Its response is decoded by the simpler
   * parseResponse, not buildTransactionResult, so the result has no approved/declined
   * classification.
   */
  private void handleReversal(MethodCall call, Result result) {
    try {
      if (!isInitialized) {
        Log.e(TAG, "Not initialized");
        result.error("NOT_INITIALIZED", "Call init first", null);
        return;
      }

      Log.i(TAG, "Creating reversal command");
      Parameters params = new Parameters();
      params.setOperation(UposOperation.Reversal);
      params.setAmount(0);
      startTraceSession(UposOperation.Reversal, params, null);
      AcquiringTrace.getInstance().traceStage(
          "reversal_started",
          UposOperation.Reversal.name(),
          "",
          "");

      Command reversalCommand = new Command(UposOperation.Reversal, params, false);

      reversalCommand
          .getFuture()
          .whenComplete(
              (response, error) -> {
                if (error != null) {
                  Log.e(TAG, "Reversal failed", error);
                  Map<String, Object> errorMap = new HashMap<>();
                  errorMap.put("success", false);
                  errorMap.put("error", error.getMessage());
                  errorMap.put("operation", "reversal");
                  AcquiringTrace.getInstance().finishError(error.getMessage(), errorMap);

                  new Handler(Looper.getMainLooper())
                      .post(
                          () -> {
                            try {
                              channel.invokeMethod("onReversalError", errorMap);
                              Log.i(TAG, "onReversalError invoked");
                            } catch (Exception e) {
                              Log.e(TAG, "invokeMethod(onReversalError) failed", e);
                            }
                          });
                } else {
                  Log.i(TAG, "Reversal completed");
                  Map<String, Object> resultMap = parseResponse(response);
                  resultMap.put("operation", "reversal");
                  AcquiringTrace.getInstance().finishSuccess(resultMap);

                  new Handler(Looper.getMainLooper())
                      .post(
                          () -> {
                            try {
                              channel.invokeMethod("onReversalComplete", resultMap);
                              Log.i(TAG, "onReversalComplete invoked");
                            } catch (Exception e) {
                              Log.e(TAG, "invokeMethod(onReversalComplete) failed", e);
                            }
                          });
                }
              });

      currentOperation = reversalCommand.getFuture();
      commandQueue.addCommand(reversalCommand);
      result.success(true);
    } catch (Exception e) {
      Log.e(TAG, "Reversal start error", e);
      result.error("REVERSAL_ERROR", e.getMessage(), null);
    }
  }

  /**
   * Builds a status snapshot synchronously. Unlike getAvailablePorts, the USB list covers every
   * attached device, supported or not, with its permission state.
   */
  private void handleGetStatus(MethodCall call, Result result) {
    try {
      Map<String, Object> status = new HashMap<>();
      status.put("isConnected", terminalConnection != null ? terminalConnection.isConnected() : false);
      status.put("operation", parameters.getOperation() != null ? parameters.getOperation().name() : null);
      status.put("isBusy", currentOperation != null && !currentOperation.isDone());

      // USB статус
      Map<String, Object> usbStatus = new HashMap<>();
      HashMap<String, UsbDevice> deviceList = usbManager.getDeviceList();
      List<Map<String, Object>> devicesList = new ArrayList<>();
      for (Map.Entry<String, UsbDevice> entry : deviceList.entrySet()) {
        UsbDevice device = entry.getValue();
        Map<String, Object> deviceInfo = new HashMap<>();
        deviceInfo.put("name", device.getDeviceName());
        deviceInfo.put("vid", device.getVendorId());
        deviceInfo.put("pid", device.getProductId());
        deviceInfo.put("hasPermission", usbManager.hasPermission(device));
        devicesList.add(deviceInfo);
      }
      usbStatus.put("devices", devicesList);
      status.put("usb", usbStatus);

      result.success(status);
    } catch (Exception e) {
      result.error("STATUS_ERROR", e.getMessage(), null);
    }
  }

  /**
   * Not gated by isInitialized. The command in progress is interrupted first, then an
   * AbortKassatka command is queued. Its own outcome arrives as onCancelComplete or onCancelError,
   * separately from whatever the interrupted transaction reports.
   */
  private void handleCancel(MethodCall call, Result result) {
    try {
      Log.i(TAG, "Cancel requested by user");
      commandQueue.interruptCurrent();

      UposOperation operation = UposOperation.AbortKassatka;
      Parameters params = new Parameters();
      params.setOperation(operation);

      Command cancelCommand = new Command(operation, params, true);

      cancelCommand
          .getFuture()
          .whenComplete(
              (response, error) -> {
                if (error != null) {
                  Log.e(TAG, "Abort failed", error);
                  Map<String, Object> errorMap = new HashMap<>();
                  errorMap.put("success", false);
                  errorMap.put("error", error.getMessage());
                  new Handler(Looper.getMainLooper()).post(() -> channel.invokeMethod("onCancelError", errorMap));
                } else {
                  Log.i(TAG, "Abort completed");
                  Map<String, Object> resultMap = parseResponse(response);
                  new Handler(Looper.getMainLooper()).post(() -> channel.invokeMethod("onCancelComplete", resultMap));
                }
              });

      commandQueue.addCommand(cancelCommand);
      result.success(true);
    } catch (Exception e) {
      Log.e(TAG, "Cancel error", e);
      result.error("CANCEL_ERROR", e.getMessage(), null);
    }
  }

  /**
   * Tears down in order: stop the queue so nothing new is sent, cancel the running future, close
   * the port, stop both executors and unregister the receiver. The method channel itself stays
   * attached.
   */
  private void handleDispose(MethodCall call, Result result) {
    try {
      Log.i(TAG, "Disposing plugin...");

      // Останавливаем CommandQueue
      if (commandQueue != null) {
        commandQueue.stop();
      }

      // Останавливаем текущие операции
      if (currentOperation != null && !currentOperation.isDone()) {
        currentOperation.cancel(true);
      }

      // Закрываем терминал
      if (terminalConnection != null) {
        terminalConnection.closeTerminal();
        terminalConnection = null;
      }

      // Останавливаем обработчики
      executor.shutdown();
      urgentExecutor.shutdown();
      try {
        // Each executor gets up to one second to finish before it is forced down.
        if (!executor.awaitTermination(1000, TimeUnit.MILLISECONDS)) {
          executor.shutdownNow();
        }
        if (!urgentExecutor.awaitTermination(1000, TimeUnit.MILLISECONDS)) {
          urgentExecutor.shutdownNow();
        }
      } catch (InterruptedException e) {
        // If the wait is interrupted, both executors are forced down at once.
        executor.shutdownNow();
        urgentExecutor.shutdownNow();
      }

      // Отключаем receiver
      if (usbReceiver != null) {
        try {
          context.unregisterReceiver(usbReceiver);
        } catch (Exception e) {
          Log.e(TAG, "Error unregistering receiver", e);
        }
        usbReceiver = null;
      }

      isInitialized = false;
      Log.i(TAG, "Plugin disposed successfully");
      result.success(true);

    } catch (Exception e) {
      Log.e(TAG, "Dispose error", e);
      result.error("DISPOSE_ERROR", e.getMessage(), null);
    }
  }

  /**
   * Releases resources when Flutter detaches the plugin. Unlike dispose, it closes the terminal
   * before stopping the queue. Errors from unregistering the receiver are ignored, and the channel
   * and context are cleared last.
   */
  @Override
  public void onDetachedFromEngine(@NonNull FlutterPluginBinding binding) {
    Log.i(TAG, "Detaching from engine...");

    try {
      // Закрываем все соединения
      if (terminalConnection != null) {
        terminalConnection.closeTerminal();
        terminalConnection = null;
      }

      executor.shutdownNow();
      urgentExecutor.shutdownNow();

      if (commandQueue != null) {
        commandQueue.stop();
      }

      // Отключаем receiver
      if (usbReceiver != null) {
        try {
          context.unregisterReceiver(usbReceiver);
        } catch (Exception e) {
          // Ignore
        }
        usbReceiver = null;
      }

    } catch (Exception e) {
      Log.e(TAG, "Error during detachment", e);
    }

    channel.setMethodCallHandler(null);
    channel = null;
    context = null;
    isInitialized = false;

    Log.i(TAG, "Detached from engine");
  }



  /**
   * Simple decoder for reversal and abort replies. An empty reply counts as success. Otherwise
   * success means an FF FE marker is present, and the bytes after it are read as TLV; for a
   * 10-byte reply with the marker at index 4, the TLV buffer is the 4 bytes from index 6.
   */
  private Map<String, Object> parseResponse(byte[] response) {
    Map<String, Object> result = new HashMap<>();

    if (response == null || response.length == 0) {
      result.put("success", true);
      return result;
    }

    try {

      int marker = indexOf(response, new byte[]{(byte) 0xFF, (byte) 0xFE}, 0);
      boolean success = marker >= 0;

      result.put("success", success);

      // A marker found at the very end still gives success, but no tags.
      if (success && response.length > marker + 2) {

        byte[] dataBuffer = new byte[response.length - (marker + 2)];
        System.arraycopy(response, marker + 2, dataBuffer, 0, dataBuffer.length);

        List<TLV> tlvTags = TLV.parseBinaryBuffer(dataBuffer);
        Map<String, Object> tags = new HashMap<>();

        int errorCodeValue = -1;

        for (TLV tlv : tlvTags) {
          // The "%02X" width is a minimum, so tags above one byte produce longer keys such as
          // 0x5F06.
          String tagHex = String.format("0x%02X", tlv.getTag().getTag());
          byte[] value = tlv.getValue();

          // Tag 0xA5 is also decoded big-endian as a number and exposed as errorCode, which feeds
          // the terminal-cancel check below.
          if (tlv.getTag().getTag() == 0xa5) {
            errorCodeValue = byteArrayToInt(value);
            tags.put("errorCode", errorCodeValue);
          }

          try {
            // Values are stored as trimmed UTF-8 text; when nothing is left after removing NULs,
            // the raw bytes are stored instead.
            String strValue = new String(value, "UTF-8").trim();
            try {
              strValue = strValue.replaceAll("\0", "");
              if (!strValue.isEmpty()) {
                tags.put(tagHex, strValue);
              } else {
                tags.put(tagHex, value); 
              }
            } catch (Exception e) {
              tags.put(tagHex, value);
            }
          } catch (Exception e) {
            tags.put(tagHex, value); 
          }
        }

        result.put("tags", tags);

        // The reply is flagged as canceled on the terminal when the error code equals the
        // detector's cancel code or the detector recognises the raw bytes.
        if (errorCodeValue == TerminalCancelDetector.CANCEL_CODE || TerminalCancelDetector.isCanceledOnTerminal(response)) {
          result.put("canceled", true);
          result.put("cancelSource", "terminal");
          result.put("message", "Operation canceled on terminal");
        }

        // Known tag keys are copied to readable names; 0x98 fills both rrn and
        // linkNumberOperation.
        if (tags.containsKey("0x89")) {
          result.put("cardNumber", tags.get("0x89"));
        }
        if (tags.containsKey("0x98")) {
          result.put("rrn", tags.get("0x98"));
          result.put("linkNumberOperation", tags.get("0x98"));
        }
        if (tags.containsKey("0x8C")) {
          result.put("authCode", tags.get("0x8C"));
        }
      } else {

        // Without a marker and its payload, the raw bytes are returned and only the cancel
        // detector is consulted.
        result.put("rawResponse", response);
        if (TerminalCancelDetector.isCanceledOnTerminal(response)) {
          result.put("canceled", true);
          result.put("cancelSource", "terminal");
          result.put("message", "Operation canceled on terminal");
        }
      }

    } catch (Exception e) {
      Log.e(TAG, "Error parsing response", e);
      result.put("success", false);
      result.put("rawResponse", response);
    }

    return result;
  }

  /**
   * Big-endian fold of the bytes: {0x01, 0x02} gives 258. With more than four bytes, the leading
   * ones are shifted out of the int.
   */
  private int byteArrayToInt(byte[] bytes) {
    int result = 0;
    for (int i = 0; i < bytes.length; i++) {
      result = (result << 8) | (bytes[i] & 0xFF);
    }
    return result;
  }

  private void dumpResponseStructure(byte[] response) {
    if (response == null || response.length < 8) return;

    Log.i(TAG, "=== Response Structure ===");
    Log.i(TAG, "Total length: " + response.length);
    Log.i(TAG, "Byte 0-1: " +
        String.format("", response[0] & 0xFF, response[1] & 0xFF));
    Log.i(TAG, "Byte 2-5 (RequestId LSB): " +
        String.format("",
            response[2] & 0xFF, response[3] & 0xFF,
            response[4] & 0xFF, response[5] & 0xFF));
    Log.i(TAG, "Byte 6-7 (ErrorCode): " +
        String.format("", response[6] & 0xFF, response[7] & 0xFF));
    if (response.length > 8) {
      Log.i(TAG, "Body starts at byte 8, length: " + (response.length - 8));
      Log.i(TAG, "Body first 16 bytes: " +
          UposUtils.printHexBinary(Arrays.copyOfRange(response, 8, Math.min(24, response.length))));
    }
  }

  private Map<String, Object> buildTransactionResult(byte[] response) {
    return buildTransactionResult(response, null);
  }

  /**
   * Full decoder for payment results. It seeds default fields, copies session metadata, parses the
   * frame by its shape, collects any receipt text, names the completion code and then decides the
   * financial status. A response under ten bytes that is not a raw frame returns early as a
   * transport error, without a financial decision.
   */
  private Map<String, Object> buildTransactionResult(byte[] response, TransactionSessionResult sessionResult) {
    Map<String, Object> resultMap = new HashMap<>();
    initializePaymentResultDefaults(resultMap);
    applySessionMetadata(resultMap, sessionResult);
    try {
      if (response == null || response.length < 10) {
        // A short raw frame is still decoded: its payload after the two leading bytes is read as
        // TLV and classified.
        if (isRawTtkFrame(response)) {
          resultMap.put("rawTtkFrame", true);
          tryParseTlvIntoResult(resultMap, extractRawTtkPayload(response));
          finalizeSuccess(resultMap, sessionResult);
          return resultMap;
        }
        resultMap.put("transportError", "short_or_empty_response");
        resultMap.put("approvalReason", "short_or_empty_response");
        resultMap.put("recoveryRecommended", true);
        resultMap.put("success", false);
        return resultMap;
      }

      // Header frame starting 00 5E: bytes 2-3 hold a big-endian length, bytes 4-7 a little-endian
      // request id, and bytes 8-9 an error code read both ways. For bytes 8-9 = 01 00, errorCode
      // is 1 and errorCodeAlt is 256.
      if ((response[0] & 0xFF) == 0x00 && (response[1] & 0xFF) == 0x5E) {
        int totalLen = ((response[2] & 0xFF) << 8) | (response[3] & 0xFF);
        long requestId = ((response[4] & 0xFFL)) | ((response[5] & 0xFFL) << 8) | ((response[6] & 0xFFL) << 16) | ((response[7] & 0xFFL) << 24);

        int errorCode = ((response[8] & 0xFF) | ((response[9] & 0xFF) << 8));

        int errorCodeAlt = (((response[8] & 0xFF) << 8) | (response[9] & 0xFF));
        resultMap.put("requestId", String.format("%08X", requestId));
        resultMap.put("errorCode", errorCode);
        resultMap.put("errorCodeHex", String.format("", errorCode));
        resultMap.put("errorCodeAlt", errorCodeAlt);
        resultMap.put("errorCodeAltHex", String.format("", errorCodeAlt));
        // headerSuccess is true when either byte order reads 0 or 12345. finalizeSuccess later
        // treats it as too weak to approve a payment on its own.
        boolean statusSuccess = (errorCode == 12345) || (errorCode == 0) || (errorCodeAlt == 12345) || (errorCodeAlt == 0);
        resultMap.put("headerSuccess", statusSuccess);

        if (response.length > 10) {
          byte[] afterStatus = new byte[response.length - 10];
          System.arraycopy(response, 10, afterStatus, 0, afterStatus.length);

          // The declared length is exposed only when it is positive and fits in the received bytes
          // after the first four.
          if (totalLen > 0 && totalLen <= (response.length - 4)) {
            resultMap.put("totalLength", totalLen);
          }

          // Body text is split at NUL bytes into readable fields. Pattern heuristics then pick out
          // the status code, card number, expiry, RRN and decline text.
          List<String> strings = extractNullSeparatedStrings(afterStatus, 0);
          if (!strings.isEmpty()) {
            resultMap.put("fields", strings);
            applyHeuristicsFromFields(resultMap, strings);
          }

          // TLV data after an FF FE marker in the body is parsed into tags and named fields.
          int marker = indexOf(afterStatus, new byte[]{(byte) 0xFF, (byte) 0xFE}, 0);
          if (marker >= 0 && marker + 2 < afterStatus.length) {
            byte[] tlv = new byte[afterStatus.length - (marker + 2)];
            System.arraycopy(afterStatus, marker + 2, tlv, 0, tlv.length);
            tryParseTlvIntoResult(resultMap, tlv);
          }

          // An extended container inside the body gets both passes: readable fields and a scan for
          // whitelisted tags. The tags only fill names that are still missing.
          byte[] extendedTtkPayload = extractExtendedContainerPayload(afterStatus);
          if (extendedTtkPayload != null && extendedTtkPayload.length > 0) {
            List<String> extendedStrings = extractNullSeparatedStrings(extendedTtkPayload, 0);
            if (!extendedStrings.isEmpty()) {
              resultMap.put("extFields", extendedStrings);
              applyHeuristicsFromFields(resultMap, extendedStrings);
            }
            Map<String, Object> extendedTtkTags = scanForKnownTtkTags(extendedTtkPayload);
            if (!extendedTtkTags.isEmpty()) {
              resultMap.put("extTags", extendedTtkTags);
              applyKnownTagNames(resultMap, extendedTtkTags);
            }
          }

          resultMap.put("payloadHex", UposUtils.printHexBinary(afterStatus));
        }
      } else {

        // Frames without the header: TLV after an FF FE marker is parsed when present, and the
        // whole reply is always kept as hex in raw.
        int marker = indexOf(response, new byte[]{(byte) 0xFF, (byte) 0xFE}, 0);
        if (marker >= 0 && marker + 2 < response.length) {
          byte[] tlv = new byte[response.length - (marker + 2)];
          System.arraycopy(response, marker + 2, tlv, 0, tlv.length);
          tryParseTlvIntoResult(resultMap, tlv);
          resultMap.put("raw", UposUtils.printHexBinary(response));
          resultMap.put("payloadHex", UposUtils.printHexBinary(tlv));
        } else {
          resultMap.put("raw", UposUtils.printHexBinary(response));
        }
      }

      // Receipt text captured by printer emulation is taken once and cleared, so it cannot attach
      // itself to the next result.
      String printerText = PrinterEmulation.getReceiptText();
      if (printerText != null && !printerText.isEmpty()) {
        resultMap.put("receipt", printerText);
        markReceiptDetected(resultMap, "printer_emulation");
        PrinterEmulation.clearReceipt();
        applyReceiptHeuristics(resultMap, printerText);
      }

      // Any receipt string, whether from tag 0x9C or from the printer step above, marks a receipt
      // as received and is scanned for approval or decline words.
      Object receiptValue = resultMap.get("receipt");
      if (receiptValue instanceof String) {
        String receiptText = ((String) receiptValue).trim();
        if (!receiptText.isEmpty()) {
          markReceiptDetected(resultMap, "response_tags");
          applyReceiptHeuristics(resultMap, receiptText);
        }
      } else if (isRawTtkFrame(response)) {
        resultMap.put("rawTtkFrame", true);
        tryParseTlvIntoResult(resultMap, extractRawTtkPayload(response));
      }

      // The completion code is named before finalizeSuccess runs; finalizeSuccess reads the same
      // completionCode to decide the status.
      enrichCompletionCodeDetails(resultMap);
      finalizeSuccess(resultMap, sessionResult);
    } catch (Exception e) {
      Log.e(TAG, "Error building transaction result", e);
      resultMap.put("success", false);
      resultMap.put("error", e.getMessage());
    }

    return resultMap;
  }

  /**
   * Adds a name and description for a numeric completion code. Code 4322 additionally flags a
   * printer error and sets declineReason to print_error.
   */
  private void enrichCompletionCodeDetails(Map<String, Object> resultMap) {
    if (resultMap == null) {
      return;
    }

    Integer completionCode = parseNumericStatusCode(resultMap.get("completionCode"));
    if (completionCode == null) {
      return;
    }

    resultMap.put("completionCodeName", getCompletionCodeName(completionCode));
    resultMap.put("completionCodeDescription", getCompletionCodeDescription(completionCode));

    if (completionCode == 4322) {
      resultMap.put("printerErrorDetected", true);
      resultMap.put("declineReason", "print_error");
    }
  }

  /**
   * Copies the session counters, reasons and events into the result. receiptPrintFlowSeen is set
   * only when the session saw printer traffic, replacing the default false.
   */
  private void applySessionMetadata(Map<String, Object> resultMap, TransactionSessionResult sessionResult) {
    if (resultMap == null || sessionResult == null) {
      return;
    }

    resultMap.put("sessionDialogCompleted", sessionResult.isDialogCompleted());
    resultMap.put("sessionCompletionReason", sessionResult.getCompletionReason());
    resultMap.put("sessionResponseCount", sessionResult.getResponseCount());
    resultMap.put("sessionMasterCallCount", sessionResult.getMasterCallCount());
    resultMap.put("sessionUnknownFrameCount", sessionResult.getUnknownFrameCount());
    resultMap.put("sessionFinancialOutcomeHint", sessionResult.getFinancialOutcomeHint().name().toLowerCase(Locale.US));
    resultMap.put("sessionFinancialOutcomeReason", sessionResult.getFinancialOutcomeReason());
    resultMap.put("sessionTransportFailureReason", sessionResult.getTransportFailureReason());
    resultMap.put("sessionEvents", sessionResult.getEvents());
    if (sessionResult.isPrinterFlowSeen()) {
      resultMap.put("receiptPrintFlowSeen", true);
    }
  }

  /**
   * Parses TLV with the main parser, storing every tag under a hex key and copying named tags to
   * the top level. These copies overwrite existing values, so when both 0x8A and 0x9B are present,
   * the later one in the list sets responseCode.
   */
  private void tryParseTlvIntoResult(Map<String, Object> resultMap, byte[] buffer) {
    try {
      List<TLV> tlvs = TLV.parseBinaryBuffer(buffer);
      resultMap.put("tagCount", tlvs.size());
      Map<String, Object> tags = new HashMap<>();
      for (TLV tlv : tlvs) {
        int tagInt = tlv.getTag().getTag();
        byte[] value = tlv.getValue();
        String tagKey = String.format("0x%02X", tagInt);
        Object tagValue = parseTagValue(tagInt, value);
        tags.put(tagKey, tagValue);

        String tagName = getTagName(tagInt);
        if (tagName != null) {
          resultMap.put(tagName, tagValue);
        }
      }
      resultMap.put("tags", tags);
    } catch (Exception e) {
      Log.w(TAG, "TLV.parseBinaryBuffer failed, falling back to generic TLV parser", e);
      // If the main parser throws, the generic BER-style parser is tried. Its names only fill keys
      // that are still missing, and if it finds nothing, the buffer is kept as hex in tlvHex.
      Map<String, Object> tags = parseTlvGeneric(buffer, 0, buffer.length);
      if (!tags.isEmpty()) {
        resultMap.put("tags", tags);
        applyKnownTagNames(resultMap, tags);
      } else {
        resultMap.put("tlvHex", UposUtils.printHexBinary(buffer));
      }
    }
  }

  /**
   * Plain left-to-right search that returns the first index where the pattern matches fully, or -1
   * for no match, null input or an empty pattern. A negative start is treated as 0.
   */
  private static int indexOf(byte[] data, byte[] pattern, int from) {
    if (data == null || pattern == null || pattern.length == 0)
      return -1;
    outer: for (int i = Math.max(0, from); i <= data.length - pattern.length; i++) {
      for (int j = 0; j < pattern.length; j++) {
        if (data[i + j] != pattern[j])
          continue outer;
      }
      return i;
    }
    return -1;
  }

  /**
   * Splits data at runs of NUL bytes. Each segment is decoded as UTF-8 and as Cp866, the more
   * printable reading is kept, and only segments that look like text are returned. Segments under
   * five characters are dropped unless isKnownUsefulShortField accepts them.
   */
  private static List<String> extractNullSeparatedStrings(byte[] data, int offset) {
    List<String> out = new ArrayList<>();
    if (data == null || offset < 0 || offset >= data.length)
      return out;
    int i = offset;
    while (i < data.length) {
      while (i < data.length && data[i] == 0x00)
        i++;
      if (i >= data.length)
        break;
      int start = i;
      while (i < data.length && data[i] != 0x00)
        i++;
      int len = i - start;
      if (len > 0) {
        String utf8 = new String(data, start, len, StandardCharsets.UTF_8).trim();
        utf8 = utf8.replace("\0", "").trim();
        String dos = "";
        try {
          dos = new String(data, start, len, "Cp866").trim();
          dos = dos.replace("\0", "").trim();
        } catch (Exception ignored) {
        }
        String s = chooseMorePrintableString(utf8, dos);
        if (!s.isEmpty() && looksLikeHumanText(s)) {
          out.add(s);
        }
      }
    }
    return out;
  }

  /**
   * Prefers the other reading only when it scores strictly higher, so ties keep the first argument
   * (the UTF-8 reading). An empty reading always loses to a non-empty one.
   */
  private static String chooseMorePrintableString(String a, String b) {
    String sa = a == null ? "" : a;
    String sb = b == null ? "" : b;
    if (sa.isEmpty())
      return sb;
    if (sb.isEmpty())
      return sa;
    int scoreA = printableScore(sa);
    int scoreB = printableScore(sb);
    return scoreB > scoreA ? sb : sa;
  }

  /**
   * Scores readability: 2 per printable ASCII character, 3 per Cyrillic character and 1 extra for
   * space and common punctuation. "A-1" scores 2 + 3 + 2 = 7, so text decoded in the right code
   * page outscores replacement characters.
   */
  private static int printableScore(String s) {
    if (s == null || s.isEmpty())
      return 0;
    int score = 0;
    for (int i = 0; i < s.length(); i++) {
      char c = s.charAt(i);

      if ((c >= ' ' && c <= '~'))
        score += 2;

      if (c >= 0x0400 && c <= 0x04FF)
        score += 3;
      if (c == ' ' || c == ',' || c == '.' || c == '/' || c == ':' || c == '-')
        score += 1;
    }
    return score;
  }

  /**
   * Fills result fields from text fields. Only field 0 is read as a status code. Most other keys
   * are filled by their first match and never replaced, but declineReason is overwritten by each
   * later field containing decline text.
   */
  private void applyHeuristicsFromFields(Map<String, Object> resultMap, List<String> fields) {
    if (fields == null)
      return;
    for (int i = 0; i < fields.size(); i++) {
      String f = fields.get(i);
      if (f == null)
        continue;
      String field = f.trim();

      if (i == 0) {
        // A first field such as "4451,text" yields statusCode 4451, and because it is non-zero the
        // whole field becomes the decline reason.
        Integer sbPilotStatusCode = parseSbPilotStatusCode(field);
        if (sbPilotStatusCode != null) {
          resultMap.put("statusCode", sbPilotStatusCode);
          resultMap.put("statusCodeSource", "fields:statusCode");
          if (sbPilotStatusCode != 0) {
            resultMap.put("declineReason", field);
          }
        }
      }

      if (containsDeclineText(field)) {
        resultMap.put("declineTextDetected", true);
        resultMap.put("declineReason", field);
      }

      // A masked card number has at least four asterisks followed later by three or four digits,
      // as in "************1234".
      if (!resultMap.containsKey("cardNumber") && 
          field.matches(".*\\*{4,}.*\\d{3,4}.*")) {
        resultMap.put("cardNumber", field);
      }

      // Expiry must be the whole field in MM/YY form, such as "12/27".
      if (!resultMap.containsKey("expiryDate") && 
          field.matches("\\d{2}/\\d{2}")) {
        resultMap.put("expiryDate", field);
      }

      if (!resultMap.containsKey("terminalId") && 
          field.matches("")) {
        resultMap.put("terminalId", field);
      }

      if (!resultMap.containsKey("internalOperationNumber") && 
          field.matches("")) {
        resultMap.put("internalOperationNumber", field);
      }

      // A 12-digit field is taken as the RRN and link number only within the first three fields
      // and only if no tag supplied either value.
      if (!resultMap.containsKey("linkNumberOperation") && 
          !resultMap.containsKey("rrn") && 
          field.matches("\\d{12}") && i <= 2) {
        resultMap.put("rrn", field);
        resultMap.put("linkNumberOperation", field);
      }

      if (!resultMap.containsKey("merchantId") && 
          field.matches("") && i >= 5) {
        resultMap.put("merchantId", field);
      }

      // The card type is chosen by case-insensitive brand substrings in the field text.
      if (!resultMap.containsKey("cardType")) {
        String lower = field.toLowerCase();
        if (lower.contains("mastercard") || lower.contains("visa") ||
            lower.contains("mir") || lower.contains("maestro")) {
          resultMap.put("cardType", field);
        }
      }

      if (field.toLowerCase().contains("одобрено")) {
        resultMap.put("successTextDetected", true);
      }

    }
  }
  /**
   * Approval words are checked first, so a receipt containing both approval and decline words sets
   * only receiptApprovedTextSeen.
   */
  private void applyReceiptHeuristics(Map<String, Object> resultMap, String receipt) {
    if (receipt == null) {
      return;
    }
    String lower = receipt.toLowerCase();
    if (lower.contains("approved") || lower.contains("одобрено")) {
      resultMap.put("receiptApprovedTextSeen", true);
    } else if (lower.contains("отказ") || lower.contains("declined") || lower.contains("не одобр") ||
        lower.contains("операция отменена")) {
      resultMap.put("receiptDeclineTextSeen", true);
    }
  }

  /**
   * Case-insensitive match against Russian and English words for decline, insufficient funds and
   * error.
   */
  private static boolean containsDeclineText(String field) {
    if (field == null) return false;
    String lower = field.toLowerCase();
    return lower.contains("недостаточно")
        || lower.contains("отказ")
        || lower.contains("declined")
        || lower.contains("insufficient")
        || lower.contains("не одобр")
        || lower.contains("ошибка");
  }

  /**
   * Reads a status code from a number or a string. "0x1F" gives 31 and "00042" gives 42. Strings
   * of six or more digits, signs and decimals give null.
   */
  private Integer parseNumericStatusCode(Object value) {
    if (value instanceof Number) {
      return ((Number) value).intValue();
    }
    if (!(value instanceof String)) {
      return null;
    }
    String compact = ((String) value).replace("\0", "").trim();
    if (compact.isEmpty()) {
      return null;
    }
    try {
      if (compact.startsWith("0x") || compact.startsWith("0X")) {
        return (int) Long.parseLong(compact.substring(2), 16);
      }
      if (compact.matches("\\d{1,5}")) {
        return Integer.parseInt(compact);
      }
    } catch (NumberFormatException ignored) {
    }
    return null;
  }

  /**
   * Reads the approve tag: y/yes/true and n/no/false in any case, otherwise any parsed number,
   * non-zero meaning approved; "abc" gives null, so no decision is made.
   */
  private Boolean parseApproveFlag(Object value) {
    if (value instanceof Number) {
      return ((Number) value).intValue() != 0;
    }
    if (!(value instanceof String)) {
      return null;
    }
    String compact = ((String) value).replace("\0", "").trim();
    if (compact.isEmpty()) {
      return null;
    }
    if ("y".equalsIgnoreCase(compact) || "yes".equalsIgnoreCase(compact) || "true".equalsIgnoreCase(compact)) {
      return true;
    }
    if ("n".equalsIgnoreCase(compact) || "no".equalsIgnoreCase(compact) || "false".equalsIgnoreCase(compact)) {
      return false;
    }
    Integer numeric = parseNumericStatusCode(compact);
    return numeric != null ? numeric != 0 : null;
  }

  /**
   * Reads the digits before the first comma: "0,text" gives 0. It returns null when there is no
   * comma, when the comma comes first, or when the head is not one to five digits.
   */
  private Integer parseSbPilotStatusCode(String field) {
    if (field == null) {
      return null;
    }
    String compact = field.replace("\0", "").trim();
    if (compact.isEmpty()) {
      return null;
    }
    int comma = compact.indexOf(',');
    if (comma <= 0) {
      return null;
    }
    String head = compact.substring(0, comma).trim();
    if (!head.matches("\\d{1,5}")) {
      return null;
    }
    try {
      return Integer.parseInt(head);
    } catch (NumberFormatException ignored) {
      return null;
    }
  }

  /**
   * Sets the financial outcome from the strongest evidence available, in a fixed order: the
   * settlement report rule, session transport failure, a declined session hint, the approve tag,
   * completionCode, responseCode, the field status code, decline text, a structured receipt
   * approval, an approved session hint, and finally unknown. For example, with no approve tag and
   * completionCode 4322, the result is declined with reason ttk:completionCode=4322.
   */
  private void finalizeSuccess(Map<String, Object> resultMap, TransactionSessionResult sessionResult) {
    if (sessionResult != null) {
      Integer completionCode = parseNumericStatusCode(resultMap.get("completionCode"));
      // A settlement counts as done when the dialog completed and a report was printed, unless the
      // header failed, the code is non-zero and the session hint says declined.
      if (sessionResult.getOperation() == UposOperation.Settlement &&
          sessionResult.isDialogCompleted() &&
          sessionResult.isPrinterFlowSeen() &&
          (Boolean.TRUE.equals(resultMap.get("headerSuccess")) ||
           (completionCode != null && completionCode == 0) ||
           sessionResult.getFinancialOutcomeHint() != TransactionSessionResult.FinancialOutcomeHint.DECLINED)) {
        applyFinancialDecision(resultMap, true, "settlement:printed_report", "settlement:printed_report");
        return;
      }
      // A transport failure recorded by the session overrides every tag-based decision and leaves
      // the status unknown with recovery recommended.
      if (!sessionResult.getTransportFailureReason().isEmpty()) {
        markFinancialUnknown(resultMap, "session:" + sessionResult.getTransportFailureReason(), true);
        return;
      }
    }
    if (sessionResult != null &&
        sessionResult.getFinancialOutcomeHint() == TransactionSessionResult.FinancialOutcomeHint.DECLINED) {
      applyFinancialDecision(resultMap, false, "session:" + sessionResult.getFinancialOutcomeReason(), "session");
      return;
    }
    Boolean officialApprove = parseApproveFlag(resultMap.get("approve"));
    if (officialApprove != null) {
      applyFinancialDecision(resultMap, officialApprove, "ttk:approve", "ttk:approve");
      return;
    }

    Integer officialCompletionCode = parseNumericStatusCode(resultMap.get("completionCode"));
    if (officialCompletionCode != null) {
      applyFinancialDecision(resultMap, officialCompletionCode == 0, "ttk:completionCode=" + officialCompletionCode, "ttk:completionCode");
      return;
    }

    Object responseCodeValue = resultMap.get("responseCode");
    if (responseCodeValue instanceof String) {
      String responseCode = ((String) responseCodeValue).trim();
      // Response code "00" approves; any other non-empty code declines and is quoted in the
      // reason.
      if ("00".equals(responseCode)) {
        applyFinancialDecision(resultMap, true, "tlv:responseCode=00", "tlv:responseCode");
        return;
      }
      if (!responseCode.isEmpty()) {
        applyFinancialDecision(resultMap, false, "tlv:responseCode=" + responseCode, "tlv:responseCode");
        return;
      }
    }

    Integer sbPilotStatusCode = parseNumericStatusCode(resultMap.get("statusCode"));
    if (sbPilotStatusCode != null) {
      applyFinancialDecision(resultMap, sbPilotStatusCode == 0, "fields:statusCode=" + sbPilotStatusCode,
          "fields:statusCode");
      return;
    }

    // A declineReason from any heuristic is enough to decline; its text becomes the approval
    // reason when it is a string.
    if (Boolean.TRUE.equals(resultMap.get("declineTextDetected")) || resultMap.containsKey("declineReason")) {
      Object declineReason = resultMap.get("declineReason");
      applyFinancialDecision(resultMap, false,
          declineReason instanceof String ? (String) declineReason : "fields:declineText",
          "fields:declineText");
      return;
    }

    // Approval from receipt text alone requires an approval word, no decline evidence, and a card
    // number, expiry and RRN all present.
    if (isStructuredMsbApprovedResponse(resultMap)) {
      applyFinancialDecision(resultMap, true, "msb:receipt_success_marker", "msb:receipt_success_marker");
      return;
    }

    if (sessionResult != null &&
        sessionResult.isDialogCompleted() &&
        sessionResult.getFinancialOutcomeHint() == TransactionSessionResult.FinancialOutcomeHint.APPROVED) {
      applyFinancialDecision(resultMap, true, "session:" + sessionResult.getFinancialOutcomeReason(), "session");
      return;
    }

    // A successful header without any financial marker leaves the status unknown, because the
    // header alone does not show that the payment was approved.
    Object headerSuccess = resultMap.get("headerSuccess");
    if (headerSuccess instanceof Boolean && ((Boolean) headerSuccess)) {
      markFinancialUnknown(resultMap, "header_success_without_financial_marker", true);
      return;
    }

    markFinancialUnknown(resultMap, "no_official_success_marker", true);
  }

  /**
   * True only when approval text was seen, no decline text or reason exists, and a non-blank card
   * number, expiry and RRN are all present.
   */
  private boolean isStructuredMsbApprovedResponse(Map<String, Object> resultMap) {
    if (resultMap == null) {
      return false;
    }
    if (!(Boolean.TRUE.equals(resultMap.get("receiptApprovedTextSeen")) ||
        Boolean.TRUE.equals(resultMap.get("successTextDetected")))) {
      return false;
    }
    if (Boolean.TRUE.equals(resultMap.get("receiptDeclineTextSeen")) ||
        Boolean.TRUE.equals(resultMap.get("declineTextDetected")) ||
        resultMap.containsKey("declineReason")) {
      return false;
    }
    boolean hasCard = resultMap.get("cardNumber") instanceof String &&
        !((String) resultMap.get("cardNumber")).trim().isEmpty();
    boolean hasExpiry = resultMap.get("expiryDate") instanceof String &&
        !((String) resultMap.get("expiryDate")).trim().isEmpty();
    boolean hasReference = resultMap.get("rrn") instanceof String &&
        !((String) resultMap.get("rrn")).trim().isEmpty();
    return hasCard && hasExpiry && hasReference;
  }

  /**
   * Every result starts as unknown and unsuccessful, so paths that return early still hand Dart a
   * map with the same keys.
   */
  private void initializePaymentResultDefaults(Map<String, Object> resultMap) {
    resultMap.put("status", "unknown");
    resultMap.put("success", false);
    resultMap.put("isSuccess", false);
    resultMap.put("receiptReceived", false);
    resultMap.put("receiptPrintFlowSeen", false);
    resultMap.put("recoveryRecommended", false);
    resultMap.put("approvalReason", "");
    resultMap.put("transportError", "");
  }

  /**
   * Sets status, success and isSuccess together and clears recoveryRecommended.
   * applyPostProcessingFailure, which runs afterwards for transactions, can set it back to true.
   */
  private void applyFinancialDecision(Map<String, Object> resultMap, boolean approved, String reason, String source) {
    resultMap.put("financialApproved", approved);
    resultMap.put("status", approved ? "approved" : "declined");
    resultMap.put("success", approved);
    resultMap.put("isSuccess", approved);
    resultMap.put("approvalReason", reason);
    resultMap.put("successSource", source);
    resultMap.put("recoveryRecommended", false);
    logPaymentResultStage(
        resultMap,
        "approval_detected",
        "state=" + (approved ? "APPROVED" : "DECLINED") + ", reason=" + reason);
    if (!approved && (resultMap.get("transportError") == null || ((String) resultMap.get("transportError")).isEmpty())) {
      resultMap.put("transportError", "");
    }
  }

  /**
   * Names completion codes 0 and 4322; any other code is named from its number, so 17 becomes
   * ERR_17.
   */
  private String getCompletionCodeName(int completionCode) {
    switch (completionCode) {
      case 0:
        return "ERR_OK";
      case 4322:
        return "ERR_PIL_PRINT_ERROR";
      default:
        return "ERR_" + completionCode;
    }
  }

  private String getCompletionCodeDescription(int completionCode) {
    switch (completionCode) {
      case 0:
        return "Operation completed successfully.";
      case 4322:
        return "Receipt printing failed on terminal.";
      default:
        return "Unknown terminal completion code.";
    }
  }

  /**
   * financialApproved is set to null rather than false, which lets Dart tell an unknown outcome
   * from a decline; a second stage is logged when recovery is recommended.
   */
  private void markFinancialUnknown(Map<String, Object> resultMap, String reason, boolean recoveryRecommended) {
    resultMap.put("financialApproved", null);
    resultMap.put("status", "unknown");
    resultMap.put("success", false);
    resultMap.put("isSuccess", false);
    resultMap.put("approvalReason", reason);
    resultMap.put("successSource", "unknown");
    resultMap.put("recoveryRecommended", recoveryRecommended);
    logPaymentResultStage(resultMap, "result_unknown", "approvalReason=" + reason);
    if (recoveryRecommended) {
      logPaymentResultStage(resultMap, "recovery_recommended", "approvalReason=" + reason);
    }
  }

  /**
   * Marks that a receipt was received and that a print flow took place, and logs which source
   * supplied it.
   */
  private void markReceiptDetected(Map<String, Object> resultMap, String source) {
    resultMap.put("receiptReceived", true);
    resultMap.put("receiptPrintFlowSeen", true);
    logPaymentResultStage(resultMap, "receipt_detected", "source=" + source);
  }

  /**
   * Logs a result stage with the map's requestId, or "none" when it is missing or not a string;
   * unlike logPaymentStage, it writes nothing to the trace.
   */
  private void logPaymentResultStage(Map<String, Object> resultMap, String stage, String details) {
    if (resultMap == null) {
      return;
    }
    Object requestIdValue = resultMap.get("requestId");
    String requestId = requestIdValue instanceof String ? (String) requestIdValue : "none";
    if (requestId == null || requestId.isEmpty()) {
      requestId = "none";
    }
    Log.i(
        TAG,
        "[payment_stage] stage=" + stage +
        ", requestId=" + requestId +
        (details != null && !details.isEmpty() ? ", " + details : ""));
  }

  /**
   * Rejects box-drawing characters and control characters other than CR, LF and tab. It then needs
   * at least three allowed characters and at least twice as many allowed as other characters:
   * "12/27 ok" passes, while "ab#$%" fails with only two allowed characters.
   */
  private static boolean looksLikeHumanText(String s) {
    if (s == null)
      return false;
    String t = s.trim();
    if (t.isEmpty())
      return false;
    if (isKnownUsefulShortField(t))
      return true;
    if (t.length() < 5)
      return false;

    for (int i = 0; i < t.length(); i++) {
      char c = t.charAt(i);
      if (c >= 0x2500 && c <= 0x259F)
        return false;
      if (c < 0x20 && c != '\r' && c != '\n' && c != '\t')
        return false;
    }
    int good = 0, bad = 0;
    for (int i = 0; i < t.length(); i++) {
      char c = t.charAt(i);
      if ((c >= '0' && c <= '9') ||
          (c >= 'A' && c <= 'Z') ||
          (c >= 'a' && c <= 'z') ||
          (c >= 0x0400 && c <= 0x04FF) ||
          c == ' ' || c == '*' || c == '/' || c == ':' || c == '-' || c == '_' || c == '.' || c == ',' || c == ';' ||
          c == '(' || c == ')' || c == '+' || c == '=') {
        good++;
      } else {
        bad++;
      }
    }

    return good >= 3 && good >= bad * 2;
  }

  private static boolean isKnownUsefulShortField(String value) {
    if (value == null) {
      return false;
    }
    String lower = value.toLowerCase();
    return value.matches("")
        || value.matches("")
        || "visa".equals(lower)
        || "".equals(lower)
        || "".equals(lower);
  }

  /**
   * Generic BER-style TLV walk. Tags whose low five bits are all set extend over following bytes
   * while the previous byte has its high bit set, up to four bytes. Lengths use the short form or
   * a long form of one to three bytes. Parsing stops at the first truncated or malformed item and
   * keeps what was read; for 5F 06 05 "12/27", it stores "12/27" under 0x5F06.
   */
  private static Map<String, Object> parseTlvGeneric(byte[] data, int offset, int limit) {
    Map<String, Object> tags = new HashMap<>();
    if (data == null)
      return tags;

    int end = Math.min(data.length, offset + Math.max(0, limit));
    int pos = Math.max(0, offset);
    while (pos < end) {

      int tagFirst = data[pos] & 0xFF;
      int tagLen = 1;
      if ((tagFirst & 0x1F) == 0x1F) {
        tagLen = 2;

        while (pos + tagLen < end && (data[pos + tagLen - 1] & 0x80) != 0 && tagLen < 4) {
          tagLen++;
        }
      }
      if (pos + tagLen > end)
        break;

      int tag = 0;
      for (int i = 0; i < tagLen; i++) {
        tag = (tag << 8) | (data[pos + i] & 0xFF);
      }
      pos += tagLen;
      if (pos >= end)
        break;

      int lenByte = data[pos++] & 0xFF;
      int vlen;
      if ((lenByte & 0x80) == 0) {
        vlen = lenByte;
      } else {
        int n = lenByte & 0x7F;
        if (n == 0 || n > 3)
          return tags;
        if (pos + n > end)
          return tags;
        vlen = 0;
        for (int i = 0; i < n; i++) {
          vlen = (vlen << 8) | (data[pos + i] & 0xFF);
        }
        pos += n;
      }
      if (vlen < 0)
        break;
      if (pos + vlen > end)
        break;
      byte[] value = new byte[vlen];
      System.arraycopy(data, pos, value, 0, vlen);
      pos += vlen;

      // Tags above one byte get four-digit keys so they never collide with one-byte keys.
      String key = tag > 0xFF ? String.format("0x%04X", tag) : String.format("0x%02X", tag);
      String utf8 = new String(value, StandardCharsets.UTF_8).replace("\0", "").trim();
      String dos = "";
      try {
        dos = new String(value, "Cp866").replace("\0", "").trim();
      } catch (Exception ignored) {
      }
      String s = chooseMorePrintableString(utf8, dos);
      // Values that read as human text are kept as text; all others become hex strings.
      if (looksLikeHumanText(s)) {
        tags.put(key, s);
      } else {
        tags.put(key, UposUtils.printHexBinary(value));
      }
    }
    return tags;
  }

  /**
   * Maps hex keys to readable names without replacing fields already set, and fills
   * linkNumberOperation from an RRN when it is missing. Keys that are not hex, or that fail to
   * parse, are skipped.
   */
  private void applyKnownTagNames(Map<String, Object> resultMap, Map<String, Object> tags) {
    if (tags == null)
      return;
    for (Map.Entry<String, Object> e : tags.entrySet()) {
      String key = e.getKey();
      Object val = e.getValue();
      if (key == null)
        continue;
      try {

        if (key.startsWith("0x") || key.startsWith("0X")) {
          int tagInt = Integer.parseInt(key.substring(2), 16);
          String name = getTagName(tagInt);
          if (name != null) {
            if (!resultMap.containsKey(name)) {
              resultMap.put(name, val);
            }
          }

          if ("rrn".equals(name) && !resultMap.containsKey("linkNumberOperation")) {
            resultMap.put("linkNumberOperation", val);
          }
        }
      } catch (Exception ignored) {
      }
    }
  }

  /**
   * Finds a DF 25 container, or DE 25 if there is none, with at least eight bytes from its start.
   * If the next two bytes are 35 01, a little-endian 32-bit length at offset 4 limits the value,
   * which starts at offset 8. Otherwise everything after the two container bytes is returned.
   */
  private static byte[] extractExtendedContainerPayload(byte[] afterStatus) {
    if (afterStatus == null || afterStatus.length < 12) {
      return null;
    }

    int containerIdx = indexOf(afterStatus, new byte[]{(byte) 0xDF, (byte) 0x25}, 0);
    if (containerIdx < 0) {
      containerIdx = indexOf(afterStatus, new byte[]{(byte) 0xDE, (byte) 0x25}, 0);
    }
    if (containerIdx < 0 || containerIdx + 8 > afterStatus.length) {
      return null;
    }

    int tagIdx = containerIdx + 2;
    int subtagIdx = containerIdx + 3;
    int lengthIdx = containerIdx + 4;
    int valueStart = containerIdx + 8;

    boolean looksLikeTtkExtension =
        (afterStatus[tagIdx] & 0xFF) == 0x35 &&
        (afterStatus[subtagIdx] & 0xFF) == 0x01;
    if (!looksLikeTtkExtension) {
      return Arrays.copyOfRange(afterStatus, containerIdx + 2, afterStatus.length);
    }

    // Little-endian 32-bit declared length of the container value
    int declaredValueLength =
        (afterStatus[lengthIdx] & 0xFF) |
        ((afterStatus[lengthIdx + 1] & 0xFF) << 8) |
        ((afterStatus[lengthIdx + 2] & 0xFF) << 16) |
        ((afterStatus[lengthIdx + 3] & 0xFF) << 24);
    // A length with the top bit set reads as negative, for example FF FF FF FF as -1, and like
    // zero it yields null.
    if (declaredValueLength <= 0) {
      return null;
    }

    // The declared length is clipped to the bytes actually received.
    int availableLength = Math.min(declaredValueLength, afterStatus.length - valueStart);
    if (availableLength <= 0) {
      return null;
    }

    int declaredEnd = valueStart + availableLength;
    // Leading zero bytes are skipped only up to 24 bytes past the container start, that is at most
    // 16 bytes of the value.
    int declaredArea = Math.min(containerIdx + 24, declaredEnd);
    int skip = 0;
    while (valueStart + skip < declaredArea && (afterStatus[valueStart + skip] & 0xFF) == 0x00) {
      skip++;
    }

    int actualValueStart = valueStart + skip;
    int actualValueEnd = Math.min(afterStatus.length, declaredEnd);
    if (actualValueEnd <= actualValueStart) {
      return null;
    }
    return Arrays.copyOfRange(afterStatus, actualValueStart, actualValueEnd);
  }

  /**
   * Tries every offset as the start of a whitelisted tag and keeps it only if the length fits and
   * isValidKnownTag accepts the value. The first accepted occurrence of each tag wins. A leading
   * 0x5F byte is let through so that two-byte tag 0x5F06 can be matched.
   */
  private Map<String, Object> scanForKnownTtkTags(byte[] data) {
    Map<String, Object> tags = new HashMap<>();
    if (data == null || data.length < 3) {
      return tags;
    }

    int[] knownTags = {0x89, 0x8C, 0x98, 0x9B, 0x9D, 0xA0, 0xA1, 0xA5, 0x5F06};
    for (int pos = 0; pos < data.length - 2; pos++) {
      boolean knownTagStart = false;
      int firstTagByte = data[pos] & 0xFF;
      for (int knownTag : knownTags) {
        if (knownTag <= 0xFF && knownTag == firstTagByte) {
          knownTagStart = true;
          break;
        }
      }
      if (!knownTagStart && firstTagByte != 0x5F) {
        continue;
      }

      int tagLen = 1;
      if ((data[pos] & 0x1F) == 0x1F) {
        tagLen = 2;
        while (pos + tagLen < data.length && (data[pos + tagLen - 1] & 0x80) != 0 && tagLen < 4) {
          tagLen++;
        }
      }

      int lenPos = pos + tagLen;
      // A candidate needs its length byte plus at least one following byte inside the data.
      if (lenPos + 1 >= data.length) {
        continue;
      }

      int tag = 0;
      for (int i = 0; i < tagLen; i++) {
        tag = (tag << 8) | (data[pos + i] & 0xFF);
      }

      int valueLen = data[lenPos] & 0xFF;
      int valueStart = lenPos + 1;
      if ((data[lenPos] & 0x80) != 0) {
        int lengthBytes = data[lenPos] & 0x7F;
        if (lengthBytes == 0 || lengthBytes > 3 || lenPos + 1 + lengthBytes > data.length) {
          continue;
        }
        valueLen = 0;
        for (int i = 0; i < lengthBytes; i++) {
          valueLen = (valueLen << 8) | (data[lenPos + 1 + i] & 0xFF);
        }
        valueStart = lenPos + 1 + lengthBytes;
      }

      if (valueLen < 0 || valueStart + valueLen > data.length) {
        continue;
      }

      boolean known = false;
      for (int knownTag : knownTags) {
        if (knownTag == tag) {
          known = true;
          break;
        }
      }
      if (!known) {
        continue;
      }

      byte[] value = Arrays.copyOfRange(data, valueStart, valueStart + valueLen);
      if (!isValidKnownTag(tag, value)) {
        continue;
      }

      String key = tag > 0xFF ? String.format("0x%04X", tag) : String.format("0x%02X", tag);
      if (!tags.containsKey(key)) {
        tags.put(key, parseTagValue(tag, value));
      }
    }
    return tags;
  }

  /**
   * Checks the size and shape of a scanned value to reject false hits from the byte-by-byte scan.
   * Tags without a case are accepted.
   */
  private boolean isValidKnownTag(int tag, byte[] value) {
    if (value == null) {
      return false;
    }

    switch (tag) {
      case 0x89:
        // A card number needs 8 to 24 bytes and the masked pattern: four or more asterisks, then
        // three or four digits.
        if (value.length < 8 || value.length > 24) {
          return false;
        }
        String cardCandidate = new String(value, StandardCharsets.UTF_8).replace("", "").trim();
        return cardCandidate.contains("*") &&
            cardCandidate.matches(".*\\*{4,}.*\\d{3,4}.*");

      case 0x8C:
        if (value.length < 4 || value.length > 12) {
          return false;
        }
        String authCode = new String(value, StandardCharsets.UTF_8).replace("", "").trim();
        return authCode.matches("");

      case 0x98:
        // An RRN needs 6 to 16 bytes whose trimmed text is exactly twelve digits.
        if (value.length < 6 || value.length > 16) {
          return false;
        }
        return new String(value, StandardCharsets.UTF_8).replace("", "").trim().matches("\\d{12}");

      case 0x9B:
        if (value.length != 2 && value.length != 3) {
          return false;
        }
        return new String(value, StandardCharsets.UTF_8).replace("", "").trim().matches("\\d{2,3}");

      case 0x9D:
        if (value.length != 8) {
          return false;
        }
        return new String(value, StandardCharsets.UTF_8).replace("", "").trim().matches("");

      case 0xA0:
        // Error text must be 1 to 128 bytes and read as human text in Cp866.
        if (value.length == 0 || value.length > 128) {
          return false;
        }
        try {
          String text = new String(value, "Cp866").replaceAll("\0", "").trim();
          return looksLikeHumanText(text);
        } catch (Exception e) {
          return false;
        }

      // The approve and completion-code tags are accepted only with 1, 2 or 4 bytes, the sizes the
      // numeric decoders handle.
      case 0xA1:
        return value.length == 1 || value.length == 2 || value.length == 4;

      case 0xA5:
        return value.length == 1 || value.length == 2 || value.length == 4;

      case 0x5F06:
        if (value.length < 4 || value.length > 8) {
          return false;
        }
        String expiryCandidate = new String(value, StandardCharsets.UTF_8).replace("", "").trim();
        return expiryCandidate.matches("\\d{2}/\\d{2}") || expiryCandidate.matches("");

      default:
        return true;
    }
  }

  /**
   * Decodes a tag value. Request id and amount tags are handled first, then readable UTF-8 text,
   * then non-empty Cp866 text, then little-endian numbers by length, then per-tag rules, and
   * finally printable text or hex. An empty or null value gives null.
   */
  private Object parseTagValue(int tag, byte[] value) {
    if (value == null || value.length == 0)
      return null;

    // The 4-byte request id is little-endian and returned as eight hex digits: 78 56 34 12 gives
    // "12345678".
    if (tag == 0x5F0A && value.length == 4) {
      long code = ((long) (value[3] & 0xFF) << 24) |
          ((long) (value[2] & 0xFF) << 16) |
          ((long) (value[1] & 0xFF) << 8) |
          ((long) (value[0] & 0xFF));
      return String.format(Locale.US, "%08X", code);
    }
    // Amounts are 4-byte little-endian numbers, which the text readings below would garble.
    if ((tag == 0x5F34 || tag == 0x5F35) && value.length == 4) {
      return UposUtils.convertLsbLong(value);
    }

    try {
      String utf8 = new String(value, "UTF-8").trim();
      utf8 = utf8.replaceAll("\0", "");
      if (!utf8.isEmpty()) {
        boolean allReadable = true;
        for (char c : utf8.toCharArray()) {
          if (c < 32 && c != '\r' && c != '\n' && c != '\t') {
            allReadable = false;
            break;
          }
        }
        if (allReadable) {
          return utf8;
        }
      }
    } catch (Exception e) {
    }

    try {
      String dos = new String(value, "Cp866").trim();
      dos = dos.replaceAll("\0", "");
      if (!dos.isEmpty()) {
        return dos;
      }
    } catch (Exception e) {
    }

    // Numeric fallback is little-endian: {0x34, 0x12} gives 0x1234, that is 4660. Four bytes give
    // a long, so values with the top bit set stay positive.
    if (value.length == 1) {
      return value[0] & 0xFF;
    } else if (value.length == 2) {
      return ((value[1] & 0xFF) << 8) | (value[0] & 0xFF);
    } else if (value.length == 4) {
      return ((long) (value[3] & 0xFF) << 24) |
          ((long) (value[2] & 0xFF) << 16) |
          ((long) (value[1] & 0xFF) << 8) |
          ((long) (value[0] & 0xFF));
    }

    switch (tag) {
      case 0x89:
      case 0x8A:
      case 0x98:
      case 0x9A:
      case 0x5F06:
      case 0x9F21:
        try {
          return new String(value, "UTF-8").replaceAll("\0", "").trim();
        } catch (Exception e) {
          return UposUtils.printHexBinary(value);
        }

      case 0x9B:
      case 0x9D:
        try {
          return new String(value, "UTF-8").replaceAll("\0", "").trim();
        } catch (Exception e) {
          return UposUtils.printHexBinary(value);
        }

      case 0x9C:
        try {
          return new String(value, "Cp866").replaceAll("\0", "").trim();
        } catch (Exception e) {
          return UposUtils.printHexBinary(value);
        }

      case 0xA0:
        try {
          return new String(value, "Cp866").replaceAll("\0", "").trim();
        } catch (Exception e) {
          return UposUtils.printHexBinary(value);
        }

      // The completion code is parsed from ASCII digits when it reads as one to five digits,
      // otherwise it is folded big-endian by byteArrayToInt.
      case 0xA5:
        try {
          String str = new String(value, StandardCharsets.US_ASCII).replaceAll("\0", "").trim();
          if (!str.isEmpty() && str.matches("\\d{1,5}")) {
            return Integer.parseInt(str);
          }
        } catch (Exception e) {
        }
        return byteArrayToInt(value);

      // Only the last byte of the approve value is used.
      case 0xA1:

        if (value.length >= 1) {
          return value[value.length - 1] & 0xFF;
        }
        return 0;

      case 0x5F0D:
        if (value.length == 1) {
          return value[0] & 0xFF;
        }
        return byteArrayToInt(value);

      case 0x5F34:
      case 0x5F35:
        if (value.length == 4) {
          return ((long) (value[3] & 0xFF) << 24) |
              ((long) (value[2] & 0xFF) << 16) |
              ((long) (value[1] & 0xFF) << 8) |
              ((long) (value[0] & 0xFF));
        }
        break;
    }

    // Final fallback: text when more than 70% of the bytes are printable ASCII, so 8 printable
    // bytes out of 10 pass (8 > 7); otherwise hex.
    int printableCount = 0;
    for (byte b : value) {
      int byteVal = b & 0xFF;
      if (byteVal >= 32 && byteVal <= 126) {
        printableCount++;
      }
    }
    if (printableCount > value.length * 0.7) {
      try {
        return new String(value, "UTF-8").replaceAll("\0", "").trim();
      } catch (Exception e) {
      }
    }

    return UposUtils.printHexBinary(value);
  }

  /**
   * Maps tag numbers to result field names. Both 0x8A and 0x9B map to responseCode, and both 0x9D
   * and 0x9F1C to terminalId. Tags without a name, such as 0x5F35, stay only in the tags map.
   */
  private String getTagName(int tag) {
    switch (tag) {
      case 0x81:
        return "serverMid";
      case 0x82:
        return "serverEcr";
      case 0x83:
        return "serverErn";
      case 0x89:
        return "cardNumber";
      case 0x8A:
        return "responseCode";
      case 0x8B:
        return "internalOperationNumber";
      case 0x8C:
        return "authCode";
      case 0x90:
        return "merchantId";
      case 0x98:
        return "rrn";
      case 0x9A:
        return "date";
      case 0x9B:
        return "responseCode";
      case 0x9C:
        return "receipt";
      case 0x9D:
        return "terminalId";
      case 0xA0:
        return "errorText";
      case 0xA1:
        return "approve";
      case 0xA5:
        return "completionCode";
      case 0x5F05:
        return "message";
      case 0x5F06:
        return "expiryDate";
      case 0x5F0A:
        return "requestId";
      case 0x5F0C:
        return "operationFlags";
      case 0x5F0D:
        return "cardType";
      case 0x5F34:
        return "amount";
      case 0x5F36:
        return "cardHash";
      case 0x5F37:
        return "operationDate";
      case 0x5F38:
        return "operationTime";
      case 0x5F39:
        return "encryptedData";
      case 0x9F1C:
        return "terminalId";
      case 0x9F1E:
        return "serialNumber";
      case 0x9F21:
        return "time";
      default:
        return null;
    }
  }

  /**
   * A raw frame starts with 0x96 or 0x97 followed by 0xF2.
   */
  private boolean isRawTtkFrame(byte[] response) {
    return response != null &&
        response.length >= 2 &&
        ((response[0] & 0xFF) == 0x96 || (response[0] & 0xFF) == 0x97) &&
        (response[1] & 0xFF) == 0xF2;
  }

  /**
   * Drops the two leading frame bytes; callers first check isRawTtkFrame, which guarantees at
   * least two bytes.
   */
  private byte[] extractRawTtkPayload(byte[] response) {
    byte[] payload = new byte[response.length - 2];
    System.arraycopy(response, 2, payload, 0, payload.length);
    return payload;
  }

  /**
   * Trims the client ECR and keeps at most its first 12 characters, so "ABCDEFGHIJKLMN" becomes
   * "ABCDEFGHIJKL"; an empty value is first replaced by one built from the current time.
   */
  private String normalizeClientEcr(String clientEcr) {
    String value = clientEcr == null ? "" : clientEcr.trim();
    if (value.isEmpty()) {
      value = "" + String.format(
          Locale.US,
          "",
          Math.abs(System.currentTimeMillis() % 100000000000L));
    }
    return value.length() > 12 ? value.substring(0, 12) : value;
  }

  /**
   * The counter is incremented before use and wraps from 9,999,999,999 back to 0.
   */
  private String nextClientErn() {
    nextClientErnValue = (nextClientErnValue + 1) % 10000000000L;
    return String.format(Locale.US, "", nextClientErnValue);
  }

  /**
   * Normalises a queried request id to eight uppercase hex digits. It trims, removes every 0x or
   * 0X, rejects anything that is not hex, keeps the last eight digits and pads with leading zeros:
   * " 0x1a2b " gives "00001A2B" and "123456789A" gives "3456789A".
   */
  private String normalizeRequestIdHex(String requestId) {
    if (requestId == null) {
      return null;
    }
    String normalized = requestId
        .trim()
        .replace("0x", "")
        .replace("0X", "")
        .replaceAll("", "");
    if (normalized.isEmpty() || !normalized.matches("[0-9A-Fa-f]+")) {
      return null;
    }
    if (normalized.length() > 8) {
      normalized = normalized.substring(normalized.length() - 8);
    }
    while (normalized.length() < 8) {
      normalized = "0" + normalized;
    }
    return normalized.toUpperCase(Locale.US);
  }
}
