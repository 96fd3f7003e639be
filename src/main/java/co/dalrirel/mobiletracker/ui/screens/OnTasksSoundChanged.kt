/*
 * Handles the tasks sound toggle by storing the new checked value in shared state, then passing
 * the preferences and saved flag to markSettingsDirty.
 */
package co.dalrirel.mobiletracker.ui.screens

import android.content.SharedPreferences
import androidx.compose.runtime.MutableState

internal class OnTasksSoundChanged(
    private val tasksSound: MutableState<Boolean>,
    private val prefs: SharedPreferences,
    private val saveClicked: MutableState<Boolean>
) : (Boolean) -> Unit {
    override fun invoke(checked: Boolean) {
        tasksSound.value = checked
        markSettingsDirty(prefs, saveClicked)
    }
}
