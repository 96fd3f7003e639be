/*
 * Retrofit calls posting a LocationPayload as a routine location or as SOS.
 */
package co.dalrirel.mobiletracker.data.remote

import retrofit2.http.Body
import retrofit2.http.POST

interface TrackerApi {
    /**
     * A leading slash makes Retrofit resolve from the host root, ignoring any base URL path.
     */
    @POST("/api/mobile/location")
    suspend fun sendLocation(@Body payload: LocationPayload): ApiResponse

    @POST("/api/mobile/sos")
    suspend fun sendSos(@Body payload: LocationPayload): ApiResponse
}
