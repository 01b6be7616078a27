/*
 * Connects a Flutter method channel named "atol_driver" to a bound Android service through
 * AtolServiceConnector. onAttachedToEngine must run first, because it creates the channel and the
 * connector. onMethodCall then dispatches on the method name. Most calls answer at once, but
 * processJson runs the service call on the IO dispatcher inside a plugin-wide coroutine scope and
 * replies from the main dispatcher. onDetachedFromEngine tears this down: it removes the handler,
 * cancels the scope, releases the bind and drops the references.
 */
package com.example.atol_driver

import android.content.Context
import android.os.Build
import android.util.Log

import io.flutter.embedding.engine.plugins.FlutterPlugin
import io.flutter.plugin.common.MethodCall
import io.flutter.plugin.common.MethodChannel
import io.flutter.plugin.common.MethodChannel.MethodCallHandler
import io.flutter.plugin.common.MethodChannel.Result

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/** AtolDriverPlugin */
class AtolDriverPlugin: FlutterPlugin, MethodCallHandler {
  /**
   * Assigned only in onAttachedToEngine, so reading it before attach throws
   * UninitializedPropertyAccessException.
   */
  private lateinit var channel : MethodChannel
  private var context: Context? = null
  private var serviceConnector: AtolServiceConnector? = null

  // Один CoroutineScope для всего плагина
  private val coroutineScope = CoroutineScope(Dispatchers.Main + SupervisorJob())

  override fun onAttachedToEngine(flutterPluginBinding: FlutterPlugin.FlutterPluginBinding) {
    Log.d(TAG, "onAttachedToEngine вызван")
    context = flutterPluginBinding.applicationContext
    channel = MethodChannel(flutterPluginBinding.binaryMessenger, "atol_driver")
    channel.setMethodCallHandler(this)
    // Every call below reaches the connector through ?., so before attach or after detach they
    // return fallbacks such as false or an error JSON instead of throwing.
    serviceConnector = context?.let { AtolServiceConnector(it) }
    Log.d(TAG, "Плагин инициализирован")
  }

  override fun onMethodCall(call: MethodCall, result: Result) {
    Log.d(TAG, "Вызван метод: ${call.method}")

    when(call.method) {
      "getPlatformVersion" -> {
        result.success("Android ${Build.VERSION.RELEASE}")
      }

      "bindService" -> {
        // True only means Android accepted the bind request; the connection arrives later, so
        // isServiceBound can still report false right after this.
        val success = serviceConnector?.bindService() ?: false
        result.success(success)
      }

      "unbindService" -> {
        serviceConnector?.unbindService()
        result.success(null)
      }

      "isServiceBound" -> {
        val isBound = serviceConnector?.isBound() ?: false
        result.success(isBound)
      }

      "processJson" -> {
        // A missing or null "json" argument sends "{}" to the service.
        val jsonString = call.argument<String>("json") ?: "{}"

        // 🔥 ВЫПОЛНЯЕМ В КОРУТИНЕ
        coroutineScope.launch {
          try {
            // The binder call blocks, so it runs on IO; after withContext the coroutine resumes on
            // the scope's main dispatcher, where Flutter expects replies.
            val jsonResult = withContext(Dispatchers.IO) {
              // A null connector yields a successful reply carrying an "error" key, not a channel
              // error.
              serviceConnector?.processJson(jsonString) ?: """{"error":"Service connector not initialized"}"""
            }
            result.success(jsonResult)
          } catch (e: Exception) {
            Log.e(TAG, "Ошибка при обработке JSON в корутине", e)
            result.error("PROCESS_JSON_ERROR", e.message, null)
          }
        }
      }

      "connect" -> {
        // Вернуть true, чтобы Flutter знал, что касса "успешно подключена" (на самом деле проверки нет)
        result.success(true)
      }
      "disconnect" -> {
        // Вернуть успех без действий
        result.success(true)
      }
      "getLastError" -> {
        // Вернуть null, чтобы вызов со стороны Flutter завершился
        result.success(null)
      }
      else -> {
        // Dart receives a MissingPluginException for any name not handled above.
        result.notImplemented()
      }
    }
  }

  override fun onDetachedFromEngine(binding: FlutterPlugin.FlutterPluginBinding) {
    Log.d(TAG, "onDetachedFromEngine")
    channel.setMethodCallHandler(null)
    // Stops any processJson coroutine still running, so it cannot reply after detach.
    coroutineScope.cancel()
    // Released before the reference is dropped, otherwise the bind would outlive the plugin.
    serviceConnector?.unbindService()
    context = null
    serviceConnector = null
  }

  companion object {
    private const val TAG = "AtolDriverPlugin"
  }
}
