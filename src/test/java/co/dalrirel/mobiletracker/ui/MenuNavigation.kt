/*
 * Test helper that opens a main-menu entry: it scrolls the menu until the entry is composed, then
 * clicks that entry.
 */
package co.dalrirel.mobiletracker.ui

import androidx.compose.ui.test.hasScrollToNodeAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.AndroidComposeTestRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollToNode

/** Scrolls the main screen's menu to the item and opens it. */
fun AndroidComposeTestRule<*, *>.openFromMenu(item: String) {
    // onNode needs exactly one scrollable node on screen, or it fails.
    onNode(hasScrollToNodeAction()).performScrollToNode(hasText(item))
    onNodeWithText(item).performClick()
}
