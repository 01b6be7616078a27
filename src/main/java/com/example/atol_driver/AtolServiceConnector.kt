/*
 * Holds one bind to an external Android service that exposes IFptrService, and forwards JSON
 * requests to it. bindService only asks Android to bind. The ServiceConnection callbacks later set
 * or clear the proxy and serviceBound, and unbindService releases the bind and clears both.
 * processJson uses whatever proxy is current and always returns a JSON string. A missing proxy or
 * a thrown exception becomes an {"error":...} object.
 */
package com.example.atol_driver

import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.content.ServiceConnection
import android.os.IBinder
import android.os.RemoteException
import android.util.Log
import org.json.JSONObject

import ru.atol.drivers10.service.IFptrService

/**
 * Tag used by this class's log calls; inside AtolDriverPlugin, that class's companion TAG takes
 * precedence.
 */
const val TAG = "AtolServiceConnector"

class AtolServiceConnector(private val context: Context) {

    /**
     * The connection callbacks and unbindService change this value. bindService itself leaves it
     * unchanged.
     */
    private var serviceBound = false
    /** Set while a bind that Android accepted is held, connected or not, so unbind releases it. */
    private var bindRequested = false
    /**
     * Non-null only between onServiceConnected and onServiceDisconnected or unbindService.
     */
    private var fptrService: IFptrService? = null

    private val serviceConnection = object : ServiceConnection {
        override fun onServiceConnected(name: ComponentName, service: IBinder) {
            fptrService = IFptrService.Stub.asInterface(service)
            serviceBound = true
            Log.d(TAG, "✅ Сервис подключен: $name")
        }

        // bindRequested stays set here, so unbindService still releases the bind; Android may
        // reconnect and call onServiceConnected again.
        override fun onServiceDisconnected(name: ComponentName) {
            fptrService = null
            serviceBound = false
            Log.d(TAG, "❌ Сервис отключен: $name")
        }
    }

    fun bindService(): Boolean {
        val intent = Intent("ru.atol.drivers10.service.SERVICE")
        // Setting the package makes the intent explicit, which bindService requires; an exception
        // from binding is caught below and returns false.
        intent.`package` = "ru.atol.drivers10.service"

        return try {
            Log.d(TAG, "Попытка подключения к сервису...")
            context.bindService(intent, serviceConnection, Context.BIND_AUTO_CREATE)
                .also { if (it) bindRequested = true }
        } catch (e: Exception) {
            Log.e(TAG, "Ошибка при подключении", e)
            false
        }
    }

    fun unbindService() {
        // Releases an accepted bind once, even before onServiceConnected or after the service died.
        if (bindRequested) {
            // Unbinding a connection that is not bound throws IllegalArgumentException; the flag
            // keeps this to one call per accepted bind.
            context.unbindService(serviceConnection)
            bindRequested = false
        }
        serviceBound = false
        fptrService = null
    }

    fun isBound(): Boolean = serviceBound

    fun getService(): IFptrService? = fptrService

    /**
     * 🔥 ГЛАВНЫЙ МЕТОД: делегирование JSON-запросов в кассу
     */
    suspend fun processJson(json: String): String {
        return try {
            // The binder call blocks the calling thread, and suspend does not switch threads, so
            // the caller must pick the dispatcher.
            fptrService?.processJson(json) ?: """{"error":"Service not bound"}"""
        } catch( e: RemoteException) {
            // The message goes through JSONObject.quote so quotes stay valid JSON; a null message
            // gives {"error":"Remote exception: null"}.
            Log.e(TAG, "RemoteException при обработке JSON", e)
            """{"error":${JSONObject.quote("Remote exception: ${e.message}")}}"""
        } catch (e: Exception) {
            Log.e(TAG, "Exception при обработке JSON", e)
            """{"error":${JSONObject.quote("Exception: ${e.message}")}}"""
        }
    }

}
