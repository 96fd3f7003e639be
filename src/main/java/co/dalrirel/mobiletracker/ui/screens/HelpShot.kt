/*
 * Pairs an Int resource id with a text label, using data-class equality.
 */
package co.dalrirel.mobiletracker.ui.screens

internal data class HelpShot(
    val resId: Int,
    val label: String,
)
