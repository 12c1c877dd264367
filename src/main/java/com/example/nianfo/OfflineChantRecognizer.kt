/*
 * Counts spoken repetitions of a target phrase by streaming audio through an on-device sherpa-onnx
 * recognizer on a background thread. start launches runLoop, which loads one recognizer shared by
 * all instances and reads 100 ms chunks from the microphone or from testWav. It decodes each chunk
 * and asks ChantMatcher how many matches the current text holds. New matches, heard text and
 * running state are posted to the callbacks through a main-thread Handler. stop only clears the
 * running flag; the loop sees it after its current chunk and releases its own audio source and
 * stream.
 */
package com.example.nianfo

import android.content.Context
import android.media.AudioFormat
import android.media.AudioRecord
import android.media.MediaRecorder
import android.os.Handler
import android.os.Looper
import android.util.Log
import com.k2fsa.sherpa.onnx.EndpointConfig
import com.k2fsa.sherpa.onnx.EndpointRule
import com.k2fsa.sherpa.onnx.FeatureConfig
import com.k2fsa.sherpa.onnx.OnlineModelConfig
import com.k2fsa.sherpa.onnx.OnlineRecognizer
import com.k2fsa.sherpa.onnx.OnlineRecognizerConfig
import com.k2fsa.sherpa.onnx.OnlineTransducerModelConfig
import com.k2fsa.sherpa.onnx.OnlineZipformer2CtcModelConfig
import java.io.BufferedInputStream
import java.io.DataInputStream
import java.io.EOFException
import java.io.File

