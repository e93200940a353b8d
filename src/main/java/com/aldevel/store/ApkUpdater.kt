/*
 * Checks a version manifest, downloads an APK and hands it to the system installer, returning an
 * UpdateOutcome that tells the caller what happened. update holds a Mutex, reads the installed
 * version code, and asks fetchRemote for the remote version. It downloads only when the remote
 * version is newer or the run is forced. download writes one fixed cache file, then checks its
 * size and its package name and signing certificates against the installed app. install runs on
 * the main thread once the app may install packages. When that permission is missing, the caller
 * sends the user to openInstallPermission and must call update again afterwards.
 */
package com.aldevel.store

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.net.Uri
import android.os.Build
import android.provider.Settings
import androidx.core.content.FileProvider
import java.io.File
import java.net.HttpURLConnection
import java.net.URL
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import kotlinx.coroutines.withContext
import org.json.JSONObject

/** Checks the server's version manifest, downloads the APK and launches the installer. */
object ApkUpdater {
    // One update at a time, as every run writes the same cached APK.
    private val updateLock = Mutex()

    // Structured result so callers can react accurately (toast / install / permission / fail).
    suspend fun update(activity: Activity, force: Boolean = false): UpdateOutcome = updateLock.withLock { withContext(Dispatchers.IO) {
        try {
            val pm = activity.packageManager
            @Suppress("DEPRECATION")
            val localCode = pm.getPackageInfo(activity.packageName, 0).let {
                // Android P and later expose the version as the long longVersionCode, while older
                // versions only have the int versionCode.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) it.longVersionCode.toInt() else it.versionCode
            }
            val localName = pm.getPackageInfo(activity.packageName, 0).versionName ?: localCode.toString()
            // Decide latest by VERSION FETCH first (small). Only download the big APK if newer.
            val remote = fetchRemote() ?: Remote(localCode + 1, "latest", AppUpdate.APK_URL)
            // force skips the comparison. Without force, a remote of 42 against a local 42 returns
            // UpToDate with the installed versionName.
            if (!force && remote.versionCode <= localCode) {
                return@withContext UpdateOutcome.UpToDate(localName)
            }
            val apk = download(activity, remote.apkUrl)
            // The permission check comes after the download, so NeedPermission carries the already
            // verified file. A later call to update downloads the file again anyway.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O && !pm.canRequestPackageInstalls()) {
                return@withContext UpdateOutcome.NeedPermission(apk)
            }
            // Starting the installer activity needs the main thread, while the rest of update runs
            // on IO.
            withContext(Dispatchers.Main) { install(activity, apk) }
            // This only means the installer screen was opened. The user may still cancel the
            // install.
            UpdateOutcome.InstalledStarted(remote.versionName)
        } catch (e: Exception) {
            // Any exception from the version lookup, the download or the verification ends up here
            // as Failed, with the exception's message or a fixed fallback text.
            UpdateOutcome.Failed(e.message ?: "\u00d8\u00ae\u00d8\u00b7\u00d8\u00a7")
        }
    } }

    /** Open the per-app "install unknown apps" settings for this app (Android 8+). */
    fun openInstallPermission(activity: Activity) {
        // Before Android O there is no per-app setting, so the call does nothing.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            activity.startActivity(Intent(Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES, Uri.parse("package:${activity.packageName}")))
        }
    }

    fun install(context: Context, apkFile: File) {
        // The authority must match a FileProvider declared as packageName plus ".fileprovider",
        // and that provider must expose the cache/apk folder. Otherwise getUriForFile throws.
        val uri = FileProvider.getUriForFile(context, "${context.packageName}.fileprovider", apkFile)
        context.startActivity(Intent(Intent.ACTION_VIEW).apply {
            setDataAndType(uri, "application/vnd.android.package-archive")
            // NEW_TASK allows a non-Activity context to start the installer, and the read grant
            // lets the installer open the content URI.
            addFlags(Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_GRANT_READ_URI_PERMISSION)
        })
    }

    private data class Remote(val versionCode: Int, val versionName: String, val apkUrl: String)

    // Small lookup first (cheap) so we know if there's anything newer before a big download.
    private fun fetchRemote(): Remote? {
        /**
         * The primary URL is tried first and then the fallback. The first 2xx response whose JSON
         * parses wins.
         */
        for (url in listOf(AppUpdate.VERSION_JSON_URL, AppUpdate.VERSION_JSON_URL_FALLBACK)) {
            try {
                val conn = (URL(url).openConnection() as HttpURLConnection).apply {
                    connectTimeout = 15000; readTimeout = 15000; instanceFollowRedirects = true
                }
                try {
                    // A non-2xx status does not throw: the loop simply moves on to the next URL.
                    if (conn.responseCode in 200..299) {
                        val j = JSONObject(conn.inputStream.bufferedReader().readText())
                        // versionCode is required, so if it is missing, getInt throws and the next
                        // URL is tried. A missing versionName becomes an empty string, and a blank
                        // apkUrl falls back to APK_URL.
                        return Remote(
                            j.getInt("versionCode"),
                            j.optString("versionName"),
                            j.optString("apkUrl").ifBlank { AppUpdate.APK_URL },
                        )
                    }
                } finally { conn.disconnect() }
            } catch (e: Throwable) { /* try next mirror */ }
        }
        /**
         * Null is returned only when neither URL gave a usable manifest.
         */
        return null
    }

    private fun download(context: Context, apkUrl: String): File {
        val dir = File(context.cacheDir, "apk").apply { mkdirs() }
        val out = File(dir, "update.apk")
        // Every run reuses the same cache path, which is why update runs under updateLock.
        if (out.exists()) out.delete()

        val conn = (URL(apkUrl).openConnection() as HttpURLConnection).apply {
            // The long read timeout leaves room for a large body on a slow link.
            connectTimeout = 20000; readTimeout = 180000; instanceFollowRedirects = true
        }
        try {
            if (conn.responseCode !in 200..299) {
                throw IllegalStateException("\u00d8\u00af\u00d8\u00a7\u00d9\u2020\u00d9\u201e\u00d9\u02c6\u00d8\u00af \u00d9\u2020\u00d8\u00a7\u00d9\u2026\u00d9\u02c6\u00d9\u0081\u00d9\u201a (${conn.responseCode})")
            }
            conn.inputStream.use { input -> out.outputStream().use { output -> input.copyTo(output) } }
        } finally { conn.disconnect() }

        // Files under 10,000 bytes are rejected before the signature check.
        if (out.length() < 10_000) throw IllegalStateException("\u00d9\u0081\u00d8\u00a7\u00db\u0152\u00d9\u201e \u00d9\u2020\u00d8\u00a7\u00d9\u201a\u00d8\u00b5 \u00d8\u00a7\u00d8\u00b3\u00d8\u00aa")
        // A file that fails the check is deleted, so it never reaches the installer.
        if (!isSignedLikeInstalledApp(context, out)) {
            out.delete()
            throw IllegalStateException("امضای فایل به‌روزرسانی معتبر نیست")
        }
        return out
    }

    // The update must be the same package, signed by the same certificate as the installed app.
    private fun isSignedLikeInstalledApp(context: Context, apk: File): Boolean {
        val pm = context.packageManager
        return if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
            val archive = pm.getPackageArchiveInfo(apk.path, PackageManager.GET_SIGNING_CERTIFICATES) ?: return false
            // The archive must declare the same package name as the running app.
            if (archive.packageName != context.packageName) return false
            val archiveSigning = archive.signingInfo ?: return false
            val installedSigning = pm.getPackageInfo(context.packageName, PackageManager.GET_SIGNING_CERTIFICATES).signingInfo ?: return false
            // With several installed signers, the archive must also have several signers, and the
            // two sets must be exactly equal.
            if (installedSigning.hasMultipleSigners()) {
                archiveSigning.hasMultipleSigners() && archiveSigning.apkContentsSigners.toSet() == installedSigning.apkContentsSigners.toSet()
            } else {
                // With one installed signer, any certificate in the archive's signing history may
                // match. For example, an archive history of [A, B] against an installed signer A
                // passes.
                !archiveSigning.hasMultipleSigners() && (archiveSigning.signingCertificateHistory ?: return false).any { it in installedSigning.apkContentsSigners }
            }
        } else {
            @Suppress("DEPRECATION")
            val archive = pm.getPackageArchiveInfo(apk.path, PackageManager.GET_SIGNATURES) ?: return false
            if (archive.packageName != context.packageName) return false
            @Suppress("DEPRECATION")
            val archiveSignatures = archive.signatures?.toSet()
            @Suppress("DEPRECATION")
            val installedSignatures = pm.getPackageInfo(context.packageName, PackageManager.GET_SIGNATURES).signatures?.toSet()
            // Before Android P, the archive's signature set must be non-empty and equal to the
            // installed set.
            !archiveSignatures.isNullOrEmpty() && archiveSignatures == installedSignatures
        }
    }
}
