/*
 * Bridges a Flutter method channel named "rubik_scanner" to the Android USB host APIs, so Dart can
 * list attached devices, ask for permission and receive scanner input from a USB CDC data
 * interface. startUsbCdcRead picks a device, opens it, claims its interfaces and starts one
 * background thread that runs runReadLoop. The reader groups bytes into barcodes, either at a
 * terminal byte or after an idle gap, and posts them to Dart as "onBarcode" calls on the main
 * thread. The channel handler and the reader thread share the active connection, the interfaces
 * and a session id, and stopActiveRead is where they are cleared and closed. Each start stops the
 * previous session first, so only one reader owns that state.
 */
package com.example.rubik_scanner

import android.app.PendingIntent
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.hardware.usb.UsbConstants
import android.hardware.usb.UsbDevice
import android.hardware.usb.UsbDeviceConnection
import android.hardware.usb.UsbEndpoint
import android.hardware.usb.UsbInterface
import android.hardware.usb.UsbManager
import android.os.Build
import android.os.Handler
import android.os.Looper
import android.os.SystemClock

import io.flutter.embedding.engine.plugins.FlutterPlugin
import io.flutter.embedding.engine.plugins.FlutterPlugin.FlutterPluginBinding
import io.flutter.plugin.common.MethodCall
import io.flutter.plugin.common.MethodChannel
import io.flutter.plugin.common.MethodChannel.MethodCallHandler
import io.flutter.plugin.common.MethodChannel.Result

import java.util.Locale

