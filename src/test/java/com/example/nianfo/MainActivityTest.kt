/*
 * Runs MainActivity under Robolectric with a fresh database, updates pointed at a port where
 * nothing listens (so no update dialog appears) and the record permission granted. It checks each
 * counting mode end to end, along with reset and history. Speech mode is fed through the shadow
 * recognizer's partial results, offline mode through a generated WAV named in the intent, and
 * rhythm mode through a shadow audio source or a microphone that never initializes. Counts are
 * read from the DAO and from the count text, using idleUntil because Room and the detectors work
 * off the main thread.
 */
package com.example.nianfo

import android.Manifest
import android.content.DialogInterface
import android.content.Intent
import android.content.pm.ResolveInfo
import android.content.pm.ServiceInfo
import android.media.AudioRecord
import android.os.Bundle
import android.os.Parcel
import android.speech.RecognitionService
import android.speech.SpeechRecognizer
import android.view.View
import android.widget.RadioGroup
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import com.example.nianfo.data.ChantDao
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.shadow.api.Shadow
import org.robolectric.shadows.ShadowAudioRecord
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowSpeechRecognizer
import java.io.ByteArrayInputStream
import java.io.File
import javax.sound.sampled.AudioFileFormat
import javax.sound.sampled.AudioFormat
import javax.sound.sampled.AudioInputStream
import javax.sound.sampled.AudioSystem
import kotlin.math.sin

@RunWith(RobolectricTestRunner::class)
class MainActivityTest {
    private lateinit var dao: ChantDao

    @Before fun setUp() {
        dao = freshDao()
        pointUpdates()
        shadowOf(app).grantPermissions(Manifest.permission.RECORD_AUDIO)
    }

    /**
     * Clears the audio source so the rhythm test's source cannot feed later tests.
     */
    @After fun tearDown() = ShadowAudioRecord.clearSource()

    /**
     * Null when today has no row yet.
     */
    private fun today() = runBlocking { dao.getCount(DateUtil.today()) }

    private fun MainActivity.text(id: Int) = findViewById<TextView>(id)!!.text.toString()

    private fun MainActivity.startMode(mode: Int) {
        findViewById<RadioGroup>(R.id.mode_group)!!.check(mode)
        findViewById<View>(R.id.btn_start)!!.performClick()
    }

    @Test fun speechModeCountsNewPhrasesInPartialResults() {
        // Registers a recognition service so the speech recognizer reports itself available and
        // the speech mode stays visible.
        shadowOf(app.packageManager).addResolveInfoForIntent(
            Intent(RecognitionService.SERVICE_INTERFACE),
            ResolveInfo().apply { serviceInfo = ServiceInfo().apply { packageName = "speech"; name = "speech.Service" } },
        )
        val controller = launchMain()
        controller.get().startMode(R.id.mode_speech)
        val recognizer = Shadow.extract<ShadowSpeechRecognizer>(ShadowSpeechRecognizer.getLatestSpeechRecognizer())
        // Partial results grow within one utterance. The second holds the first's two phrases plus
        // one more, so the expected total is 3, not 2 + 3 = 5.
        for (heard in listOf("阿彌陀佛阿彌陀佛", "阿彌陀佛阿彌陀佛阿彌陀佛")) {
            recognizer.triggerOnPartialResults(Bundle().apply {
                putStringArrayList(SpeechRecognizer.RESULTS_RECOGNITION, arrayListOf(heard))
            })
        }
        idleUntil { controller.get().text(R.id.count_text) == "今日：3 聲" }
        assertEquals(3, today())
        controller.destroy()
    }

