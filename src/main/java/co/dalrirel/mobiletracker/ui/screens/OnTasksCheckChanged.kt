/*
 * Handles the tasks toggle by storing the new checked value in shared UI state, then passing the
 * preferences and saved flag to markSettingsDirty.
 */
package co.dalrirel.mobiletracker.ui.screens

import android.content.SharedPreferences
import androidx.compose.runtime.MutableState

internal class OnTasksCheckChanged(
    private val tasksCheck: MutableState<Boolean>,
    private val prefs: SharedPreferences,
    private val saveClicked: MutableState<Boolean>
) : (Boolean) -> Unit {
    override fun invoke(checked: Boolean) {
        tasksCheck.value = checked
        markSettingsDirty(prefs, saveClicked)
    }
}
