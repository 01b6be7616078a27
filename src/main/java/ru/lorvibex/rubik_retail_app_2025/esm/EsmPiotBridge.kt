/*
 * Binds to an ESM service over AIDL and turns its callback-based calls into blocking calls that
 * return a BridgeResult. connect binds by service action and package name, and the
 * ServiceConnection then sets or clears esmService. Every method returning BridgeResult reads
 * esmService first and fails with code 500 when it is null. Otherwise it creates a callback and
 * passes it to executeCallback, which waits on a latch for onSuccess or onError. mapBundle then
 * rejects a missing bundle or hands it to a mapper, which reads the Parcelable stored under "key"
 * and converts it with EsmPiotJsonMapper.
 */
package ru.lorvibex.rubik_retail_app_2025.esm

import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.content.ServiceConnection
import android.os.Bundle
import android.os.IBinder
import android.os.Parcelable
import android.os.RemoteException
import android.util.Log

import java.util.concurrent.CountDownLatch
import java.util.concurrent.TimeUnit
import java.util.concurrent.atomic.AtomicReference

import kotlin.ranges.coerceAtLeast

import ru.esp.esm.api.IBundleResultCallback
import ru.esp.esm.api.IEsmService
import ru.esp.esm.api.model.Cis
import ru.esp.esm.api.model.CisList
import ru.esp.esm.api.model.ClientInfo
import ru.esp.esm.api.model.CodesCheckRequest
import ru.esp.esm.api.model.CodesCheckResponse
import ru.esp.esm.api.model.KktInfoExternal
import ru.esp.esm.api.model.lm.LmRegisterResponse
import ru.esp.esm.api.model.lm.LmSoldCommodities

/**
 * Мост к сервису ЕСМ (IEsmService) на терминале через AIDL.
 */
class EsmPiotBridge(private val context: Context) {
    /**
     * Set only by the connection callbacks and cleared by disconnect. It stays null until
     * onServiceConnected runs, which happens after bindService has returned, so connect returning
     * true does not yet make isConnected true.
     */
    private var esmService: IEsmService? = null
    /**
     * Records whether bindService succeeded, so that disconnect unbinds only a binding that
     * exists. boundPackage pairs with it so a repeated connect for the same package can be
     * recognised.
     */
    private var bindRequested = false
    private var boundPackage: String? = null

    private val serviceConnection = object : ServiceConnection {
        override fun onServiceConnected(name: ComponentName?, service: IBinder?) {
            esmService = IEsmService.Stub.asInterface(service)
            Log.d(TAG, "ESM connected: $name")
        }

        override fun onServiceDisconnected(name: ComponentName?) {
            // bindRequested and boundPackage are left unchanged here. Because esmService is now
            // null, a later connect for the same package does not return early; it unbinds and
            // binds again.
            esmService = null
            Log.d(TAG, "ESM disconnected: $name")
        }
    }

    @Synchronized
    fun connect(packageName: String): Boolean {
        if (packageName.isBlank()) return false
        // Returns early only when the same package is bound and already connected. A pending bind,
        // where bindRequested is true but esmService is still null, falls through and is torn down
        // and rebound.
        if (bindRequested && boundPackage == packageName && esmService != null) {
            return true
        }
        // Drops any earlier binding first, so switching packages never leaves two bindings on the
        // single serviceConnection.
        disconnect()
        val intent = Intent(ESM_SERVICE_ACTION).apply {
            setPackage(packageName)
        }
        bindRequested = context.bindService(
            intent,
            serviceConnection,
            Context.BIND_AUTO_CREATE,
        )
        // Example: if bindService returns false, bindRequested stays false and boundPackage
        // becomes null, so a later disconnect skips unbindService.
        boundPackage = if (bindRequested) packageName else null
        Log.d(TAG, "bindService package=$packageName result=$bindRequested")
        return bindRequested
    }

    @Synchronized
    fun disconnect() {
        if (bindRequested) {
            try {
                // unbindService can throw when the binding is already gone. The failure is only
                // logged, so the fields below are still reset.
                context.unbindService(serviceConnection)
            } catch (e: Exception) {
                Log.w(TAG, "unbindService failed", e)
            }
        }
        esmService = null
        bindRequested = false
        boundPackage = null
    }

    /**
     * Reads the field without taking the lock. It is true only after onServiceConnected has run
     * and before a disconnect.
     */
    fun isConnected(): Boolean = esmService != null

    /**
     * A direct binder call with no latch. It returns null when the service is not connected or
     * when the call throws RemoteException.
     */
    fun getAidlVersion(timeoutMs: Long): Int? {
        val service = esmService ?: return null
        return try {
            service.aidlVersion
        } catch (e: RemoteException) {
            Log.e(TAG, "getAidlVersion failed", e)
            null
        }
    }

