/*
 * Enumerates six tab identifiers; declaration order sets each constant's ordinal.
 */
package co.dalrirel.mobiletracker.ui.nav

enum class TrackerTab {
    STATUS,
    TASK,
    CHAT,
    CAMERA,
    SETTINGS,
    SOS,
}
