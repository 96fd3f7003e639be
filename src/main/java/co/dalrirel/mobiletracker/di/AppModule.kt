/*
 * Builds the objects the component caches: a Retrofit client with Gson conversion aimed at the
 * configured server, the TrackerApi proxy created from it, the Room database file and its DAO.
 */
package co.dalrirel.mobiletracker.di

import android.content.Context
import androidx.room.Room
import co.dalrirel.mobiletracker.data.local.DeviceConfigDao
import co.dalrirel.mobiletracker.data.local.TrackerDatabase
import co.dalrirel.mobiletracker.data.remote.TrackerApi
import retrofit2.Retrofit
import retrofit2.converter.gson.GsonConverterFactory

object AppModule {
    /**
     * The base URL is the first entry of the server_url setting, with https when it names no scheme.
     */
    fun provideRetrofit(context: Context): Retrofit {
        val fallback = "https://gps.fleet.example"
        val prefs = context.getSharedPreferences("tracker_prefs", Context.MODE_PRIVATE)
        // server_url may list several servers split by comma, semicolon or newline, and blank
        // entries are skipped. For example, " , host:8080/;b" yields host:8080/, and a setting
        // with no usable entry falls back to the default.
        val first = (prefs.getString("server_url", fallback) ?: fallback)
            .split(',', ';', '\n')
            .map { it.trim() }
            .firstOrNull { it.isNotEmpty() } ?: fallback
        val base = if (first.startsWith("http", ignoreCase = true)) first else "https://$first"
        return Retrofit.Builder()
            .baseUrl(base.trimEnd('/') + "/")
            .addConverterFactory(GsonConverterFactory.create())
            .build()
    }

    fun provideTrackerApi(retrofit: Retrofit): TrackerApi = retrofit.create(TrackerApi::class.java)

    fun provideTrackerDatabase(context: Context): TrackerDatabase =
        Room.databaseBuilder(context, TrackerDatabase::class.java, "tracker.db").build()

    fun provideDeviceConfigDao(db: TrackerDatabase): DeviceConfigDao = db.configDao()
}
