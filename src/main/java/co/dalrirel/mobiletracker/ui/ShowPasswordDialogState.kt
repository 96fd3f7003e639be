/*
 * Creates a new Compose boolean state that starts false; each call returns a separate, unshared
 * holder.
 */
package co.dalrirel.mobiletracker.ui

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf

internal object ShowPasswordDialogState : () -> MutableState<Boolean> {
    override fun invoke(): MutableState<Boolean> = mutableStateOf(false)
}
