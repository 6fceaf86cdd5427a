/*
 * Tests ZenOcxCDR's player events against a local server that records each event with its video id
 * and token: the fields and defaults of a start event, how repeated play and pause calls collapse,
 * and which heartbeat positions give heartbeat and active events. Events are sent in the
 * background, so the tests wait on the server's count and then idle the main looper a while, so
 * that any extra event would also show up.
 */
package np.com.geniussystems.android.cdr.lib

import android.os.Looper
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import stubs.CdrServer
import testsupport.waitUntil

@RunWith(RobolectricTestRunner::class)
class ZenOcxCdrTest {
    /**
     * A new server for each test instance, shut down after each test.
     */
    private val server = CdrServer("tok").also { it.start() }
    /**
     * A fixed bitrate lets the start event's bitrate be checked; passing null leaves the field
     * out.
     */
    private val bitrate = object : IBitrate {
        override fun getBitrate() = "720p"
    }

    @After
    fun tearDown() = server.shutdown()

    private fun player(config: ZenOCXConfig, iBitrate: IBitrate? = bitrate) =
        ZenOcxCDR(AuthConfig(server.url, "tok"), config, iBitrate)

    private fun names() = server.playEvents.map { it.event["ename"].asString }

    /** Lets every event sent so far reach the server and its reply come back. */
    private fun settle() = repeat(30) { shadowOf(Looper.getMainLooper()).idle(); Thread.sleep(10) }

    @Test
    fun playSendsStartWithTheVideoSubscriberSessionAndDefaults() {
        // Fields not given in ZenOCXConfig fall back to NA, Android and age 0.
        player(ZenOCXConfig("v1", "s1", "sess1", gender = "m")).play()
        waitUntil { server.playEvents.size == 1 }
        val received = server.playEvents[0]
        assertEquals("v1", received.videoId)
        assertEquals("tok", received.token)
        val event = received.event
        assertEquals("start", event["ename"].asString)
        assertEquals(1, event["eval"].asInt)
        assertEquals("720p", event["bitrate"].asString)
        assertEquals(listOf("s1", "sess1", "v1"), listOf("subscriberid", "sessionid", "videoid").map { event[it].asString })
        assertEquals(listOf("m", "NA", "Android", "NA", "NA"), listOf("gender", "city", "deviceos", "language", "devicemake").map { event[it].asString })
        assertEquals(0, event["age"].asInt)
        assertTrue(event.has("rand"))
    }

    @Test
    fun resumeAndPauseGoOnceEachUntilTheStateChanges() {
        // A buffer on a player that never played sends nothing, so every counted event is from v1.
        val idle = player(ZenOCXConfig("v2", "s1", "sess1"), null)
        idle.buffer(3)
        val zen = player(ZenOCXConfig("v1", "s1", "sess1"), null)
        // The first play sends start and the second resume; the third repeats the state and sends
        // nothing, the second pause is dropped the same way, and the play after the pause sends
        // another resume.
        zen.play()
        zen.play()
        zen.play()
        zen.pause()
        zen.pause()
        zen.play()
        zen.buffer(4)
        zen.seek(ZenOcxCDR.SEEK.FWD)
        zen.seek(ZenOcxCDR.SEEK.REW)
        zen.playEnd()
        zen.close()
        waitUntil { server.playEvents.size == 9 }
        settle()
        // Sorted, as events may reach the server out of order.
        assertEquals(
            listOf("buffer", "close", "end", "pause", "resume", "resume", "seekfwd", "seekrew", "start"),
            names().sorted()
        )
        assertTrue(server.playEvents.all { it.videoId == "v1" && !it.event.has("bitrate") })
        assertEquals(4, server.playEvents.single { it.event["ename"].asString == "buffer" }.event["eval"].asInt)
    }

    @Test
    fun heartbeatsFollowTheScheduleAndActiveGoesOnce() {
        val zen = player(ZenOCXConfig("v1", "s1", "sess1", startHeartBeatDuration = 10, heartBeatDuration = 30, activeDuration = 5))
        // Positions step by 250 ms up to 120 s; with start heartbeat 10, heartbeat 30 and active 5
        // the server gets seven heartbeats of 10, two of 30 and one active, ten events in all.
        for (position in 0L..120_000L step 250) zen.heartBeat(position)
        waitUntil { server.playEvents.size == 10 }
        settle()
        // A position already passed does not send active again.
        zen.heartBeat(5_000)
        settle()
        val beats = server.playEvents.filter { it.event["ename"].asString == "heartbeat" }.map { it.event["eval"].asInt }
        assertEquals(listOf(10, 10, 10, 10, 10, 10, 10, 30, 30), beats.sorted())
        assertEquals(1, names().count { it == "active" })

        // With startHeartBeatDuration 0 the player sends nothing over 90 seconds of positions, so
        // the count stays 10.
        val silent = player(ZenOCXConfig("v3", "s1", "sess1", startHeartBeatDuration = 0))
        for (position in 0L..90_000L step 1000) silent.heartBeat(position)
        settle()
        assertEquals(10, server.playEvents.size)
    }
}
