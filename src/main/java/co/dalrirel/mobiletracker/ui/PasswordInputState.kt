/*
 * Creates a new Compose string state that starts empty; each call returns a separate holder.
 */
package co.dalrirel.mobiletracker.ui

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf

internal object PasswordInputState : () -> MutableState<String> {
    override fun invoke(): MutableState<String> = mutableStateOf("")
}
