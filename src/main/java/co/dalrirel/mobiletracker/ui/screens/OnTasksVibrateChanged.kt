/*
 * Handles the tasks vibrate toggle by storing the new checked value in shared state, then passing
 * preferences and saved flag to markSettingsDirty.
 */
package co.dalrirel.mobiletracker.ui.screens

import android.content.SharedPreferences
import androidx.compose.runtime.MutableState

internal class OnTasksVibrateChanged(
    private val tasksVibrate: MutableState<Boolean>,
    private val prefs: SharedPreferences,
    private val saveClicked: MutableState<Boolean>
) : (Boolean) -> Unit {
    override fun invoke(checked: Boolean) {
        tasksVibrate.value = checked
        markSettingsDirty(prefs, saveClicked)
    }
}
