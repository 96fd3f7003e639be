/*
 * Robolectric tests of the Settings screen, reached through the main menu. They edit fields, flip
 * switches and press its buttons, then check the values in tracker_prefs, the toasts and where
 * navigation lands. Fields are found by their label on nodes that accept text. Switches are found
 * by position among the toggleable nodes, so adding or reordering a switch shifts the indexes used
 * below.
 */
package co.dalrirel.mobiletracker.ui

import android.content.Context
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isToggleable
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextReplacement
import co.dalrirel.mobiletracker.testing.FakeAndroidKeyStore
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowToast

@RunWith(RobolectricTestRunner::class)
class SettingsScreenTest {
    @get:Rule val rule = createAndroidComposeRule<MainActivity>()
    private val prefs by lazy { rule.activity.getSharedPreferences("tracker_prefs", Context.MODE_PRIVATE) }

    @Before
    fun keystore() = FakeAndroidKeyStore.install()

    private fun field(label: String) = rule.onNode(hasSetTextAction() and hasText(label))
    private fun toggle(index: Int) = rule.onAllNodes(isToggleable())[index].performScrollTo().performClick()
    private fun click(text: String) = rule.onNodeWithText(text).performScrollTo().performClick()

    @Test
    fun saveStoresFieldsAndReopenShowsThem() {
        // Mixed separators, spaces and a repeated host. Just opening the screen must rewrite the
        // stored list to the form asserted below, before any Save.
        prefs.edit().putString("server_url", "http://gps.fleet.example;https://ivms.fleet.example\n https://gps.fleet.example, b.example").commit()
        rule.openFromMenu("Settings")
        field("Servers (comma separated)").assertExists()
        rule.onNodeWithText("https://gps.fleet.example,b.example").assertExists()
        assertEquals("https://gps.fleet.example,b.example", prefs.getString("server_url", null))

        field("Tracking interval (sec)").performTextReplacement("30")
        field("Restricted zones (lat,lng,radiusM;...)").performScrollTo().performTextReplacement("52.52,13.405,200")
        toggle(6) // Towing mode
        click("Save")
        assertEquals(30, prefs.getInt("tracking_interval", 0))
        assertEquals("52.52,13.405,200", prefs.getString("compliance_restricted_zones", null))
        assertTrue(prefs.getBoolean("compliance_towing_enabled", false))
        assertTrue(prefs.getBoolean("settings_saved_green", false))

        click("Edit")
        rule.openFromMenu("Settings")
        rule.onNodeWithText("30").assertExists()
        // The toggle's semantics config prints its ToggleableState, so On means the towing switch
        // came back enabled.
        assertTrue(rule.onAllNodes(isToggleable())[6].fetchSemanticsNode().config.toString().contains("On"))
    }

    @Test
    fun editLeavesWithoutSavingClearBufferAndExit() {
        prefs.edit().putString("last_lat", "52.5").putString("last_lng", "13.4").putBoolean("tracker_online", true)
            .putLong("last_ok_ts", 5L).putString("custom_imei", "111").commit()
        rule.openFromMenu("Settings")
        field("IMEI").performTextReplacement("222")
        // With a default of true, a false result shows the flag is stored as false right after an
        // unsaved edit, not merely absent.
        assertFalse(prefs.getBoolean("settings_saved_green", true))
        click("Edit")
        rule.onNodeWithText("Start tracking").assertExists()
        // Leaving through Edit drops the unsaved IMEI 222.
        assertEquals("111", prefs.getString("custom_imei", null))

        rule.openFromMenu("Settings")
        click("Clear buffer")
        assertEquals("Buffer cleared.", ShadowToast.getTextOfLatestToast())
        // Clear buffer removes the last position, the online flag and the last success time, yet
        // keeps the configured IMEI.
        listOf("last_lat", "last_lng", "tracker_online", "last_ok_ts").forEach { assertFalse(it, prefs.contains(it)) }
        assertEquals("111", prefs.getString("custom_imei", null))

        click("Exit")
        assertTrue(rule.activity.isFinishing)
    }

    @Test
    fun passwordGuardsSettings() {
        rule.openFromMenu("Settings")
        toggle(8) // Password
        field("Password").performScrollTo().performTextReplacement("s3cret")
        click("Save")
        click("Edit")

        rule.openFromMenu("Settings")
        // With a password saved, reopening shows this prompt instead of the form.
        rule.onNodeWithText("Settings password").assertExists()
        // An empty entry is rejected like a wrong one.
        rule.onNodeWithText("Open").performClick()
        rule.onNodeWithText("Wrong password").assertExists()
        // Index 0 picks the prompt's field among the nodes labelled Password; a near miss must
        // still fail.
        rule.onAllNodesWithText("Password")[0].performTextReplacement("secret")
        rule.onNodeWithText("Open").performClick()
        rule.onNodeWithText("Wrong password").assertExists()
        rule.onAllNodesWithText("Password")[0].performTextReplacement("s3cret")
        rule.onNodeWithText("Open").performClick()
        // Clear buffer belongs to the form, so seeing it proves the correct password opened the
        // form.
        rule.onNodeWithText("Clear buffer").assertExists()
    }
}
