/*
 * Fills a lazy column with one row per menu item, each followed by a divider.
 */
package co.dalrirel.mobiletracker.ui

import android.content.SharedPreferences
import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.material3.Divider
import androidx.compose.runtime.MutableState

internal class MenuLazyContent(
    private val menu: List<MenuItem>,
    private val prefs: SharedPreferences,
    private val showPasswordDialog: MutableState<Boolean>,
    private val currentScreen: MutableState<String>,
) : (LazyListScope) -> Unit {
    override fun invoke(lazyColumn: LazyListScope) {
        lazyColumn.items(
            count = menu.size,
            key = MenuItemKey(MenuItem::screen, menu),
            contentType = { null },
        ) { i ->
            val item = menu[i]
            // Each row's action is built from its item plus the shared preferences and state
            // holders.
            MenuRow(item, menuItemAction(item, prefs, showPasswordDialog, currentScreen))
            Divider()
        }
    }
}
