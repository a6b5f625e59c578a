/*
 * Checks for a newer build and downloads it. startCheck runs runUpdateCheck on a background
 * thread, guarded by checkInProgress. That check goes through fetchManifest, httpGetText and
 * openConnection, which follows redirects by hand. If the manifest's versionCode is higher than
 * the installed one, it posts a prompt to the main thread. showUpdateDialog keeps at most one
 * prompt in updateDialog. downloadApk streams the APK into the cache and hashes it as it goes, and
 * the file is kept only if its length and sha256 match.
 */
package app.update

import actions.UpdateCallback
import actions.DelayedRunnable
import jobs.RetryTask
import jobs.ErrorToastRunnable
import android.app.Activity
import android.content.Context
import android.content.pm.PackageInfo
import android.content.pm.PackageManager
import android.os.Build
import android.os.Handler
import android.os.Looper
import android.util.Log
import com.mimelin.playarr.tv.R
import org.json.JSONObject
import java.io.File
import java.io.IOException
import java.lang.ref.WeakReference
import java.net.HttpURLConnection
import java.net.URL
import java.security.MessageDigest
import java.util.concurrent.atomic.AtomicBoolean

/**
 * Self-update: finds the update.json asset of the latest release, compares its versionCode with
 * the installed one and downloads the APK it points at, held to the manifest's sha256.
 */
object UpdateChecker {
    private const val TAG = "PlayarrUpdate"

    /**
     * Used unless the system property playarr.update.url is set.
     */
    private const val LATEST_RELEASE_URL =
        "https://git.example/api/v1/repos/maintainer/playarr-tv-releases/releases/latest"
    private const val CONNECT_TIMEOUT_MS = 10_000
    private const val READ_TIMEOUT_MS = 15_000
    /**
     * Counted before the check in openConnection, so up to five redirects are followed and the
     * sixth aborts.
     */
    private const val MAX_REDIRECTS = 5

    /** A stored snooze is honoured only while it ends within this span from now. */
    private const val SNOOZE_MS = 24L * 60 * 60 * 1000

    /**
     * Files live in cacheDir/updates; for versionCode 42 the final file is playarr-tv-42.apk and
     * the download goes to a temp file playarr-tv-42-<random>.part beside it.
     */
    private const val UPDATES_DIR = "updates"
    private const val PREFIX = "playarr-tv-"
    private const val APK_SUFFIX = ".apk"
    private const val TEMP_SUFFIX = ".part"

    /**
     * Background threads post UI work through this handler.
     */
    @JvmField
    val mainHandler = Handler(Looper.getMainLooper())

    /** At most one check in flight. */
    @JvmField
    val checkInProgress = AtomicBoolean(false)

    @JvmField
    var updateState: AtomicBoolean? = null

    @JvmField
    var activityRef: WeakReference<*>? = null

    @JvmField
    var checkTask: RetryTask? = null

    /**
     * Checked by startCheck and showUpdateDialog so a second check or prompt is not started while
     * one is showing.
     */
    @JvmField
    var updateDialog: UpdateDialog? = null

    @JvmField
    var videoPlaying: Boolean = false

    @JvmField
    var resumed: Boolean = false

    @JvmField
    var pendingApk: File? = null

    @JvmField
    var pendingUpdate: UpdateInfo? = null

    /** Kicks a background update check. [explicit] clears any snooze and reports the result. */
    fun startCheck(activity: Activity, explicit: Boolean) {
        // Returns before the snooze is cleared, so a request made while the prompt is open changes
        // nothing.
        if (updateDialog?.isShowing == true) return
        if (explicit) {
            activity.applicationContext.getSharedPreferences(
                "playarr_tv_shell",
                Context.MODE_PRIVATE,
            ).edit().remove("update_snooze_until").apply()
        }
        // Cleared only in runUpdateCheck's finally block; a request that loses this race returns
        // silently, even if explicit.
        if (!checkInProgress.compareAndSet(false, true)) return
        // The worker thread captures the application context, not the activity.
        val appContext = activity.applicationContext
        Thread(
            Runnable { runUpdateCheck(appContext, explicit) },
            "playarr-update-check",
        ).start()
    }