/** RubikScannerPlugin */
class RubikScannerPlugin :
  FlutterPlugin,
  MethodCallHandler {
  /**
   * Null before attach and after detach; emitBarcode and emitNativeLog use a safe call, so events
   * posted after detach are dropped.
   */
  private var channel: MethodChannel? = null
  private lateinit var applicationContext: Context

  /**
   * Allow-list of "VVVV:PPPP" keys in the uppercase hex format that vidPidKey builds;
   * findRequestedDevice only returns devices whose key is listed here.
   */
  private val knownUsbCdcVidPid = setOf(
    "18D1:0009",
    "28E9:018A",
    "1EAB:3806",
    "1EAB:3822",
    "324F:0042",
    "0C2E:1014",
    "24EA:0187"
  )

  /**
   * Channel calls must run on the platform main thread, so the reader thread posts its events
   * through this handler.
   */
  private val mainHandler = Handler(Looper.getMainLooper())

  /**
   * Written by stopActiveRead and read in the reader's loop condition on another thread; clearing
   * it ends the loop at its next check, which comes after the current bulkTransfer returns.
   */
  @Volatile
  private var isUsbReadRunning = false
  /**
   * Set only after a successful start; the loop compares its own connection with this one by
   * identity, so replacing or clearing it ends an older loop.
   */
  private var activeConnection: UsbDeviceConnection? = null
  private var activeDataInterface: UsbInterface? = null
  private var activeCommInterface: UsbInterface? = null
  private var readThread: Thread? = null
  /**
   * Incremented on each start, so every session gets a distinct id that is never 0.
   */
  private var readSessionCounter: Long = 0
  /**
   * 0 means no session; the loop and its finally block compare it with their own id to learn
   * whether they still own the shared state.
   */
  @Volatile
  private var activeReadSessionId: Long = 0

  /**
   * Stores the application context that every UsbManager lookup and receiver registration uses;
   * the handler methods rely on it being set first.
   */
  override fun onAttachedToEngine(flutterPluginBinding: FlutterPluginBinding) {
    applicationContext = flutterPluginBinding.applicationContext
    channel = MethodChannel(flutterPluginBinding.binaryMessenger, "rubik_scanner")
    channel?.setMethodCallHandler(this)
  }

  /**
   * Every branch answers the result right away, except requestUsbPermission, which may answer
   * later from a broadcast receiver.
   */
  override fun onMethodCall(call: MethodCall, result: Result) {
    when (call.method) {
      "getPlatformVersion" -> {
        result.success("Android ${android.os.Build.VERSION.RELEASE}")
      }
      "getUsbDevices" -> {
        result.success(getUsbDevices())
      }
      "requestUsbPermission" -> {
        requestUsbPermission(call, result)
      }
      "startUsbCdcRead" -> {
        result.success(startUsbCdcRead(call))
      }
      "stopUsbCdcRead" -> {
        result.success(stopUsbCdcRead())
      }
      else -> {
        result.notImplemented()
      }
    }
  }

  override fun onDetachedFromEngine(binding: FlutterPluginBinding) {
    // No log is posted because the channel is cleared right after; any open connection is still
    // closed.
    stopActiveRead("plugin detached", emitLog = false)
    channel?.setMethodCallHandler(null)
    channel = null
  }

  /**
   * Returns one map per attached device; "id", "name" and "deviceName" all hold the same system
   * device name, which Dart later passes back as "deviceName". String fields go through
   * safeString, so an unreadable or blank string becomes null instead of failing the whole list.
   */
  private fun getUsbDevices(): List<Map<String, Any?>> {
    val manager = applicationContext.getSystemService(Context.USB_SERVICE) as UsbManager

    return manager.deviceList.values.map { device ->
      mapOf(
        "id" to device.deviceName,
        "name" to device.deviceName,
        "deviceName" to device.deviceName,
        "vendorId" to device.vendorId,
        "productId" to device.productId,
        "productName" to safeString { device.productName },
        "manufacturerName" to safeString { device.manufacturerName },
        "serialNumber" to safeString { device.serialNumber },
        "hasPermission" to manager.hasPermission(device),
      )
    }
  }

  /**
   * Answers at once when the device is missing or permission is already held; otherwise the
   * broadcast receiver answers after the user responds to the system dialog. Exceptions thrown
   * during setup are reported as USB_PERMISSION_ERROR.
   */
  private fun requestUsbPermission(call: MethodCall, result: Result) {
    try {
      val manager = applicationContext.getSystemService(Context.USB_SERVICE) as UsbManager
      val requestedName = call.argument<String>("deviceName")
      val device = findRequestedDevice(manager, requestedName)

      if (device == null) {
        result.success(
          mapOf(
            "success" to false,
            "granted" to false,
            "message" to "Устройство не найдено"
          )
        )
        return
      }

      if (manager.hasPermission(device)) {
        result.success(
          mapOf(
            "success" to true,
            "granted" to true,
            "message" to "Permission уже выдан"
          )
        )
        return
      }

      // The millisecond timestamp makes the action unique per request, so each receiver reacts
      // only to the broadcast for its own request.
      val actionName = "${applicationContext.packageName}.rubik_scanner.USB_PERMISSION.${System.currentTimeMillis()}"
      val receiver = object : BroadcastReceiver() {
        override fun onReceive(context: Context?, intent: Intent?) {
          if (intent?.action != actionName) return

          try {
            // Unregistering first keeps this one-shot receiver from answering the same result
            // twice; the exception is ignored in case it was already removed.
            applicationContext.unregisterReceiver(this)
          } catch (_: Exception) {
          }

          val granted = intent?.getBooleanExtra(UsbManager.EXTRA_PERMISSION_GRANTED, false) == true
          result.success(
            mapOf(
              "success" to true,
              "granted" to granted,
              "message" to if (granted) "Permission выдан" else "Permission не выдан"
            )
          )
        }
      }

      val intentFilter = IntentFilter(actionName)
      // From Android 13, a receiver registered at runtime must state whether it is exported; the
      // broadcast comes from this app's own PendingIntent, so it stays not exported.
      if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
        applicationContext.registerReceiver(
          receiver,
          intentFilter,
          Context.RECEIVER_NOT_EXPORTED
        )
      } else {
        applicationContext.registerReceiver(receiver, intentFilter)
      }

      // FLAG_MUTABLE lets the system add EXTRA_PERMISSION_GRANTED to the intent, and setPackage
      // keeps the broadcast inside this app.
      val permissionIntent = PendingIntent.getBroadcast(
        applicationContext,
        0,
        Intent(actionName).setPackage(applicationContext.packageName),
        PendingIntent.FLAG_MUTABLE
      )

      manager.requestPermission(device, permissionIntent)
    } catch (error: Exception) {
      result.error("USB_PERMISSION_ERROR", error.message, null)
    }
  }

  /**
   * Returns a map with success, started, message and logLines instead of throwing, and each early
   * return closes whatever it opened before it. Defaults are terminal-byte mode off, terminal byte
   * 13 and a 120 ms assemble timeout.
   */
  private fun startUsbCdcRead(call: MethodCall): Map<String, Any?> {
    val logLines = mutableListOf<String>()

    // Stops any earlier session first, so the old connection is closed before a new device is
    // opened.
    stopActiveRead("restart before start", emitLog = false)

    val manager = applicationContext.getSystemService(Context.USB_SERVICE) as UsbManager
    val requestedName = call.argument<String>("deviceName")
    val vid = call.argument<Int?>("vendorId")
    val pid = call.argument<Int?>("productId")
    val useTerminalBytes = call.argument<Boolean>("useTerminalBytes") ?: false
    val terminalByte = call.argument<Int>("terminalByte") ?: 13
    val assembleTimeoutMs = call.argument<Int>("assembleTimeoutMs") ?: 120

    val device = findRequestedDevice(manager, requestedName, vid, pid)
    if (device == null) {
      val available = manager.deviceList.values.joinToString(",") {
        "${it.deviceName} ${vidPidKey(it)} ${safeString { it.productName }}"
      }
      logLines.add("read: known USB CDC scanner not found, requested=$requestedName vid=$vid pid=$pid available=[$available]")
      return mapOf(
        "success" to false,
        "started" to false,
        "message" to "Известный USB CDC сканер не найден",
        "logLines" to logLines
      )
    }

    logLines.add("read: device=${device.deviceName} vidPid=${vidPidKey(device)} product=${safeString { device.productName }}")
    val hasPermission = manager.hasPermission(device)
    logLines.add("read: hasPermission=$hasPermission")

    if (!hasPermission) {
      logLines.add("read: start aborted because permission=false")
      return mapOf(
        "success" to false,
        "started" to false,
        "message" to "Нет USB permission",
        "logLines" to logLines
      )
    }

    val connection = manager.openDevice(device)
    if (connection == null) {
      logLines.add("read: openDevice returned null")
      return mapOf(
        "success" to false,
        "started" to false,
        "message" to "openDevice returned null",
        "logLines" to logLines
      )
    }

    var dataInterface = findInterfaceByClass(device, UsbConstants.USB_CLASS_CDC_DATA)
    var commInterface = findInterfaceByClass(device, UsbConstants.USB_CLASS_COMM)

    if (dataInterface == null) {
      connection.close()
      logLines.add("read: failed to find CDC_DATA interface")
      return mapOf(
        "success" to false,
        "started" to false,
        "message" to "CDC_DATA interface not found",
        "logLines" to logLines
      )
    }

    logLines.add("read: dataInterface=${interfaceSummary(dataInterface)}")

    if (commInterface != null) {
      logLines.add("read: commInterface=${interfaceSummary(commInterface)}")
    } else {
      logLines.add("read: commInterface=null")
    }

    // Passing true forces the claim and disconnects a kernel driver bound to the interface if
    // needed.
    val claimedData = connection.claimInterface(dataInterface, true)
    logLines.add("read: claim CDC_DATA iface ${dataInterface.id} -> $claimedData")
    if (!claimedData) {
      stopConnection(connection, null, dataInterface)
      logLines.add("read: failed to claim interfaces")
      return mapOf(
        "success" to false,
        "started" to false,
        "message" to "Не удалось захватить CDC_DATA интерфейс",
        "logLines" to logLines
      )
    }

    if (commInterface != null) {
      val claimedComm = connection.claimInterface(commInterface, true)
      logLines.add("read: claim COMM iface ${commInterface.id} -> $claimedComm")
      // Reading needs only CDC_DATA, so a failed COMM claim is logged and commInterface is
      // cleared, which also keeps stopConnection from releasing it later.
      if (!claimedComm) {
        logLines.add("read: continue without COMM interface")
        commInterface = null
      }
    } else {
      logLines.add("read: COMM interface not found, continue with CDC_DATA only")
    }

    val inEndpoint = findEndpoint(
      dataInterface,
      UsbConstants.USB_ENDPOINT_XFER_BULK,
      UsbConstants.USB_DIR_IN
    )
    // The OUT endpoint is only logged; nothing writes to the device.
    val outEndpoint = findEndpoint(
      dataInterface,
      UsbConstants.USB_ENDPOINT_XFER_BULK,
      UsbConstants.USB_DIR_OUT
    )

    logLines.add("read: inEndpoint=${endpointSummary(inEndpoint)}")
    logLines.add("read: outEndpoint=${endpointSummary(outEndpoint)}")

    if (inEndpoint == null) {
      stopConnection(connection, commInterface, dataInterface)
      logLines.add("read: BULK IN endpoint not found")
      return mapOf(
        "success" to false,
        "started" to false,
        "message" to "BULK IN endpoint not found",
        "logLines" to logLines
      )
    }

    logLines.add("read: skip CDC ACM init, read raw CDC_DATA only")

    // State is published only after every check has passed, and the new id is kept in a local so
    // the thread holds its own copy.
    activeConnection = connection
    activeCommInterface = commInterface
    activeDataInterface = dataInterface
    isUsbReadRunning = true
    readSessionCounter += 1
    val sessionId = readSessionCounter
    activeReadSessionId = sessionId

    // The thread receives the connection and endpoint as arguments instead of reading the shared
    // fields, so it keeps its own session even after stopActiveRead clears them.
    readThread = Thread {
      runReadLoop(
        manager = manager,
        deviceName = device.deviceName,
        connection = connection,
        inEndpoint = inEndpoint,
        useTerminalBytes = useTerminalBytes,
        terminalByte = terminalByte,
        assembleTimeoutMs = assembleTimeoutMs,
        sessionId = sessionId
      )
    }.apply {
      name = "rubik-scanner-usb-cdc-read-$sessionId"
      start()
    }

    logLines.add("read: native read thread started session=$sessionId")

    return mapOf(
      "success" to true,
      "started" to true,
      "message" to "native read started",
      "logLines" to logLines
    )
  }

  /**
   * Always reports success; wasActive only changes the message, and it is computed before the stop
   * clears both values.
   */
  private fun stopUsbCdcRead(): Map<String, Any?> {
    val wasActive = isUsbReadRunning || activeConnection != null
    stopActiveRead("stop requested from Dart", emitLog = true)
    return mapOf(
      "success" to true,
      "stopped" to true,
      "message" to if (wasActive) "native read stopped" else "native read was not active"
    )
  }

  /**
   * Reads into a 512-byte buffer until the session is stopped or replaced, the device is detached
   * or a transfer throws. With terminal bytes on, chunks go to processChunk; otherwise bytes pile
   * up and are flushed as one barcode once no data has come for idleFlushMs. Example: with
   * assembleTimeoutMs 120 and empty reads that each wait the full 50 ms, the flush comes on the
   * third empty read, about 150 ms after the last data.
   */
  private fun runReadLoop(
    manager: UsbManager,
    deviceName: String,
    connection: UsbDeviceConnection,
    inEndpoint: UsbEndpoint,
    useTerminalBytes: Boolean,
    terminalByte: Int,
    assembleTimeoutMs: Int,
    sessionId: Long
  ) {
    emitNativeLog("read: loop started session=$sessionId thread=${Thread.currentThread().name}")

    val buffer = ByteArray(512)
    val assembled = mutableListOf<Byte>()
    // The short timeout in idle mode lets the loop check the idle time often; terminal-byte mode
    // only has to wake up to notice a stop.
    val readTimeoutMs = if (useTerminalBytes) 500 else 50
    // Sets a 20 ms floor: an assembleTimeoutMs of 5, 0 or a negative value all give 20.
    val idleFlushMs = assembleTimeoutMs.toLong().coerceAtLeast(20L)
    // Starts at 0, but assembled stays empty until a read sets this, so the idle check cannot fire
    // early.
    var lastNonEmptyReadAtMs = 0L

    try {
      // A stop clears the flag and a restart replaces the connection and the id, so each case ends
      // this loop.
      while (isUsbReadRunning && activeConnection === connection && activeReadSessionId == sessionId) {
        val received = try {
          // bulkTransfer returns a negative value on timeout or error. Both fall into the idle
          // branch; a detached device ends the loop there, and so does an exception.
          connection.bulkTransfer(inEndpoint, buffer, buffer.size, readTimeoutMs)
        } catch (error: Exception) {
          emitNativeLog("read: bulkTransfer exception session=$sessionId type=${error.javaClass.simpleName}: ${error.message}")
          return
        }

        if (received > 0) {
          // Copies only the received bytes, because the buffer is reused on the next read.
          val chunk = buffer.copyOf(received)

          if (useTerminalBytes) {
            processChunk(chunk, assembled, terminalByte, sessionId)
          } else {
            assembled.addAll(chunk.toList())
          }
          lastNonEmptyReadAtMs = SystemClock.elapsedRealtime()
        } else {
          // A detached device fails every read at once, so the loop ends instead of spinning.
          if (received < 0 && !manager.deviceList.containsKey(deviceName)) {
            emitNativeLog("read: device detached session=$sessionId")
            return
          }
          val idleSinceLastRead = SystemClock.elapsedRealtime() - lastNonEmptyReadAtMs
          if (!useTerminalBytes && assembled.isNotEmpty() && idleSinceLastRead >= idleFlushMs) {
            emitAssembledBarcode(assembled, "idle", sessionId)
          }
        }
      }
    } finally {
      // Runs on every exit path, exceptions included, so bytes still waiting are sent as a final
      // barcode.
      if (assembled.isNotEmpty()) {
        emitAssembledBarcode(assembled, "trailing", sessionId)
      }
      // Only a session that still owns the state stops it. An id of 0 means it was stopped
      // already, and a newer session may be about to publish its own state.
      if (activeReadSessionId == sessionId) {
        stopActiveRead("read loop finished session=$sessionId", emitLog = true)
      }
    }
  }

  /**
   * Splits a chunk at the terminal byte, which is dropped. Example with terminal 13: bytes "AB",
   * 13, "CD" emit "AB" and leave "CD" in assembled for the next chunk. A terminalByte outside
   * 0..255 never matches, so only the trailing flush emits.
   */
  private fun processChunk(
    chunk: ByteArray,
    assembled: MutableList<Byte>,
    terminalByte: Int,
    sessionId: Long
  ) {
    for (byte in chunk) {
      // Masks to 0..255 because Kotlin bytes are signed; for example, -1 becomes 255.
      val value = byte.toInt() and 0xFF
      if (value == terminalByte) {
        emitAssembledBarcode(assembled, "terminalByte", sessionId)
      } else {
        assembled.add(byte)
      }
    }
  }

  /**
   * Strips CR and LF only at both ends and then clears the shared list, so a run made only of
   * separators is discarded. Example: 13, '1', '2', 10 becomes "12", while inner separators stay.
   * Only idle and trailing flushes are logged.
   */
  private fun emitAssembledBarcode(assembled: MutableList<Byte>, reason: String, sessionId: Long) {
    if (assembled.isEmpty()) return

    var trimmed = assembled.dropWhile { isEdgeSeparator(it.toInt() and 0xFF) }
    trimmed = trimmed.dropLastWhile { isEdgeSeparator(it.toInt() and 0xFF) }
    val value = trimmed.toByteArray()
    assembled.clear()

    if (value.isEmpty()) return

    val barcode = bytesToUtf8(value)
    if (reason != "terminalByte") {
      emitNativeLog("read: flush session=$sessionId reason=$reason len=${value.size}")
    }
    emitBarcode(barcode)
  }

  private fun isEdgeSeparator(value: Int): Boolean {
    return value == 0x0A || value == 0x0D
  }

  /**
   * Synchronized because both the channel handler and the reader's finally block call it. The
   * fields are cleared before the connection is closed, so a running loop sees that it no longer
   * owns the session. When nothing is active, it only clears fields and may log.
   */
  @Synchronized
  private fun stopActiveRead(reason: String, emitLog: Boolean) {
    val connection = activeConnection
    val commInterface = activeCommInterface
    val dataInterface = activeDataInterface

    isUsbReadRunning = false
    activeReadSessionId = 0
    activeConnection = null
    activeCommInterface = null
    activeDataInterface = null
    // The thread is not joined; it exits at its next loop check.
    readThread = null

    if (connection != null) {
      stopConnection(connection, commInterface, dataInterface)
    }

    if (emitLog) {
      emitNativeLog("read: stopped ($reason)")
    }
  }

  /**
   * Releases COMM, then CDC_DATA, then closes; each step swallows its exceptions, so a failed
   * release cannot skip the close.
   */
  private fun stopConnection(
    connection: UsbDeviceConnection,
    commInterface: UsbInterface?,
    dataInterface: UsbInterface?
  ) {
    safeRelease(connection, commInterface)
    safeRelease(connection, dataInterface)
    try {
      connection.close()
    } catch (_: Exception) {
    }
  }

  private fun configureCdcAcm(connection: UsbDeviceConnection, commInterface: UsbInterface, logLines: MutableList<String>) {
    try {
      val lineCoding = byteArrayOf(
        0x80.toByte(),
        0x25,
        0x00,
        0x00,
        0x00,
        0x00,
        0x08
      )

      val setLineCoding = connection.controlTransfer(
        0x21,
        0x20,
        0x0000,
        commInterface.id,
        lineCoding,
        lineCoding.size,
        2000
      )
      logLines.add("read: SET_LINE_CODING -> $setLineCoding")

      val setControlLineState = connection.controlTransfer(
        0x21,
        0x22,
        0x0003,
        commInterface.id,
        null,
        0,
        2000
      )
      logLines.add("read: SET_CONTROL_LINE_STATE -> $setControlLineState")
    } catch (error: Exception) {
      logLines.add("read: CDC init exception=${error.javaClass.simpleName}: ${error.message}")
    }
  }

  /**
   * A null interface was never claimed or was dropped, so there is nothing to release.
   */
  private fun safeRelease(connection: UsbDeviceConnection, usbInterface: UsbInterface?) {
    if (usbInterface == null) return
    try {
      connection.releaseInterface(usbInterface)
    } catch (_: Exception) {
    }
  }

  /**
   * Tries in this order: a known device matching both ids, when vendorId is non-zero; then, if a
   * name is given, only a known device with that name, with no further fallback; otherwise the
   * first known device that has both COMM and CDC_DATA interfaces. A miss on the ids falls through
   * to the name rule, and requestUsbPermission passes only a name.
   */
  private fun findRequestedDevice(
    usbManager: UsbManager,
    deviceName: String?,
    vendorId: Int? = null,
    productId: Int? = null,
  ): UsbDevice? {
    val devices = usbManager.deviceList.values.toList()

    if (vendorId != null && productId != null && vendorId != 0) {
      devices.firstOrNull { it.vendorId == vendorId && it.productId == productId && isKnownUsbCdcScanner(it) }
        ?.let { return it }
    }

    if (!deviceName.isNullOrBlank()) {
      return devices.firstOrNull { it.deviceName == deviceName && isKnownUsbCdcScanner(it) }
    }

    return devices.firstOrNull { isKnownUsbCdcScanner(it) && hasCdcInterfaces(it) }
  }

  /**
   * Example: vendorId 0x1A and productId 0x2B3 give "001A:02B3"; Locale.US keeps the digits ASCII
   * whatever the device locale.
   */
  private fun vidPidKey(device: UsbDevice): String {
    return String.format(Locale.US, "%04X:%04X", device.vendorId, device.productId)
  }

  private fun isKnownUsbCdcScanner(device: UsbDevice): Boolean {
    return knownUsbCdcVidPid.contains(vidPidKey(device))
  }

  private fun hasCdcInterfaces(device: UsbDevice): Boolean {
    return findInterfaceByClass(device, UsbConstants.USB_CLASS_COMM) != null &&
      findInterfaceByClass(device, UsbConstants.USB_CLASS_CDC_DATA) != null
  }

  /**
   * Returns the first interface of that class in index order, so a device with several gets the
   * lowest-indexed one.
   */
  private fun findInterfaceByClass(device: UsbDevice, interfaceClass: Int): UsbInterface? {
    for (i in 0 until device.interfaceCount) {
      val item = device.getInterface(i)
      if (item.interfaceClass == interfaceClass) {
        return item
      }
    }
    return null
  }

  /**
   * Returns the first match in endpoint order, or null.
   */
  private fun findEndpoint(usbInterface: UsbInterface, endpointType: Int, direction: Int): UsbEndpoint? {
    for (i in 0 until usbInterface.endpointCount) {
      val endpoint = usbInterface.getEndpoint(i)
      if (endpoint.type == endpointType && endpoint.direction == direction) {
        return endpoint
      }
    }
    return null
  }

  private fun endpointSummary(endpoint: UsbEndpoint?): String {
    if (endpoint == null) return "null"
    return "number=${endpoint.endpointNumber} direction=${endpointDirectionName(endpoint.direction)} " +
      "type=${endpointTypeName(endpoint.type)} maxPacketSize=${endpoint.maxPacketSize}"
  }

  private fun interfaceSummary(usbInterface: UsbInterface?): String {
    if (usbInterface == null) return "null"
    return "id=${usbInterface.id} class=${usbInterface.interfaceClass} subclass=${usbInterface.interfaceSubclass} " +
      "protocol=${usbInterface.interfaceProtocol} endpoints=${usbInterface.endpointCount}"
  }

  private fun endpointDirectionName(direction: Int): String {
    return when (direction) {
      UsbConstants.USB_DIR_IN -> "IN"
      UsbConstants.USB_DIR_OUT -> "OUT"
      else -> "UNKNOWN"
    }
  }

  private fun endpointTypeName(type: Int): String {
    return when (type) {
      UsbConstants.USB_ENDPOINT_XFER_BULK -> "BULK"
      UsbConstants.USB_ENDPOINT_XFER_INT -> "INTERRUPT"
      UsbConstants.USB_ENDPOINT_XFER_CONTROL -> "CONTROL"
      UsbConstants.USB_ENDPOINT_XFER_ISOC -> "ISOCHRONOUS"
      else -> "UNKNOWN"
    }
  }

  private fun bytesToHex(data: ByteArray): String {
    return data.joinToString(" ") { byte ->
      String.format(Locale.US, "%02X", byte.toInt() and 0xFF)
    }
  }

  private fun bytesToAscii(data: ByteArray): String {
    return buildString {
      for (byte in data) {
        val value = byte.toInt() and 0xFF
        when {
          value == 0x0D -> append("<CR>")
          value == 0x0A -> append("<LF>")
          value == 0x09 -> append("\\t")
          value == 0x1D -> append("<GS>")
          value in 0x20..0x7E -> append(value.toChar())
          else -> append('.')
        }
      }
    }
  }

  /**
   * Malformed UTF-8 sequences become replacement characters instead of failing.
   */
  private fun bytesToUtf8(data: ByteArray): String {
    return String(data, Charsets.UTF_8)
  }

  /**
   * Blank strings, such as only spaces left after separator trimming, are dropped here.
   */
  private fun emitBarcode(barcode: String) {
    if (barcode.isBlank()) return
    mainHandler.post {
      channel?.invokeMethod("onBarcode", mapOf("barcode" to barcode))
    }
  }

  private fun emitNativeLog(message: String) {
    mainHandler.post {
      channel?.invokeMethod("onNativeLog", mapOf("message" to message))
    }
  }

  /**
   * Reading a device string can throw SecurityException when the app lacks permission for that
   * device, and this returns null in that case.
   */
  private fun safeString(block: () -> String?): String? {
    return try {
      sanitizeString(block())
    } catch (_: SecurityException) {
      null
    }
  }

  private fun sanitizeString(value: String?): String? {
    if (value == null) return null

    return buildString {
      for (char in value) {
        when {
          char == '\t' -> append(char)
          char.code in 0x20..0x7E -> append(char)
          char.code in 0xA0..0xFFFF -> append(char)
          else -> append(' ')
        }
      }
    }.trim().ifEmpty { null }
  }
}
