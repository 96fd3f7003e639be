/*
 * Unit tests of ComplianceEngine's speed judging and zone parsing, and of DeviceIdentity's choice
 * of ID, run under Robolectric for its Settings.Secure and TelephonyManager shadows. judge fixes a
 * 60 km/h road, a 5 km/h buffer, a 50 km/h towing cap and a 30 km/h zone cap, so each test varies
 * only the speed and one condition.
 */
package co.dalrirel.mobiletracker.util

import android.content.Context
import android.provider.Settings
import android.telephony.TelephonyManager
import androidx.test.core.app.ApplicationProvider
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class ComplianceRulesTest {
    private fun judge(speed: Int, road: Int? = 60, towing: Boolean = false, inZone: Boolean = false) =
        ComplianceEngine.evaluate(speed, road, towing, towingMaxKmh = 50, overSpeedBufferKmh = 5,
            inRestrictedZone = inZone, restrictedZoneMaxKmh = 30)

    @Test
    fun bufferDelaysViolationButNotWarning() {
        // With road 60 and buffer 5, 59 is safe and 60 reaches the limit and warns. The violation
        // starts at 66, the first speed above 60 + 5.
        assertEquals(ComplianceLevel.SAFE, judge(59).status)
        assertEquals(listOf("Near limit"), judge(60).reasons)
        assertEquals(ComplianceLevel.WARNING, judge(65).status)
        assertEquals(listOf("Over-speed"), judge(66).reasons)
        assertEquals(ComplianceLevel.VIOLATION, judge(66).status)
        // An unknown road limit falls back to 80 and stays null in the snapshot.
        assertEquals(80, judge(70, road = null).effectiveLimitKmh)
        assertEquals(null, judge(70, road = null).roadLimitKmh)
    }

    @Test
    fun towingAndZoneCapsLowerTheLimit() {
        // Towing takes the lower of 60 and 50, and 56 exceeds 50 + 5; only the towing reason is
        // listed.
        val towing = judge(56, towing = true)
        assertEquals(50, towing.effectiveLimitKmh)
        assertEquals(listOf("Towing speed violation"), towing.reasons)
        // The zone check ignores the buffer, so 32 in a 30 zone turns a warning into a violation.
        val zone = judge(32, inZone = true)
        assertEquals(ComplianceLevel.VIOLATION, zone.status)
        assertEquals(listOf("Near limit", "Restricted zone violation"), zone.reasons)
    }

    @Test
    fun malformedZonesAreSkipped() {
        // Each entry needs exactly three numbers, and spaces around them are trimmed. Entries with
        // one, two or four fields, non-numeric entries and empty entries are dropped.
        val zones = ComplianceEngine.parseRestrictedZones(" 52.52, 13.405, 200 ;bad;1,2;1,2,3,4;x,2,3;48.85,2.35,100;")
        assertEquals(listOf(RestrictedZone(52.52, 13.405, 200.0), RestrictedZone(48.85, 2.35, 100.0)), zones)
        assertTrue(ComplianceEngine.parseRestrictedZones("  ").isEmpty())
        // 52.521 lies about 111 m north of the 52.52 centre, inside 200 m; 52.53 is about 1.1 km
        // away.
        assertTrue(ComplianceEngine.isInsideAnyZone(52.521, 13.405, zones))
        assertFalse(ComplianceEngine.isInsideAnyZone(52.53, 13.405, zones))
    }

    @Test
    fun identityPrefersManualThenImeiThenAndroidId() {
        val app = ApplicationProvider.getApplicationContext<Context>()
        val prefs = app.getSharedPreferences("tracker_prefs", Context.MODE_PRIVATE)
        Settings.Secure.putString(app.contentResolver, Settings.Secure.ANDROID_ID, "android-id")
        // Without a manual ID or an IMEI, the Android ID is used.
        assertEquals("android-id", DeviceIdentity.readImeiOrAndroidId(app))
        shadowOf(app.getSystemService(TelephonyManager::class.java)).setImei("490154203237518")
        // A blank manual ID is ignored, so the IMEI wins; a padded manual ID is trimmed and beats
        // the IMEI.
        prefs.edit().putString("custom_imei", "   ").commit()
        assertEquals("490154203237518", DeviceIdentity.readImeiOrAndroidId(app))
        prefs.edit().putString("custom_imei", " 356938035643809 ").commit()
        assertEquals("356938035643809", DeviceIdentity.readImeiOrAndroidId(app))
    }
}
