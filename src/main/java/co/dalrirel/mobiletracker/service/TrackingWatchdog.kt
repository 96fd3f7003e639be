/*
 * Keeps tracking alive after process death and reboots. schedule sets one wake-up alarm two
 * minutes ahead, and its PendingIntent starts TrackingService in the foreground with
 * ACTION_ENSURE. cancel removes that alarm, and BootReceiver sends the same action after boot.
 * Both the watchdog and the receiver decide from flags in tracker_prefs.
 */
package co.dalrirel.mobiletracker.service

import android.app.AlarmManager
import android.app.PendingIntent
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.os.SystemClock
import androidx.core.content.ContextCompat

/**
 * An alarm that sends ACTION_ENSURE to the service; each schedule moves it on, so it fires only when
 * the service stops rescheduling it.
 */
object TrackingWatchdog {
    private const val INTERVAL_MS = 2 * 60 * 1000L

    fun schedule(context: Context) {
        val am = context.getSystemService(Context.ALARM_SERVICE) as AlarmManager
        // setAndAllowWhileIdle can still fire in Doze. Because ensureIntent always yields an equal
        // PendingIntent, a new alarm replaces the pending one instead of adding a second.
        am.setAndAllowWhileIdle(
            AlarmManager.ELAPSED_REALTIME_WAKEUP,
            SystemClock.elapsedRealtime() + INTERVAL_MS,
            ensureIntent(context)
        )
    }

    fun cancel(context: Context) {
        val am = context.getSystemService(Context.ALARM_SERVICE) as AlarmManager
        // cancel matches on an equal PendingIntent, and ensureIntent rebuilds one with the same
        // request code 0, component and action.
        am.cancel(ensureIntent(context))
    }

    fun isTrackingEnabled(context: Context): Boolean =
        context.getSharedPreferences("tracker_prefs", Context.MODE_PRIVATE).getBoolean("tracking_enabled", false)

    private fun ensureIntent(context: Context): PendingIntent {
        val intent = Intent(context, TrackingService::class.java).setAction(TrackingService.ACTION_ENSURE)
        // getForegroundService makes the alarm start the service as a foreground service, and
        // FLAG_UPDATE_CURRENT keeps a single PendingIntent for this request code and intent.
        return PendingIntent.getForegroundService(
            context, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE
        )
    }
}

/**
 * After a reboot, starts tracking again when "Auto startup" is on and tracking was enabled.
 */
class BootReceiver : BroadcastReceiver() {
    override fun onReceive(context: Context, intent: Intent) {
        if (intent.action != Intent.ACTION_BOOT_COMPLETED) return
        val prefs = context.getSharedPreferences("tracker_prefs", Context.MODE_PRIVATE)
        // auto_startup defaults to true, so only an explicit false blocks the restart, while
        // tracking_enabled must have been set to true.
        if (!prefs.getBoolean("auto_startup", true) || !TrackingWatchdog.isTrackingEnabled(context)) return
        ContextCompat.startForegroundService(
            context,
            Intent(context, TrackingService::class.java).setAction(TrackingService.ACTION_ENSURE)
        )
    }
}
