/*
 * Runs Robolectric tests of TrackingService against a local stub server. They cover posting a fix
 * to every configured server and judging it against speed and zone limits, reporting a missing or
 * rejected API key, dropping stale or jumping fixes, the watchdog alarm across start and stop, and
 * the boot receiver. Results are read back from tracker_prefs and from what the stub received.
 * Sends finish off the main thread, so waitFor polls while draining the main looper.
 */
package co.dalrirel.mobiletracker.service

import android.Manifest
import android.app.AlarmManager
import android.app.NotificationManager
import android.content.Context
import android.content.Intent
import android.location.Location
import android.location.LocationManager
import android.os.Looper
import android.os.SystemClock
import java.time.Duration
import androidx.test.core.app.ApplicationProvider
import co.dalrirel.mobiletracker.testing.TrackerStubServer
import co.dalrirel.mobiletracker.testing.TrackerStubServer.Road
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ServiceController

@RunWith(RobolectricTestRunner::class)
class TrackingServiceTest {
    private val app = ApplicationProvider.getApplicationContext<Context>()
    private val prefs = app.getSharedPreferences("tracker_prefs", Context.MODE_PRIVATE)
    private val locations = app.getSystemService(Context.LOCATION_SERVICE) as LocationManager
    private val alarms = app.getSystemService(Context.ALARM_SERVICE) as AlarmManager
    private lateinit var server: TrackerStubServer

