/*
 * Shows an SOS screen whose button sends a one-off alert by HTTP GET and reports the outcome in a
 * status line. The click launches a coroutine that calls sendRealSos. That function moves to the
 * IO dispatcher and reads the device identity, the saved server bases and the last coordinates
 * from the tracker_prefs shared preferences. It then builds a request for each base from
 * candidateBases and tries them in order until one answers with text containing OK. The sending
 * flag disables the button while a send is running.
 */
package co.dalrirel.mobiletracker.ui.screens

import android.content.Context
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Button
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.material3.TopAppBar
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp
import co.dalrirel.mobiletracker.util.DeviceIdentity
import java.net.HttpURLConnection
import java.net.URL
import java.net.URLEncoder
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import java.util.TimeZone
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun SosScreen(onBack: () -> Unit) {
    val context = LocalContext.current
    val scope = rememberCoroutineScope()

    // Both values survive configuration changes through rememberSaveable; sending stays true until
    // the launched send returns, which keeps the button disabled meanwhile.
    var sosStatus by rememberSaveable { mutableStateOf("Ready") }
    var sending by rememberSaveable { mutableStateOf(false) }

    Scaffold(topBar = { TopAppBar(title = { Text("SOS") }) }) { padding ->
        Column(
            modifier = Modifier
                .fillMaxSize()
                .padding(padding)
                .padding(16.dp),
            verticalArrangement = Arrangement.spacedBy(12.dp)
        ) {
            Text("Send SOS alert to server")
            Text("Status: $sosStatus")

            Button(
                onClick = {
                    scope.launch {
                        sending = true
                        sosStatus = "Sending SOS..."
                        // Suspends until one candidate succeeds or all have been tried;
                        // result.second holds the error text and is empty on success.
                        val result = sendRealSos(context)
                        sosStatus = if (result.first) "SOS sent successfully." else "SOS failed: ${result.second}"
                        sending = false
                    }
                },
                enabled = !sending
            ) {
                Text(if (sending) "Sending..." else "Send SOS")
            }

            Button(onClick = onBack, enabled = false) { Text("Back (disabled)") }
        }
    }
}

private fun encode(value: String): String {
    // Form-encodes each query value as UTF-8, so the space in the timestamp becomes a plus sign
    // and the ; and = inside params are percent-escaped.
    return URLEncoder.encode(value, Charsets.UTF_8.name())
}

// Each configured base, an http one followed by the same base over https.
private fun candidateBases(base: String): List<String> {
    val normalized = mutableListOf<String>()

    base.split(",", ";", "\n")
        .map { it.trim().trimEnd('/') }
        .filter { it.isNotBlank() }
        .forEach { entry ->
        normalized += entry
        if (entry.startsWith("http://")) normalized += entry.replaceFirst("http://", "https://")
    }

    return normalized.distinct()
}

private suspend fun sendRealSos(context: Context): Pair<Boolean, String> = withContext(Dispatchers.IO) {
    try {
        val prefs = context.getSharedPreferences("tracker_prefs", Context.MODE_PRIVATE)
        val imei = DeviceIdentity.readImeiOrAndroidId(context).trim()
        // A blank identity stops here, before any request is made.
        if (imei.isBlank()) return@withContext false to "IMEI is empty"

        val base = (prefs.getString("server_url", "http://telemetry.example") ?: "http://telemetry.example")
            .trim()
            .trimEnd('/')

        val lat = prefs.getString("last_lat", "0") ?: "0"
        val lng = prefs.getString("last_lng", "0") ?: "0"

        // Locale.US and UTC keep the timestamp format independent of the device's locale and time
        // zone.
        val formatter = SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US)
        formatter.timeZone = TimeZone.getTimeZone("UTC")
        val timestamp = formatter.format(Date())

        // The stored strings are compared literally: if either one is exactly "0", the default
        // when nothing was saved, the request is sent without a position, while "0.0" would still
        // count as a position.
        val mode = if (lat != "0" && lng != "0") "gpsok" else "gpsno"

        var lastError = "No response"
        for (candidate in candidateBases(base)) {
            val url = if (mode == "gpsok") {
                "$candidate/server/http/android.php?op=gpsok&imei=${encode(imei)}&dt=${encode(timestamp)}&lat=${encode(lat)}&lng=${encode(lng)}&speed=0&angle=0&altitude=0&params=${encode("src=mobile_app;sos=1")}&event=${encode("sos")}"
            } else {
                "$candidate/server/http/android.php?op=gpsno&imei=${encode(imei)}&params=${encode("src=mobile_app;sos=1")}&event=${encode("sos")}"
            }
            // runCatching keeps one candidate's failure, such as a timeout or an HTTP error status
            // that makes inputStream throw, from ending the loop.
            val result = runCatching {
                val conn = (URL(url).openConnection() as HttpURLConnection).apply {
                    requestMethod = "GET"
                    connectTimeout = 20_000
                    readTimeout = 25_000
                }
                val responseText = try {
                    conn.connect()
                    conn.inputStream.bufferedReader().use { it.readText() }
                } finally {
                    // Runs even when reading throws, releasing the connection before the next
                    // candidate.
                    conn.disconnect()
                }
                // Any body containing OK in any letter case counts as success; other bodies are
                // quoted cut to 120 characters.
                if (responseText.contains("OK", true)) {
                    true to ""
                } else {
                    false to "Unexpected response: ${responseText.take(120)}"
                }
            }.getOrElse { e ->
                false to (e.message ?: "network error")
            }

            if (result.first) {
                return@withContext true to ""
            }
            // Only the latest candidate's error is kept, tagged with its base.
            lastError = "${result.second} via $candidate"
        }

        false to lastError
    } catch (e: Throwable) {
        false to (e.message ?: "unknown error")
    }
}