    fun getInfo(timeoutMs: Long): BridgeResult {
        val service = esmService ?: return BridgeResult.error(
            500,
            "Сервис ЕСМ не подключён",
        )
        val aidlVersion = getAidlVersion(timeoutMs)
        // An unknown version (null) does not block the call; only a known version below 3 is
        // rejected. For example, version 2 returns ESM_METHOD_NOT_SUPPORTED without calling the
        // service.
        if (aidlVersion != null && aidlVersion < AIDL_VERSION_GET_INFO) {
            return BridgeResult.error(
                ESM_METHOD_NOT_SUPPORTED,
                "Метод getInfo появился в AIDL v$AIDL_VERSION_GET_INFO (ЕСМ 1.4.2+), " +
                    "на устройстве AIDL v$aidlVersion. " +
                    "Выберите протокол 1.2 в настройках ТС ПИоТ.",
            )
        }
        return mapBundle(
            executeCallback(timeoutMs) { callback ->
                service.getInfo(callback)
            },
        ) { bundle ->
            bundle.classLoader = KktInfoExternal::class.java.classLoader
            // The class loader is set first so the Parcelable can be unmarshalled into the API
            // model class. A value of any other type becomes null through as? and is reported as a
            // 500 error.
            val info = bundle.getParcelable<Parcelable>("key") as? KktInfoExternal
            if (info == null) {
                BridgeResult.error(500, "Пустой ответ getInfo")
            } else {
                BridgeResult.success(EsmPiotJsonMapper.kktInfoToInfoMap(info))
            }
        }
    }

    fun codesCheck(
        codes: List<String>,
        clientName: String,
        clientVersion: String,
        clientId: String,
        clientToken: String,
        timeoutMs: Long,
    ): BridgeResult {
        val service = esmService ?: return BridgeResult.error(
            500,
            "Сервис ЕСМ не подключён",
        )
        if (codes.isEmpty()) {
            return BridgeResult.error(400, "Не переданы коды маркировки")
        }
        // Each code string becomes one Cis, and the four client fields are passed to ClientInfo in
        // the order given.
        val request = CodesCheckRequest(
            CisList(codes.map { Cis(it) }),
            ClientInfo(
                clientName,
                clientVersion,
                clientId,
                clientToken,
            ),
        )
        return mapBundle(
            executeCallback(timeoutMs) { callback ->
                service.codesCheck(callback, request)
            },
        ) { bundle ->
            bundle.classLoader = CodesCheckResponse::class.java.classLoader
            val response = bundle.getParcelable<Parcelable>("key") as? CodesCheckResponse
            if (response == null) {
                BridgeResult.error(500, "Пустой ответ codesCheck")
            } else {
                BridgeResult.success(EsmPiotJsonMapper.codesCheckResponseToPayload(response))
            }
        }
    }

    fun cisSell(codes: List<String>, timeoutMs: Long): BridgeResult =
        registerSoldOrReturned(codes, timeoutMs, sell = true)

    fun cisReturn(codes: List<String>, timeoutMs: Long): BridgeResult =
        registerSoldOrReturned(codes, timeoutMs, sell = false)

    fun cisSold(skip: Int, limit: Int, timeoutMs: Long): BridgeResult {
        val service = esmService ?: return BridgeResult.error(
            500,
            "Сервис ЕСМ не подключён",
        )
        return mapBundle(
            executeCallback(timeoutMs) { callback ->
                service.cisSold(callback, skip, limit)
            },
        ) { bundle ->
            bundle.classLoader = LmSoldCommodities::class.java.classLoader
            val sold = bundle.getParcelable<Parcelable>("key") as? LmSoldCommodities
            if (sold == null) {
                BridgeResult.error(500, "Пустой ответ cisSold")
            } else {
                BridgeResult.success(EsmPiotJsonMapper.lmSoldCommoditiesToPayload(sold))
            }
        }
    }

    /**
     * Shared path for sale and return. Both use the same checks and response type and differ only
     * in the remote method called and the text of the empty-response error.
     */
    private fun registerSoldOrReturned(
        codes: List<String>,
        timeoutMs: Long,
        sell: Boolean,
    ): BridgeResult {
        val service = esmService ?: return BridgeResult.error(
            500,
            "Сервис ЕСМ не подключён",
        )
        if (codes.isEmpty()) {
            return BridgeResult.error(400, "Не переданы коды маркировки")
        }
        return mapBundle(
            executeCallback(timeoutMs) { callback ->
                if (sell) {
                    service.cisSell(callback, codes)
                } else {
                    service.cisReturn(callback, codes)
                }
            },
        ) { bundle ->
            bundle.classLoader = LmRegisterResponse::class.java.classLoader
            val response = bundle.getParcelable<Parcelable>("key") as? LmRegisterResponse
            if (response == null) {
                BridgeResult.error(500, if (sell) "Пустой ответ cisSell" else "Пустой ответ cisReturn")
            } else {
                BridgeResult.success(EsmPiotJsonMapper.lmRegisterResponseToPayload(response))
            }
        }
    }

