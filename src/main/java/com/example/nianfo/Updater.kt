package com.example.nianfo

import android.app.Activity
import android.app.ActivityManager
import android.app.PendingIntent
import android.app.job.JobInfo
import android.app.job.JobScheduler
import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.content.pm.PackageInstaller
import android.os.Build
import android.os.Handler
import android.os.Looper
import android.os.PersistableBundle
import android.os.PowerManager
import org.json.JSONObject
import java.io.IOException
import java.net.HttpURLConnection
import java.net.URL

// Self-updater based on Android's package installer + JobScheduler.
//
//   1. check() reads the version json; a newer version is either offered to
//      the user or, if a silent install is possible, kept as pendingUrl.
//   2. onStop() schedules UpdateJob for a pending URL once the app is in
//      the background; the job downloads and installs it.
object Updater {
    private const val BASE = "https://updates.example/"
    // The base URL is a setting ("base_url" in the "self_update" preferences), BASE by default.
    private fun base(ctx: Context) = prefs(ctx).getString("base_url", BASE)
    private fun metaUrl(ctx: Context) = "${base(ctx)}NianfoCounter.json"
    private fun apkUrl(ctx: Context, v: String) = "${base(ctx)}NianfoCounter.apk"

    private const val JOB_ID = 7301

    // URL of an update waiting for a silent install; kept in memory only and
    // handed to UpdateJob by onStop().
    @Volatile private var pendingUrl: String? = null

    private fun prefs(ctx: Context) = ctx.getSharedPreferences("self_update", Context.MODE_PRIVATE)

    private fun currentCode(ctx: Context): Long {
        val pi = ctx.packageManager.getPackageInfo(ctx.packageName, 0)
        // longVersionCode exists from API 28; older releases only have the int versionCode.
        return if (Build.VERSION.SDK_INT >= 28) pi.longVersionCode else @Suppress("DEPRECATION") pi.versionCode.toLong()
    }

    // Silent install needs API 31+, the install permission, this app as its
    // own installer source, and no recorded need for a user tap at this version.
    fun canSilent(ctx: Context): Boolean {
        if (Build.VERSION.SDK_INT < 31) return false
        val p = prefs(ctx)
        // Silent install stays off until the installed version code changes; the default of -1
        // means no tap was recorded.
        if (p.getLong("needs_tap_at", -1L) == currentCode(ctx)) return false
        if (!ctx.packageManager.canRequestPackageInstalls()) return false
        return try {
            // Any lookup failure is treated as not qualifying.
            ctx.packageManager.getInstallSourceInfo(ctx.packageName).installingPackageName == ctx.packageName
        } catch (e: Exception) { false }
    }

    // True if a newer version should be offered to the user; a version that
    // can be installed silently is queued instead.
    fun offer(ctx: Context, code: Long, name: String, apkUrl: String): Boolean {
        if (code <= currentCode(ctx)) return false
        // A queued silent update returns false, so the user is never prompted for it.
        if (canSilent(ctx)) { pendingUrl = apkUrl; return false }
        return true
    }

    // Returns the version name if an update should be offered to the user,
    // null otherwise or on error.
    fun check(ctx: Context): String? {
        // Network, HTTP and JSON errors all end as null, so callers see the same result as no
        // update.
        return try {
            val c = URL(metaUrl(ctx)).openConnection() as HttpURLConnection
            // 8 s for connecting and 8 s per read.
            c.connectTimeout = 8000; c.readTimeout = 8000
            val j = JSONObject(c.inputStream.bufferedReader().use { it.readText() })
            val name = j.getString("versionName")
            val code = j.getLong("versionCode")
            if (offer(ctx, code, name, apkUrl(ctx, name))) name else null
        } catch (e: Exception) { null }
    }

