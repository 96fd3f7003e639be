/*
 * Robolectric UI tests that launch MainActivity against an in-process TrackerStubServer, which
 * setUp stores as server_url along with a fixed custom_imei, and then drive the SOS, Camera, Help
 * and Chat screens. Each test checks the on-screen status text and what the server recorded. The
 * failure cases point server_url at a port where nothing answers. Native graphics mode lets the
 * photo bitmaps really encode and render.
 */
package co.dalrirel.mobiletracker.ui

import android.Manifest
import android.app.Activity
import android.content.Context
import android.content.Intent
import android.graphics.Bitmap
import android.provider.MediaStore
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.test.click
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.performTouchInput
import androidx.compose.ui.text.TextLayoutResult
import co.dalrirel.mobiletracker.testing.TrackerStubServer
import java.io.File
import java.net.ServerSocket
import java.util.concurrent.CopyOnWriteArrayList
import kotlin.concurrent.thread
import org.junit.After
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.GraphicsMode

@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class ScreensTest {
    @get:Rule val rule = createAndroidComposeRule<MainActivity>()
    private val server = TrackerStubServer()
    /**
     * Lazy because rule.activity exists only once the rule has launched the activity, which
     * happens after field initializers run.
     */
    private val prefs by lazy { rule.activity.getSharedPreferences("tracker_prefs", Context.MODE_PRIVATE) }
    private val imei = "356938035643809"

    @Before
    fun setUp() {
        prefs.edit().putString("server_url", server.url).putString("custom_imei", imei).commit()
    }

    @After
    fun tearDown() = server.close()

    /**
     * Polls the semantics tree for up to 10 seconds until some node contains the text, since the
     * server's reply arrives after the click returns.
     */
    private fun waitForText(text: String) = rule.waitUntil(10_000) {
        rule.onAllNodes(hasText(text, substring = true)).fetchSemanticsNodes().isNotEmpty()
    }

    @Test
    fun sosSendsLastPositionOrNoneWithItsEvent() {
        prefs.edit().putString("last_lat", "52.52").putString("last_lng", "13.405").commit()
        rule.openFromMenu("SOS")
        rule.onNodeWithText("Send SOS").performClick()
        waitForText("Status: SOS sent successfully.")
        // single() also proves that one click sent exactly one request.
        val withFix = server.received.single()
        assertEquals(listOf("gpsok", imei, "52.52", "sos"), listOf(withFix["op"], withFix["imei"], withFix["lat"], withFix["event"]))
        // The timestamp must be a four-digit year, then two-digit month, day, hour, minute and
        // second.
        assertTrue(withFix.getValue("dt").matches(Regex("""\d{4}-\d\d-\d\d \d\d:\d\d:\d\d""")))

        prefs.edit().remove("last_lat").remove("last_lng").commit()
        rule.onNodeWithText("Send SOS").performClick()
        // Waits for the second request first: the success text from the first send is still on
        // screen, so waitForText alone would pass at once.
        rule.waitUntil(10_000) { server.received.size == 2 }
        waitForText("Status: SOS sent successfully.")
        // Without a stored fix the op becomes gpsno, while the event stays sos.
        assertEquals("gpsno" to "sos", server.received.last()["op"] to server.received.last()["event"])
    }

    @Test
    fun sosSaysWhenNoServerAnswers() {
        // Nothing is expected to listen on port 1 of localhost, so the send fails.
        prefs.edit().putString("server_url", "https://localhost:1/").commit()
        rule.openFromMenu("SOS")
        rule.onNodeWithText("Send SOS").performClick()
        waitForText("Status: SOS failed:")
        rule.onNodeWithText("via https://localhost:1", substring = true).assertExists()
    }

    @Test
    fun cameraCapturesPreviewsAndUploads() {
        rule.openFromMenu("Camera")
        rule.onNodeWithText("Upload photo").performClick()
        rule.onNodeWithText("Capture photo first.").assertExists()

        // Grants CAMERA so that Take photo can start the capture activity; Robolectric records the
        // intent instead of opening a camera app.
        shadowOf(rule.activity.application).grantPermissions(Manifest.permission.CAMERA)
        rule.onNodeWithText("Take photo").performClick()
        val capture = shadowOf(rule.activity).nextStartedActivityForResult
        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, capture.intent.action)
        // The camera app writes the photo to the file behind the FileProvider uri.
        val photo = File(rule.activity.cacheDir, "images").listFiles()!!.single()
        // Writes a real 40x30 JPEG, so the preview has an image to decode and the upload has known
        // bytes to compare.
        photo.outputStream().use { Bitmap.createBitmap(40, 30, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, it) }
        // Delivers RESULT_OK on the UI thread, as a camera app would; the data Intent is empty
        // because the photo is already in the file.
        rule.runOnUiThread { shadowOf(rule.activity).receiveResult(capture.intent, Activity.RESULT_OK, Intent()) }
        rule.onNodeWithText("Photo captured. Ready to upload.").assertExists()
        rule.onNodeWithContentDescription("Captured image preview").assertExists()

        rule.onNodeWithText("Upload photo").performClick()
        waitForText("Photo uploaded successfully.")
        // The server must hold exactly the file's bytes under this IMEI, so the photo is sent
        // without being re-encoded.
        assertArrayEquals(photo.readBytes(), server.images[imei])

        // A secure server that fails is not tried again over plain http: only a TLS handshake (0x16) reaches it.
        val plain = ServerSocket(0)
        val firstBytes = CopyOnWriteArrayList<Int>()
        // Records only the first byte of each connection; closing the socket makes accept throw,
        // and runCatching then ends the loop.
        thread(isDaemon = true) { runCatching { while (true) plain.accept().use { firstBytes += it.getInputStream().read() } } }
        prefs.edit().putString("server_url", "https://localhost:${plain.localPort}").commit()
        rule.onNodeWithText("Upload photo").performClick()
        waitForText("via https://localhost:${plain.localPort}")
        plain.close()
        // distinct lets repeated TLS attempts pass, while any plain HTTP request would add a
        // second, different first byte.
        assertEquals(listOf(0x16), firstBytes.distinct())
    }

    @Test
    fun helpOpensScreenshotsAndLinks() {
        rule.openFromMenu("Help")
        rule.onNodeWithContentDescription("Geotrace Logo").assertExists()
        rule.onNodeWithContentDescription("SOS email alert").performScrollTo().performClick()
        rule.onNodeWithContentDescription("Full size screenshot").assertExists()
        rule.onNodeWithText("Close").performClick()
        rule.onNodeWithContentDescription("Full size screenshot").assertDoesNotExist()

        val website = rule.onNodeWithText("Website:", substring = true).performScrollTo()
        val layout = mutableListOf<TextLayoutResult>()
        // GetTextLayoutResult fills the list with the text's layout, which gives character
        // positions inside the Website line.
        website.fetchSemanticsNode().config[SemanticsActions.GetTextLayoutResult].action!!(layout)
        // Takes the box of the link text's first character, so the click lands on the link rather
        // than on the label.
        val link = layout[0].getBoundingBox(layout[0].layoutInput.text.indexOf("gps.geotrace"))
        website.performTouchInput { click(link.center) }
        val opened = shadowOf(rule.activity).nextStartedActivity
        assertEquals(Intent.ACTION_VIEW, opened.action)
        assertEquals("https://gps.geotrace.example/mobile/tracking.php#", opened.dataString)
    }

    @Test
    fun loadsSendsAndClearsMessages() {
        server.addChat(imei, "account", "Hello driver")
        rule.openFromMenu("Chat")
        waitForText("Hello driver")
        rule.onNodeWithText("account", substring = true).assertExists()

        rule.onNodeWithText("Send").performClick()
        rule.onNodeWithText("Type a message first.").assertExists()
        // An empty message is refused, so the server still holds only the seeded one.
        assertEquals(1, server.chats.getValue(imei).size)

        rule.onNode(hasSetTextAction()).performTextInput("On my way")
        rule.onNodeWithText("Send").performClick()
        waitForText("2 message(s)")
        rule.onNodeWithText("On my way").assertExists()
        // Messages the app sends are stored as the device side, after the seeded account message.
        assertEquals(listOf("account", "device"), server.chats.getValue(imei).map { it.side })

        rule.onNodeWithText("Clear").performClick()
        rule.onNodeWithText("Cancel").performClick()
        rule.onNodeWithText("Hello driver").assertExists()
        assertEquals(2, server.chats.getValue(imei).size)

        rule.onNodeWithText("Clear").performClick()
        rule.onNodeWithText("Confirm").performClick()
        waitForText("Chat cleared.")
        rule.onNodeWithText("Hello driver").assertDoesNotExist()
        // A confirmed clear removes the IMEI's entry on the server altogether, not just its
        // messages.
        assertNull(server.chats[imei])
    }

    @Test
    fun chatSaysWhenNoServerAnswers() {
        prefs.edit().putString("server_url", "https://localhost:1").commit()
        rule.openFromMenu("Chat")
        waitForText("Loading failed:")
    }
}
