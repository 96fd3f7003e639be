/*
 * Runs Robolectric UI tests of MainActivity. One test walks from the main screen into every menu
 * screen and back with the system Back button. The other starts tracking through the permission
 * flow, builds the started TrackingService from the captured intent, then stops it with the Stop
 * button and checks the refreshed status.
 */
package co.dalrirel.mobiletracker

import android.Manifest
import android.provider.Settings
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.lifecycle.Lifecycle
import co.dalrirel.mobiletracker.service.TrackingService
import co.dalrirel.mobiletracker.ui.MainActivity
import co.dalrirel.mobiletracker.ui.openFromMenu
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class MainActivityTest {
    @get:Rule val rule = createAndroidComposeRule<MainActivity>()

    @Before
    fun deviceId() {
        // Gives the device a fixed ANDROID_ID, so any screen reading Settings.Secure gets a stable
        // value.
        Settings.Secure.putString(rule.activity.contentResolver, Settings.Secure.ANDROID_ID, "a1b2c3")
    }

    @Test
    fun startShowsStatusAndMenuAndEachScreenReturnsToMain() {
        rule.onNodeWithText("Tracking: disabled").assertExists()
        rule.onNodeWithText("Last position: none").assertExists()
        // Each pair is a menu title and a text expected on the screen it opens.
        listOf(
            "Chat" to "Message", "Camera" to "Take photo", "Settings" to "Clear buffer",
            "SOS" to "Send SOS alert to server", "Help" to "Mobile Geotrace Help",
        ).forEach { (item, shown) ->
            rule.openFromMenu(item)
            rule.onNodeWithText(shown).assertExists()
            // Back goes through the dispatcher, so it reaches TrackerApp's BackHandler, which sets
            // the screen back to main.
            rule.runOnUiThread { rule.activity.onBackPressedDispatcher.onBackPressed() }
            rule.onNodeWithText("Start tracking").assertExists()
        }
    }

    @Test
    fun startAndStopTracking() {
        val app = rule.activity.application
        // Pre-granted permissions make the launcher report them as granted, which takes the start
        // branch of the callback.
        shadowOf(app).grantPermissions(
            Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION,
            Manifest.permission.POST_NOTIFICATIONS,
        )
        rule.onNodeWithText("Start tracking").performClick()
        rule.waitForIdle()
        // Robolectric records the start instead of running the service, so the test builds the
        // service from that intent next.
        val start = shadowOf(app).nextStartedService
        assertEquals(TrackingService::class.java.name, start.component?.className)
        // Start ids 1 and then 2 for the stop follow the increasing ids the system would pass.
        val service = Robolectric.buildService(TrackingService::class.java, start).create().startCommand(0, 1)
        assertNotNull(shadowOf(service.get()).lastForegroundNotification)
        // Visible without a resume, because the permission callback refreshes the status itself.
        rule.onNodeWithText("Tracking: enabled").assertExists()

        rule.onNodeWithText("Stop tracking").performClick()
        val stop = shadowOf(app).nextStartedService
        assertEquals(TrackingService.ACTION_STOP, stop.action)
        service.withIntent(stop).startCommand(0, 2)
        assertTrue(shadowOf(service.get()).isStoppedBySelf)
        // Going to STARTED and back to RESUMED fires ON_RESUME, which rereads the status after the
        // stop.
        rule.activityRule.scenario.moveToState(Lifecycle.State.STARTED).moveToState(Lifecycle.State.RESUMED)
        rule.onNodeWithText("Tracking: disabled").assertExists()
    }
}
