/*
 * Returns a device identifier in this order: a non-blank trimmed custom value from private
 * preferences, then the telephony IMEI, then the Android ID.
 */
package co.dalrirel.mobiletracker.util

import android.content.Context
import android.provider.Settings
import android.telephony.TelephonyManager

object DeviceIdentity {
    fun readImeiOrAndroidId(context: Context): String {
        val prefs = context.getSharedPreferences("tracker_prefs", Context.MODE_PRIVATE)
        val manual = prefs.getString("custom_imei", null)?.trim()
        if (!manual.isNullOrBlank()) return manual

        // Any exception from the lookup, such as a missing permission, is swallowed, so the code
        // falls through to the Android ID.
        val imei = runCatching {
            val tm = context.getSystemService(Context.TELEPHONY_SERVICE) as TelephonyManager
            tm.imei
        }.getOrNull()
        if (!imei.isNullOrBlank()) return imei

        return Settings.Secure.getString(context.contentResolver, Settings.Secure.ANDROID_ID)
    }
}