    fun runUpdateCheck(context: Context, explicit: Boolean) {
        try {
            if (!explicit) {
                val snoozeUntil = context.getSharedPreferences("playarr_tv_shell", Context.MODE_PRIVATE)
                    .getLong("update_snooze_until", 0L)
                val now = System.currentTimeMillis()
                // Skips only when the snooze is still in the future and ends within 24 hours. With
                // snoozeUntil at now plus 2 hours the check is skipped; at now plus 30 hours, or
                // at the default 0, the check runs.
                if (snoozeUntil - now <= SNOOZE_MS && now < snoozeUntil) return
            }
            val versionName = getPackageInfo(context).versionName
            // A null versionName becomes "0" in the User-Agent.
            val manifest = fetchManifest("PlayarrTV-Updater/${versionName ?: "0"}")
            // A minSdk of 0 or less means no limit; a blocked update falls through to the
            // up-to-date report.
            val blockedByMinSdk =
                manifest != null && manifest.minSdk > 0 && Build.VERSION.SDK_INT < manifest.minSdk
            if (manifest != null && !blockedByMinSdk) {
                val info = getPackageInfo(context)
                // longVersionCode is used from Android P, and the int versionCode before that.
                val installed = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
                    info.longVersionCode
                } else {
                    info.versionCode.toLong()
                }
                // Strictly greater, so an equal versionCode is reported as up to date.
                if (manifest.versionCode > installed) {
                    // The return skips the up-to-date toast, but finally still resets
                    // checkInProgress.
                    mainHandler.post(UpdatePromptRunnable(explicit, manifest, context))
                    return
                }
            }
            if (explicit) {
                val installedVn = getPackageInfo(context).versionName
                val notUpdated = context.getString(R.string.up_to_date, installedVn ?: "0")
                val appContext = context.applicationContext
                mainHandler.post(DelayedRunnable(appContext, notUpdated, 14))
            }
        } catch (e: Exception) {
            Log.w(TAG, "update check failed", e)
            if (explicit) {
                val appContext = context.applicationContext
                mainHandler.post(ErrorToastRunnable(appContext, 3))
            }
        } finally {
            // Runs on every path, including the early snooze return, so a later check can start.
            checkInProgress.set(false)
        }
    }

    /**
     * Downloads the APK into the updates cache, dropping older copies. Returns null when [cancel]
     * is set mid-download; any failure deletes the partial file and throws.
     */
    @Throws(IOException::class)
    @JvmStatic fun downloadApk(
        context: Context,
        info: UpdateInfo,
        userAgent: String,
        cancel: AtomicBoolean,
        progress: DownloadProgressListener,
    ): File? {
        val dir = File(context.cacheDir, UPDATES_DIR)
        if (!dir.isDirectory && !dir.mkdirs()) throw IOException("cannot create $dir")
        // Drop APKs from previous updates so the cache never accumulates.
        dir.listFiles()?.forEach { stale ->
            if (stale.name.endsWith(APK_SUFFIX)) stale.delete()
        }

        val versionCode = info.versionCode
        val expectedSha = info.sha256
        val target = File(dir, "$PREFIX$versionCode$APK_SUFFIX")
        // Opened before the temp file exists, so a connection failure leaves nothing to clean up.
        val connection = openConnection(info.apkUrl, userAgent, accept = null)
        val temp = File.createTempFile("$PREFIX$versionCode-", TEMP_SUFFIX, dir)
        try {
            val code = connection.responseCode
            if (code != HttpURLConnection.HTTP_OK) {
                throw IOException("APK download: HTTP $code")
            }
            // This is -1 when the server sends no length; the progress listener then receives -1
            // as the total.
            val total = connection.contentLengthLong
            val digest = MessageDigest.getInstance("SHA-256")
            var written = 0L
            var cancelled = false
            connection.inputStream.use { input ->
                temp.outputStream().use { output ->
                    val buffer = ByteArray(64 * 1024)
                    while (true) {
                        // Cancellation is polled before each read, so it takes effect within one
                        // 64 KiB buffer.
                        if (cancel.get()) {
                            cancelled = true
                            break
                        }
                        val read = input.read(buffer)
                        if (read < 0) break
                        digest.update(buffer, 0, read)
                        output.write(buffer, 0, read)
                        written += read
                        progress.invoke(total, written)
                    }
                }
            }
            if (cancelled) {
                temp.delete()
                return null
            }
            // Runs only when a length was announced; an unknown length skips the size check and
            // relies on the hash alone.
            if (total >= 0 && written != total) {
                throw IOException("truncated download: $written of $total bytes")
            }
            val sha = toHex(digest.digest())
            // Case-insensitive because toHex emits lowercase and the manifest value may not.
            if (!sha.equals(expectedSha, ignoreCase = true)) {
                throw IOException("sha256 mismatch: expected $expectedSha, got $sha")
            }
            // Any existing target is removed first so renameTo can take its place.
            target.delete()
            if (!temp.renameTo(target)) {
                throw IOException("cannot move ${temp.name} into place")
            }
            return target
        } catch (e: Exception) {
            // Removes the partial file on every failure, including a hash mismatch, and then
            // rethrows.
            temp.delete()
            throw e
        } finally {
            connection.disconnect()
        }
    }

    /** Reads the latest release, fetches its update.json asset and validates the manifest. */
    @Throws(IOException::class)
    fun fetchManifest(userAgent: String): UpdateInfo? {
        // A 404 here means no release exists and yields null, which runUpdateCheck treats as up to
        // date.
        val releaseJson = httpGetText(System.getProperty("playarr.update.url") ?: LATEST_RELEASE_URL, userAgent, allowMissing = true) ?: return null
        val assets = JSONObject(releaseJson).optJSONArray("assets")
            ?: throw IOException("release JSON has no assets[]")
        var manifestUrl: String? = null
        // Only the first asset named exactly update.json is used.
        for (i in 0 until assets.length()) {
            val asset = assets.optJSONObject(i)
            if (asset != null && asset.optString("name") == "update.json") {
                manifestUrl = asset.optString("browser_download_url")
                break
            }
        }
        if (manifestUrl.isNullOrEmpty()) {
            throw IOException("latest release has no update.json asset")
        }
        val manifestJson = httpGetText(manifestUrl, userAgent, allowMissing = false)
            ?: throw IOException("empty manifest response")
        val json = JSONObject(manifestJson)
        // getLong and getString throw when a required field is missing; notes and minSdk fall back
        // to empty and 0.
        val versionCode = json.getLong("versionCode")
        val versionName = json.getString("versionName")
        val apkUrl = json.getString("apkUrl")
        val sha256 = json.getString("sha256").trim()
        val notes = json.optString("notes", "")
        val minSdk = json.optInt("minSdk", 0)
        val info = UpdateInfo(versionCode, versionName, apkUrl, sha256, notes, minSdk)
        // These checks throw IllegalArgumentException rather than IOException, and they run after
        // UpdateInfo is built.
        if (versionCode <= 0L) {
            throw IllegalArgumentException("versionCode must be positive")
        }
        if (!apkUrl.startsWith("https://") && !apkUrl.startsWith("http://")) {
            throw IllegalArgumentException("apkUrl must be http(s)")
        }
        // The value is trimmed before it is matched against UpdateInfo.sha256Pattern.
        if (!UpdateInfo.sha256Pattern.matches(sha256)) {
            throw IllegalArgumentException("sha256 must be 64 hex chars")
        }
        return info
    }

    /** GET returning the body as text, or null on a 404 when [allowMissing] is set. */
    @Throws(IOException::class)
    fun httpGetText(url: String, userAgent: String, allowMissing: Boolean): String? {
        val connection = openConnection(url, userAgent, "application/json")
        try {
            val response = connection.responseCode
            // A 404 returns null only when allowMissing is set; any other non-200 code throws.
            if (response == HttpURLConnection.HTTP_NOT_FOUND && allowMissing) return null
            if (response != HttpURLConnection.HTTP_OK) {
                throw IOException("GET $url: HTTP $response")
            }
            // Kotlin's reader() decodes as UTF-8.
            return connection.inputStream.use { it.reader().readText() }
        } finally {
            connection.disconnect()
        }
    }

    fun toHex(bytes: ByteArray): String {
        val builder = StringBuilder(bytes.size * 2)
        for (b in bytes) {
            // For a byte 0xAB, the signed value -85 masked with 0xff gives 171; shifting right by
            // 4 gives 10 ('a') and the low nibble gives 11 ('b'), so "ab". A 32-byte SHA-256
            // becomes 64 lowercase characters.
            builder.append("0123456789abcdef"[(b.toInt() and 0xff) ushr 4])
            builder.append("0123456789abcdef"[b.toInt() and 0xf])
        }
        return builder.toString()
    }

    /** Opens (and redirect-follows) [url], applying the updater's standard headers. */
    @Throws(IOException::class)
    fun openConnection(url: String, userAgent: String, accept: String?): HttpURLConnection {
        var current = URL(url)
        var redirects = 0
        while (true) {
            val connection = current.openConnection() as HttpURLConnection
            connection.connectTimeout = CONNECT_TIMEOUT_MS
            connection.readTimeout = READ_TIMEOUT_MS
            // Redirects are followed by hand so the count can be capped, and headers and timeouts
            // are set again on every hop.
            connection.instanceFollowRedirects = false
            connection.setRequestProperty("User-Agent", userAgent)
            accept?.let { connection.setRequestProperty("Accept", it) }
            // Reading responseCode sends the request; a non-redirect response is returned still
            // connected, and the caller must disconnect it.
            when (connection.responseCode) {
                HttpURLConnection.HTTP_MOVED_PERM, HttpURLConnection.HTTP_MOVED_TEMP,
                HttpURLConnection.HTTP_SEE_OTHER, 307, 308,
                -> {
                    val location = connection.getHeaderField("Location")
                    connection.disconnect()
                    if (location.isNullOrEmpty()) throw IOException("redirect without Location")
                    if (++redirects > MAX_REDIRECTS) break
                    // Resolving against current lets a relative Location work.
                    current = URL(current, location)
                }

                else -> return connection
            }
        }
        // Reached only through the break, after more than MAX_REDIRECTS hops.
        throw IOException("too many redirects for $url")
    }

    @JvmStatic fun getPackageInfo(context: Context): PackageInfo {
        val packageManager = context.packageManager
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            // From Android TIRAMISU the PackageInfoFlags overload is used; older releases take the
            // int-flags call.
            return packageManager.getPackageInfo(context.packageName, PackageManager.PackageInfoFlags.of(0L))
        }
        return packageManager.getPackageInfo(context.packageName, 0)
    }

    /** Shows the update prompt unless the activity is going away or a prompt is already showing. */
    @JvmStatic fun showUpdateDialog(activity: Activity, info: UpdateInfo, explicit: Boolean) {
        // A finishing or destroyed activity cannot host a dialog.
        if (activity.isFinishing || activity.isDestroyed) return
        if (updateDialog?.isShowing == true) return
        val callback = UpdateCallback(activity, info, 17)
        val dialog = UpdateDialog(activity, info.versionName, info.notes, explicit, callback)
        dialog.setOnDismissListener(DialogDismissListener(dialog))
        // Assigned before show() so a concurrent caller sees the prompt as taken.
        updateDialog = dialog
        try {
            dialog.show()
        } catch (e: RuntimeException) {
            Log.w(TAG, "could not show update dialog", e)
            // Cleared on failure so a later call can try again.
            updateDialog = null
        }
    }
}
