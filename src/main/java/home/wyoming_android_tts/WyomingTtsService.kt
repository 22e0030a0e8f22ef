/*
 * Runs a foreground service that advertises itself over DNS-SD as _wyoming._tcp and accepts TCP
 * clients on a port set in the preferences. Each accepted socket gets its own coroutine in
 * serviceScope, which hands it to handleClientBlock. The engine's progress listener completes the
 * CompletableDeferred stored in ttsUtteranceRequests under the utterance id, with the cache WAV
 * file or with null. streamWavFile turns that file into audio-start, audio-chunk and audio-stop
 * events. onDestroy closes the server socket and every client socket so that blocked accepts and
 * reads end.
 */
package home.wyoming_android_tts

import android.app.*
import android.content.Intent
import android.net.nsd.*
import android.preference.PreferenceManager
import android.speech.tts.*
import java.io.*
import java.net.*
import java.nio.*
import java.util.concurrent.ConcurrentHashMap
import kotlinx.coroutines.*
import org.json.*

class WyomingTtsService : Service() {
    // An entry must be present before synthesizeTextToFile is called. The listener removes and
    // completes only keys that already exist, so a result that arrives first is dropped and the
    // deferred never completes.
    val ttsUtteranceRequests = ConcurrentHashMap<String, CompletableDeferred<File?>>()
    private val serviceScope = CoroutineScope(Dispatchers.IO)
    // The socket is created unbound and bound later on an IO thread. When onDestroy closes it,
    // accept throws and the loop ends in the catch.
    private val serverSocket = ServerSocket()
    private val clientSockets = ConcurrentHashMap.newKeySet<Socket>()
    private lateinit var tts: TextToSpeech
    // This is kept as a field because unregisterService needs the same listener instance that was
    // passed to registerService.
    private val registrationListener = object : NsdManager.RegistrationListener {
        override fun onRegistrationFailed(info: NsdServiceInfo, errorCode: Int) =
            AppLogger.log("Service: Registration failed: $errorCode", AppLogger.LogLevel.ERROR)
        override fun onServiceRegistered(info: NsdServiceInfo) = AppLogger.log("Service: Registered as '${info.serviceName}'")
        override fun onServiceUnregistered(info: NsdServiceInfo) {}
        override fun onUnregistrationFailed(info: NsdServiceInfo, errorCode: Int) {}
    }

    override fun onBind(intent: Intent?) = null

    override fun onCreate() {
        super.onCreate()
        getSystemService(NotificationManager::class.java).createNotificationChannel(
            NotificationChannel("wyoming_tts", getString(R.string.notification_title), NotificationManager.IMPORTANCE_LOW))
        // A service started with startForegroundService must call startForeground soon, so this
        // happens before the slower setup steps.
        startForeground(1, buildNotification(getString(R.string.notification_message)))
        tts = TextToSpeech(this) { AppLogger.log("Service: TTS engine init status $it", AppLogger.LogLevel.INFO) }
        tts.setOnUtteranceProgressListener(object : UtteranceProgressListener() {
            override fun onStart(utteranceId: String) {}
            // Calling remove before complete means each deferred is completed at most once, even
            // if the engine reports an utterance twice.
            override fun onDone(utteranceId: String) {
                ttsUtteranceRequests.remove(utteranceId)?.complete(wavFileFor(utteranceId))
            }
            override fun onError(utteranceId: String) {
                ttsUtteranceRequests.remove(utteranceId)?.complete(null)
            }
        })

        val preferences = PreferenceManager.getDefaultSharedPreferences(this)
        // A missing or non-numeric value falls back to the default. For example, "port" gives null
        // from toIntOrNull, so the port is 10200.
        val port = preferences.getString("service_port", null)?.toIntOrNull() ?: 10200
        getSystemService(NsdManager::class.java).registerService(NsdServiceInfo().apply {
            serviceName = preferences.getString("service_name", null) ?: getString(R.string.app_name)
            serviceType = "_wyoming._tcp"
            this.port = port
        }, NsdManager.PROTOCOL_DNS_SD, registrationListener)

        serviceScope.launch {
            try {
                // If binding fails, for example because the port is in use, the error goes to the
                // catch and is only logged. The service keeps running without a listener.
                serverSocket.bind(InetSocketAddress(port))
                AppLogger.log("Service: Listening on port $port", AppLogger.LogLevel.INFO)
                startForeground(1, buildNotification(getString(R.string.notification_message_listening, port)))
                while (true) {
                    val clientSocket = serverSocket.accept()
                    clientSockets.add(clientSocket)
                    // Handlers are children of serviceScope, so cancelling the scope cancels them.
                    // A socket is removed from the set only after its handler returns.
                    launch {
                        handleClientBlock(clientSocket, this@WyomingTtsService)
                        clientSockets.remove(clientSocket)
                    }
                }
            } catch (e: IOException) {
                AppLogger.log("Service: Server on port $port stopped: ${e.message}", AppLogger.LogLevel.INFO)
            }
        }
    }

