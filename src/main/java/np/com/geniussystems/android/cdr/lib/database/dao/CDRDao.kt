package np.com.geniussystems.android.cdr.lib.database.dao

import androidx.room.Dao
import androidx.room.Delete
import androidx.room.Insert
import androidx.room.Query
import androidx.room.Update
import java.util.Date
import np.com.geniussystems.android.cdr.lib.database.entity.CDREntity

/**
 * Data Access Object
 *
 * CDR Data Access Object that will save delete, retrieve and update data from local sqlite database
 */
@Dao
interface CDRDao {

    /**
     * Get all
     *
     * Query get all data from local sqlite database
     *
     * @return List of CDREntity which is the raw data from database
     */
    @Query("SELECT * FROM CDR")
    fun getAll(): List<CDREntity>

    /**
     * Find All completed CDR
     *
     * Retrieve all completed CDR (As they are needed to upload to server)
     * Requires current time after end date of which data to be retrieved and also requires duration,
     * that means that CDR with inactive duration will not be retrieved in this query
     *
     * @param currentTime Current Time to be retrieved from the server (or local system)
     * @return List of all CDREntity that should be uploaded
     */
    @Query("SELECT * FROM CDR WHERE end_date <=:currentTime AND duration > 0")
    fun findAllCompletedCDR(currentTime: Date): List<CDREntity>

    /**
     * Find By Id
     *
     * Retrieve only the CDREntity with the given id
     *
     * @param id Id of CDREntity in the database
     * @return CDREntity that is retrieved from the query
     */
    @Query("SELECT * FROM CDR WHERE id=:id")
    fun findById(id: Int): CDREntity

    /**
     * Find by IDs
     *
     * Get CDREntity matching with given Ids
     *
     * @param ids Ids for which CDR needs to be retrieved
     * @return List of CDREntity retrieved by given Ids
     */
    @Query("SELECT * FROM CDR WHERE id IN (:ids)")
    fun findByIds(ids: Array<Int?>): List<CDREntity>

    /**
     * Insert
     *
     * Insert Given CDR Entity to the database
     *
     * @param cdrEntity CDREntity that needs to be inserted to the database
     * @return The inserted ID
     */
    @Insert
    fun insert(cdrEntity: CDREntity): Long

    /**
     * Insert All
     *
     * Insert all cdr entity to the local database
     *
     * @param cdrEntity cdr entity to be inserted
     */
    @Insert
    fun insertAll(vararg cdrEntity: CDREntity)

    /**
     * Update the given CDREntity
     *
     * @param cdrEntity CDREntity to be updated in the database
     * @return Number of CDREntity that is updated in the database
     */
    @Update
    fun update(vararg cdrEntity: CDREntity): Int

    /**
     * Update End Date
     *
     * Update the end date of particular CDR (Needed while resource status change occurs)
     *
     * @param id CDR id to be updated
     * @param endDate new end date
     * @param timestamp new timestamp
     */
    @Query("UPDATE CDR SET end_date=:endDate WHERE id=:id AND end_date <:timestamp")
    fun updateEndDate(id: Long, endDate: String, timestamp: Date)

    /**
     * Increment Duration
     *
     * Increments duration given the that CDR end date is active
     *
     * @param id id of CDREntity to be incremented
     * @param timestamp new timestamp
     * @param endDate current end date
     * @param duration duration
     */
    @Query("UPDATE CDR SET timestamp=:timestamp, end_date=:endDate, duration=:duration WHERE id=:id AND end_date <=:endDate")
    fun incrementDuration(id: Long, timestamp: String, endDate: Date, duration: Long)

    /**
     * Delete
     *
     * Delete the given CDREntity
     *
     * @param cdrEntity CDREntity to be deleted from database
     */
    @Delete
    fun delete(vararg cdrEntity: CDREntity)

    /**
     * Delete all
     *
     * Delete all local records with zero duration
     */
    @Query("DELETE FROM CDR WHERE duration = 0")
    fun deleteAll()

    /**
     * Delete all
     *
     * Delete all Records: Before given date or if duration is 0
     *
     * @param duration 0
     * @param beforeDate CDR data before given date
     */
    @Query("DELETE FROM CDR WHERE duration = :duration OR end_date <= :beforeDate")
    fun deleteAll(duration: Long, beforeDate: Date)

    /**
     * Delete By Id
     *
     * Delete CDR Entity By Id
     *
     * @param id id to be deleted
     */
    @Query("DELETE FROM CDR WHERE id = :id")
    fun deleteById(id: Int)

    /**
     * Delete by Ids
     *
     * Delete CDR Entities with given Ids
     *
     * @param ids ids to be deleted
     */
    @Query("DELETE FROM CDR WHERE id IN (:ids)")
    fun deleteByIds(ids: Array<Int?>)
}
