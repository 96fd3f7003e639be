package co.dalrirel.mobiletracker.ui

import android.content.Context
import androidx.compose.ui.test.hasScrollToNodeAction
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollToNode
import androidx.compose.ui.test.performTextInput
import co.dalrirel.mobiletracker.testing.TrackerStubServer
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class ChatScreenTest {
    @get:Rule val rule = createAndroidComposeRule<MainActivity>()
    private val server = TrackerStubServer()
    private val prefs by lazy { rule.activity.getSharedPreferences("tracker_prefs", Context.MODE_PRIVATE) }
    private val imei = "356938035643809"

    @Before
    fun setUp() {
        prefs.edit().putString("server_url", server.url).putString("custom_imei", imei).commit()
    }

    @After
    fun tearDown() = server.close()

    private fun openChat() {
        rule.onNode(hasScrollToNodeAction()).performScrollToNode(hasText("Chat"))
        rule.onNodeWithText("Chat").performClick()
    }

    private fun waitForText(text: String) = rule.waitUntil(10_000) {
        rule.onAllNodes(hasText(text, substring = true)).fetchSemanticsNodes().isNotEmpty()
    }

    @Test
    fun loadsSendsAndClearsMessages() {
        server.addChat(imei, "account", "Hello driver")
        openChat()
        waitForText("Hello driver")
        rule.onNodeWithText("account", substring = true).assertExists()

        rule.onNodeWithText("Send").performClick()
        rule.onNodeWithText("Type a message first.").assertExists()
        assertEquals(1, server.chats.getValue(imei).size)

        rule.onNode(hasSetTextAction()).performTextInput("On my way")
        rule.onNodeWithText("Send").performClick()
        waitForText("2 message(s)")
        rule.onNodeWithText("On my way").assertExists()
        assertEquals(listOf("account", "device"), server.chats.getValue(imei).map { it.side })

        rule.onNodeWithText("Clear").performClick()
        rule.onNodeWithText("Cancel").performClick()
        rule.onNodeWithText("Hello driver").assertExists()
        assertEquals(2, server.chats.getValue(imei).size)

        rule.onNodeWithText("Clear").performClick()
        rule.onNodeWithText("Confirm").performClick()
        waitForText("Chat cleared.")
        rule.onNodeWithText("Hello driver").assertDoesNotExist()
        assertNull(server.chats[imei])
    }

    @Test
    fun saysWhenNoServerAnswers() {
        prefs.edit().putString("server_url", "https://localhost:1").commit()
        openChat()
        waitForText("Loading failed:")
    }
}
