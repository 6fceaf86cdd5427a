/*
 * Tests the CDR library under Robolectric against a local CDR server: each test starts from an
 * empty record table, builds a CDR through getInstance or an Events directly, drives it with play,
 * stop and pause while advancing the main looper, and checks the database rows and what the server
 * received. Real sleeps of over a second are needed because record dates count whole seconds, so a
 * tick without them would leave duration and endDate unchanged. tearDown terminates the instance
 * and stops the server, so the next test's getInstance builds a fresh CDR.
 */
package np.com.geniussystems.android.cdr.lib

import android.os.Looper
import java.time.Duration
import java.util.Date
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.runBlocking
import np.com.geniussystems.android.cdr.lib.database.CDRDatabase
import np.com.geniussystems.android.cdr.lib.database.entity.CDREntity
import np.com.geniussystems.android.cdr.lib.database.respository.CDRRepository
import np.com.geniussystems.android.cdr.lib.utils.CDRUtils
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotSame
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import stubs.CdrServer
import testsupport.waitUntil

@RunWith(RobolectricTestRunner::class)
class CdrTest {
    private val context = RuntimeEnvironment.getApplication()
    private val dao = CDRDatabase.getAppDatabase(context).cdrDao()
    private lateinit var server: CdrServer
    private var cdr: CDR? = null

    /**
     * Runs before each test, because the database is shared by all tests.
     */
    @Before
    fun clearRecords() = runBlocking(Dispatchers.IO) { dao.delete(*dao.getAll().toTypedArray()) }

    @After
    fun tearDown() {
        cdr?.terminate()
        // server is lateinit and only set by tests that start one, so the check avoids an
        // UninitializedPropertyAccessException.
        if (::server.isInitialized) server.shutdown()
    }

    /**
     * Reads every row afresh, so the waits built on it see the library's later writes.
     */
    private fun rows(): List<CDREntity> = runBlocking(Dispatchers.IO) { dao.getAll() }

    private fun start(settings: Map<String, String> = emptyMap()): CDR {
        server = CdrServer("tok", settings).also { it.start() }
        // The upload test shows 3, 44 and SER1 used as reseller, subscriber and serial in the
        // upload path, and 9 sent as service_id.
        return CDR.getInstance(context, Config("tok", server.url, "SER1", 3, 44, 9)).also { cdr = it }
    }

    /** Plays one session past a duration tick (a real second apart, as the dates count whole seconds). */
    private fun playOneTick(cdr: CDR): CDREntity {
        cdr.play("r1", "News", "tv", "m1", "1.0", "SER1", 3)
        waitUntil { rows().size == 1 }
        // Over a second, so the tick's end date differs from the start date.
        Thread.sleep(1100)
        // Advances the main looper by exactly the duration sync interval, which fires one tick.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(cdr.config.getDurationSyncInterval(Config.TimeUnit.MILLISECOND)))
        waitUntil { rows()[0].duration > 0 }
        return rows()[0]
    }

    /**
     * A stored record with given dates and stored duration; the upload tests show the duration
     * sent is recomputed from the dates.
     */
    private fun record(start: String, end: String, duration: Long) = CDREntity(
        9, "r1", "News", start, end, null, duration, end, 1, "tv", "m1", "1.0", "SER1", 3
    )

    @Test
    fun sessionIsRecordedTickedAndClosedOnce() {
        val cdr = start()
        // serviceId given to start overrides the config's 9, both in the row and in cdr.config.
        cdr.start("r1", "News", "tv", "m1", "1.0", "SER1", 3, serviceId = 12)
        waitUntil { rows().size == 1 }
        val started = rows()[0]
        assertEquals(12, started.serviceId)
        assertEquals(12, cdr.config.serviceId)
        assertEquals("r1", started.resourceId)
        Thread.sleep(1100)
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(10))
        waitUntil { rows()[0].duration > 0 }
        val ticked = rows()[0]
        // Dates are strings compared lexically, which matches time order in the yyyy-MM-dd
        // HH:mm:ss form.
        assertTrue(ticked.endDate!! > started.endDate!!)

