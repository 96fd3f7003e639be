/*
 * Shows and edits this device's chat on the server. The device ID keys every request. Messages
 * load once on entry, Send posts a message and then reloads the list, and Clear empties the list
 * after confirmation. Every network call goes through chatRequest, which posts a form to each
 * configured server until one answers and returns an ok flag with the body or an error text. A
 * shared loading flag disables Send and Clear while a call runs and shows Loading in place of the
 * status line.
 */
package co.dalrirel.mobiletracker.ui.screens

import android.content.Context
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.TopAppBar
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateListOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.snapshots.SnapshotStateList
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp
import co.dalrirel.mobiletracker.util.DeviceIdentity
import java.net.HttpURLConnection
import java.net.URL
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import org.json.JSONArray

@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun ChatScreen(onBack: () -> Unit) {
    val context = LocalContext.current
    val scope = rememberCoroutineScope()
    // Read once per entry to the screen and trimmed, because the value is sent unchanged as the
    // imei form field.
    val imei = remember { DeviceIdentity.readImeiOrAndroidId(context).trim() }
    // The list lives only while the screen is composed, so reopening the screen starts empty and
    // refetches.
    val messages = remember { mutableStateListOf<ChatLine>() }
    val loading = remember { mutableStateOf(false) }
    val statusLine = remember { mutableStateOf("") }
    val showClearConfirm = remember { mutableStateOf(false) }
    val draft = remember { mutableStateOf("") }

    // imei never changes within one visit, so this runs once per visit, and leaving the screen
    // cancels the effect.
    LaunchedEffect(imei) { loadChat(imei, messages, loading, statusLine, context) }

    Scaffold(topBar = { TopAppBar(title = { Text("Chat") }) }) { padding ->
        Column(
            modifier = Modifier
                .fillMaxSize()
                .padding(padding)
                .padding(16.dp),
            verticalArrangement = Arrangement.spacedBy(8.dp),
        ) {
            // Loading takes priority over the status text, so a result message appears only after
            // the call ends.
            Text(if (loading.value) "Loading…" else statusLine.value)
            LazyColumn(modifier = Modifier.weight(1f).fillMaxWidth()) {
                // Rows are keyed by server id, which must be unique within one response, because
                // LazyColumn rejects duplicate keys.
                items(messages, key = { it.id }) { line ->
                    Column(Modifier.padding(vertical = 4.dp)) {
                        // side and dt are shown exactly as the server sent them, and status and
                        // source are parsed but not shown on this screen.
                        Text("${line.side} · ${line.dt}", style = MaterialTheme.typography.labelSmall)
                        Text(line.text)
                    }
                }
            }
            OutlinedTextField(
                value = draft.value,
                onValueChange = { draft.value = it },
                label = { Text("Message") },
                modifier = Modifier.fillMaxWidth(),
            )
            Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                Button(
                    onClick = {
                        val text = draft.value.trim()
                        if (text.isEmpty()) {
                            // A blank or whitespace-only draft is never sent.
                            statusLine.value = "Type a message first."
                        } else {
                            // Runs in the screen's coroutine scope, which is cancelled when the
                            // screen leaves composition.
                            scope.launch {
                                // The draft is cleared only when the send succeeds, so a failed
                                // message stays in the field for a retry.
                                if (sendChat(imei, text, messages, loading, statusLine, context)) draft.value = ""
                            }
                        }
                    },
                    enabled = !loading.value,
                ) { Text("Send") }
                // Only opens the confirmation dialog, and the clear happens from its confirm
                // button.
                Button(onClick = { showClearConfirm.value = true }, enabled = !loading.value) { Text("Clear") }
                Button(onClick = onBack) { Text("Back") }
            }
        }
    }

    if (showClearConfirm.value) {
        AlertDialog(
            onDismissRequest = HideClearConfirm(showClearConfirm),
            title = { Text("Clear chat") },
            text = { Text("Delete all messages of this device?") },
            confirmButton = {
                TextButton(
                    onClick = ClearChatAction(scope, showClearConfirm, imei, messages, loading, statusLine, context)
                ) { Text("Confirm") }
            },
            dismissButton = { TextButton(onClick = HideClearConfirm(showClearConfirm)) { Text("Cancel") } },
        )
    }
}

/**
 * Fetches the whole list with op chat_load. The local list is replaced only when the answer
 * parses, so a failed load keeps the messages already shown.
 */
private suspend fun loadChat(
    imei: String,
    messages: SnapshotStateList<ChatLine>,
    loading: MutableState<Boolean>,
    statusLine: MutableState<String>,
    ctx: Context,
) {
    loading.value = true
    val (ok, body) = chatRequest(ctx, mapOf("op" to "chat_load", "imei" to imei))
    // parseChat throws on a body that is not a JSON array of objects with numeric ids, and
    // runCatching turns that into null. For example, a body of OK or an HTML error page produces
    // "Loading failed" followed by its first 120 characters.
    val lines = if (ok) runCatching { parseChat(body) }.getOrNull() else null
    if (lines != null) {
        // clear followed by addAll replaces the whole list, so messages deleted on the server also
        // disappear here.
        messages.clear()
        messages.addAll(lines)
        statusLine.value = "${lines.size} message(s)"
    } else {
        statusLine.value = "Loading failed: ${body.take(120)}"
    }
    loading.value = false
}