    // Called on each onStop(). After a delay, if an update is pending, the
    // process is no longer visible, the screen is on and none of this app's
    // services runs in the foreground, the update is scheduled as a job.
    fun onStop(act: Activity) {
        // Rotation and similar restarts also call onStop(); those are ignored.
        if (pendingUrl == null || act.isChangingConfigurations) return
        val app = act.applicationContext
        // Visibility, screen and foreground-service checks run 3 s later, not at onStop().
        Handler(Looper.getMainLooper()).postDelayed({
            val url = pendingUrl ?: return@postDelayed
            val state = ActivityManager.RunningAppProcessInfo()
            ActivityManager.getMyMemoryState(state)
            if (state.importance <= ActivityManager.RunningAppProcessInfo.IMPORTANCE_VISIBLE) return@postDelayed
            if (!app.getSystemService(PowerManager::class.java).isInteractive) return@postDelayed
            val am = app.getSystemService(ActivityManager::class.java)
            for (svc in am.getRunningServices(50)) {
                if (svc.service.packageName == app.packageName && svc.foreground) return@postDelayed
            }
            // Cleared before scheduling, so later onStop() calls do not schedule the same URL
            // again.
            pendingUrl = null
            val js = app.getSystemService(JobScheduler::class.java)
            // JOB_ID is fixed, so scheduling again replaces any pending update job rather than
            // adding one.
            js.schedule(
                JobInfo.Builder(JOB_ID, ComponentName(app, UpdateJob::class.java))
                    .setRequiredNetworkType(JobInfo.NETWORK_TYPE_ANY)
                    .setExtras(PersistableBundle().apply { putString("url", url) })
                    .build()
            )
        }, 3000)
    }

    // Streams the APK into a new PackageInstaller session, reporting download
    // progress in percent, then commits it.
    @Throws(IOException::class)
    fun install(ctx: Context, onProgress: (Int) -> Unit) = install(ctx, apkUrl(ctx, ""), onProgress)

    @Throws(IOException::class)
    fun install(ctx: Context, url: String, onProgress: (Int) -> Unit) {
        val conn = URL(url).openConnection() as HttpURLConnection
        conn.connectTimeout = 10000
        conn.readTimeout = 30000
        // This is -1 when the server sends no length; progress is then never reported.
        val total = conn.contentLengthLong
        val installer = ctx.packageManager.packageInstaller
        val params = PackageInstaller.SessionParams(PackageInstaller.SessionParams.MODE_FULL_INSTALL)
        // The session rejects an APK whose package name differs from this app's.
        params.setAppPackageName(ctx.packageName)   // same-package enforcement at install
        if (Build.VERSION.SDK_INT >= 31) {
            params.setRequireUserAction(PackageInstaller.SessionParams.USER_ACTION_NOT_REQUIRED)
        }
        val sid = installer.createSession(params)
        installer.openSession(sid).use { session ->   // AutoCloseable
            // A failed download abandons the session, so retries leave no partial sessions behind.
            try {
                conn.inputStream.use { input ->
                    session.openWrite("app.apk", 0, if (total > 0) total else -1L).use { out ->
                        val buf = ByteArray(64 * 1024)
                        var read: Int
                        var last = -1
                        var written = 0L
                        while (input.read(buf).also { read = it } >= 0) {
                            out.write(buf, 0, read)
                            written += read
                            if (total > 0) {
                                // For example, 5 MB written of 20 MB gives 25; each percent is
                                // reported once.
                                val pct = (written * 100 / total).toInt()
                                if (pct != last) { last = pct; onProgress(pct) }
                            }
                        }
                        // Flushes the written APK to disk before the stream is closed and the session
                        // committed.
                        session.fsync(out)
                    }
                }
            } catch (e: IOException) { session.abandon(); throw e }
            val flags = PendingIntent.FLAG_UPDATE_CURRENT or
                // The installer fills status extras into this intent, so from API 31 it must be
                // mutable.
                if (Build.VERSION.SDK_INT >= 31) PendingIntent.FLAG_MUTABLE else 0
            val intent = Intent(ctx, InstallReceiver::class.java).setPackage(ctx.packageName)
            // The session ID as request code keeps each session's PendingIntent distinct.
            session.commit(PendingIntent.getBroadcast(ctx, sid, intent, flags).intentSender)
        }
    }

    // Records that installing over the current version needed a user tap.
    internal fun markNeedsTap(ctx: Context) {
        prefs(ctx).edit().putLong("needs_tap_at", currentCode(ctx)).apply()
    }
}
