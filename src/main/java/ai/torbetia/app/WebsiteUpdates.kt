/*
 * Polls a remote JSON manifest while the activity is resumed, downloads a newer APK into the cache
 * directory, and asks the user to install it. The APK must first pass checks on size, SHA-256,
 * package name, version code and signing certificates. resume starts a polling loop on a
 * main-thread scope, and the network and file work runs on the IO dispatcher. A verified file is
 * kept in ready until showReady can show a dialog for it. If installing unknown apps is not
 * allowed, the settings screen is opened, and the next resume opens the installer.
 */
package ai.torbetia.app

import android.app.AlertDialog
import android.content.ActivityNotFoundException
import android.content.Intent
import android.content.pm.PackageManager
import android.net.Uri
import android.os.Build
import android.os.SystemClock
import android.provider.Settings
import android.widget.Toast
import androidx.core.content.FileProvider
import java.io.ByteArrayOutputStream
import java.io.File
import java.io.InputStream
import java.io.OutputStream
import java.net.HttpURLConnection
import java.net.URL
import java.security.MessageDigest
import java.util.concurrent.CancellationException
import java.util.concurrent.TimeUnit
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import org.json.JSONObject

class WebsiteUpdates(private val activity: MainActivity) {
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.Main.immediate)
    private var resumed = false
    /**
     * Set just before leaving for the settings screen, so the next resume retries the install
     * instead of showing the prompt again.
     */
    private var awaitingPermission = false
    private var scheduled: Job? = null
    private var checking: Job? = null
    private var dialog: AlertDialog? = null
    /**
     * Verified APK waiting for the user; it is cleared when the user chooses later, cancels the
     * dialog, or the installer is opened.
     */
    private var ready: File? = null
    /**
     * An elapsedRealtime deadline; its starting value of zero makes the first check run after the
     * 1.5 second minimum delay.
     */
    private var nextCheck = 0L

    fun resume() {
        resumed = true
        if (awaitingPermission) {
            awaitingPermission = false
            if (mayInstall()) ready?.let(::openInstaller)
        } else {
            showReady()
        }
        // Cancelling the old loop keeps repeated resume calls from running two polling loops.
        scheduled?.cancel()
        scheduled = scope.launch {
            while (isActive) {
                // Waits until nextCheck, but never less than 1.5 seconds; resuming ten minutes
                // after a successful check waits about three hours fifty minutes.
                delay((nextCheck - SystemClock.elapsedRealtime()).coerceAtLeast(1_500))
                // checking is launched on scope rather than inside the loop, so pause does not
                // cancel a check in progress; this test stops a second one from starting.
                if (checking?.isActive != true) {
                    // Set to fifteen minutes before the attempt, so a failed check, which is
                    // swallowed below, retries then; a success replaces it with four hours.
                    nextCheck = SystemClock.elapsedRealtime() + TimeUnit.MINUTES.toMillis(15)
                    checking = scope.launch {
                        try {
                            ready = withContext(Dispatchers.IO) { fetchNewRelease() }
                            nextCheck = SystemClock.elapsedRealtime() + TimeUnit.HOURS.toMillis(4)
                            showReady()
                        } catch (error: CancellationException) {
                            throw error
                        } catch (_: Exception) {
                        }
                    }
                    // The next delay is taken from the nextCheck that this check sets.
                    checking?.join()
                }
            }
        }
    }

    fun pause() {
        resumed = false
        scheduled?.cancel()
    }

    /**
     * Cancels the scope's job, so any later resume launches nothing.
     */
    fun close() {
        dialog?.dismiss()
        scope.cancel()
    }

    private fun showReady() {
        val file = ready ?: return
        // When this returns early, ready is kept and the dialog is offered again on the next
        // resume.
        if (!resumed || activity.isFinishing || activity.isDestroyed) return
        // Prevents a second dialog from stacking on top of one already shown.
        if (dialog?.isShowing == true) return
        dialog = AlertDialog.Builder(activity)
            .setTitle(R.string.update_ready)
            .setMessage(R.string.update_install_prompt)
            .setPositiveButton(R.string.update_install) { _, _ ->
                if (mayInstall()) {
                    openInstaller(file)
                } else {
                    awaitingPermission = true
                    Toast.makeText(activity, R.string.update_permission, Toast.LENGTH_LONG).show()
                    try {
                        val uri = Uri.parse("package:${activity.packageName}")
                        activity.startActivity(
                            Intent(Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES, uri),
                        )
                    } catch (_: ActivityNotFoundException) {
                        // No settings screen can handle the intent, so the flag is reset; ready
                        // stays set for a later prompt.
                        awaitingPermission = false
                        showError()
                    }
                }
            }
            .setNegativeButton(R.string.update_later) { _, _ -> ready = null }
            .setOnCancelListener { ready = null }
            .show()
    }

    /**
     * Below Android 8.0 no per-app check is made, and installing is treated as allowed.
     */
    private fun mayInstall(): Boolean =
        Build.VERSION.SDK_INT < Build.VERSION_CODES.O ||
            activity.packageManager.canRequestPackageInstalls()

    private fun showError() {
        Toast.makeText(activity, R.string.update_error, Toast.LENGTH_LONG).show()
    }

    private fun openInstaller(file: File) {
        // Cleared first, so the prompt does not come back even if starting the installer fails.
        ready = null
        try {
            val uri = FileProvider.getUriForFile(
                activity,
                "${activity.packageName}.fileprovider",
                file,
            )
            activity.startActivity(
                Intent(Intent.ACTION_VIEW)
                    .setDataAndType(uri, "application/vnd.android.package-archive")
                    .addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION),
            )
        } catch (_: Exception) {
            showError()
        }
    }

    private fun <T> readUrl(url: String, block: (InputStream) -> T): T {
        val connection = URL(url).openConnection() as HttpURLConnection
        // With redirects off, any 3xx answer fails the HTTP_OK check below.
        connection.instanceFollowRedirects = false
        connection.connectTimeout = 15_000
        connection.readTimeout = 60_000
        connection.useCaches = false
        try {
            // A failed check throws IllegalStateException, which the checking coroutine catches.
            check(connection.responseCode == HttpURLConnection.HTTP_OK)
            return connection.inputStream.use(block)
        } finally {
            connection.disconnect()
        }
    }

    private fun fetchNewRelease(): File? {
        val directory = File(activity.cacheDir, "website-updates").apply { mkdirs() }
        // The manifest is capped at 16,384 bytes; a longer body throws before any JSON parsing.
        val metadata = readUrl(MANIFEST) { input ->
            val bytes = ByteArrayOutputStream()
            copyBounded(input, bytes, 16_384)
            JSONObject(bytes.toString("UTF-8"))
        }
        val build = metadata.getInt("build")
        val name = metadata.getString("file")
        // A build of 19 or lower means nothing to install, and cached files are removed.
        if (build <= 19) {
            directory.listFiles()?.forEach(File::delete)
            return null
        }
        // The pattern allows only letters, digits, dots and hyphens, so the name cannot hold a
        // path separator and target stays inside directory.
        require(Regex("""Torbetia-Android-[0-9.]+-build[0-9]+\.apk""").matches(name))
        val bytes = metadata.getLong("bytes")
        // From 1 byte up to 256 MiB (256 × 1024 × 1024).
        require(bytes in 1..268_435_456)
        val sha256 = metadata.getString("sha256")
        require(Regex("[a-f0-9]{64}").matches(sha256))
        val target = File(directory, name)
        // Reuses a download that was already verified.
        if (target.isVerified(bytes, sha256, build)) return target
        // Downloading into a temporary file means the target name only ever appears on a fully
        // verified file.
        val temporary = File.createTempFile("release-", ".apk", directory)
        try {
            readUrl("https://updates.example/downloads/$name") { input ->
                temporary.outputStream().use { copyBounded(input, it, bytes) }
            }
            // Any failure here throws, and finally deletes the temporary file; after a successful
            // rename that delete finds nothing to remove.
            check(temporary.isVerified(bytes, sha256, build) && temporary.renameTo(target))
            directory.listFiles()?.filter { it != target }?.forEach(File::delete)
        } finally {
            temporary.delete()
        }
        return target
    }

    private fun File.isVerified(bytes: Long, sha256: String, build: Int): Boolean {
        // The cheap length check runs before hashing the whole file.
        if (length() != bytes) return false
        val digest = MessageDigest.getInstance("SHA-256")
        inputStream().use { stream ->
            val buffer = ByteArray(65_536)
            while (true) {
                val count = stream.read(buffer)
                if (count < 0) break
                digest.update(buffer, 0, count)
            }
        }
        // Produces lowercase hex, the form the manifest regex requires.
        if (digest.digest().joinToString("") { "%02x".format(it) } != sha256) return false
        // The archive and the installed app are compared by their sets of signing certificates.
        val flags = PackageManager.GET_SIGNATURES
        val archive = activity.packageManager.getPackageArchiveInfo(absolutePath, flags)
            ?: return false
        val installed = activity.packageManager.getPackageInfo(activity.packageName, flags)
        val installedSignatures = installed.signatures?.toSet().orEmpty()
        // Requiring a non-empty installed set stops two empty sets from comparing equal.
        return archive.packageName == activity.packageName &&
            archive.versionCode == build &&
            installedSignatures.isNotEmpty() &&
            installedSignatures == archive.signatures?.toSet()
    }

    /**
     * Each chunk is counted before it is written, so the chunk that would exceed the limit throws
     * IllegalArgumentException and never reaches output; with a limit of 16,384, a first read of
     * 20,000 bytes fails at once.
     */
    private fun copyBounded(input: InputStream, output: OutputStream, limit: Long) {
        val buffer = ByteArray(65_536)
        var total = 0L
        while (true) {
            val count = input.read(buffer)
            if (count < 0) break
            total += count
            require(total <= limit)
            output.write(buffer, 0, count)
        }
    }

    private companion object {
        const val MANIFEST = "https://updates.example/updates/android.json"
    }
}
