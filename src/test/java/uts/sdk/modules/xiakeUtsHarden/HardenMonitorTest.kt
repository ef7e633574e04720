/*
 * Tests the periodic monitor, which reruns the enabled checks on the main Looper and hands each
 * risky item to a callback. Robolectric's main looper advances fake time through idleFor, so the
 * tests count callbacks tick by tick.
 */
package uts.sdk.modules.xiakeUtsHarden

import android.os.Looper
import io.dcloud.uts.UTSCallback
import java.time.Duration
import org.junit.Assert.assertEquals
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class HardenMonitorTest {
    private fun idle(ms: Long) = shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms))

    /**
     * Stops any monitor an earlier test started, so its callbacks do not mix into this test's
     * counts.
     */
    @Before
    fun stopEarlierMonitor() = stopMonitor()

    @Test
    fun monitorHandsOverViolationsEachTickUntilStopped() {
        install("com.topjohnwu.magisk")
        makeDebuggable()
        initHarden(HardenOptions("", false, only("root", "tamper", "debug")))
        val seen = mutableListOf<String>()
        val ignored = mutableListOf<String>()
        startMonitor(HardenMonitorOptions(100) { seen += it.item })
        // A second start while one runs is ignored: its 10 ms callback never fires and the 100 ms
        // timer keeps going.
        startMonitor(HardenMonitorOptions(10) { ignored += it.item })
        idle(99)
        assertEquals(emptyList<String>(), seen)
        // Now at 250 ms, the ticks at 100 and 200 have each reported root and then tamper, while
        // debug passes and is not handed over.
        idle(151)
        assertEquals(listOf("root", "tamper", "root", "tamper"), seen)
        assertEquals(emptyList<String>(), ignored)

        stopMonitor()
        idle(500)
        assertEquals(4, seen.size)

        // Starting again after stop works, and the first tick lands 100 ms later.
        startMonitor(HardenMonitorOptions(100) { seen += it.item })
        idle(100)
        assertEquals(6, seen.size)
    }

    @Test
    fun jsBridgeTakesJsonOptionsAndACallback() {
        makeDebuggable()
        initHardenByJs(HardenOptionsJSONObject().apply {
            expectedSignatureSha256 = ""
            exitOnViolation = false
            checks = only("tamper")
        })
        val seen = mutableListOf<HardenViolation>()
        startMonitorByJs(HardenMonitorOptionsJSONObject().apply {
            intervalMs = 50
            onViolation = object : UTSCallback() {
                // add returns true, which becomes the callback's result.
                override fun invoke(vararg args: Any?): Any? = seen.add(args.single() as HardenViolation)
            }
        })
        idle(50)
        stopMonitorByJs()
        assertEquals(listOf("tamper"), seen.map { it.item })
        // The monitor hands over the same detail that a fresh check gives.
        assertEquals(hardenCheckByJs().tamper.detail, seen[0].detail)
    }
}
