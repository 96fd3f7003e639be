/*
 * Handles the chat toggle by storing the new checked value in shared UI state, then passing the
 * preferences and saved flag to markSettingsDirty.
 */
package co.dalrirel.mobiletracker.ui.screens

import android.content.SharedPreferences
import androidx.compose.runtime.MutableState

internal class OnChatCheckChanged(
    private val chatCheck: MutableState<Boolean>,
    private val prefs: SharedPreferences,
    private val saveClicked: MutableState<Boolean>
) : (Boolean) -> Unit {
    override fun invoke(checked: Boolean) {
        chatCheck.value = checked
        markSettingsDirty(prefs, saveClicked)
    }
}
