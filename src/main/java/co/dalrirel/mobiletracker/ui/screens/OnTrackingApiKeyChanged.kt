/*
 * Handles edits to the API key field by storing the untrimmed text in shared state, then passing
 * preferences and saved flag to markSettingsDirty.
 */
package co.dalrirel.mobiletracker.ui.screens

import android.content.SharedPreferences
import androidx.compose.runtime.MutableState

internal class OnTrackingApiKeyChanged(
    private val trackingApiKey: MutableState<String>,
    private val prefs: SharedPreferences,
    private val saveClicked: MutableState<Boolean>
) : (String) -> Unit {
    override fun invoke(it: String) {
        trackingApiKey.value = it
        markSettingsDirty(prefs, saveClicked)
    }
}
