package com.example.nianfo

import android.app.Application
import android.content.Intent
import android.os.Looper
import com.example.nianfo.data.AppDatabase
import com.example.nianfo.data.ChantDao
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController

val app: Application get() = RuntimeEnvironment.getApplication()

// Robolectric gives each test a fresh application and database; AppDatabase keeps the last one in
// a static field, forgotten here.
fun freshDao(): ChantDao {
    AppDatabase::class.java.getDeclaredField("INSTANCE").apply { isAccessible = true }.set(null, null)
    return AppDatabase.get(app).chantDao()
}

// Room and the recognizers work on their own threads: run the main looper until [done] holds.
fun idleUntil(done: () -> Boolean) {
    val end = System.currentTimeMillis() + 10_000
    while (true) {
        shadowOf(Looper.getMainLooper()).idle()
        if (done()) return
        check(System.currentTimeMillis() < end) { "timed out" }
        Thread.sleep(20)
    }
}

// Points Updater at this machine: [base] is a local server, or by default a port where nothing listens.
fun pointUpdates(base: String = "http://127.0.0.1:9/") {
    app.getSharedPreferences("self_update", 0).edit().putString("base_url", base).commit()
}

fun launchMain(intent: Intent = Intent(app, MainActivity::class.java)): ActivityController<MainActivity> =
    Robolectric.buildActivity(MainActivity::class.java, intent).setup()
