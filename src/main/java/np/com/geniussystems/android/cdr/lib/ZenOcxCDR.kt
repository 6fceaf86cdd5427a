/*
 * Reports playback events for one video to a remote API, building each request from the fixed
 * config plus the current bitrate. Player callbacks each launch a coroutine that sends one named
 * event. A small state machine turns repeated play calls into resume events and drops duplicate
 * pauses. heartBeat takes the playback position and sends "active" and "heartbeat" events on
 * whole-second boundaries.
 */
package np.com.geniussystems.android.cdr.lib

import kotlinx.coroutines.launch
import np.com.geniussystems.android.cdr.lib.http.ZenOCXApiService
import np.com.geniussystems.android.cdr.lib.http.model.PlayEvent

class ZenOcxCDR(
    config: AuthConfig,
    private val data: ZenOCXConfig,
    private val iBitrate: IBitrate?
) : BaseCDR() {

    private val apiService = ZenOCXApiService(config.baseURL, config.token)

    /**
     * Positions up to and including this many seconds use the start heartbeat interval; later
     * positions use the regular interval.
     */
    private var startHeartBeatLimit: Int = 60

    /**
     * Stays IDLE until the first play; buffer events are ignored while IDLE.
     */
    private var currentPlayerState: PlayerState = PlayerState.IDLE

    private fun getBitrate() = iBitrate?.getBitrate()

    fun play() {
        // Only the first play from IDLE sends "start" with value 1; every later play goes through
        // resume, so play from PLAY or PAUSE sends "resume".
        when (currentPlayerState) {
            PlayerState.PLAY, PlayerState.PAUSE, PlayerState.RESUME -> resume()
            else -> {
                currentPlayerState = PlayerState.PLAY
                launch {
                    apiService.sendPlayEvent(
                        data.videoId,
                        getPlayEventBody("start", 1, getBitrate())
                    )
                }
            }
        }

    }

    fun pause() {
        // Repeated pause calls send a single "pause" until play changes the state.
        if (currentPlayerState != PlayerState.PAUSE) {
            currentPlayerState = PlayerState.PAUSE
            launch {
                apiService.sendPlayEvent(
                    data.videoId,
                    getPlayEventBody("pause", 0, getBitrate())
                )
            }
        }
    }

    private fun resume() {
        if (currentPlayerState != PlayerState.RESUME) {
            currentPlayerState = PlayerState.RESUME
            launch {
                apiService.sendPlayEvent(
                    data.videoId,
                    getPlayEventBody("resume", 0, getBitrate())
                )
            }
        }
    }

    /**
     * Seeking leaves the player state unchanged; the enum value becomes the event name.
     */
    fun seek(seek: SEEK) {
        launch {
            apiService.sendPlayEvent(
                data.videoId,
                getPlayEventBody(seek.value, 0, getBitrate())
            )
        }
    }

    fun playEnd() {
        launch {
            apiService.sendPlayEvent(
                data.videoId,
                getPlayEventBody("end", 0, getBitrate())
            )
        }
    }

    fun close() {
        launch {
            apiService.sendPlayEvent(
                data.videoId,
                getPlayEventBody("close", 0, getBitrate())
            )
        }
    }

    fun buffer(seconds: Int) {
        // Buffering before the first play is dropped; the seconds are sent as the event value.
        if (currentPlayerState == PlayerState.IDLE) return
        launch {
            apiService.sendPlayEvent(
                data.videoId,
                getPlayEventBody("buffer", seconds, getBitrate())
            )
        }
    }

    /**
     * Starts at -1 so that position 0 counts as a new second on the first call.
     */
    var currentSeconds: Int = -1
    private var activeDurationTaskComplete: Boolean = false

    fun heartBeat(position: Long) {
        // Integer division truncates, e.g. 1999 ms gives second 1, and further calls within that
        // second are skipped below.
        val seconds = (position / 1000).toInt()
        if (seconds != currentSeconds) {
            currentSeconds = seconds
            if (!activeDurationTaskComplete) {
                // A null activeDuration becomes -1, which no position of zero or more matches, so
                // "active" is never sent.
                val activeDuration = data.activeDuration ?: -1
                if (activeDuration == seconds) {
                    launch {
                        apiService.sendPlayEvent(
                            data.videoId,
                            getPlayEventBody("active", activeDuration, getBitrate())
                        ).also {
                            // The flag is set only on a successful response, so a failed send is
                            // retried if playback reaches that second again, for example after
                            // seeking back.
                            if (it!!.isSuccessful)
                                activeDurationTaskComplete = true
                        }
                    }
                }
            }
            if (seconds <= startHeartBeatLimit) {
                // start heart beat
                val startHeartBeat = data.startHeartBeatDuration ?: 0
                // A null or zero interval disables this. With an interval of 10, events fire at
                // seconds 0, 10, and so on up to 60.
                if (startHeartBeat != 0 && seconds % startHeartBeat == 0) {
                    launch {
                        apiService.sendPlayEvent(
                            data.videoId,
                            getPlayEventBody("heartbeat", startHeartBeat, getBitrate())
                        )
                    }
                }
            } else {
                // regular heart beat after the start period
                val defaultHeartBeat = data.heartBeatDuration ?: 0
                // With an interval of 30, the first regular beat is at 90, because second 60 still
                // falls in the start branch.
                if (defaultHeartBeat != 0 && seconds % defaultHeartBeat == 0) {
                    launch {
                        apiService.sendPlayEvent(
                            data.videoId,
                            getPlayEventBody("heartbeat", defaultHeartBeat, getBitrate())
                        )
                    }
                }
            }
        }
    }

    private fun getPlayEventBody(
        eName: String,
        eVal: Int,
        bitrate: String?
    ): PlayEvent {
        // Missing optional fields default to "NA", 0 or "Android"; rand is a fresh integer from 0
        // to 99999 for each body.
        return PlayEvent(
            eName = eName,
            eval = eVal,
            bitrate = bitrate,
            subscriberId = data.subscriberId,
            sessionId = data.sessionId,
            videoId = data.videoId,
            gender = data.gender ?: "NA",
            city = data.city ?: "NA",
            deviceOS = data.deviceOS ?: "Android",
            language = data.language ?: "NA",
            rand = (Math.random() * 100000).toInt(),
            age = data.age ?: 0,
            deviceMake = data.deviceMake ?: "NA"
        )
    }

    fun terminate() {
        cancel()
    }

    enum class PlayerState {
        PLAY, PAUSE, RESUME, IDLE
    }

    enum class SEEK(val value: String) {
        FWD("seekfwd"), REW("seekrew")
    }
}
