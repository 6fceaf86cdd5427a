// Example: what an app does with the CDR library (sessions and player events), against the
// stand-in CDR server. Run: mvn test -Dtest=CdrExample
package examples

import android.os.Looper
import java.time.Duration
import np.com.geniussystems.android.cdr.lib.AuthConfig
import np.com.geniussystems.android.cdr.lib.CDR
import np.com.geniussystems.android.cdr.lib.Config
import np.com.geniussystems.android.cdr.lib.ZenOCXConfig
import np.com.geniussystems.android.cdr.lib.ZenOcxCDR
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import stubs.CdrServer
import testsupport.waitUntil

@RunWith(RobolectricTestRunner::class)
class CdrExample {
    /** Lets the main looper run what the library posted, while its database work completes. */
    private fun settle() = repeat(50) { shadowOf(Looper.getMainLooper()).idle(); Thread.sleep(10) }

    @Test
    fun run() {
        val server = CdrServer("app-token", mapOf("realtime" to "true", "pulse" to "1")).also { it.start() }
        val cdr = CDR.getInstance(RuntimeEnvironment.getApplication(), Config("app-token", server.url, "STB-001", 3, 44, 9))
        waitUntil { cdr.config.realtime }
        println("settings from the server: ${cdr.config}")

        cdr.play("ch-7", "News 24", "tv", "box-1", "1.0", "STB-001", 3)
        settle()
        Thread.sleep(2000) // the viewer watches
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(10)) // one duration tick
        settle()
        cdr.stop()
        waitUntil { server.uploads.isNotEmpty() }
        server.uploads.forEach { println("server stored for /resellers/${it.reseller}/subscribers/${it.subscriber}/stbs/${it.serial}: ${it.cdrs}") }
        cdr.terminate()

        val player = ZenOcxCDR(AuthConfig(server.url, "app-token"), ZenOCXConfig("movie-42", "44", "session-1", 10, 30, 5), null)
        player.play()
        for (position in 0L..10_000L step 1000) player.heartBeat(position)
        player.pause()
        waitUntil { server.playEvents.size == 5 }
        server.playEvents.forEach { println("play event for video ${it.videoId}: ${it.event}") }
        player.terminate()
        server.shutdown()
    }
}
