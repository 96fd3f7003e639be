/*
 * Tests the data layer through the real AppComponent of the Robolectric application. It checks
 * that the repository is a singleton, that the Room DAO upserts, reads and clears a config row,
 * that the Retrofit API posts JSON to the first configured server, and that Gson maps an empty
 * object to null fields.
 */
package co.dalrirel.mobiletracker.di

import android.content.Context
import androidx.test.core.app.ApplicationProvider
import co.dalrirel.mobiletracker.TrackerApplication
import co.dalrirel.mobiletracker.data.local.DeviceConfigEntity
import co.dalrirel.mobiletracker.data.remote.ApiResponse
import co.dalrirel.mobiletracker.data.remote.LocationPayload
import co.dalrirel.mobiletracker.testing.TrackerStubServer
import kotlinx.coroutines.runBlocking
import okhttp3.ResponseBody
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertSame
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class DataLayerTest {
    /**
     * Robolectric creates a fresh application for each test, so every test gets a new component
     * and database.
     */
    private val app = ApplicationProvider.getApplicationContext<TrackerApplication>()

    @Test
    fun configDaoUpsertsGetsAndClearsThroughTheComponent() = runBlocking {
        val repository = app.component.trackerRepository()
        assertSame(repository, app.component.trackerRepository())
        val dao = repository.configDao
        // A fresh database holds no config row, so get returns null.
        assertNull(dao.get())
        val config = DeviceConfigEntity(serverUrl = "https://gps.fleet.example", intervalSeconds = 30, autoStart = true, passwordHash = null)
        dao.upsert(config)
        // The second upsert wins, because get returns the copy with 60 seconds rather than the
        // original.
        dao.upsert(config.copy(intervalSeconds = 60))
        assertEquals(config.copy(intervalSeconds = 60), dao.get())
        dao.clear()
        assertNull(dao.get())
    }

    @Test
    fun apiPostsLocationAndSosToTheFirstServer() = runBlocking {
        TrackerStubServer().use { server ->
            app.getSharedPreferences("tracker_prefs", Context.MODE_PRIVATE).edit()
                .putString("server_url", "${server.url}/, https://gps.fleet.example").commit()
            val api = app.component.trackerRepository().api
            val payload = LocationPayload("356938035643809", 52.52, 13.405, 12.5f, 90f, "gps", 1_700_000_000_000L)

            assertEquals(ApiResponse("ok", "stored location"), api.sendLocation(payload))
            assertEquals(ApiResponse("ok", "stored sos"), api.sendSos(payload.copy(priority = true)))
            // apiPosts keeps requests in arrival order, so last is the SOS post and first is the
            // location post.
            val (path, body) = server.apiPosts.last()
            assertEquals("/api/mobile/sos", path)
            assertEquals(true, body.getBoolean("priority"))
            assertEquals(52.52, server.apiPosts.first().second.getDouble("latitude"), 0.0)
            assertEquals("gps", server.apiPosts.first().second.getString("provider"))
        }
    }

    @Test
    fun answerWithoutFieldsMapsToNulls() {
        // Builds a separate Retrofit only to reach its Gson converter directly.
        val converter = AppModule.provideRetrofit(app)
            .responseBodyConverter<ApiResponse>(ApiResponse::class.java, arrayOf())
        // Gson leaves absent fields null rather than rejecting the object.
        assertEquals(ApiResponse(null, null), converter.convert(ResponseBody.create(null, "{}")))
    }
}
