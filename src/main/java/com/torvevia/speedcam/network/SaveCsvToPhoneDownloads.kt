package com.torvevia.speedcam.network

import android.content.ContentValues
import android.content.Context
import android.net.Uri
import android.os.Build
import android.os.Environment
import android.provider.MediaStore
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import java.io.File
import java.io.FileOutputStream
import kotlin.text.Charsets
import kotlin.text.substringAfterLast

/**
 * Writes CSV to the public **Downloads** folder (via MediaStore on API 29+).
 * Returns a user-visible path string on success.
 */
suspend fun ServerLinkManager.saveCsvToPhoneDownloads(
    filename: String,
    csvText: String,
    context: Context,
): Result<String> = withContext(Dispatchers.IO) {
    // Only the part after the last '/' is kept, so "logs/a.csv" becomes "a.csv". A blank result,
    // such as from "dir/", falls back to the default name.
    val safe = filename.substringAfterLast('/').ifBlank { "civic_sd_log.csv" }
    try {
        val bytes = csvText.toByteArray(Charsets.UTF_8)
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            val values = ContentValues().apply {
                put(MediaStore.MediaColumns.DISPLAY_NAME, safe)
                put(MediaStore.MediaColumns.MIME_TYPE, "text/csv")
                put(
                    MediaStore.MediaColumns.RELATIVE_PATH,
                    Environment.DIRECTORY_DOWNLOADS + "/CivicTelemetry",
                )
            }
            val resolver = context.contentResolver
            val uri: Uri = resolver.insert(MediaStore.Downloads.EXTERNAL_CONTENT_URI, values)
                ?: return@withContext Result.failure(
                    Exception("Could not create Download entry"),
                )
            // A null stream falls through to the failure. The write's Unit result is non-null, so
            // a successful write never does.
            resolver.openOutputStream(uri)?.use { it.write(bytes) }
                ?: return@withContext Result.failure(Exception("Could not write to Downloads"))
            Result.success("Downloads/CivicTelemetry/$safe")
        } else {
            @Suppress("DEPRECATION")
            val dir = File(
                Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS),
                "CivicTelemetry",
            )
            // The result is ignored. If the folder can't be made, the FileOutputStream throws and
            // is caught below.
            dir.mkdirs()
            val out = File(dir, safe)
            FileOutputStream(out).use { it.write(bytes) }
            Result.success(out.absolutePath)
        }
    } catch (e: Exception) {
        Result.failure(e)
    }
}