    /**
     * The action must trigger exactly one of the two callbacks. Whichever callback arrives first
     * releases the latch, and this thread blocks until then or until the timeout.
     */
    private fun executeCallback(
        timeoutMs: Long,
        action: (IBundleResultCallback) -> Unit,
    ): CallbackResult {
        val latch = CountDownLatch(1)
        val errorRef = AtomicReference<Pair<Int, String>?>(null)
        val resultBundle = AtomicReference<Bundle?>(null)
        val callback = object : IBundleResultCallback.Stub() {
            override fun onSuccess(bundle: Bundle?) {
                resultBundle.set(bundle)
                latch.countDown()
            }

            override fun onError(code: Int, message: String?) {
                errorRef.set(code to (message ?: "Ошибка ЕСМ"))
                latch.countDown()
            }
        }
        return try {
            action(callback)
            // The wait is never shorter than 1000 ms, so a timeoutMs of 200 still waits one
            // second. On timeout this returns code 514 at once, and any callback that arrives
            // later is ignored.
            if (!latch.await(timeoutMs.coerceAtLeast(1000), TimeUnit.MILLISECONDS)) {
                return CallbackResult.Error(
                    514,
                    "Превышено время ожидания ответа от ТС ПИоТ",
                )
            }
            // After release, an error stored by onError takes priority over any bundle, and its
            // message is passed through explainEsmError.
            errorRef.get()?.let { (code, message) ->
                CallbackResult.Error(code, explainEsmError(code, message))
            } ?: CallbackResult.Success(resultBundle.get())
        } catch (e: RemoteException) {
            CallbackResult.Error(500, "Ошибка AIDL: ${e.message}")
        } catch (e: Exception) {
            CallbackResult.Error(500, "Ошибка вызова ЕСМ: ${e.message}")
        }
    }

    /**
     * Replaces the message with an explanation when the code is -1 or the text contains "Method
     * not supported" in any letter case, keeping the ESM text at the end. All other messages are
     * returned unchanged.
     */
    private fun explainEsmError(code: Int, message: String): String =
        if (code == ESM_METHOD_NOT_SUPPORTED ||
            message.contains("Method not supported", ignoreCase = true)
        ) {
            "Метод не поддерживается установленной версией ЕСМ " +
                "(для getInfo нужна 1.4.2+, AIDL v$AIDL_VERSION_GET_INFO). " +
                "Ответ ЕСМ: $message"
        } else {
            message
        }

    /**
     * A successful callback with a null bundle becomes a 500 error here, so mappers always receive
     * a non-null bundle.
     */
    private fun mapBundle(
        result: CallbackResult,
        mapper: (Bundle) -> BridgeResult,
    ): BridgeResult = when (result) {
        is CallbackResult.Error -> BridgeResult.error(result.code, result.message)
        is CallbackResult.Success -> {
            val bundle = result.bundle
            if (bundle == null) {
                BridgeResult.error(500, "Пустой ответ ЕСМ")
            } else {
                mapper(bundle)
            }
        }
    }

    /**
     * Returned to callers as either a payload map from EsmPiotJsonMapper or an error code with a
     * message. Error codes are 400 for empty code lists, 500 for local failures, 514 for timeouts,
     * -1 when getInfo rejects an old AIDL version, or the code ESM passed to onError.
     */
    sealed class BridgeResult {
        data class Success(val payload: Map<String, Any?>) : BridgeResult()
        data class Error(val code: Int, val message: String) : BridgeResult()

        companion object {
            fun success(payload: Map<String, Any?>) = Success(payload)
            fun error(code: Int, message: String) = Error(code, message)
        }
    }

    /**
     * Internal result of executeCallback. Its bundle may still be null until mapBundle checks it.
     */
    private sealed class CallbackResult {
        data class Success(val bundle: Bundle?) : CallbackResult()
        data class Error(val code: Int, val message: String) : CallbackResult()
    }

    companion object {
        private const val TAG = "EsmPiotBridge"
        /**
         * Intent action that connect combines with the given package to locate the service.
         */
        const val ESM_SERVICE_ACTION = "ru.esp.esm.action.ACTION_ESM_SERVICE"
        const val DEFAULT_PACKAGE = "ru.esp.tspiot"
        const val ATOL_PACKAGE = "ru.atol.os.tspiot"
        /**
         * Compared in explainEsmError, and also returned by getInfo when the device reports an
         * AIDL version that is too old.
         */
        const val ESM_METHOD_NOT_SUPPORTED = -1
        /** AIDL v3 в ЕСМ 1.4.2 — метод getInfo(). */
        const val AIDL_VERSION_GET_INFO = 3
    }
}
