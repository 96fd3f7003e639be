/*
 * Creates a new Compose string state that starts at "main"; each call returns a separate holder.
 */
package co.dalrirel.mobiletracker.ui

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf

internal object CurrentScreenState : () -> MutableState<String> {
    override fun invoke(): MutableState<String> = mutableStateOf("main")
}
