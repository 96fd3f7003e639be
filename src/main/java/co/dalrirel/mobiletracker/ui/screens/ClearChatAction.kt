/*
 * Hides the confirmation flag, then launches clearChat on the given scope with the imei, the
 * shared message list, the loading and status state, and the context. Each invoke starts one more
 * coroutine.
 */
package co.dalrirel.mobiletracker.ui.screens

import android.content.Context
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.snapshots.SnapshotStateList
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

internal class ClearChatAction(
    private val scope: CoroutineScope,
    private val showClearConfirm: MutableState<Boolean>,
    private val imei: String,
    private val messages: SnapshotStateList<ChatLine>,
    private val loading: MutableState<Boolean>,
    private val statusLine: MutableState<String>,
    private val context: Context
) : () -> Unit {
    override fun invoke() {
        // Dismiss the confirmation first, then clear the chat in the background.
        showClearConfirm.value = false
        // The launch is not awaited, so invoke returns at once, and an exception from clearChat
        // goes to the scope rather than to the caller.
        scope.launch {
            clearChat(
                imei = imei,
                messages = messages,
                loading = loading,
                statusLine = statusLine,
                ctx = context,
            )
        }
    }
}
