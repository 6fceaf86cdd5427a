/*
 * Keeps one recorder per process that turns start and stop calls into sessions kept by an Events
 * object, which also owns the Config read and changed here. On construction it uploads pending
 * records and fetches server settings in parallel, and starts periodic server sync only after both
 * finish. Each start closes any open session, uploads it when realtime is on, then opens a new one
 * with periodic duration sync. terminate clears events, cancels the coroutines and drops the
 * single instance.
 */
package np.com.geniussystems.android.cdr.lib

import android.content.Context
import android.util.Log
import java.util.Date
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.async
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import np.com.geniussystems.android.cdr.lib.database.respository.CDRRepository
import np.com.geniussystems.android.cdr.lib.http.CDRApiService

class CDR private constructor(context: Context, config: Config) : BaseCDR(), ICDR, IConfig {
    private val TAG = "CDR"

    /**
     * Owns both the session records and the Config; config and updateConfig below only forward to
     * it.
     */
    internal val events: IEvents = Events(context, CDRRepository(context), config)

    /**
     * Coroutine of the current session, cancelled before a new session starts and on stop so the
     * old duration sync does not keep running.
     */
    private var syncJob: Job? = null

    init {
        // Fixed when the object is built, not when the coroutine later runs, and handed to
        // uploadToServer.
        val currentDate = Date()
        // Upload pending records and load server settings before the periodic server sync starts
        launch {
            val uploadToServerDeferred = async { (events as Events).uploadToServer(currentDate) }
            val loadSettingsDeferred = async { loadSettings() }
            uploadToServerDeferred.await()
            loadSettingsDeferred.await()
            (events as Events).startPeriodicServerSync()
        }
    }

    companion object {
        /**
         * Makes the instance written inside the lock visible to threads that read it outside the
         * lock.
         */
        @Volatile
        private var INSTANCE: CDR? = null

        /**
         * The first read, taken without the lock, covers the usual case; the second, inside the
         * lock, stops two threads from building two instances. Only the application context is
         * kept.
         */
        fun getInstance(context: Context, config: Config): CDR {
            return INSTANCE ?: synchronized(this) {
                INSTANCE ?: CDR(context.applicationContext, config).also { INSTANCE = it }
            }
        }
    }

    override fun start(
        resId: String,
        resName: String,
        platform: String,
        model: String,
        version: String,
        serial: String,
        reseller_id: Int,
        serviceId: Int?
    ) {
        // A null serviceId keeps the configured one; play relies on this by passing null.
        serviceId?.let {
            updateConfig(config.copy(serviceId = it))
        }

        Log.d("CheckingEventLog", "resName: ${resName}")

        syncJob?.cancel()
        syncJob = launch {

            // Closes any open session; a null date means nothing was open, which skips the upload.
            val date = events.stop()

            if(config.realtime && date != null) {
                // The upload runs alongside opening the new session instead of delaying it.
                async {
                    (events as Events).uploadToServer(date)
                }
            }

            events.start(resId, resName, platform, model, version, serial, reseller_id)
            events.startPeriodicDurationSync()
        }
    }

    override fun stop() {
        launch {
            syncJob?.cancel()
            // The session is closed first, so that its end date is in what goes up.
            val date = events.stop()
            if(config.realtime) {
                async { (events as Events).uploadToServer(date ?: Date())  }
            }
        }
    }

    override fun pause() {
        stop()
    }

    override fun play(
        resId: String,
        resName: String,
        platform: String,
        model: String,
        version: String,
        serial: String,
        reseller_id: Int
    ) {
        start(resId, resName, platform, model, version, serial, reseller_id, null)
    }

    override fun terminate() {
        events.clear()
        cancel()
        // Cleared so the next getInstance builds a new instance instead of returning this
        // cancelled one.
        INSTANCE = null
    }

    override val config: Config
        get() = (events as IConfig).config

    override fun updateConfig(newConfig: Config) {
        (events as IConfig).updateConfig(newConfig)
    }


    internal suspend fun loadSettings() {
        try {

            val api = CDRApiService(
                config.baseURL,
                config.token,
                config.serial
            )

            val result = withContext(Dispatchers.IO) {
                api.getSettings()
            }

            // A null result, failed call or empty body leaves config as it was.
            if (result != null && result.isSuccessful) {
                val settingData = result.body()
                settingData?.let {
                    // Each setting replaces config only when the server sent it; for example
                    // pushInterval "30" sets serverSyncIntervalSeconds to 30, while a non-numeric
                    // value throws, is caught below, and drops the whole update.
                    updateConfig(
                        config.copy(
                            realtime = if(it.realtime != null) java.lang.Boolean.parseBoolean(it.realtime) else config.realtime,
                            serverSyncIntervalSeconds = if(it.pushInterval != null) java.lang.Long.parseLong(it.pushInterval) else config.getServerSyncInterval(
                                Config.TimeUnit.SECONDS),
                            durationSyncIntervalSeconds = if(it.interimUpdate != null) java.lang.Long.parseLong(it.interimUpdate) else config.getDurationSyncInterval(
                                Config.TimeUnit.SECONDS),
                            pulse = if(it.pulse != null) Integer.parseInt(it.pulse) else config.pulse
                        ))
                }
            }

        } catch (ex: Exception) {
            ex.printStackTrace()
        }
    }
}
