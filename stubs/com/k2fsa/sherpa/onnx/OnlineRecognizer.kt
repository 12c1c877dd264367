// Stand-in for the sherpa-onnx streaming recognizer (no registry serves its desktop build nor a
// Mandarin model). Its whole model: audio is cut into 10 ms frames, a frame is speech when its RMS
// is above SPEECH_RMS, and each run of speech frames (one syllable) appends the next token of the
// tokens file, in file order, starting again at the first after the last.
package com.k2fsa.sherpa.onnx

import android.content.res.AssetManager
import kotlin.math.sqrt

private const val SPEECH_RMS = 0.05f

class OnlineRecognizerResult(val text: String)

class OnlineStream {
    internal var samples = FloatArray(0)
    internal var frame = 160
    internal val text = StringBuilder()
    internal var tokenPos = 0
    internal var inSpeech = false
    internal var silenceFrames = 0
    internal var utteranceFrames = 0

    fun acceptWaveform(samples: FloatArray, sampleRate: Int) {
        frame = sampleRate / 100
        this.samples += samples
    }

    fun release() {
        samples = FloatArray(0)
    }
}

class OnlineRecognizer(assets: AssetManager, private val config: OnlineRecognizerConfig) {
    // The tokens file is the model here: a missing one throws, as a missing model does.
    private val tokens = assets.open(config.modelConfig.tokens).bufferedReader().useLines { lines ->
        lines.map { it.trim().substringBefore(' ') }.filter { it.isNotEmpty() }.toList()
    }

    fun createStream() = OnlineStream()

    fun isReady(stream: OnlineStream) = stream.samples.size >= stream.frame

    fun decode(stream: OnlineStream) {
        var at = 0
        while (stream.samples.size - at >= stream.frame) {
            var sum = 0.0
            for (i in at until at + stream.frame) sum += stream.samples[i] * stream.samples[i]
            at += stream.frame
            stream.utteranceFrames++
            if (sqrt(sum / stream.frame) > SPEECH_RMS) {
                if (!stream.inSpeech) stream.text.append(tokens[stream.tokenPos++ % tokens.size])
                stream.inSpeech = true
                stream.silenceFrames = 0
            } else {
                stream.inSpeech = false
                stream.silenceFrames++
            }
        }
        stream.samples = stream.samples.copyOfRange(at, stream.samples.size)
    }

    fun isEndpoint(stream: OnlineStream): Boolean {
        if (!config.enableEndpoint) return false
        val trailing = stream.silenceFrames / 100f
        val utterance = stream.utteranceFrames / 100f
        return with(config.endpointConfig) { listOf(rule1, rule2, rule3) }.any {
            (!it.mustContainNonSilence || stream.tokenPos > 0) &&
                trailing >= it.minTrailingSilence && utterance >= it.minUtteranceLength
        }
    }

    fun reset(stream: OnlineStream) {
        stream.text.clear()
        stream.tokenPos = 0
        stream.inSpeech = false
        stream.silenceFrames = 0
        stream.utteranceFrames = 0
    }

    fun getResult(stream: OnlineStream) = OnlineRecognizerResult(stream.text.toString())
}
