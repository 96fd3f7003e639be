/*
 * Location fix sent to the server; speed and bearing may be null, priority defaults false.
 */
package co.dalrirel.mobiletracker.data.remote

data class LocationPayload(
    val imei: String,
    val latitude: Double,
    val longitude: Double,
    val speed: Float?,
    val bearing: Float?,
    val provider: String,
    val timestamp: Long,
    val priority: Boolean = false
)