        Thread.sleep(1100)
        cdr.stop()
        // stop() writes a final end date a second after the tick.
        waitUntil { rows()[0].endDate != ticked.endDate }
        val stopped = rows()[0]
        Thread.sleep(1100)
        // A pause after stop must leave the closed session alone, so endDate stays as stop left
        // it.
        cdr.pause()
        // There is no change to wait on, so the looper is just idled for a while.
        repeat(30) { shadowOf(Looper.getMainLooper()).idle(); Thread.sleep(10) }
        assertEquals(stopped.endDate, rows()[0].endDate)
    }

    @Test
    fun realtimeStopUploadsTheSessionWithTheServersSettings() {
        // The server's settings replace the local config: realtime on, pulse 1 and a push interval
        // of 30 seconds.
        val cdr = start(mapOf("realtime" to "true", "pulse" to "1", "push_interval" to "30", "interim_update" to "10"))
        waitUntil { cdr.config.realtime }
        assertEquals(1, cdr.config.pulse)
        assertEquals(30, cdr.config.getServerSyncInterval(Config.TimeUnit.SECONDS))

        playOneTick(cdr)
        cdr.stop()
        waitUntil { server.uploads.size == 1 }
        val upload = server.uploads[0]
        // The upload's path and token come from the Config given to getInstance.
        assertEquals(listOf("3", "44", "SER1", "tok"), listOf(upload.reseller, upload.subscriber, upload.serial, upload.token))
        val sent = upload.cdrs[0].asJsonObject
        assertEquals(9, sent["service_id"].asInt)
        assertEquals("News", sent["resource_name"].asString)
        assertTrue(sent["duration"].asLong >= 1)
        // After a successful upload the local row is deleted.
        waitUntil { rows().isEmpty() }
    }

    @Test
    fun periodicSyncUploadsAfterTheLastStop() {
        // Realtime is off here, so stop does not upload; the 5-second push interval does.
        val cdr = start(mapOf("push_interval" to "5", "pulse" to "1"))
        waitUntil { cdr.config.getServerSyncInterval(Config.TimeUnit.SECONDS) == 5L }
        val ticked = playOneTick(cdr)
        Thread.sleep(1100)
        cdr.stop()
        waitUntil { rows()[0].endDate != ticked.endDate }
        assertTrue(server.uploads.isEmpty())
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5))
        waitUntil { server.uploads.size == 1 }
    }

    @Test
    fun settingThatFailsToParseLeavesTheConfigUnchanged() {
        // pulse cannot be parsed, so the whole settings load is dropped, realtime included, and
        // the defaults false and 10 remain.
        val cdr = start(mapOf("realtime" to "true", "pulse" to "often"))
        runBlocking { cdr.loadSettings() }
        assertEquals(false, cdr.config.realtime)
        assertEquals(10, cdr.config.pulse)
    }

    @Test
    fun configIsUpdatedAndTerminateLetsANewInstanceBeBuilt() {
        val cdr = start()
        cdr.updateConfig(cdr.config.copy(pulse = 3))
        assertEquals(3, cdr.config.pulse)
        cdr.terminate()
        val next = CDR.getInstance(context, Config("tok", server.url, "SER2", 3, 44, 9))
        this.cdr = next
        // terminate lets getInstance build a new instance with the new serial.
        assertNotSame(cdr, next)
        assertEquals("SER2", next.config.serial)
    }

    @Test
    fun uploadSendsRecordsReachingThePulseWithDurationsFromTheirDates() {
        server = CdrServer("tok").also { it.start() }
        val long = record("2026-01-01 10:00:00", "2026-01-01 10:02:05", 1)
        // Lasts 3 seconds, below the default pulse of 10, so it is dropped unsent.
        val short = record("2026-01-01 11:00:00", "2026-01-01 11:00:03", 3)
        // Duration 0 with equal dates, so it stays in the table.
        val unplayed = record("2026-01-01 12:00:00", "2026-01-01 12:00:00", 0)
        runBlocking(Dispatchers.IO) { dao.insertAll(long, short, unplayed) }
        val events = Events(context, CDRRepository(context), Config("tok", server.url, "SER1", 3, 44, 9))

        runBlocking { events.uploadToServer(Date()) }

        val sent = server.uploads.single().cdrs.single().asJsonObject
        // The sent duration is end minus start, 10:02:05 - 10:00:00 = 125 seconds, not the stored
        // 1.
        assertEquals(125, sent["duration"].asLong)
        assertEquals("2026-01-01 10:00:00", sent["start_date"].asString)
        // The sent row and the short one are gone; only the unplayed row with duration 0 is left.
        assertEquals(listOf(0L), rows().map { it.duration })
    }

    @Test
    fun uploadKeepsRecordsAfterAFailedResponseAndDropsShortOnesUnsent() {
        server = CdrServer("tok").also { it.start() }
        runBlocking(Dispatchers.IO) { dao.insertAll(record("2026-01-01 10:00:00", "2026-01-01 10:02:05", 1)) }
        // The server was started with tok, so the token expired is refused.
        val refused = Events(context, CDRRepository(context), Config("expired", server.url, "SER1", 3, 44, 9))
        runBlocking { refused.uploadToServer(Date()) }
        // A refused upload deletes nothing.
        assertEquals(1, rows().size)

        runBlocking(Dispatchers.IO) { dao.delete(*dao.getAll().toTypedArray()) }
        runBlocking(Dispatchers.IO) { dao.insertAll(record("2026-01-01 11:00:00", "2026-01-01 11:00:03", 3)) }
        val events = Events(context, CDRRepository(context), Config("tok", server.url, "SER1", 3, 44, 9))
        runBlocking { events.uploadToServer(Date()) }
        // The 3-second record is below the pulse, so it is deleted without being sent.
        assertTrue(rows().isEmpty())
        assertTrue(server.uploads.isEmpty())
    }

    @Test
    fun baseUrlKeepsSchemeAndAuthorityOnly() {
        // Keeps scheme, host and port with a trailing slash; no scheme or an illegal host gives
        // null.
        assertEquals("http://host:8080/", CDRUtils.getBaseUrl("http://host:8080/a/b?x"))
        assertNull(CDRUtils.getBaseUrl("a/b"))
        assertNull(CDRUtils.getBaseUrl("http://bad host/"))
    }
}
