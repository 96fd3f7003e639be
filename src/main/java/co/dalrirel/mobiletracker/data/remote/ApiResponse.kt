/*
 * Server reply with optional status and message, each null by default.
 */
package co.dalrirel.mobiletracker.data.remote

data class ApiResponse(
    val status: String? = null,
    val message: String? = null
)
