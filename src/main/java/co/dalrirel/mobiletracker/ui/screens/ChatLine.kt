package co.dalrirel.mobiletracker.ui.screens

/**
 * One chat line.
 */
internal data class ChatLine(
    val id: Long,
    val dt: String,
    val side: String,
    val text: String,
    val status: Int,
    val source: String,
)
