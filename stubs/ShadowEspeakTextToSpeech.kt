// Stand-in for the phone's TTS engine (a device) under Robolectric: it speaks with Debian's espeak-ng.
package home.wyoming_android_tts

import android.content.Context
import android.os.Bundle
import android.speech.tts.*
import java.io.File
import java.util.Locale
import org.robolectric.annotation.*

@Implements(TextToSpeech::class)
class ShadowEspeakTextToSpeech {
    private var voice: Voice? = null
    private var listener: UtteranceProgressListener? = null

    @Implementation fun initTts() = TextToSpeech.SUCCESS

    @Implementation fun __constructor__(context: Context, onInit: TextToSpeech.OnInitListener) = onInit.onInit(TextToSpeech.SUCCESS)

    @Implementation fun setOnUtteranceProgressListener(listener: UtteranceProgressListener) = TextToSpeech.SUCCESS.also { this.listener = listener }

    @Implementation fun setVoice(voice: Voice) = TextToSpeech.SUCCESS.also { this.voice = voice }

    @Implementation fun getVoices() = ProcessBuilder("espeak-ng", "--voices").start().inputStream.reader().readLines().drop(1).map {
        val language = it.trim().split(Regex(" +"))[1]
        Voice(language, Locale.forLanguageTag(language), Voice.QUALITY_NORMAL, Voice.LATENCY_NORMAL, false, null)
    }.toSet()

    // Synthesis runs to completion, and onDone or onError fires before this returns; params is
    // ignored. Android's TextToSpeech queues the request and reports its progress later.
    @Implementation fun synthesizeToFile(text: CharSequence, params: Bundle?, file: File, utteranceId: String): Int {
        val voiceArguments = voice?.let { listOf("-v", it.name) } ?: listOf()
        val espeak = ProcessBuilder(listOf("espeak-ng") + voiceArguments + listOf("-w", file.path, "$text")).start()
        listener?.onStart(utteranceId)
        if (espeak.waitFor() == 0) listener?.onDone(utteranceId) else listener?.onError(utteranceId)
        return TextToSpeech.SUCCESS
    }
}