    @Before
    fun setUp() {
        // Grants fine location before each test, since every test may start the service.
        shadowOf(app as android.app.Application).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION)
        // The stub expects key-1, the same key written to prefs below, so sends are accepted
        // unless a test changes the key.
        server = TrackerStubServer(443).apply { apiKey = "key-1" }
        // commit writes synchronously, so the values are in place before any service is created.
        prefs.edit()
            .putString("server_url", server.url + "/")
            .putString("tracking_api_key", "key-1")
            .putString("custom_imei", "356938035643809")
            .putBoolean("tracking_enabled", true)
            .commit()
    }

    /**
     * Every controller is kept, so tearDown can destroy each service before the server closes.
     */
    private val services = mutableListOf<ServiceController<TrackingService>>()

    /**
     * Only create runs here, and tests that need onStartCommand call startCommand on the returned
     * controller.
     */
    private fun start(intent: Intent? = null) =
        Robolectric.buildService(TrackingService::class.java, intent).create().also { services += it }

    @After
    fun tearDown() {
        services.forEach { it.destroy() }
        server.close()
    }

    /**
     * Both timestamps are set to now, so the fix looks current. ageMs backdates only the
     * wall-clock time, so 4 * 60_000 makes the fix four minutes old.
     */
    private fun fix(lat: Double, lng: Double, speedMs: Float, ageMs: Long = 0L) = Location(LocationManager.GPS_PROVIDER).apply {
        latitude = lat
        longitude = lng
        speed = speedMs
        time = System.currentTimeMillis() - ageMs
        elapsedRealtimeNanos = SystemClock.elapsedRealtimeNanos()
    }

    /**
     * Polls for up to 10 s. Each round runs queued main-looper work and sleeps 20 ms so background
     * sends can finish, and check fails with the given label on timeout.
     */
    private fun waitFor(what: String, condition: () -> Boolean) {
        val end = System.currentTimeMillis() + 10_000
        while (!condition()) {
            check(System.currentTimeMillis() < end) { "timed out waiting for $what" }
            shadowOf(Looper.getMainLooper()).idle()
            Thread.sleep(20)
        }
    }

    /**
     * Requests the stub received whose op field equals the given value.
     */
    private fun sent(op: String) = server.received.filter { it["op"] == op }

    @Test
    fun fixIsJudgedLoggedAndSentToEveryServer() {
        TrackerStubServer().use { second ->
            server.roads = listOf(Road(52.5201, 13.4051, "30 mph"))
            // Two servers in one setting, plus a zone entry that matches the fix and a junk entry
            // that must not break parsing.
            prefs.edit()
                .putString("server_url", "${server.url}/, ${second.url}")
                .putString("compliance_restricted_zones", "52.52,13.405,500;junk")
                .commit()
            start()
            // One gpsno per server is expected as soon as the service is created, before any fix
            // arrives.
            waitFor("gpsno at start") { sent("gpsno").size == 1 && second.received.size == 1 }

            // 15 m/s is 54 km/h, the speed asserted below and logged against the 40 km/h cap.
            shadowOf(locations).simulateLocation(fix(52.52, 13.405, speedMs = 15f))
            // The status is saved just before the position: wait for both.
            waitFor("status and position after the fix") {
                prefs.getString("last_send_error", "")!!.startsWith("Location sent") && prefs.getLong("last_ok_ts", 0L) > 0L
            }

            // single also fails if this server received the fix twice.
            val got = sent("gpsok").single()
            assertEquals("356938035643809", got["imei"])
            // dt must be text in the yyyy-MM-dd HH:mm:ss shape, not a number.
            assertTrue(got.getValue("dt").matches(Regex("""\d{4}-\d\d-\d\d \d\d:\d\d:\d\d""")))
            assertEquals("52.52" to "13.405", got["lat"] to got["lng"])
            assertEquals(54.0, got.getValue("speed").toDouble(), 0.01)
            assertEquals("key-1", got["api_key"])
            assertEquals(1, second.received.count { it["op"] == "gpsok" })
            assertEquals("Location sent to 2/2 server(s)", prefs.getString("last_send_error", null))
            assertTrue(prefs.getBoolean("tracker_online", false))
            assertEquals("52.52", prefs.getString("last_lat", null))
            assertTrue(prefs.getLong("last_ok_ts", 0L) > 0L)

            // 30 mph from Overpass is 48 km/h; inside the zone the 40 km/h zone cap applies.
            assertEquals(48, prefs.getInt("compliance_road_limit_kmh", 0))
            assertEquals(40, prefs.getInt("compliance_effective_limit_kmh", 0))
            assertEquals("VIOLATION", prefs.getString("compliance_status", null))
            assertEquals("Over-speed, Restricted zone violation", prefs.getString("compliance_last_violation_type", null))
            // The log entry holds the measured 54 and the effective limit of 40.
            assertTrue(prefs.getString("compliance_violation_log", "")!!.contains("|54|40"))
            val nm = app.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
            assertNotNull(shadowOf(nm).getNotification(1201))
        }
    }

    @Test
    fun missingOrRefusedApiKeyGivesItsStatus() {
        // Without a key, the status must name the missing key and the stub must receive nothing.
        prefs.edit().remove("tracking_api_key").commit()
        start()
        shadowOf(locations).simulateLocation(fix(52.52, 13.405, 5f))
        waitFor("status") { prefs.getString("last_send_error", "") == "Tracking API key missing (open Settings and save API key)" }
        assertTrue(server.received.isEmpty())

        // The server's error text is not taken as success.
        prefs.edit().putString("tracking_api_key", "wrong").commit()
        // Runs main-looper tasks due within the next 20 s before the second fix is simulated.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(20))
        shadowOf(locations).simulateLocation(fix(52.52, 13.405, 5f))
        waitFor("refused status") { prefs.getString("last_send_error", "") == "Response not OK: ERROR: invalid api key" }
        // A refused key leaves the tracker offline, and received stays empty even though the
        // request reached the stub.
        assertTrue(!prefs.getBoolean("tracker_online", true) && server.received.isEmpty())
    }

    @Test
    fun staleAndJumpingFixesAreIgnored() {
        start()
        // The status after the start-up gpsno to the single server.
        waitFor("gpsno status") { prefs.getString("last_send_error", "") == "1/1 server(s)" }
        // A fix four minutes old must be reported as stale and not sent.
        shadowOf(locations).simulateLocation(fix(52.52, 13.405, 5f, ageMs = 4 * 60_000L))
        waitFor("stale status") { prefs.getString("last_send_error", "")!!.startsWith("Ignored stale location") }

        // Pretends the last accepted position was a distant point one minute ago, so the next fix
        // implies a jump.
        prefs.edit().putString("last_lat", "48.85").putString("last_lng", "2.35")
            .putLong("last_ok_ts", System.currentTimeMillis() - 60_000L).commit()
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(20))
        shadowOf(locations).simulateLocation(fix(52.52, 13.405, 5f))
        waitFor("jump status") { prefs.getString("last_send_error", "")!!.startsWith("Ignored jump") }
        // Neither ignored fix may produce a gpsok.
        assertTrue(sent("gpsok").isEmpty())
    }

    @Test
    fun watchdogRunsWhileEnabledAndStopEndsIt() {
        val service = start()
        // Creating the service must schedule the watchdog, whose PendingIntent carries
        // ACTION_ENSURE and starts a foreground service.
        val alarm = shadowOf(alarms).peekNextScheduledAlarm()!!
        assertEquals(TrackingService.ACTION_ENSURE, shadowOf(alarm.operation).savedIntent.action)
        assertTrue(shadowOf(alarm.operation).isForegroundService)

        service.withIntent(Intent(app, TrackingService::class.java).setAction(TrackingService.ACTION_STOP)).startCommand(0, 1)
        // A stop must end the service, clear tracking_enabled and cancel the alarm, as the next
        // two asserts check.
        assertTrue(shadowOf(service.get()).isStoppedBySelf)
        assertTrue(!prefs.getBoolean("tracking_enabled", true))
        assertNull(shadowOf(alarms).peekNextScheduledAlarm())

        // With tracking off, the watchdog's ACTION_ENSURE only stops the service again.
        val again = start(Intent(app, TrackingService::class.java).setAction(TrackingService.ACTION_ENSURE)).startCommand(0, 1)
        assertTrue(shadowOf(again.get()).isStoppedBySelf)
    }

    @Test
    fun bootRestartsTrackingOnlyWithAutoStartup() {
        val boot = Intent(Intent.ACTION_BOOT_COMPLETED)
        // With auto_startup false, nothing starts, even though setUp left tracking enabled.
        prefs.edit().putBoolean("auto_startup", false).commit()
        BootReceiver().onReceive(app, boot)
        assertNull(shadowOf(app as android.app.Application).nextStartedService)

        // tracking_enabled is still true from setUp, so only auto_startup decides here.
        prefs.edit().putBoolean("auto_startup", true).commit()
        BootReceiver().onReceive(app, boot)
        val started = shadowOf(app as android.app.Application).nextStartedService
        assertEquals(TrackingService::class.java.name, started.component?.className)
        assertEquals(TrackingService.ACTION_ENSURE, started.action)
    }
}
