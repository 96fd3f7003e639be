/*
 * Only sets the shared confirmation flag to false and starts no other work.
 */
package co.dalrirel.mobiletracker.ui.screens

import androidx.compose.runtime.MutableState

internal class HideClearConfirm(
    private val showClearConfirm: MutableState<Boolean>
) : () -> Unit {
    override fun invoke() {
        showClearConfirm.value = false
    }
}