class OfflineChantRecognizer(
    private val context: Context,
    private val onCount: (Int) -> Unit,
    private val onStateChange: (Boolean) -> Unit = {},
    private val onHeard: (String) -> Unit = {},
) {
    // The worker reads this between chunks while other threads set it, so it is volatile. It is
    // cleared by stop and by load or audio failures.
    @Volatile private var running = false
    // targetPhrase and looseMatch are read on every emit, so changing them affects a run already
    // in progress.
    @Volatile var targetPhrase = "阿彌陀佛"
    @Volatile var looseMatch = false
    // This is read only when a run starts. If it is set, the file replaces the microphone and the
    // run ends by itself after the file plus trailing silence.
    @Volatile var testWav: File? = null
    private var thread: Thread? = null
    private val main = Handler(Looper.getMainLooper())

    companion object {
        private const val TAG = "OfflineChant"
        private const val SAMPLE_RATE = 16000
        private const val MODEL_DIR = "asr"
        // Built lazily once and reused by every instance; only the stream is created per run.
        @Volatile private var shared: OnlineRecognizer? = null

        /**
         * Uses the Zipformer2-CTC model when it is bundled, otherwise the streaming transducer.
         */
        private fun modelConfig(context: Context): OnlineModelConfig {
            // A missing asset folder yields an empty set, which selects the transducer branch.
            val files = context.assets.list(MODEL_DIR)?.toSet() ?: emptySet()
            val cfg = OnlineModelConfig(tokens = "$MODEL_DIR/tokens.txt", numThreads = 2, provider = "cpu")
            when {
                files.contains("model.int8.onnx") -> cfg.zipformer2Ctc = OnlineZipformer2CtcModelConfig("$MODEL_DIR/model.int8.onnx")
                else -> cfg.transducer = OnlineTransducerModelConfig(
                    encoder = "$MODEL_DIR/encoder.int8.onnx",
                    decoder = "$MODEL_DIR/decoder.onnx",
                    joiner = "$MODEL_DIR/joiner.int8.onnx",
                )
            }
            return cfg
        }

        /** Whether an ASR model is bundled in the APK assets. */
        fun isModelBundled(context: Context): Boolean =
            try { context.assets.list(MODEL_DIR)?.contains("tokens.txt") == true } catch (e: Exception) { false }

        // Synchronized so that two runs starting together cannot both build the model.
        @Synchronized fun getRecognizer(context: Context): OnlineRecognizer {
            shared?.let { return it }
            val config = OnlineRecognizerConfig(
                featConfig = FeatureConfig(sampleRate = SAMPLE_RATE, featureDim = 80),
                modelConfig = modelConfig(context),
                decodingMethod = "greedy_search",
                enableEndpoint = true,
                // rule1: trailing silence without any speech; rule2: trailing silence after speech;
                // rule3: cap on utterance length.
                endpointConfig = EndpointConfig(
                    rule1 = EndpointRule(false, 2.4f, 0.0f),
                    rule2 = EndpointRule(true, 1.2f, 0.0f),
                    rule3 = EndpointRule(false, 0.0f, 120.0f),
                ),
            )
            return OnlineRecognizer(context.assets, config).also { shared = it }
        }
    }

    fun start() {
        if (running) return
        // Waits up to one second for a previous run's thread to exit after stop before starting
        // another.
        thread?.join(1000)
        running = true
        main.post { onStateChange(true) }
        thread = Thread { runLoop() }.also { it.start() }
    }

    fun stop() {
        running = false
        main.post { onStateChange(false) }
    }

    private fun runLoop() {
        // Catches Throwable so that errors as well as exceptions during loading end the run with a
        // false state callback.
        val recognizer = try {
            ChantMatcher.init(context)
            getRecognizer(context)
        } catch (e: Throwable) {
            Log.e(TAG, "load model failed", e); running = false; main.post { onStateChange(false) }; return
        }

        val minBuf = AudioRecord.getMinBufferSize(
            SAMPLE_RATE, AudioFormat.CHANNEL_IN_MONO, AudioFormat.ENCODING_PCM_16BIT,
        )
        // Skips a 44-byte header and treats the rest as 16-bit little-endian mono samples fed at
        // 16 kHz.
        val wavIn = testWav?.let { DataInputStream(BufferedInputStream(it.inputStream())).apply { skipBytes(44) } }
        // The buffer is at least 12800 bytes, which is 400 ms of 16-bit mono at 16 kHz, or the
        // device minimum if that is larger.
        val audio: AudioRecord? = if (wavIn != null) null else try {
            AudioRecord(
                MediaRecorder.AudioSource.VOICE_RECOGNITION, SAMPLE_RATE,
                AudioFormat.CHANNEL_IN_MONO, AudioFormat.ENCODING_PCM_16BIT, maxOf(minBuf, SAMPLE_RATE / 5 * 4),
            )
        } catch (e: Exception) { Log.e(TAG, "AudioRecord init failed", e); null }
        // Without a test file, a null or uninitialized recorder ends the run before any stream is
        // created.
        if (wavIn == null && audio?.state != AudioRecord.STATE_INITIALIZED) {
            audio?.release(); running = false; main.post { onStateChange(false) }; return
        }

        val stream = recognizer.createStream()
        val chunkShorts = ShortArray(SAMPLE_RATE / 10) // 100 ms
        val chunkFloats = FloatArray(chunkShorts.size)
        var matchedSoFar = 0      // count already credited for the current (un-endpointed) phrase
        var lastEmitted = ""      // dedupe: only call back when the text changes
        var totalHits = 0         // total count credited in this run
        // Run the matcher over the current hypothesis; surface text changes; credit new matches.
        fun emit(isFinal: Boolean) {
            val text = recognizer.getResult(stream).text
            if (text != lastEmitted) { lastEmitted = text; main.post { onHeard(text) } }
            // The matcher returns the total for the whole hypothesis, so only the excess over
            // matchedSoFar is credited. For example, with 2 already credited and a total of 3,
            // onCount receives 1.
            val total = ChantMatcher.countMatches(text, targetPhrase, looseMatch, isFinal)
            if (total > matchedSoFar) {
                val delta = total - matchedSoFar; matchedSoFar = total; totalHits += delta
                if (wavIn != null) Log.i(TAG, "count +$delta total=$totalHits text=$text")
                main.post { onCount(delta) }
            }
        }
        try {
            audio?.startRecording()
            val t0 = System.currentTimeMillis()
            var silenceCap = SAMPLE_RATE // WAV: feed up to 1 s of trailing silence to force an endpoint
            while (running) {
                val n: Int
                if (wavIn != null) {
                    n = readWav(wavIn, chunkShorts)
                } else {
                    n = audio!!.read(chunkShorts, 0, chunkShorts.size)
                }
                if (n > 0) {
                    // Scales samples to about -1..1: -32768 becomes -1.0 and 16384 becomes 0.5.
                    for (i in 0 until n) chunkFloats[i] = chunkShorts[i] / 32768.0f
                    // A short final read from the file is trimmed with copyOf, so stale samples
                    // from the previous chunk are not fed.
                    stream.acceptWaveform(if (n == chunkFloats.size) chunkFloats else chunkFloats.copyOf(n), SAMPLE_RATE)
                    while (recognizer.isReady(stream)) recognizer.decode(stream)
                    if (recognizer.isEndpoint(stream)) {          // a phrase ended: credit it, then open the next
                        emit(isFinal = true)
                        // Reset clears the hypothesis, so matchedSoFar goes back to zero and the
                        // next phrase's totals start fresh.
                        recognizer.reset(stream)
                        matchedSoFar = 0
                    } else {
                        emit(isFinal = false)                      // no endpoint yet: partial result
                    }
                } else if (wavIn != null && silenceCap > 0) {     // file exhausted: feed trailing silence so the
                    // The cap of 16000 allows ten 1600-sample chunks of zeros.
                    silenceCap -= chunkShorts.size                 // last phrase can reach an endpoint.
                    java.util.Arrays.fill(chunkShorts, 0)
                    chunkFloats.fill(0f)
                    stream.acceptWaveform(chunkFloats, SAMPLE_RATE)
                    while (recognizer.isReady(stream)) recognizer.decode(stream)
                } else if (wavIn != null) break
            }
            emit(isFinal = true)                               // flush whatever is left when stopped mid-phrase
            if (wavIn != null) {
                Log.i(TAG, "TEST_DONE total=$totalHits ms=${System.currentTimeMillis() - t0}")
                if (running) stop()                           // WAV files complete once; live audio is user-stopped.
            }
        } catch (e: Exception) {
            Log.e(TAG, "recognize loop failed", e)
        } finally {
            // AudioRecord.stop throws if recording never started, so it is guarded. The releases
            // run whether the loop ended normally or failed.
            try { audio?.stop() } catch (_: Exception) {}
            audio?.release()
            wavIn?.close()
            stream.release()
        }
    }

    // Builds each sample from a low byte and then a high byte, so 0x34 followed by 0x12 gives
    // 0x1234. It returns how many samples it filled, which is fewer than out.size or zero once the
    // file runs out.
    private fun readWav(input: DataInputStream, out: ShortArray): Int {
        var n = 0
        while (n < out.size) {
            try {
                val low = input.read()
                val high = input.read()
                if (low < 0 || high < 0) return n
                out[n] = ((high shl 8) or low).toShort()
                n += 1
            } catch (e: EOFException) {
                return n
            }
        }
        return n
    }

}
