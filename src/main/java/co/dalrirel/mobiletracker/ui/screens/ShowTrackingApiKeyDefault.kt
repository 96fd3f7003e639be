/*
 * Supplies a fresh MutableState holding false on each call, so the API key starts hidden.
 */
package co.dalrirel.mobiletracker.ui.screens

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf

internal object ShowTrackingApiKeyDefault : () -> MutableState<Boolean> {
    override fun invoke(): MutableState<Boolean> = mutableStateOf(false)
}
