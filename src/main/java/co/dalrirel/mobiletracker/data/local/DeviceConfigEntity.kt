/*
 * One device configuration row; id defaults to 1, the only row the DAO's get reads.
 */
package co.dalrirel.mobiletracker.data.local

import androidx.room.Entity
import androidx.room.PrimaryKey

@Entity(tableName = "device_config")
data class DeviceConfigEntity(
    @PrimaryKey val id: Int = 1,
    val serverUrl: String,
    val intervalSeconds: Int,
    val autoStart: Boolean,
    val passwordHash: String?
)
