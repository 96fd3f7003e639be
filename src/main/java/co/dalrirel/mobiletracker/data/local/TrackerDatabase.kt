/*
 * Room database with only the device_config table at schema version 1, reached through configDao.
 */
package co.dalrirel.mobiletracker.data.local

import androidx.room.Database
import androidx.room.RoomDatabase

@Database(entities = [DeviceConfigEntity::class], version = 1, exportSchema = false)
abstract class TrackerDatabase : RoomDatabase() {
    abstract fun configDao(): DeviceConfigDao
}
