/*
 * Keeps a platform speech recognizer running in repeated sessions while listening is wanted and
 * turns each transcript into a count of newly heard phrases. start sets the wish flag and opens a
 * session. onResults or onError schedules a delayed restart that creates a new recognizer, and
 * stop clears the flag and tears the recognizer down. Each callback recounts the whole session
 * transcript with ChantMatcher and reports only the increase over sessionCommitted through
 * onCount.
 */
package com.example.nianfo

import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.os.Handler
import android.speech.RecognitionListener
import android.speech.RecognizerIntent
import android.speech.SpeechRecognizer
import android.util.Log

/**
 * 持續監聽唸佛聲，把語音辨識的增量結果交給 ChantMatcher 算出新增次數。
 *
 * 流程：startListening -> 部分結果隨累積出現 -> countMatches(整句) 算本段次數，
 * 與本段已 +1 過的次數相減，只把「新增」那幾聲 +1 進計數。
 * 辨識結束（onResults/onError）就重新開一段。
 */
class ChantRecognizer(
    private val context: Context,
    private val onCount: (Int) -> Unit,
    // start()/stop() 時回報是否在監聽
    private val onStateChange: (Boolean) -> Unit = {}
) {
    private var recognizer: SpeechRecognizer? = null
    // Checked by startInternal and scheduleRestart, so after stop() a restart that is already
    // posted opens nothing.
    private var wantListening = false
    // Stays true from posting until the delayed callback runs, so an error and a result in the
    // same window post only one restart.
    private var restarting = false          // 避免重複排程重啟
    private var sessionCommitted = 0        // 本段（一次辨識 session）已 +1 的唸佛聲數
    @Volatile
    var targetPhrase: String = "阿彌陀佛"
    @Volatile
    var looseMatch: Boolean = false           // 放寬比對

    val isAvailable: Boolean
        get() = SpeechRecognizer.isRecognitionAvailable(context)

    private val listener = object : RecognitionListener {
        override fun onReadyForSpeech(params: Bundle?) {
            // A new session's transcript starts empty, so the count already reported for it starts
            // at 0.
            sessionCommitted = 0
        }
        override fun onBeginningOfSpeech() {}
        override fun onRmsChanged(rmsdB: Float) {}
        override fun onBufferReceived(buffer: ByteArray?) {}
        override fun onEndOfSpeech() {}
        override fun onEvent(eventType: Int, params: Bundle?) {}

        override fun onPartialResults(partialResults: Bundle?) {
            val text = partialResults
                ?.getStringArrayList(SpeechRecognizer.RESULTS_RECOGNITION)
                ?.firstOrNull()
            // A partial result holds the whole session text so far, not just the new words, so
            // emitDelta compares totals.
            emitDelta(text)
        }

        override fun onResults(results: Bundle?) {
            val text = results
                ?.getStringArrayList(SpeechRecognizer.RESULTS_RECOGNITION)
                ?.firstOrNull()
            // The final text is counted before the restart so the last phrases of the session are
            // not lost.
            emitDelta(text)
            scheduleRestart()
        }

        override fun onError(error: Int) {
            // 任何錯誤都視為本段結束，重新開始
            Log.d(TAG, "onError=$error")
            scheduleRestart()
        }
    }

    private fun getIntent(): Intent = Intent(RecognizerIntent.ACTION_RECOGNIZE_SPEECH).apply {
        putExtra(RecognizerIntent.EXTRA_LANGUAGE_MODEL, RecognizerIntent.LANGUAGE_MODEL_FREE_FORM)
        // 固定使用台灣中文辨識
        putExtra(RecognizerIntent.EXTRA_LANGUAGE, "zh-TW")
        putExtra(RecognizerIntent.EXTRA_PARTIAL_RESULTS, true)
        // Only the top hypothesis is requested, matching the firstOrNull reads in the callbacks.
        putExtra(RecognizerIntent.EXTRA_MAX_RESULTS, 1)
    }

    fun start() {
        wantListening = true
        onStateChange(true)
        startInternal()
    }

    fun stop() {
        wantListening = false
        onStateChange(false)
        recognizer?.apply {
            stopListening()
            cancel()
            destroy()
        }
        recognizer = null
    }

    private fun startInternal() {
        if (!wantListening) return
        try {
            // The previous instance is destroyed before a new one is created and attached to the
            // same listener.
            recognizer?.destroy()
            recognizer = SpeechRecognizer.createSpeechRecognizer(context).also {
                it.setRecognitionListener(listener)
                it.startListening(getIntent())
            }
        } catch (e: Exception) {
            Log.e(TAG, "startListening failed", e)
            // A failed start is retried after the same delay while listening is still wanted.
            scheduleRestart()
        }
    }

    private fun scheduleRestart() {
        if (!wantListening || restarting) return
        restarting = true
        // Posted on the main looper, so the restart runs on the main thread after RESTART_DELAY_MS
        // (300 ms).
        Handler(context.mainLooper).postDelayed({
            restarting = false
            startInternal()
        }, RESTART_DELAY_MS)
    }

    private fun emitDelta(text: String?) {
        // Example: 阿彌陀佛阿彌 gives total 1 and reports 1; a later 阿彌陀佛阿彌陀佛 gives 2 and reports 1
        // more. If a revised transcript counts fewer, nothing is reported and sessionCommitted
        // keeps its higher value.
        val total = ChantMatcher.countMatches(text, targetPhrase, looseMatch)
        if (total > sessionCommitted) {
            onCount(total - sessionCommitted)
            sessionCommitted = total
        }
    }

    companion object {
        private const val TAG = "ChantRecognizer"
        private const val RESTART_DELAY_MS = 300L
    }
}
