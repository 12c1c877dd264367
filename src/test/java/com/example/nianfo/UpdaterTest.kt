/*
 * Serves update metadata and an APK from a local HttpServer and points Updater at it. The tests
 * check offering and installing with progress, and that an equal version, a server error or bad
 * JSON offers nothing. They check that a silent update is queued only after the app stops in the
 * background. UpdateJob must wait while visible, install in the background and retry a broken
 * download. InstallReceiver must show the confirmation or record it depending on visibility.
 */
package com.example.nianfo

import android.app.ActivityManager
import android.app.job.JobParameters
import android.app.job.JobScheduler
import android.content.DialogInterface
import android.content.Intent
import android.content.pm.PackageInstaller
import android.os.Handler
import android.os.Looper
import android.os.PersistableBundle
import android.os.Process
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import com.sun.net.httpserver.HttpServer
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import java.io.IOException
import java.net.InetSocketAddress
import java.time.Duration

@RunWith(RobolectricTestRunner::class)
class UpdaterTest {
    /**
     * Port 0 makes the system pick a free port, which base then reads back.
     */
    private val server = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0)
    private val base get() = "http://127.0.0.1:${server.address.port}/"
    /**
     * Set to null, it makes the endpoint answer 500 with no body.
     */
    private var json: String? = """{"versionCode":2,"versionName":"1.1"}"""
    private val apk = ByteArray(300_000) { it.toByte() }
    @Volatile private var apkRequests = 0
    @Volatile private var cutShort = false

    @Before fun setUp() {
        server.createContext("/NianfoCounter.json") { ex ->
            val body = json?.toByteArray()
            // A length of -1 sends no body, which goes with the 500.
            ex.sendResponseHeaders(if (body == null) 500 else 200, body?.size?.toLong() ?: -1)
            ex.responseBody.use { out -> body?.let { out.write(it) } }
        }
        server.createContext("/NianfoCounter.apk") { ex ->
            apkRequests++
            if (cutShort) {
                // Half the APK, then the connection drops before the last chunk.
                ex.sendResponseHeaders(200, 0)
                ex.responseBody.apply { write(apk, 0, apk.size / 2); flush() }
                throw IOException("connection dropped")
            }
            ex.sendResponseHeaders(200, apk.size.toLong())
            ex.responseBody.use { it.write(apk) }
        }
        server.start()
        freshDao()
        pointUpdates(base)
    }

    @After fun tearDown() = server.stop(0)

    /**
     * Marks this process as cached, which the tests use to count the app as being in the
     * background.
     */
    private fun inBackground() = shadowOf(app.getSystemService(ActivityManager::class.java)).setProcesses(listOf(
        ActivityManager.RunningAppProcessInfo().apply {
            pid = Process.myPid(); importance = ActivityManager.RunningAppProcessInfo.IMPORTANCE_CACHED
        }
    ))

    /**
     * Lets the app request installs and makes it its own installer, which the silent-update tests
     * need.
     */
    private fun allowSilent() = shadowOf(app.packageManager).run {
        setCanRequestPackageInstalls(true)
        setInstallSourceInfo(app.packageName, app.packageName, app.packageName)
    }

    /**
     * The server reports versionCode 2 while versionCode 1 counts as the same version, so this
     * version is newer and gets offered.
     */
    @Test fun newerVersionIsOfferedAndConfirmingInstallsItWithProgress() {
        var committed = false
        app.packageManager.packageInstaller.registerSessionCallback(object : PackageInstaller.SessionCallback() {
            override fun onCreated(id: Int) {}
            override fun onBadgingChanged(id: Int) {}
            override fun onActiveChanged(id: Int, active: Boolean) {}
            override fun onProgressChanged(id: Int, progress: Float) {}
            override fun onFinished(id: Int, success: Boolean) { committed = success }
        }, Handler(Looper.getMainLooper()))
        val activity = launchMain().get()
        idleUntil { ShadowDialog.getLatestDialog() != null }
        val dialog = ShadowDialog.getLatestDialog() as AlertDialog
        assertEquals("要下載並安裝 1.1 嗎？", dialog.findViewById<TextView>(android.R.id.message)!!.text.toString())
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        // Waits for both the installer session to finish successfully and the progress text to
        // reach 100%.
        idleUntil { committed && activity.findViewById<TextView>(R.id.update_text)!!.text.toString() == "下載中 100%" }
    }

    @Test fun sameVersionServerErrorAndBadJsonOfferNothing() {
        for (answer in listOf("""{"versionCode":1,"versionName":"1.0"}""", null, "not json")) {
            json = answer
            assertNull(Updater.check(app))
        }
    }

    @Test fun silentUpdateIsQueuedAndScheduledOnlyOnceTheAppIsInTheBackground() {
        allowSilent()
        val controller = Robolectric.buildActivity(MainActivity::class.java).setup()
        // With silent installs allowed, check returns null instead of offering a version.
        assertNull(Updater.check(controller.get()))
        val jobs = app.getSystemService(JobScheduler::class.java)
        // Stopping while still in the foreground must schedule nothing.
        controller.pause().stop()
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3))
        assertTrue(jobs.allPendingJobs.isEmpty())

        inBackground()
        // Stopping again after the process turns background schedules exactly one job, carrying
        // the APK URL.
        controller.restart().pause().stop()
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3))
        assertEquals("${base}NianfoCounter.apk", jobs.allPendingJobs.single().extras.getString("url"))
    }

    /**
     * Returns null when onStartJob reports no work, otherwise the job once it has finished.
     */
    private fun runJob(url: String?): UpdateJob? {
        val job = Robolectric.setupService(UpdateJob::class.java)
        val extras = PersistableBundle().apply { url?.let { putString("url", it) } }
        // JobParameters has no public constructor: fill its widest one by parameter type.
        val make = JobParameters::class.java.declaredConstructors.maxByOrNull { it.parameterCount }!!
        val args = make.parameterTypes.map {
            when (it) {
                PersistableBundle::class.java -> extras
                Int::class.javaPrimitiveType -> 0
                Boolean::class.javaPrimitiveType -> false
                else -> null
            }
        }
        // false from onStartJob means the job ended at once, as it does with no URL.
        if (!job.onStartJob(make.newInstance(*args.toTypedArray()) as JobParameters)) return null
        idleUntil { shadowOf(job).isJobFinished }
        return job
    }

    @Test fun updateJobEndsWithoutUrlWaitsWhileVisibleAndInstallsInTheBackground() {
        assertNull(runJob(null))
        // While the app is visible, the job asks to be rescheduled and downloads nothing.
        assertTrue(shadowOf(runJob("${base}NianfoCounter.apk")).isRescheduleNeeded)
        assertEquals(0, apkRequests)

        inBackground()
        // In the background, the job downloads once and needs no reschedule.
        assertFalse(shadowOf(runJob("${base}NianfoCounter.apk")).isRescheduleNeeded)
        assertEquals(1, apkRequests)

        // A download cut short is retried later and leaves no installer session behind.
        cutShort = true
        val sessions = app.packageManager.packageInstaller.allSessions.size
        // The dropped download is rescheduled, and the unchanged session count shows its installer
        // session was removed.
        assertTrue(shadowOf(runJob("${base}NianfoCounter.apk")).isRescheduleNeeded)
        assertEquals(sessions, app.packageManager.packageInstaller.allSessions.size)
    }

    @Test fun installReceiverShowsTheConfirmationInTheForegroundElseRecordsTheTap() {
        allowSilent()
        val confirm = Intent("android.content.pm.action.CONFIRM_INSTALL")
        fun status(code: Int) = Intent(app, InstallReceiver::class.java)
            .putExtra(PackageInstaller.EXTRA_STATUS, code).putExtra(Intent.EXTRA_INTENT, confirm)

        // A successful status starts no activity.
        InstallReceiver().onReceive(app, status(PackageInstaller.STATUS_SUCCESS))
        assertNull(shadowOf(app).nextStartedActivity)
        // In the foreground, pending user action starts the confirm intent, and silent updates
        // stay allowed.
        InstallReceiver().onReceive(app, status(PackageInstaller.STATUS_PENDING_USER_ACTION))
        assertEquals(confirm.action, shadowOf(app).nextStartedActivity.action)
        assertTrue(Updater.canSilent(app))

        inBackground()
        // In the background, nothing is shown and canSilent turns false.
        InstallReceiver().onReceive(app, status(PackageInstaller.STATUS_PENDING_USER_ACTION))
        assertNull(shadowOf(app).nextStartedActivity)
        assertFalse(Updater.canSilent(app))
    }
}
