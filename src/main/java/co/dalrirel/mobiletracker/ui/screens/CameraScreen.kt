/*
 * Lets the user capture a photo with the system camera, preview a downscaled copy and upload the
 * full JPEG to a server. The camera writes into a cache file that is exposed through a
 * FileProvider URI. The file path is kept in composable state, so the camera callback and the
 * upload button can both check the file itself. Camera permission is checked on each tap; when it
 * is missing, the grant callback prepares the file and starts the capture. Upload runs on the IO
 * dispatcher and posts the raw bytes to each candidate base URL in turn, stopping at the first
 * response body that contains OK.
 */
package co.dalrirel.mobiletracker.ui.screens

import android.Manifest
import android.content.Context
import android.content.pm.PackageManager
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.net.Uri
import androidx.activity.compose.ManagedActivityResultLauncher
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.Image
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.material3.Button
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.material3.TopAppBar
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.asImageBitmap
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp
import androidx.core.content.ContextCompat
import androidx.core.content.FileProvider
import co.dalrirel.mobiletracker.util.DeviceIdentity
import java.io.File
import java.net.HttpURLConnection
import java.net.URL
import java.net.URLEncoder
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun CameraScreen(onBack: () -> Unit) {
    val context = LocalContext.current
    val scope = rememberCoroutineScope()
    val status = remember { mutableStateOf("No photo captured") }
    val photoUri = remember { mutableStateOf<Uri?>(null) }
    val photoFilePath = remember { mutableStateOf<String?>(null) }
    val previewBitmap = remember { mutableStateOf<Bitmap?>(null) }

    val takePictureLauncher = rememberLauncherForActivityResult(
        contract = ActivityResultContracts.TakePicture()
    ) { success ->
        val path = photoFilePath.value
        // Success is judged by the file rather than the callback flag: createTempImageUri already
        // created an empty file, so only a length above zero shows the camera wrote to it.
        val fileReady = path != null && File(path).let { it.exists() && it.length() > 0L }
        if (fileReady) {
            // The old bitmap is recycled and cleared before the new one is set, so at most one
            // decoded preview is held.
            clearPreview(previewBitmap)
            previewBitmap.value = decodePreview(path)
            status.value = "Photo captured. Ready to upload."
        } else {
            clearPreview(previewBitmap)
            status.value = "Camera finished but no photo file (try again)."
        }
    }

    val requestCameraPermission = rememberLauncherForActivityResult(
        contract = ActivityResultContracts.RequestPermission()
    ) { granted ->
        if (granted) {
            clearPreview(previewBitmap)
            // Each grant makes a new temp file. Uri and path are stored even when null, so a
            // failed preparation clears the previous path and the upload button then reports
            // "Capture photo first."
            val (uri, path) = createTempImageUri(context)
            photoUri.value = uri
            photoFilePath.value = path
            if (uri != null) {
                takePictureLauncher.launch(uri)
            } else {
                status.value = "Failed to prepare camera file."
            }
        } else {
            status.value = "Camera permission denied."
        }
    }

    Scaffold(
        topBar = { TopAppBar(title = { Text("Camera") }) }
    ) { padding ->
        Column(
            modifier = Modifier
                .fillMaxSize()
                .padding(padding)
                .padding(16.dp),
            verticalArrangement = Arrangement.spacedBy(12.dp),
            horizontalAlignment = Alignment.Start
        ) {
            Text(status.value)
            // The preview appears only while a decoded bitmap is held; a failed decode leaves just
            // the status text.
            previewBitmap.value?.let { bitmap ->
                Image(
                    bitmap = bitmap.asImageBitmap(),
                    contentDescription = "Captured image preview",
                    modifier = Modifier.size(220.dp)
                )
            }
            // Permission is rechecked on every tap. When granted, capture starts directly;
            // otherwise it starts from the permission callback once the user grants it.
            Button(onClick = {
                val granted = ContextCompat.checkSelfPermission(
                    context,
                    Manifest.permission.CAMERA
                ) == PackageManager.PERMISSION_GRANTED
                if (granted) {
                    status.value = "Opening camera…"
                    launchCameraCapture(
                        context = context,
                        launcher = takePictureLauncher,
                        previewBitmap = previewBitmap,
                        photoUri = photoUri,
                        photoFilePath = photoFilePath,
                        status = status
                    )
                } else {
                    requestCameraPermission.launch(Manifest.permission.CAMERA)
                }
            }) {
                Text("Take photo")
            }

            // These checks run again at upload time because the cache file may have been removed
            // since capture.
            Button(onClick = {
                val path = photoFilePath.value
                if (path.isNullOrBlank()) {
                    status.value = "Capture photo first."
                    return@Button
                }
                val file = File(path)
                if (!file.exists() || file.length() <= 0L) {
                    status.value = "Photo file not found. Capture again."
                    return@Button
                }
                scope.launch {
                    status.value = "Uploading photo…"
                    val result = uploadPhoto(context, file)
                    // On failure the second element carries the message from the last base URL
                    // attempted.
                    status.value = if (result.first) "Photo uploaded successfully." else result.second
                }
            }) {
                Text("Upload photo")
            }

            Button(onClick = onBack) {
                Text("Back")
            }
        }
    }
}

