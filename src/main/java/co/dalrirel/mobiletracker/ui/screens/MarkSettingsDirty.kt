/*
 * Marks settings as unsaved: the in-memory flag changes at once, while apply writes the stored
 * flag in the background.
 */
package co.dalrirel.mobiletracker.ui.screens

import android.content.SharedPreferences
import androidx.compose.runtime.MutableState

/**
 * Clears the saved flag, in state and in prefs, as every settings edit does.
 */
internal fun markSettingsDirty(prefs: SharedPreferences, saveClicked: MutableState<Boolean>) {
    saveClicked.value = false
    prefs.edit().putBoolean("settings_saved_green", false).apply()
}
