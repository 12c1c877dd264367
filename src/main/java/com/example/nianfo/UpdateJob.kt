package com.example.nianfo

import android.app.ActivityManager
import android.app.job.JobParameters
import android.app.job.JobService
import kotlin.concurrent.thread

// Scheduled by Updater.onStop(): downloads and installs the update off the
// UI thread.
class UpdateJob : JobService() {
    /**
     * Returning true keeps the job active until jobFinished() is called from the worker thread.
     */
    override fun onStartJob(params: JobParameters): Boolean {
        // Without a URL, the job ends at once and is not rescheduled.
        val url = params.extras.getString("url") ?: return false
        thread {
            // Defer while the app is visible.
            val info = ActivityManager.RunningAppProcessInfo()
            ActivityManager.getMyMemoryState(info)
            // Lower importance values mean more prominent; foreground and visible both defer.
            if (info.importance <= ActivityManager.RunningAppProcessInfo.IMPORTANCE_VISIBLE) {
                jobFinished(params, true)   // reschedule; try again later
                return@thread
            }
            var ok = false
            try { Updater.install(applicationContext, url) {}; ok = true } catch (e: Exception) { ok = false }
            // Reschedule only if the install failed.
            jobFinished(params, !ok)
        }
        return true   // work continues on the background thread
    }
    /**
     * If the system stops the job early, it is rescheduled.
     */
    override fun onStopJob(params: JobParameters): Boolean = true   // reschedule
}