private fun decodePreview(path: String?): Bitmap? {
    if (path == null) return null
    return runCatching {
        // inSampleSize 4 keeps every fourth pixel in each dimension, so a 4000x3000 photo decodes
        // to a 1000x750 bitmap; the file on disk is still uploaded at full size. Any decode
        // exception yields null.
        BitmapFactory.Options().apply { inSampleSize = 4 }.let { opts ->
            BitmapFactory.decodeFile(path, opts)
        }
    }.getOrNull()
}

private fun clearPreview(previewBitmap: MutableState<Bitmap?>) {
    // recycle frees the pixel memory, so the bitmap must not be drawn afterwards, and the state is
    // set to null right away.
    previewBitmap.value?.recycle()
    previewBitmap.value = null
}

private fun launchCameraCapture(
    context: Context,
    launcher: ManagedActivityResultLauncher<Uri, Boolean>,
    previewBitmap: MutableState<Bitmap?>,
    photoUri: MutableState<Uri?>,
    photoFilePath: MutableState<String?>,
    status: MutableState<String>
) {
    // These are the same steps as the permission callback, so every capture writes to a fresh temp
    // file.
    clearPreview(previewBitmap)
    val (uri, path) = createTempImageUri(context)
    photoUri.value = uri
    photoFilePath.value = path
    if (uri == null) {
        status.value = "Failed to open camera file path."
        return
    }
    status.value = "Opening camera…"
    launcher.launch(uri)
}

private fun createTempImageUri(context: Context): Pair<Uri?, String?> {
    return runCatching {
        // Files go under cacheDir/images, with the authority built as packageName plus
        // ".fileprovider". getUriForFile throws if that authority or path is not configured, and
        // runCatching turns the failure into a null pair.
        val cameraDir = File(context.cacheDir, "images").apply { mkdirs() }
        val file = File.createTempFile("dalrirel_", ".jpg", cameraDir)
        val uri = FileProvider.getUriForFile(context, "${context.packageName}.fileprovider", file)
        uri to file.absolutePath
    }.getOrDefault(null to null)
}

/**
 * Used for the IMEI query parameter, so characters outside the URL-safe set are percent-encoded as
 * UTF-8.
 */
private fun encodeQuery(value: String): String = URLEncoder.encode(value, Charsets.UTF_8.name())

// Splits a comma/semicolon/newline separated list of base URLs and adds the https variant of each http one.
private fun candidateBases(base: String): List<String> {
    val out = mutableListOf<String>()
    val parts = base.split(",", ";", "\n").map { it.trim() }.filter { it.isNotBlank() }
    for (part in parts) {
        out += part
        if (part.startsWith("http://")) out += part.replaceFirst("http://", "https://")
    }
    return out.distinct()
}

/**
 * Never throws: every failure, including reading prefs or the device identity, becomes (false,
 * message), and success is (true, "").
 */
private suspend fun uploadPhoto(context: Context, file: File): Pair<Boolean, String> = withContext(Dispatchers.IO) {
    runCatching {
        val prefs = context.getSharedPreferences("tracker_prefs", Context.MODE_PRIVATE)
        val imei = DeviceIdentity.readImeiOrAndroidId(context).trim()
        val base = prefs.getString("server_url", "http://gps-server.example") ?: "http://gps-server.example"
        val bases = candidateBases(base.trim())
        if (imei.isBlank()) return@runCatching false to "No IMEI configured."

        var lastErr = "Upload failed"
        // Bases are tried in order. If splitting leaves an empty list, the loop never runs and the
        // result is "Upload failed".
        for (candidate in bases) {
            val url = URL("$candidate/server/http/img.php?op=img&imei=${encodeQuery(imei)}")
            // The timeouts are 20 s to connect and 30 s per read. The body is the raw JPEG bytes
            // with no multipart wrapping.
            val conn = (url.openConnection() as HttpURLConnection).apply {
                requestMethod = "POST"
                doOutput = true
                connectTimeout = 20000
                readTimeout = 30000
                setRequestProperty("Content-Type", "image/jpeg")
            }
            try {
                file.inputStream().use { input ->
                    conn.outputStream.use { output ->
                        input.copyTo(output)
                    }
                }
                val responseCode = conn.responseCode
                // Non-2xx responses read errorStream and fall back to inputStream when it is null.
                // That fallback throws for error codes, and the exception is recorded as this
                // candidate's error.
                val body = (if (responseCode in 200..299) conn.inputStream else conn.errorStream ?: conn.inputStream)
                    .bufferedReader()
                    .use { it.readText() }

                // Acceptance is a case-insensitive substring match on "OK", so any body containing
                // it counts, whatever the status code.
                if (body.contains("OK", ignoreCase = true)) return@runCatching true to ""
                lastErr = "HTTP $responseCode via $candidate: ${body.take(200)}"
            } catch (e: Exception) {
                // A connection or I/O failure moves on to the next candidate instead of ending the
                // upload.
                lastErr = (e.message ?: "error") + " via $candidate"
            } finally {
                // finally disconnects on every path, including the early success return.
                conn.disconnect()
            }
        }
        false to lastErr
    }.getOrElse { false to (it.message ?: "Upload error") }
}
