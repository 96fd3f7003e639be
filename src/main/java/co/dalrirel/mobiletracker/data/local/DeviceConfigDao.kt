/*
 * Room access to device_config: get reads only the row with id 1, upsert replaces any row sharing
 * an id, clear empties the table.
 */
package co.dalrirel.mobiletracker.data.local

import androidx.room.Dao
import androidx.room.Insert
import androidx.room.OnConflictStrategy
import androidx.room.Query

@Dao
interface DeviceConfigDao {
    @Query("SELECT * FROM device_config WHERE id = 1")
    suspend fun get(): DeviceConfigEntity?

    @Insert(onConflict = OnConflictStrategy.REPLACE)
    suspend fun upsert(config: DeviceConfigEntity)

    @Query("DELETE FROM device_config")
    suspend fun clear()
}
