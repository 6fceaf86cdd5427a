/*
 * Records playback sessions as CDR rows in a repository and uploads finished ones to a server.
 * Starting a session inserts a row and keeps its id as the active session. The duration loop keeps
 * extending that row, and stopping writes its end date and remembers the stop time. The server
 * loop uploads rows completed before that remembered time, so it does nothing until the first
 * stop.
 */
package np.com.geniussystems.android.cdr.lib

import android.content.Context
import android.util.Log
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.withContext
import np.com.geniussystems.android.cdr.lib.database.entity.CDREntity
import np.com.geniussystems.android.cdr.lib.database.respository.ICDRRepository
import np.com.geniussystems.android.cdr.lib.http.CDRApiService

internal class Events(context: Context, private val repository: ICDRRepository, config: Config) : IEvents, IConfig {
    override var config: Config = config
        private set
    val ctx = context.applicationContext
    /**
     * -1 means no active session, so a stop in that state returns null and writes nothing.
     */
    private var activeCDRId: Long = -1
    private var lastStopDate: Date? = null
    // A formatter per use: the ticks, uploads and stops run on several threads at once.
    private val dateTimeFormat get() = SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.getDefault())

    override suspend fun start(resId: String, resName: String,platform : String, model: String ,version: String,serial : String,reseller_id : Int) {
        activeCDRId = startNewSession(resId, resName,platform,model,version,serial,reseller_id)
    }

    override suspend fun stop() : Date? {
        if (activeCDRId == -1L) return null
        val logId = activeCDRId
        // The id is cleared before the suspending update, so a second stop arriving meanwhile
        // returns null and does not update the row again.
        activeCDRId = -1L
        val stopDate = Date()
        withContext(Dispatchers.Default) {
            repository.updateEndDate(logId,dateTimeFormat.format(stopDate),stopDate)
        }
        lastStopDate = stopDate
        return stopDate
    }

    override suspend fun pause() {
        stop()
    }
    /**
     * Playing again inserts a fresh row rather than resuming the paused one.
     */
    override suspend fun play(resId: String, resName: String,platform : String, model: String ,version: String,serial : String,reseller_id : Int){
        start(resId, resName,platform,model,version,serial,reseller_id)
    }

    override fun updateConfig(newConfig: Config) {
        this.config = newConfig
    }

    override fun clear() {
        // Nothing is written here, so an open row keeps whatever end date its last tick gave it.
        activeCDRId = -1
        lastStopDate = null
    }

    private suspend fun startNewSession(resId: String, resName: String,platform : String, model: String ,version: String,serial : String,reseller_id : Int): Long = withContext(Dispatchers.Default) {
        val now = dateTimeFormat.format(Date())
        val entity = CDREntity(
            serviceId = config.serviceId,
            resourceId = resId,
            resourceName = resName,
            timestamp = now,
            startDate = now,
            // The DAO's updates move only a record whose end date lies before the new one.
            endDate = now,
            platform = platform,
            model = model,
            version = version,
            serial = serial,
            resellerId = reseller_id
        )
        repository.insert(entity)
    }

    override suspend fun startPeriodicDurationSync() {
        // The loop never ends by itself; only cancelling the calling coroutine stops it.
        while (true) {
            delay(config.getDurationSyncInterval(Config.TimeUnit.MILLISECOND))
            updateWatchDuration()
        }
    }

    override suspend fun startPeriodicServerSync() {
        while (true) {
            delay(config.getServerSyncInterval(Config.TimeUnit.MILLISECOND))
            lastStopDate?.let { uploadToServer(it) }
        }
    }

    private suspend fun updateWatchDuration(): Unit = withContext(Dispatchers.Default) {
        val stopDate = Date()
        // The same interval drives the loop's delay in milliseconds and the increment in seconds.
        // For example, a 30 s interval waits 30000 ms and then adds 30.
        repository.incrementDuration(activeCDRId,dateTimeFormat.format(stopDate),stopDate,config.getDurationSyncInterval(Config.TimeUnit.SECONDS))
    }

    suspend fun uploadToServer(date: Date): Unit = withContext(Dispatchers.Default) {
        var uploadList: List<CDREntity> = repository.findAllCompletedCDR(date)
        if (uploadList.isEmpty()) return@withContext

        // Derive a missing end date from the duration, otherwise recompute the duration from the dates
        uploadList = uploadList.map {
            if (it.endDate.isNullOrEmpty()) {
                // For example, a start of 10:00:00 with a duration of 90 gives an end of 10:01:30.
                val calculatedEndDate = Date(dateTimeFormat.parse(it.startDate).time + (it.duration * 1000))
                it.copy(endDate = dateTimeFormat.format(calculatedEndDate))
            } else {
                val endDate = dateTimeFormat.parse(it.endDate)
                val startDate = dateTimeFormat.parse(it.startDate)
                // For example, 10:00:00 to 10:02:05 gives 125 seconds.
                it.copy(duration = (endDate.time - startDate.time) / 1000)
            }
        }
        // Rows shorter than the pulse are left out of the upload. For example, with a pulse of 10,
        // a 7 second row is skipped.
        val correctedList = uploadList.filter { it.duration >= config.pulse }.map { it.cdrToUpload(dateTimeFormat.format(Date())) }
        // None reached the pulse length: drop the records without uploading
        if(correctedList.isEmpty()){
            repository.delete(uploadList.toTypedArray())
            return@withContext
        }
        try {
            val response = CDRApiService(config.baseURL, config.token,config.serial)
                .send(config.resellerId, config.subscriberId, correctedList) ?: return@withContext
            if (response.isSuccessful) {
                // The whole mapped list is deleted, including the short rows left out of the
                // upload.
                repository.delete(uploadList.toTypedArray())
            }
        } catch (exc: Exception) {
            // On failure the rows stay stored for the next attempt.
            Log.e("CDR Info Sync:Fail", exc.localizedMessage)
        }
    }



}
