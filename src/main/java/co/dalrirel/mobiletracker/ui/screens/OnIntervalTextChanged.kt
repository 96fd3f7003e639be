/*
 * Handles edits to the interval field by storing the raw text unparsed, then passing the
 * preferences and saved flag to markSettingsDirty.
 */
package co.dalrirel.mobiletracker.ui.screens

import android.content.SharedPreferences
import androidx.compose.runtime.MutableState

internal class OnIntervalTextChanged(
    private val intervalText: MutableState<String>,
    private val prefs: SharedPreferences,
    private val saveClicked: MutableState<Boolean>
) : (String) -> Unit {
    override fun invoke(it: String) {
        intervalText.value = it
        markSettingsDirty(prefs, saveClicked)
    }
}
