/*
 * Gives the rest of the library suspend access to stored CDR records by forwarding every call to
 * the CDRDao taken from CDRDatabase. Array arguments are spread into the DAO's vararg parameters.
 */
package np.com.geniussystems.android.cdr.lib.database.respository

import android.content.Context
import np.com.geniussystems.android.cdr.lib.database.CDRDatabase
import np.com.geniussystems.android.cdr.lib.database.dao.CDRDao
import np.com.geniussystems.android.cdr.lib.database.entity.CDREntity
import java.util.Date

internal class CDRRepository(context: Context) : ICDRRepository {

    /**
     * The application context is used so that this repository never keeps a shorter-lived context,
     * such as an Activity, alive.
     */
    private val database = CDRDatabase.getAppDatabase(context.applicationContext)
    private val cdrDao: CDRDao = database.cdrDao()

    /**
     * Returns the DAO's Long result unchanged.
     */
    override suspend fun insert(cdrEntity: CDREntity) = cdrDao.insert(cdrEntity)

    override suspend fun insertAll(cdrEntity: Array<CDREntity>) {
        cdrDao.insertAll(*cdrEntity)
    }

    override suspend fun delete(cdrEntity: Array<CDREntity>) {
        cdrDao.delete(*cdrEntity)
    }

    override suspend fun deleteAll(duration: Long, date: Date) {
        cdrDao.deleteAll(duration, date)
    }

    override suspend fun update(cdrEntity: Array<CDREntity>) {
        cdrDao.update(*cdrEntity)
    }

    override suspend fun updateEndDate(id: Long, endDate: String, date: Date) {
        cdrDao.updateEndDate(id, endDate, date)
    }

    override suspend fun incrementDuration(
        id: Long,
        formattedEndDate: String,
        endDate: Date,
        duration: Long
    ) {
        cdrDao.incrementDuration(id, formattedEndDate, endDate, duration)
    }

    /**
     * The DAO query decides which rows count as completed for the given date.
     */
    override suspend fun findAllCompletedCDR(date: Date): List<CDREntity> {
        return cdrDao.findAllCompletedCDR(date)
    }
}
