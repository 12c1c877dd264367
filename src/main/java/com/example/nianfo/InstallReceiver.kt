/*
 * Handles package installer status broadcasts and acts only when an install is waiting for the
 * user to confirm. If this process is in the foreground, it opens the confirmation screen at once;
 * otherwise it passes the context to Updater.markNeedsTap.
 */
package com.example.nianfo

import android.app.ActivityManager
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.pm.PackageInstaller
import android.os.Build

class InstallReceiver : BroadcastReceiver() {
    override fun onReceive(ctx: Context, intent: Intent) {
        val status = intent.getIntExtra(PackageInstaller.EXTRA_STATUS, -99)
        if (status != PackageInstaller.STATUS_PENDING_USER_ACTION) return
        val userActionIntent = if (Build.VERSION.SDK_INT >= 33)
            intent.getParcelableExtra(Intent.EXTRA_INTENT, Intent::class.java)
        else @Suppress("DEPRECATION") intent.getParcelableExtra<Intent>(Intent.EXTRA_INTENT)
        if (userActionIntent == null) return
        val proc = ActivityManager.RunningAppProcessInfo()
        ActivityManager.getMyMemoryState(proc)
        // Lower importance values mean more visible, so this covers foreground or higher. NEW_TASK
        // is needed to start an activity from a receiver context.
        if (proc.importance <= ActivityManager.RunningAppProcessInfo.IMPORTANCE_FOREGROUND) {
            ctx.startActivity(userActionIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK))
        } else {
            Updater.markNeedsTap(ctx)
        }
    }
}
