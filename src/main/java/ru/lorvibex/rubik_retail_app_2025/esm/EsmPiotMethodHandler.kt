/*
 * Flutter MethodChannel handler that forwards a fixed set of ESM/PIOT calls to EsmPiotBridge.
 * Unknown method names are answered with notImplemented on the calling thread. Known calls are
 * queued on one daemon worker thread, since bridge calls block and may poll, and each reply is
 * posted back to the main looper for result.success. Bridge results become ok/payload or
 * ok/code/message maps, and an exception becomes an ok=false map with code 500. result.error is
 * never called here.
 */
package ru.lorvibex.rubik_retail_app_2025.esm

import android.content.Context
import android.os.Handler
import android.os.Looper
import io.flutter.plugin.common.MethodCall
import io.flutter.plugin.common.MethodChannel
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors

class EsmPiotMethodHandler(context: Context) : MethodChannel.MethodCallHandler {
    /**
     * Passing the application context keeps the bridge from holding on to whatever context the
     * handler was created with.
     */
    private val bridge = EsmPiotBridge(context.applicationContext)
    /**
     * A single thread runs calls in order, so a slow codesCheck delays a following isConnected.
     * Because the thread is a daemon, it does not keep the process alive.
     */
    private val worker: ExecutorService = Executors.newSingleThreadExecutor { r ->
        Thread(r, "esm-piot-worker").apply { isDaemon = true }
    }
    /**
     * Flutter expects MethodChannel.Result to be answered on the main thread, hence the post back
     * from the worker.
     */
    private val mainHandler = Handler(Looper.getMainLooper())

    override fun onMethodCall(call: MethodCall, result: MethodChannel.Result) {
        // Checked before queuing, so unsupported names are rejected without waiting behind queued
        // work.
        if (call.method !in KNOWN_METHODS) {
            result.notImplemented()
            return
        }
        worker.execute {
            val response = try {
                handleBlocking(call)
            } catch (e: Exception) {
                mapOf("ok" to false, "code" to 500, "message" to "Ошибка вызова ЕСМ: ${e.message}")
            }
            mainHandler.post { result.success(response) }
        }
    }

    private fun handleBlocking(call: MethodCall): Any? {
        return when (call.method) {
            "connect" -> {
                val packageName = call.argument<String>("packageName") ?: EsmPiotBridge.DEFAULT_PACKAGE
                // Arguments are read as Number because Dart integers can arrive as Integer or
                // Long. The default connect timeout is 5,000 ms.
                val timeoutMs = (call.argument<Number>("timeoutMs") ?: 5_000L).toLong()
                val scheduled = bridge.connect(packageName)
                // If the bridge reports that connect could not be started, the handler returns at
                // once without polling.
                if (!scheduled) {
                    return mapOf("connected" to false, "message" to "Не удалось подключиться к $packageName")
                }
                // Polls every 50 ms until connected or the deadline passes, so the default 5,000
                // ms allows about 100 checks. getAidlVersion then gets the full timeoutMs again,
                // not the time that is left.
                val deadline = System.currentTimeMillis() + timeoutMs
                while (!bridge.isConnected() && System.currentTimeMillis() < deadline) {
                    Thread.sleep(50)
                }
                val connected = bridge.isConnected()
                val aidlVersion = bridge.getAidlVersion(timeoutMs)
                mapOf(
                    "connected" to connected,
                    "aidlVersion" to aidlVersion,
                    "packageName" to packageName,
                    "message" to if (connected) {
                        "Подключено к $packageName (AIDL v$aidlVersion)"
                    } else {
                        "Сервис $packageName не ответил"
                    },
                )
            }
            "disconnect" -> {
                bridge.disconnect()
                mapOf("ok" to true)
            }
            "isConnected" -> mapOf(
                "connected" to bridge.isConnected(),
                "aidlVersion" to bridge.getAidlVersion(1_000L),
            )
            "aidlVersion" -> mapOf(
                "connected" to bridge.isConnected(),
                "aidlVersion" to bridge.getAidlVersion(1_000L),
            )
            "getInfo" -> {
                // Data calls default to a 30,000 ms timeout.
                val timeoutMs = (call.argument<Number>("timeoutMs") ?: 30_000L).toLong()
                bridgeResultToMap(bridge.getInfo(timeoutMs))
            }
            "codesCheck" -> {
                val codes = call.argument<List<String>>("codes") ?: emptyList()
                // When clientInfo entries are missing, name and version fall back to fixed strings
                // and id and token to empty strings.
                val clientInfo = call.argument<Map<String, Any?>>("clientInfo") ?: emptyMap()
                val timeoutMs = (call.argument<Number>("timeoutMs") ?: 30_000L).toLong()
                bridgeResultToMap(
                    bridge.codesCheck(
                        codes,
                        clientInfo["name"]?.toString() ?: "ПМСР",
                        clientInfo["version"]?.toString() ?: "1.0.0",
                        clientInfo["id"]?.toString() ?: "",
                        clientInfo["token"]?.toString() ?: "",
                        timeoutMs,
                    )
                )
            }
            "cisSell", "cisReturn" -> {
                val codes = call.argument<List<String>>("codes") ?: emptyList()
                val timeoutMs = (call.argument<Number>("timeoutMs") ?: 30_000L).toLong()
                bridgeResultToMap(
                    if (call.method == "cisSell") {
                        bridge.cisSell(codes, timeoutMs)
                    } else {
                        bridge.cisReturn(codes, timeoutMs)
                    }
                )
            }
            "cisSold" -> {
                // With no arguments this asks for one entry starting at offset 0. toInt truncates
                // a Long or Double argument.
                val skip = (call.argument<Number>("skip") ?: 0).toInt()
                val limit = (call.argument<Number>("limit") ?: 1).toInt()
                val timeoutMs = (call.argument<Number>("timeoutMs") ?: 30_000L).toLong()
                bridgeResultToMap(bridge.cisSold(skip, limit, timeoutMs))
            }
            else -> null
        }
    }

    /**
     * For example, Error(code = 404, message = "x") becomes {"ok": false, "code": 404, "message":
     * "x"}, and Success(p) becomes {"ok": true, "payload": p}.
     */
    private fun bridgeResultToMap(bridgeResult: EsmPiotBridge.BridgeResult): Map<String, Any?> {
        return when (bridgeResult) {
            is EsmPiotBridge.BridgeResult.Success -> mapOf(
                "ok" to true,
                "payload" to bridgeResult.payload,
            )
            is EsmPiotBridge.BridgeResult.Error -> mapOf(
                "ok" to false,
                "code" to bridgeResult.code,
                "message" to bridgeResult.message,
            )
        }
    }

    companion object {
        /**
         * Must match the branches in handleBlocking. A name handled there but missing here is
         * answered notImplemented and never reaches the worker.
         */
        private val KNOWN_METHODS = setOf(
            "connect", "disconnect", "isConnected", "aidlVersion",
            "getInfo", "codesCheck", "cisSell", "cisReturn", "cisSold",
        )
    }
}
