/*
 * Bound service that lets a client of the ILogcatService binder read this process's recent logcat
 * output and one stored JSON string. getLogcatTail runs logcat filtered to this process's pid and
 * copies its output into a temp file in the cache dir. It then opens a read-only descriptor to
 * that file, deletes the file and returns the descriptor. getUploadContextJson reads one
 * SharedPreferences value. Both methods catch exceptions and return null or "{}" instead of
 * throwing across the binder.
 */
package ru.lorvibex.rubik_retail_app_2025

import android.app.Service
import android.content.Intent
import android.os.IBinder
import android.os.ParcelFileDescriptor
import android.os.Process
import java.io.File
import java.io.FileOutputStream

class LogcatBridgeService : Service() {
    companion object {
        private const val PREFS_UPLOAD_CONTEXT = "rubik_upload_context"
        private const val KEY_JSON = "json"
    }

    private val binder = object : ILogcatService.Stub() {
        override fun getTargetPid(): Int = Process.myPid()

        override fun getLogcatTail(maxLines: Int): ParcelFileDescriptor? {
            return try {
                // Clamps the requested count to 100..50,000, so 10 becomes 100 and 80,000 becomes
                // 50,000.
                val lines = maxLines.coerceIn(100, 50_000)
                val outFile = File.createTempFile("retail_logcat_", ".txt", cacheDir)
                outFile.deleteOnExit()
                val pid = Process.myPid().toString()
                // -d dumps and exits instead of following the log, -t keeps only the last N lines,
                // and --pid limits output to this process.
                val cmd = arrayOf(
                    "/system/bin/logcat",
                    "-d",
                    "-t",
                    lines.toString(),
                    "-v",
                    "threadtime",
                    "--pid",
                    pid,
                )
                val proc = Runtime.getRuntime().exec(cmd)
                // Reading stdout to the end before waitFor keeps the child process from stalling
                // on a full pipe.
                proc.inputStream.use { input ->
                    FileOutputStream(outFile).use { output -> input.copyTo(output) }
                }
                proc.waitFor()
                // The open descriptor keeps the data readable after the file itself is deleted.
                ParcelFileDescriptor.open(outFile, ParcelFileDescriptor.MODE_READ_ONLY)
                    .also { outFile.delete() }
            } catch (_: Exception) {
                // A failure in exec, copying or opening the descriptor all give the caller null.
                null
            }
        }

        override fun getUploadContextJson(): String {
            return try {
                // A missing key and a read failure both give the empty JSON object "{}".
                getSharedPreferences(PREFS_UPLOAD_CONTEXT, MODE_PRIVATE)
                    .getString(KEY_JSON, "{}") ?: "{}"
            } catch (_: Exception) {
                "{}"
            }
        }
    }

    /**
     * Every bind gets the same binder instance.
     */
    override fun onBind(intent: Intent?): IBinder = binder
}
