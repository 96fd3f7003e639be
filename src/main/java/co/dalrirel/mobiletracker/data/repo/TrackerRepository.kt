package co.dalrirel.mobiletracker.data.repo

import co.dalrirel.mobiletracker.data.local.DeviceConfigDao
import co.dalrirel.mobiletracker.data.remote.TrackerApi

/**
 * Holds the tracker API and the device config DAO that the app's component hands it.
 */
class TrackerRepository(
    val api: TrackerApi,
    val configDao: DeviceConfigDao,
)
