package com.example.nianfo

import android.media.AudioFormat
import android.media.AudioRecord
import android.media.MediaRecorder
import android.os.Handler
import android.os.Looper
import android.util.Log
import kotlin.math.abs
import kotlin.math.sqrt

// Rhythm mode detects a steady *beat* rather than matching syllables.
//
// Strategy: take short-frame energy (10 ms frames) and autocorrelate the
// recent window. A steady beat creates a strong periodic peak in that
// autocorrelation at the beat period; irregular sound doesn't. While a beat
// is detected, one count fires per estimated beat period. No training — an
// adaptive noise floor gates it on volume.
class RhythmChantDetector(
    private val onCount: (Int) -> Unit,
    private val onStateChange: (Boolean) -> Unit = {},
) {
    // Written by start()/stop() on the caller's thread and read by the capture loop, hence
    // volatile.
    @Volatile private var running = false
    @Volatile private var thread: Thread? = null
    private val main = Handler(Looper.getMainLooper())

    fun start() {
        if (running) return
        running = true
        // Posted before the loop starts, so a loop that fails at once reports false after it.
        main.post { onStateChange(true) }
        Thread { runLoop() }.also { thread = it }.start()
    }

    fun stop() {
        running = false
        thread = null
        main.post { onStateChange(false) }
    }

    private fun runLoop() {
        val sr = 16000
        // At 16 kHz, 160 samples is 10 ms, so every lag below is in 10 ms units.
        val frame = 160                                       // 10 ms frames
        val window = 150                                      // recent frames kept (~1.5 s)
        // The lag range spans 45 to 105 frames, so only beats between about 0.45 s and 1.05 s
        // apart can be detected.
        val lagMin = 45                                       // ~0.45 s period   (fast beat)
        val lagMax = 105                                      // ~1.05 s period  (slow beat)

        val bufSize = AudioRecord.getMinBufferSize(
            sr, AudioFormat.CHANNEL_IN_MONO, AudioFormat.ENCODING_PCM_16BIT
        ).coerceAtLeast(frame * 8)
        val rec = try {
            AudioRecord(
                MediaRecorder.AudioSource.MIC, sr,
                AudioFormat.CHANNEL_IN_MONO, AudioFormat.ENCODING_PCM_16BIT, bufSize
            )
        } catch (e: Exception) {
            Log.e(TAG, "AudioRecord init failed", e); stop(); return
        }
        if (rec.state != AudioRecord.STATE_INITIALIZED) {
            rec.release(); stop(); return
        }

        val buf = ShortArray(frame)
        val energy = FloatArray(window)
        var energyIndex = 0
        var energyFilled = 0
        val detrended = FloatArray(window)
        // 50 slots hold the tempo estimates from the last 50 frames, about 0.5 s.
        val lagHist = IntArray(50)                            // recent tempo estimates (lags)
        var lagHistIndex = 0
        var lagHistFilled = 0
        var floor = 400f
        val emaA = 0.85f
        var ema = 0f
        var state = 0                                         // 0=idle, 1=beating
        val onThr = 0.24f
        // Switching off needs a lower score than switching on (0.6 × onThr), so a score hovering
        // near one threshold does not toggle the state.
        val offThr = 0.144f
        var phase = 0f
        var prevSum = 0.0
        var prevN = 0

        try { rec.startRecording() } catch (e: Exception) {
            Log.e(TAG, "startRecording failed", e); rec.release(); stop(); return
        }

        // A loop left behind by stop() ends here, even if start() has run again since.
        while (running && thread === Thread.currentThread()) {
            val n = rec.read(buf, 0, frame)
            // Negative error codes and empty reads are skipped without touching any state.
            if (n <= 0) continue

            var sum = 0.0; for (i in 0 until n) { val s = buf[i].toDouble(); sum += s * s }
            // RMS spans this frame and the previous one, a 20 ms window; coerceAtLeast(1) keeps
            // the first frame from dividing by zero.
            val rms = sqrt((sum + prevSum) / (n + prevN).coerceAtLeast(1)).toFloat()
            // The floor climbs slowly under loud input (0.1% per frame) but drops quickly when
            // quieter (5%), so chanting does not become the floor.
            floor = if (rms > floor) floor * 0.999f + rms * 0.001f else floor * 0.95f + rms * 0.05f
            prevSum = sum; prevN = n

            energy[energyIndex] = rms; energyIndex = (energyIndex + 1) % window
            if (energyFilled < window) energyFilled++

            // Autocorrelate the frame energy: the lag of the peak is the tempo
            // in frames. Only search lags the window can resolve.
            var score = 0f
            var tempoLag = 0f
            // The first 100 frames (1 s) only fill the window; with count = 100, lags up to 99 are
            // searched.
            if (energyFilled >= 100) {
                val count = energyFilled
                // Index of the oldest frame; until the ring fills, energyIndex equals energyFilled
                // and this is 0.
                val start = (energyIndex - count + window) % window
                var mean = 0f
                for (i in 0 until count) { detrended[i] = energy[(start + i) % window]; mean += detrended[i] }
                mean /= count
                var energySum = 0f
                for (i in 0 until count) { detrended[i] -= mean; energySum += detrended[i] * detrended[i] }
                // A flat energy window would make prominence divide by almost zero.
                if (energySum > 1e-3f) {
                    val hi = lagMax.coerceAtMost(count - 1)
                    // Tempo = the lag with the highest autocorrelation in the beat range.
                    var bestRaw = -1e9f
                    var bestLag = lagMin
                    for (lag in lagMin..hi) {
                        var acf = 0f
                        for (i in 0 until count - lag) acf += detrended[i] * detrended[i + lag]
                        if (acf > bestRaw) { bestRaw = acf; bestLag = lag }
                    }
                    // A lag's autocorrelation cannot exceed the lag-0 sum, so prominence lies in
                    // 0..1.
                    val prominence = (bestRaw / energySum).coerceAtLeast(0f)

                    // Consistency (steadiness): the fraction of recent tempo
                    // estimates that agree with the median tempo.
                    lagHist[lagHistIndex] = bestLag; lagHistIndex = (lagHistIndex + 1) % lagHist.size
                    if (lagHistFilled < lagHist.size) lagHistFilled++
                    val med = medianOf(lagHist, lagHistFilled)
                    tempoLag = med.toFloat()
                    var consistent = 0
                    // For example, a median of 80 frames gives a tolerance of 9.6, so lags 71..89
                    // count as agreeing.
                    val tol = 0.12f * tempoLag
                    for (i in 0 until lagHistFilled) if (abs(lagHist[i] - med).toFloat() <= tol) consistent++
                    val agreement = if (lagHistFilled >= 12) consistent / lagHistFilled.toFloat() else 0f

                    // The mean energy of the window must clearly exceed the noise floor.
                    var energyTotal = 0f
                    for (i in 0 until count) energyTotal += energy[(start + i) % window]
                    val meanEnergy = energyTotal / count
                    // For example, with a floor of 400 the window mean must exceed 710.
                    val sustainedLoud = meanEnergy > floor * 1.4f + 150f
                    // Both factors lie in 0..1, so the score does too; quiet input scores 0
                    // however rhythmic it is.
                    score = if (sustainedLoud) prominence * agreement else 0f
                }
            }
            // Roughly a 7-frame (about 70 ms) smoothing that the thresholds act on.
            ema = emaA * ema + (1f - emaA) * score

            if (state == 0) {
                if (ema > onThr) { state = 1 }
            } else if (ema < offThr) { state = 0; phase = 0f }

            if (state == 1 && tempoLag > 0f) {
                // One count every tempoLag frames; a lag of 80 fires once per 0.8 s.
                phase += 1f / tempoLag
                while (phase >= 1f) { phase -= 1f; main.post { onCount(1) } }
            }
        }

        try { rec.stop() } catch (_: Exception) {}
        rec.release()
    }

    private fun medianOf(arr: IntArray, count: Int): Int {
        if (count == 0) return 0
        val sorted = arr.copyOf(count)
        sorted.sort()
        // For an even count this picks the upper of the two middle values.
        return sorted[count / 2]
    }

    companion object { private const val TAG = "RhythmChant" }
}
