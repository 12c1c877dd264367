/*
 * Counts chanted phrases for today and shows the running total, using whichever of three detectors
 * the user picks: speech recognition, an offline recognizer or a rhythm detector. Every detector
 * gets the same two callbacks. addCount adds to today's row through the DAO, and the observed row
 * then refreshes the count text. showState sets running and flips the start button's label. start
 * configures and starts the chosen detector and keeps its stop in stopRunning, which the start
 * button and onDestroy call. On launch it also asks Updater for a newer version on the IO
 * dispatcher and offers it in a dialog.
 */
package com.example.nianfo

import android.Manifest
import android.content.Intent
import android.content.pm.PackageManager
import android.os.Bundle
import android.view.View
import android.widget.Toast
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import androidx.lifecycle.lifecycleScope
import com.example.nianfo.data.AppDatabase
import com.example.nianfo.databinding.ActivityMainBinding
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import java.io.File

class MainActivity : AppCompatActivity() {

    private lateinit var binding: ActivityMainBinding
    private val dao by lazy { AppDatabase.get(this).chantDao() }
    /**
     * Created on first use, which is the isAvailable check in onCreate, so the speech recognizer
     * always exists once the screen is up.
     */
    private val speech by lazy { ChantRecognizer(this, ::addCount, ::showState) }
    private val offline by lazy {
        // Besides counting, the offline recognizer reports the text it heard, shown in heardText.
        OfflineChantRecognizer(this, ::addCount, ::showState) { binding.heardText.text = it }
    }
    private val rhythm by lazy { RhythmChantDetector(::addCount, ::showState) }
    // Stops whichever recognizer was started last; null before the first start.
    private var stopRunning: (() -> Unit)? = null
    /**
     * Set only by showState, so it follows what the detector reports rather than whether start was
     * called.
     */
    private var running = false

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        binding = ActivityMainBinding.inflate(layoutInflater)
        setContentView(binding.root)

        // The speech recognizer's matching needs the same-sound table; reading it is file I/O.
        lifecycleScope.launch(Dispatchers.IO) { ChantMatcher.init(this@MainActivity) }
        // The offline-mode test passes a WAV path in this extra and expects the phrases in that
        // file to be counted. Reading offline here creates that recognizer early.
        intent.getStringExtra("wav")?.let { offline.testWav = File(it) }

        // The date is read once, so this keeps observing the same day's row until the activity is
        // recreated. A day with no row yet gives null, shown as 0.
        dao.observeDate(DateUtil.today()).observe(this) { row ->
            binding.countText.text = getString(R.string.today_format, row?.count ?: 0)
        }

        // Only the modes this device can run are offered; the first of them is chosen.
        if (!speech.isAvailable) binding.modeSpeech.visibility = View.GONE
        // The offline mode is offered only when its model ships with the app.
        if (!OfflineChantRecognizer.isModelBundled(this)) binding.modeOffline.visibility = View.GONE
        // modeRhythm is never hidden here, so first always finds a button. For example, with no
        // speech service and no model, rhythm is checked.
        binding.modeGroup.check(
            listOf(binding.modeSpeech, binding.modeOffline, binding.modeRhythm).first { it.visibility == View.VISIBLE }.id
        )

        binding.btnStart.setOnClickListener {
            when {
                // Stopping goes through the detector, whose showState(false) then clears running
                // and resets the label.
                running -> stopRunning?.invoke()
                // Without the permission, a grant comes back through onRequestPermissionsResult,
                // which starts the detector then.
                checkSelfPermission(Manifest.permission.RECORD_AUDIO) == PackageManager.PERMISSION_GRANTED -> start()
                else -> requestPermissions(arrayOf(Manifest.permission.RECORD_AUDIO), REQUEST_AUDIO)
            }
        }
        binding.btnReset.setOnClickListener { confirmReset() }
        binding.btnHistory.setOnClickListener { startActivity(Intent(this, HistoryActivity::class.java)) }

        lifecycleScope.launch {
            // A null result means there is nothing to offer. The tests expect null for the same
            // version, a server error and bad JSON.
            val version = withContext(Dispatchers.IO) { Updater.check(this@MainActivity) } ?: return@launch
            offerUpdate(version)
        }
    }

    /**
     * Phrase and loose matching apply only to the two recognizers. Rhythm mode ignores both.
     * stopRunning is replaced on every start, so it always stops the detector started most
     * recently.
     */
    private fun start() {
        val phrase = binding.phraseInput.text.toString()
        val loose = binding.looseCheck.isChecked
        when (binding.modeGroup.checkedRadioButtonId) {
            R.id.mode_speech -> speech.run {
                targetPhrase = phrase; looseMatch = loose; start(); stopRunning = this::stop
            }
            R.id.mode_offline -> offline.run {
                targetPhrase = phrase; looseMatch = loose; start(); stopRunning = this::stop
            }
            else -> rhythm.run { start(); stopRunning = this::stop }
        }
    }

    override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<out String>, grantResults: IntArray) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)
        // Only one permission is requested, so the first result decides.
        if (requestCode == REQUEST_AUDIO && grantResults.firstOrNull() == PackageManager.PERMISSION_GRANTED) start()
    }

    private fun showState(listening: Boolean) {
        running = listening
        binding.btnStart.setText(if (listening) R.string.stop else R.string.start)
    }

    /**
     * n can be more than 1 when a single result holds several new phrases. The write runs in
     * lifecycleScope and is cancelled with the activity.
     */
    private fun addCount(n: Int) {
        lifecycleScope.launch { dao.addToDate(DateUtil.today(), n) }
    }

    /**
     * setDate changes only an existing row (ChantDaoTest shows it creates none), so resetting a
     * day without a row leaves it absent, still shown as 0.
     */
    private fun confirmReset() {
        AlertDialog.Builder(this)
            .setMessage(R.string.reset_message)
            .setPositiveButton(R.string.reset_confirm) { _, _ ->
                lifecycleScope.launch { dao.setDate(DateUtil.today(), 0) }
            }
            .setNegativeButton(R.string.cancel, null)
            .show()
    }

    /**
     * The download runs on IO, so progress and failure must come back to the UI through
     * runOnUiThread. Any exception from install ends in the failure toast.
     */
    private fun offerUpdate(version: String) {
        AlertDialog.Builder(this)
            .setTitle(R.string.update_title)
            .setMessage(getString(R.string.update_message, version))
            .setPositiveButton(R.string.reset_confirm) { _, _ ->
                lifecycleScope.launch(Dispatchers.IO) {
                    try {
                        Updater.install(this@MainActivity) { pct ->
                            runOnUiThread { binding.updateText.text = getString(R.string.update_progress, pct) }
                        }
                    } catch (e: Exception) {
                        runOnUiThread { Toast.makeText(this@MainActivity, R.string.update_failed, Toast.LENGTH_SHORT).show() }
                    }
                }
            }
            .setNegativeButton(R.string.cancel, null)
            .show()
    }

    override fun onStop() {
        super.onStop()
        // UpdaterTest expects a silent update to be scheduled as a job only after the activity
        // stops while the app is in the background.
        Updater.onStop(this)
    }

    override fun onDestroy() {
        // stopRunning is not cleared after a stop, so this runs even when the last detector has
        // already stopped. It is null only if nothing was ever started.
        stopRunning?.invoke()
        super.onDestroy()
    }

    companion object {
        /**
         * Matched against the requestCode in onRequestPermissionsResult.
         */
        private const val REQUEST_AUDIO = 1
    }
}
