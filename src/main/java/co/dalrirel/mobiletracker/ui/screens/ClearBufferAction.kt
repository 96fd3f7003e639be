/*
 * Removes the cached location and send-status entries from shared preferences, sets the shared
 * saved flag back to false, and shows a short toast confirming the clear.
 */
package co.dalrirel.mobiletracker.ui.screens

import android.content.Context
import android.content.SharedPreferences
import android.widget.Toast
import androidx.compose.runtime.MutableState

internal class ClearBufferAction(
    private val prefs: SharedPreferences,
    private val context: Context,
    private val saveClicked: MutableState<Boolean>
) : () -> Unit {
    override fun invoke() {
        // apply() updates the in-memory preferences at once and writes to disk in the background,
        // so the toast can appear before the write finishes.
        prefs.edit()
            .remove("last_lat")
            .remove("last_lng")
            .remove("last_send_ts")
            .remove("last_send_error")
            .remove("last_ok_ts")
            .remove("tracker_online")
            .remove("last_fix_ts")
            .apply()
        saveClicked.value = false
        Toast.makeText(context, "Buffer cleared.", Toast.LENGTH_SHORT).show()
    }
}
