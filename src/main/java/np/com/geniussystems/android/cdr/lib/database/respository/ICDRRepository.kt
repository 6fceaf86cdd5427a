/*
 * Declares the storage contract that CDRRepository implements. Every operation is a suspend
 * function, so callers must invoke it from a coroutine.
 */
package np.com.geniussystems.android.cdr.lib.database.respository

import np.com.geniussystems.android.cdr.lib.database.entity.CDREntity
import java.util.Date

internal interface ICDRRepository {
    suspend fun insert(cdrEntity: CDREntity): Long
    suspend fun insertAll(cdrEntity: Array<CDREntity>)
    suspend fun delete(cdrEntity: Array<CDREntity>)
    /**
     * The implementation passes this duration and date straight to the DAO's bulk delete.
     */
    suspend fun deleteAll(duration: Long, date: Date)
    suspend fun update(cdrEntity: Array<CDREntity>)
    suspend fun updateEndDate(id: Long, endDate: String, date: Date)
    suspend fun incrementDuration(id: Long, formattedEndDate: String, endDate: Date, duration: Long)
    suspend fun findAllCompletedCDR(date: Date): List<CDREntity>
}
