/*
 * Serves one TCP client that sends newline-terminated JSON header lines, each optionally followed
 * by a data_length-byte payload. When the payload is valid JSON it replaces the header as the
 * event body. Each event is dispatched on the header's type. For "describe", the handler replies
 * with an info event whose payload is the service's TTS info JSON. For "synthesize", it registers
 * a CompletableDeferred under a fresh utterance id in the service's ttsUtteranceRequests map,
 * starts synthesis to a file, suspends until the deferred completes and streams the resulting WAV
 * back. A bad header ends the connection, a bad payload only skips that event, and the socket is
 * closed on every exit.
 */
package home.wyoming_android_tts

import java.io.ByteArrayOutputStream
import java.io.File
import java.io.IOException
import java.io.InputStream
import java.io.OutputStream
import java.net.Socket
import java.net.SocketTimeoutException
import java.nio.charset.StandardCharsets
import java.util.UUID
import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.isActive
import org.json.JSONException
import org.json.JSONObject

/**
 * The CoroutineScope receiver lets the read loop stop through isActive when the scope is
 * cancelled, and the function returns only after the socket has been closed.
 */
internal suspend fun CoroutineScope.handleClientBlock(clientSocket: Socket, service: WyomingTtsService) {
    val clientAddressString = clientSocket.inetAddress?.hostAddress ?: "unknown"
    AppLogger.log("ProdHandleClient: Handling client: $clientAddressString")

    // Close errors are logged at DEBUG and swallowed so that the finally block that calls this
    // cannot itself throw.
    fun closeClientSocket() {
        try {
            if (!clientSocket.isClosed) {
                clientSocket.close()
            }
        } catch (e: IOException) {
            AppLogger.log("ProdHandleClient: Error closing socket for $clientAddressString: ${e.message}", AppLogger.LogLevel.DEBUG)
        }
        AppLogger.log("ProdHandleClient: Connection closed for $clientAddressString.")
    }

    try {
        // 30 s read inactivity timeout
        clientSocket.soTimeout = 30000
        // Disables Nagle's algorithm so small header lines and replies go out without being held
        // back for coalescing.
        clientSocket.tcpNoDelay = true

        val inputStream: InputStream = clientSocket.getInputStream()
        val outputStream: OutputStream = clientSocket.getOutputStream()

        // Each pass handles exactly one event, and the loop also ends on a header timeout, end of
        // stream or an unparsable header.
        while (this.isActive && clientSocket.isConnected && !clientSocket.isClosed) {
            val headerLine: String? = try {
                // A timeout here means no header arrived within soTimeout, and it ends the session
                // quietly instead of reaching the outer catch.
                service.readLineFromStream(inputStream, clientAddressString)
            } catch (e: SocketTimeoutException) {
                AppLogger.log("ProdHandleClient: Timeout waiting for header line from $clientAddressString. Closing.",
                    AppLogger.LogLevel.WARN)
                break
            }

            if (headerLine == null) {
                AppLogger.log("ProdHandleClient: Client $clientAddressString closed connection or stream ended (null header line).",
                    AppLogger.LogLevel.INFO)
                break
            }

            AppLogger.log("ProdHandleClient: RECV HEADER LINE: '$headerLine'")

            val event: JSONObject = try {
                JSONObject(headerLine)
            } catch (e: JSONException) {
                AppLogger.log("ProdHandleClient: Error parsing header JSON from $clientAddressString ('$headerLine'): ${e.message}",
                    AppLogger.LogLevel.ERROR)
                // A malformed header ends the connection because its data_length is unknown, so
                // any payload bytes behind it could not be skipped.
                break
            }

            // org.json's optString gives an empty string for a missing type, so such events reach
            // the unhandled branch rather than the skipped one.
            var type: String? = event.optString("type")
            // A missing, non-numeric, zero or negative data_length means no payload is read.
            val dataLength: Int = event.optInt("data_length", 0)
            // Starts as the header, so without a payload the synthesize branch reads text and
            // voice from the header itself.
            var eventWithData: JSONObject = event

            AppLogger.log("ProdHandleClient: Parsed Header: type='$type', data_length=$dataLength")

            if (dataLength > 0) {
                AppLogger.log("ProdHandleClient: Data payload expected from $clientAddressString, length: $dataLength bytes.")
                // The payload grows with the bytes actually received rather than the announced length
                val dataBuffer = ByteArrayOutputStream()
                val chunk = ByteArray(8192)
                var totalBytesRead = 0

                // A payload read or parse failure skips this event but keeps the connection open
                try {
                    while (totalBytesRead < dataLength) {
                        // Each read is capped at the bytes still owed, so it never consumes the
                        // next header line; for example, data_length 10000 reads at most 8192 and
                        // then 1808.
                        val bytesReadInThisRead = inputStream.read(
                            chunk, 0, minOf(chunk.size, dataLength - totalBytesRead)
                        )
                        if (bytesReadInThisRead == -1) {
                            throw IOException("Unexpected EOF in data payload from $clientAddressString. Read $totalBytesRead/$dataLength bytes.")
                        }
                        dataBuffer.write(chunk, 0, bytesReadInThisRead)
                        totalBytesRead += bytesReadInThisRead
                    }
                    AppLogger.log("ProdHandleClient: Successfully read $totalBytesRead bytes for data payload.")
                    val dataString = String(dataBuffer.toByteArray(), StandardCharsets.UTF_8)
                    AppLogger.log("ProdHandleClient: RECV DATA PAYLOAD STRING: $dataString")

                    try {
                        eventWithData = JSONObject(dataString)
                    } catch (e: JSONException) {
                        AppLogger.log("ProdHandleClient: Failed to parse data payload as JSON: '$dataString', error: ${e.message}",
                            AppLogger.LogLevel.ERROR)
                        // The payload was fully consumed, so clearing type only skips this event
                        // and the stream stays aligned for the next header.
                        type = null
                    }
                } catch (e: SocketTimeoutException) {
                    AppLogger.log("ProdHandleClient: Timeout reading data payload from $clientAddressString after $totalBytesRead/$dataLength bytes.",
                        AppLogger.LogLevel.ERROR)
                    // Clearing type sends this event to the skipped branch, and the loop then
                    // tries to read another header line.
                    type = null
                } catch (e: IOException) {
                    AppLogger.log("ProdHandleClient: IOException during data payload read for $clientAddressString ($totalBytesRead/$dataLength): ${e.message}",
                        AppLogger.LogLevel.ERROR)
                    type = null
                }
            }

            if (type != null) {
                when (type) {
                    "describe" -> {
                        // The payload is encoded first because data_length must be its UTF-8 byte
                        // count, not its character count.
                        val infoDataBytes = service.getTtsInfoDataJson().toString().toByteArray(StandardCharsets.UTF_8)

                        val infoHeader = JSONObject().apply {
                            put("type", "info")
                            put("version", "1.6.0")
                            put("data_length", infoDataBytes.size)
                        }
                        service.writeEvent(outputStream, infoHeader, infoDataBytes)
                        AppLogger.log("ProdHandleClient: Responded to 'describe' from $clientAddressString.")
                    }
                    "synthesize" -> {
                        val synthesizeTextValue = eventWithData.optString("text", "")
                        val synthesizeVoiceName = eventWithData.optJSONObject("voice")?.optString("name")

                        AppLogger.log("ProdHandleClient: Processing Synthesize: Text='$synthesizeTextValue', Voice='${synthesizeVoiceName ?: "default"}'")

                        if (synthesizeTextValue.isNotEmpty()) {
                            val utteranceId = UUID.randomUUID().toString()
                            val deferred = CompletableDeferred<File?>()
                            // The deferred is put in the shared map before synthesis starts, so a
                            // completion reported under this id can reach it.
                            service.ttsUtteranceRequests[utteranceId] = deferred

                            service.synthesizeTextToFile(synthesizeTextValue, utteranceId, synthesizeVoiceName)

                            // Suspends this client's loop, so no further events from this client
                            // are read until synthesis finishes. A null result means synthesis
                            // produced no file.
                            val wavFile = deferred.await()

                            if (wavFile != null) {
                                // Streams over the socket itself rather than through the
                                // outputStream used for the describe reply.
                                service.streamWavFile(clientSocket, wavFile)
                            } else {
                                AppLogger.log("ProdHandleClient: TTS failed for $clientAddressString, $utteranceId",
                                    AppLogger.LogLevel.ERROR)
                            }
                        } else {
                            AppLogger.log(
                                "ProdHandleClient: Synthesize from $clientAddressString with empty text.",
                                AppLogger.LogLevel.WARN
                            )
                        }
                    }
                    else -> {
                        AppLogger.log("ProdHandleClient: Unhandled type '$type' from $clientAddressString.",
                            AppLogger.LogLevel.WARN)
                    }
                }
            } else {
                AppLogger.log("ProdHandleClient: Event processing skipped for $clientAddressString due to error or null event type/data.",
                    AppLogger.LogLevel.WARN)
            }
        }
    } catch (e: SocketTimeoutException) {
        // Catches timeouts raised outside the two inner handlers that deal with header and payload
        // reads.
        AppLogger.log("ProdHandleClient: Client $clientAddressString connection overall timeout (no activity for 30s). Closing.", AppLogger.LogLevel.WARN)
    } catch (e: IOException) {
        val errorMessage = e.message
        // Matches the message text of common peer-disconnect errors so ordinary hang-ups log at
        // INFO instead of ERROR. A null message never matches.
        val isSocketClosedError =
            errorMessage?.contains(
                "Socket closed", ignoreCase = true
            ) == true || errorMessage?.contains(
                "Connection reset", ignoreCase = true
            ) == true
            || errorMessage?.contains(
                "Software caused connection abort", ignoreCase = true
            ) == true

        if (isSocketClosedError) {
            AppLogger.log("ProdHandleClient: Client $clientAddressString connection closed by peer or reset.", AppLogger.LogLevel.INFO)
        } else {
            AppLogger.log("ProdHandleClient: Outer connection IO error for $clientAddressString: ${e.message}", AppLogger.LogLevel.ERROR)
        }
    } catch (e: Exception) {
        AppLogger.log("ProdHandleClient: Unexpected error handling client $clientAddressString: ${e.message} (Type: ${e::class.java.simpleName})", AppLogger.LogLevel.ERROR)
    } finally {
        // Runs on every path out of the try block, including cancellation, break and unexpected
        // exceptions.
        closeClientSocket()
    }
}
