/*
 * Renders an icon button that flips a shared Boolean state between shown and hidden. The icon and
 * its spoken description both come from the current value, so each tap swaps them on the next
 * recomposition.
 */
package co.dalrirel.mobiletracker.ui.screens

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Visibility
import androidx.compose.material.icons.filled.VisibilityOff
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState

internal class ApiKeyVisibilityButton(
    private val showTrackingApiKey: MutableState<Boolean>
) : @Composable () -> Unit {
    @Composable
    override fun invoke() {
        // The tap writes through the shared MutableState, so every composable reading that state
        // recomposes, not only this button.
        IconButton(onClick = { showTrackingApiKey.value = !showTrackingApiKey.value }) {
            Icon(
                imageVector = if (showTrackingApiKey.value) Icons.Filled.VisibilityOff else Icons.Filled.Visibility,
                contentDescription = if (showTrackingApiKey.value) "Hide API key" else "Show API key"
            )
        }
    }
}
