package com.example.atol_driver

import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.content.ServiceConnection
import android.os.IBinder
import android.os.RemoteException
import android.util.Log

import ru.atol.drivers10.service.IFptrService

class AtolServiceConnector(private val context: Context) {

    /**
     * Only the connection callbacks change this value. bindService itself leaves it unchanged.
     */
    private var serviceBound = false
    private var fptrService: IFptrService? = null

    private val serviceConnection = object : ServiceConnection {
        override fun onServiceConnected(name: ComponentName, service: IBinder) {
            fptrService = IFptrService.Stub.asInterface(service)
            serviceBound = true
            Log.d(TAG, "✅ Сервис подключен: $name")
        }

        override fun onServiceDisconnected(name: ComponentName) {
            fptrService = null
            serviceBound = false
            Log.d(TAG, "❌ Сервис отключен: $name")
        }
    }

    fun bindService(): Boolean {
        val intent = Intent("ru.atol.drivers10.service.SERVICE")
        // Setting the package makes the intent explicit, which Android requires for bindService.
        // An implicit intent throws, and the call then returns false.
        intent.`package` = "ru.atol.drivers10.service"

        return try {
            Log.d(TAG, "Попытка подключения к сервису...")
            context.bindService(intent, serviceConnection, Context.BIND_AUTO_CREATE)
        } catch (e: Exception) {
            Log.e(TAG, "Ошибка при подключении", e)
            false
        }
    }

    fun unbindService() {
        // Unbinds only after onServiceConnected has set the flag.
        if (serviceBound) {
            context.unbindService(serviceConnection)
        }
    }

    fun isBound(): Boolean = serviceBound

    fun getService(): IFptrService? = fptrService

    /**
     * 🔥 ГЛАВНЫЙ МЕТОД: делегирование JSON-запросов в кассу
     */
    suspend fun processJson(json: String): String {
        // This method never throws. Every failure becomes a JSON object with an "error" key.
        return try {
            fptrService?.processJson(json) ?: """{"error":"Service not bound"}"""
        } catch( e: RemoteException) {
            Log.e(TAG, "RemoteException при обработке JSON", e)
            """{"error":"Remote exception: ${e.message}"}"""
        } catch (e: Exception) {
            Log.e(TAG, "Exception при обработке JSON", e)
            """{"error":"Exception: ${e.message}"}"""
        }
    }

}