    override fun onDestroy() {
        getSystemService(NsdManager::class.java).unregisterService(registrationListener)
        // The sockets are closed before the scope is cancelled because cancellation does not
        // interrupt blocking socket calls; closing the sockets does.
        serverSocket.close()
        clientSockets.forEach { it.close() }
        serviceScope.cancel()
        tts.shutdown()
        stopForeground(STOP_FOREGROUND_REMOVE)
        super.onDestroy()
    }

    private fun buildNotification(text: String): Notification = Notification.Builder(this, "wyoming_tts")
        .setContentTitle(getString(R.string.notification_title)).setContentText(text)
        .setSmallIcon(R.mipmap.ic_launcher).build()

    private fun wavFileFor(utteranceId: String) = File(cacheDir, "$utteranceId.wav")

    // Reads one byte at a time so that no bytes after the newline are taken from the stream.
    // Decoding as UTF-8 happens only after the whole line is collected, and a trailing '\r' is
    // kept. At end of stream it returns null, even after a partial line: "a\nb" gives "a" and then
    // null.
    fun readLineFromStream(inputStream: InputStream, clientAddress: String): String? {
        val line = ByteArrayOutputStream()
        while (true) {
            when (val b = inputStream.read()) {
                -1 -> return null
                '\n'.code -> return line.toString("UTF-8")
                else -> line.write(b)
            }
        }
    }

    // Describes one program, "android-tts", with one entry per engine voice tagged by its locale,
    // for example en-US. If voices is null, the voice list is empty.
    fun getTtsInfoDataJson(): JSONObject {
        val attribution = JSONObject().put("name", "Android").put("url", "")
        val voices = JSONArray()
        tts.voices?.forEach {
            voices.put(JSONObject().put("name", it.name).put("attribution", attribution).put("installed", true)
                .put("languages", JSONArray().put(it.locale.toLanguageTag())))
        }
        return JSONObject().put("tts", JSONArray().put(JSONObject().put("name", "android-tts")
            .put("attribution", attribution).put("installed", true).put("voices", voices)))
    }

    fun writeEvent(outputStream: OutputStream, header: JSONObject, dataBytes: ByteArray) {
        // Compact JSON has no raw newlines, so the header is exactly one line, followed directly
        // by the data and payload bytes.
        outputStream.write("$header\n".toByteArray() + dataBytes)
        outputStream.flush()
    }

    fun synthesizeTextToFile(text: String, utteranceId: String, voiceName: String?) {
        // The voice changes only when the name matches. Otherwise the engine keeps whatever voice
        // an earlier request set.
        tts.voices?.firstOrNull { it.name == voiceName }?.let { tts.voice = it }
        // If the request is rejected, no callback will come, so the deferred is completed with
        // null here.
        if (tts.synthesizeToFile(text, null, wavFileFor(utteranceId), utteranceId) != TextToSpeech.SUCCESS) {
            ttsUtteranceRequests.remove(utteranceId)?.complete(null)
        }
    }

    // The engine writes WAV files with a 44-byte header
    fun streamWavFile(clientSocket: Socket, wavFile: File) {
        // The whole file is read into memory and then deleted, so finished requests do not pile up
        // in the cache.
        val wav = wavFile.readBytes()
        wavFile.delete()
        val header = ByteBuffer.wrap(wav).order(ByteOrder.LITTLE_ENDIAN)
        // The rate is at offset 24, the bits per sample at 34 and the channels at 22. For example,
        // 16-bit mono 22050 Hz gives rate 22050, width 2 and channels 1.
        val audio = JSONObject().put("rate", header.getInt(24)).put("width", header.getShort(34) / 8)
            .put("channels", header.getShort(22).toInt())
        // Every event's header carries the data and payload lengths; the JSON data comes first and
        // the raw bytes follow it.
        fun send(type: String, data: JSONObject, payload: ByteArray = ByteArray(0)) {
            val dataBytes = data.toString().toByteArray()
            writeEvent(clientSocket.getOutputStream(), JSONObject().put("type", type).put("version", "1.6.0")
                .put("data_length", dataBytes.size).put("payload_length", payload.size), dataBytes + payload)
        }
        send("audio-start", audio)
        // Chunks of 8192 bytes are taken after the 44-byte header. A 20044-byte file gives 8192,
        // 8192 and 3616. A file of 44 bytes or less sends no chunks.
        for (start in 44 until wav.size step 8192) send("audio-chunk", audio, wav.copyOfRange(start, minOf(start + 8192, wav.size)))
        send("audio-stop", JSONObject())
    }
}