    @Test fun offlineModeCountsTheWavFromTheIntentAndShowsWhatWasHeard() {
        // Eight syllables of 0.2 s with 0.15 s gaps, then 0.5 s of silence, at 16 kHz mono 16-bit.
        val samples = ShortArray(16000 * 3 + 8000)
        // At 16 kHz, each syllable is 3200 samples (0.2 s), and syllables start 5600 samples
        // apart, leaving 2400 samples (0.15 s) of silence between them.
        for (syllable in 0 until 8) for (i in 0 until 3200) {
            samples[syllable * 5600 + i] = (10000 * sin(i * 0.17)).toInt().toShort()
        }
        // Writes each sample low byte first, matching the little-endian format given to
        // AudioSystem.
        val bytes = ByteArray(samples.size * 2) { i -> (samples[i / 2].toInt() shr (8 * (i % 2))).toByte() }
        val wav = File.createTempFile("chant", ".wav").apply { deleteOnExit() }
        AudioSystem.write(
            AudioInputStream(ByteArrayInputStream(bytes), AudioFormat(16000f, 16, 1, true, false), samples.size.toLong()),
            AudioFileFormat.Type.WAVE, wav,
        )
        val controller = launchMain(Intent(app, MainActivity::class.java).putExtra("wav", wav.path))
        controller.get().startMode(R.id.mode_offline)
        // The button returning to 開始 means the recognizer stopped after reaching the end of the
        // file. Eight syllables make two four-character phrases.
        idleUntil { controller.get().text(R.id.btn_start) == "開始" && today() == 2 }
        idleUntil { controller.get().text(R.id.count_text) == "今日：2 聲" }
        assertEquals("阿彌陀佛阿彌陀佛", controller.get().text(R.id.heard_text))
        controller.destroy()
    }

    @Test fun rhythmModeCountsASteadyBeat() {
        // A 0.1 s knock every 0.6 s.
        var position = 0
        // At 16 kHz, a 9600-sample period is 0.6 s, and its first 1600 samples (0.1 s) are the
        // knock.
        ShadowAudioRecord.setSourceProvider {
            object : ShadowAudioRecord.AudioRecordSource {
                override fun readInShortArray(data: ShortArray, offset: Int, size: Int, isBlocking: Boolean): Int {
                    for (i in 0 until size) {
                        data[offset + i] = if (position++ % 9600 < 1600) (12000 * sin(position * 0.3)).toInt().toShort() else 0
                    }
                    return size
                }
            }
        }
        val controller = launchMain()
        controller.get().startMode(R.id.mode_rhythm)
        // Only asks for some count, not an exact number of beats.
        idleUntil { (today() ?: 0) > 0 }
        controller.destroy()
    }

    @Config(shadows = [BusyMicrophone::class])
    @Test fun rhythmModeStartsAgainAfterTheMicrophoneFails() {
        BusyMicrophone.setups = 0
        val activity = launchMain().get()
        for (tries in 1..2) {
            activity.startMode(R.id.mode_rhythm)
            // Each press must set up a new AudioRecord and return the button to 開始, so a failed
            // microphone leaves the mode able to start again.
            idleUntil { BusyMicrophone.setups == tries && activity.text(R.id.btn_start) == "開始" }
        }
    }

    @Test fun resetSetsTodayToZeroOnlyAfterConfirming() {
        runBlocking { dao.addToDate(DateUtil.today(), 5) }
        val activity = launchMain().get()
        val reset = activity.findViewById<View>(R.id.btn_reset)!!
        reset.performClick()
        (ShadowDialog.getLatestDialog() as AlertDialog).getButton(DialogInterface.BUTTON_NEGATIVE).performClick()
        // The cancel button writes nothing. The idle and short sleep give any stray write time to
        // land before the count is checked.
        idleUntil { true }
        Thread.sleep(200)
        assertEquals(5, today())
        reset.performClick()
        (ShadowDialog.getLatestDialog() as AlertDialog).getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        idleUntil { activity.text(R.id.count_text) == "今日：0 聲" }
        assertEquals(0, today())
    }

    @Test fun historyButtonOpensHistory() {
        val activity = launchMain().get()
        activity.findViewById<View>(R.id.btn_history)!!.performClick()
        assertEquals(HistoryActivity::class.java.name, shadowOf(activity).nextStartedActivity.component!!.className)
    }
}

// A microphone that another app holds: AudioRecord never initializes.
@Implements(AudioRecord::class)
class BusyMicrophone {
    /**
     * Returning -1 fails the native setup, so the AudioRecord never initializes. setups counts the
     * attempts.
     */
    @Implementation
    @Suppress("UNUSED_PARAMETER")
    protected fun native_setup(
        record: Any?, attributes: Any?, rate: IntArray?, channels: Int, indexes: Int, format: Int,
        size: Int, session: IntArray?, source: Parcel?, native: Long, history: Int, flags: Int,
    ): Int {
        setups++
        return -1
    }

    companion object { @Volatile var setups = 0 }
}