/**
 * Sends one message with op chat_send. Success requires the trimmed body to be exactly OK, and the
 * list is then reloaded from the server rather than appended locally.
 */
private suspend fun sendChat(
    imei: String,
    text: String,
    messages: SnapshotStateList<ChatLine>,
    loading: MutableState<Boolean>,
    statusLine: MutableState<String>,
    ctx: Context,
): Boolean {
    loading.value = true
    val (ok, body) = chatRequest(ctx, mapOf("op" to "chat_send", "imei" to imei, "msg" to text))
    val sent = ok && body.trim() == "OK"
    // Cleared before the reload, which sets and clears the flag on its own.
    loading.value = false
    // After a successful send, the status line ends up as the reloaded message count, or as
    // "Loading failed" if only the reload fails.
    if (sent) loadChat(imei, messages, loading, statusLine, ctx) else statusLine.value = "Sending failed: ${body.take(120)}"
    return sent
}

/**
 * Asks the server to delete this device's messages; the list is emptied only when it answers OK.
 */
internal suspend fun clearChat(
    imei: String,
    messages: SnapshotStateList<ChatLine>,
    loading: MutableState<Boolean>,
    statusLine: MutableState<String>,
    ctx: Context,
) {
    loading.value = true
    val (ok, body) = chatRequest(ctx, mapOf("op" to "chat_clear", "imei" to imei))
    // A server that answers with any other text, for example an error message, counts as a failure
    // and leaves the list untouched.
    if (ok && body.trim() == "OK") {
        messages.clear()
        statusLine.value = "Chat cleared."
    } else {
        statusLine.value = "Clearing failed: ${body.take(120)}"
    }
    loading.value = false
}

/**
 * Requires a top-level JSON array of objects in which id is mandatory. The other fields fall back
 * to an empty string or 0 through the opt getters, so {"id":7} becomes a line with blank dt, side
 * and text.
 */
private fun parseChat(body: String): List<ChatLine> {
    val array = JSONArray(body)
    return (0 until array.length()).map { i ->
        val o = array.getJSONObject(i)
        ChatLine(
            id = o.getLong("id"),
            dt = o.optString("dt"),
            side = o.optString("side"),
            text = o.optString("text"),
            status = o.optInt("status"),
            source = o.optString("source"),
        )
    }
}

/**
 * Posts the form to each configured server in turn; the first one that answers gives the result.
 */
private suspend fun chatRequest(ctx: Context, fields: Map<String, String>): Pair<Boolean, String> =
    withContext(Dispatchers.IO) {
        // Prefs are read on every call, so a changed server_url applies from the next request.
        val prefs = ctx.getSharedPreferences("tracker_prefs", Context.MODE_PRIVATE)
        val base = prefs.getString("server_url", "https://gps.fleet.example") ?: "https://gps.fleet.example"
        val form = fields.entries.joinToString("&", transform = FormEntryEncoder)
        // Stays the result only when no non-blank entry exists, for example a setting of " ; ", in
        // which case no request is made.
        var lastError = "No server configured"
        // Uses the same separators as the Retrofit base URL, but tries every entry in order.
        // Trailing slashes are cut so the path joins with a single slash. An entry without a
        // scheme fails here as a malformed URL, and the next entry is tried.
        for (candidate in base.split(",", ";", "\n").map { it.trim().trimEnd('/') }.filter { it.isNotBlank() }) {
            val result = runCatching {
                val conn = (URL("$candidate/server/http/android.php").openConnection() as HttpURLConnection).apply {
                    requestMethod = "POST"
                    doOutput = true
                    // Up to 15 s to connect plus 15 s to read per server, so three unreachable
                    // servers can delay the result by about 90 s.
                    connectTimeout = 15_000
                    readTimeout = 15_000
                    setRequestProperty("Content-Type", "application/x-www-form-urlencoded")
                }
                try {
                    // String.toByteArray encodes as UTF-8, Kotlin's default charset.
                    conn.outputStream.use { it.write(form.toByteArray()) }
                    // getInputStream throws for HTTP status codes of 400 and above, and
                    // runCatching records that as this server's failure.
                    conn.inputStream.bufferedReader().use { it.readText() }
                } finally {
                    // Runs even when writing or reading throws, so the connection is always
                    // released before the next server is tried.
                    conn.disconnect()
                }
            }
            // Any server that answers ends the loop with true, whatever the body says, leaving
            // callers to judge the text.
            result.onSuccess { return@withContext true to it }
            // Each failure overwrites the previous one, so with two failing servers only the
            // second one's message and URL are reported.
            lastError = "${result.exceptionOrNull()?.message ?: "network error"} via $candidate"
        }
        false to lastError
    }
