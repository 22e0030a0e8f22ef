/*
 * Drives the app end to end under Robolectric. start clicks Start, creates the service from the
 * intent the shadow application recorded, and connects a real TCP client. Tests speak the
 * line-based events directly: send writes a header line plus data, and event reads a header line
 * and then exactly data_length plus payload_length bytes. The service is destroyed after each test
 * so the port is free for the next one.
 */
package home.wyoming_android_tts

import android.preference.*
import android.view.View
import android.widget.TextView
import java.io.*
import java.net.*
import org.json.JSONObject
import org.junit.*
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.runner.RunWith
import org.robolectric.*
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ServiceController
import org.robolectric.shadows.ShadowLooper

@RunWith(RobolectricTestRunner::class)
class AppTest {
    /**
     * JUnit builds a new instance for each test, so each test gets a fresh activity.
     */
    private val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
    private val system = shadowOf(activity.application)
    private var service: ServiceController<WyomingTtsService>? = null

    private fun start(port: Int = 10200): Socket {
        activity.findViewById<View>(R.id.buttonStartService).performClick()
        // The click only records the intent; Robolectric does not create the service, so the test
        // builds it. Only create is called, which is where the server starts.
        service = Robolectric.buildService(WyomingTtsService::class.java, system.nextStartedService).create()
        // Binding happens in a coroutine, so this tries up to 30 times, 100 ms apart. The last
        // attempt is outside the retry so that its exception fails the test.
        repeat(30) { runCatching { return Socket("127.0.0.1", port) }; Thread.sleep(100) }
        return Socket("127.0.0.1", port)
    }

    private fun Socket.send(header: String, data: String = "") = getOutputStream().write("$header\n$data".toByteArray())

    private fun Socket.event() = DataInputStream(getInputStream()).run {
        val header = JSONObject(readLine())
        // A missing payload_length counts as 0.
        header to ByteArray(header.getInt("data_length") + header.optInt("payload_length")).also { readFully(it) }
    }

    @After
    fun stop() {
        service?.destroy()
        service = null
    }

    @Test
    fun logViewShowsLinesAndClearEmptiesIt() {
        val logTextView = activity.findViewById<TextView>(R.id.logTextView)
        AppLogger.log("hello")
        // Runs the UI-thread work posted by the log listener.
        ShadowLooper.idleMainLooper()
        assertTrue(logTextView.text.endsWith("DEBUG: hello\n"))
        activity.findViewById<View>(R.id.buttonClearLogs).performClick()
        ShadowLooper.idleMainLooper()
        assertEquals("", "${logTextView.text}")
    }

    @Test
    fun settingsReachTheServiceWhichStopsAndFreesThePort() {
        shadowOf(activity).clickMenuItem(R.id.action_settings)
        val intent = system.nextStartedActivity
        assertEquals(SettingsActivity::class.java.name, intent.component?.className)
        val settings = Robolectric.buildActivity(SettingsActivity::class.java, intent).setup().get()
        val fragment = settings.fragmentManager.findFragmentById(R.id.settings_container) as PreferenceFragment
        val set = { key: String, value: String -> (fragment.findPreference(key) as EditTextPreference).text = value }
        set("service_port", "port")
        start(10200).close()
        activity.findViewById<View>(R.id.buttonStopService).performClick()
        // Stopping only records the intent; stop() is what actually destroys the service.
        assertTrue(system.nextStoppedService != null)
        stop()
        // This succeeds only if the destroyed service released the port.
        ServerSocket(10200).close()
        set("service_name", "Kitchen")
        set("service_port", "10201")
        start(10201).close()
        assertTrue(AppLogger.lines.contains("Registered as 'Kitchen'"))
    }

    @Test
    fun synthesizeStreamsTheWavData() {
        val client = start()
        // 41 is the UTF-8 byte length of the JSON body.
        client.send("""{"type":"synthesize","data_length":41}""", """{"text":"Hello","voice":{"name":"en-us"}}""")
        assertEquals("audio-start", client.event().first["type"])
        var pcmLength = 0L
        do {
            val (header, bytes) = client.event()
            // A chunk's payload is its bytes minus data_length. The final audio-stop event is
            // counted too, but it adds 0.
            pcmLength += bytes.size - header.getInt("data_length")
        } while (header["type"] == "audio-chunk")
        val wav = File.createTempFile("expected", ".wav")
        // The expected audio comes from running espeak-ng directly with the same voice, minus the
        // 44-byte header.
        ProcessBuilder("espeak-ng", "-v", "en-us", "-w", "$wav", "Hello").start().waitFor()
        assertEquals(wav.length() - 44, pcmLength)
    }

    @Test
    fun describeListsVoicesAfterClientMistakesAndABadHeaderCloses() {
        val client = start()
        // Empty text, an unknown type and non-JSON data follow. The test expects none of them to
        // produce an event before the info reply.
        client.send("""{"type":"synthesize","data_length":11}""", """{"text":""}""")
        client.send("""{"type":"unknown"}""")
        client.send("""{"type":"synthesize","data_length":4}""", "text")
        client.send("""{"type":"describe"}""")
        val (info, data) = client.event()
        assertEquals("info", info["type"])
        assertTrue(String(data).contains(""""name":"en-us""""))
        // "text" is not a JSON header, and the test expects the server to close the connection.
        client.send("text")
        assertEquals(-1, client.getInputStream().read())
    }
}
