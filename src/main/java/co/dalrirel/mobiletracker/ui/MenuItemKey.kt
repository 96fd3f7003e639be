/*
 * Turns a lazy list index into the key of the menu item at that position.
 */
package co.dalrirel.mobiletracker.ui

internal class MenuItemKey(
    private val key: (MenuItem) -> Any,
    private val items: List<MenuItem>,
) : (Int) -> Any {
    /**
     * An index outside the list throws.
     */
    override fun invoke(index: Int): Any = key(items[index])
}
