// The app's part, which a uni-app app plays on a device: it joins the plugin through the ...ByJs
// functions. Robolectric stands in for the device. Left out of `mvn test` by its name; run it with
// `mvn -q test -Dtest=HardenExample` and the harden.* system properties that README lists.
package uts.sdk.modules.xiakeUtsHarden

import android.os.Looper
import io.dcloud.uts.UTSCallback
import java.time.Duration
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowLog

/**
 * Builds a device from system properties, prints one report and the monitor's violations, and
 * asserts nothing.
 */
@RunWith(RobolectricTestRunner::class)
class HardenExample {
    /**
     * Splits a comma-separated property, trimming entries and dropping empty ones; an unset
     * property gives an empty list.
     */
    private fun list(name: String) = System.getProperty(name).orEmpty().split(",").map { it.trim() }.filter { it.isNotEmpty() }

    @Test
    fun run() {
        // Sends Robolectric's Log output to stdout so the plugin's log lines appear next to the
        // printed report.
        ShadowLog.stream = System.out
        install(*list("harden.install").toTypedArray())
        // harden.cert holds certificate hex bytes, as sign expects; without it sign is not called.
        System.getProperty("harden.cert")?.let { sign(it) }
        if (System.getProperty("harden.debuggable") == "true") makeDebuggable()

        val off = list("harden.off")
        initHardenByJs(HardenOptionsJSONObject().apply {
            expectedSignatureSha256 = System.getProperty("harden.signature")
            // Unset leaves null for the plugin to decide; toBoolean gives true only for "true" in
            // any case, false for other text.
            exitOnViolation = System.getProperty("harden.exit")?.toBoolean()
            // Every check runs unless harden.off names it.
            checks = HardenChecksConfig("debug" !in off, "root" !in off, "emulator" !in off, "hook" !in off, "signature" !in off, "tamper" !in off)
        })

        val report = hardenCheckByJs()
        val items = listOf("debug" to report.debug, "root" to report.root, "emulator" to report.emulator,
            "hook" to report.hook, "signature" to report.signature, "tamper" to report.tamper)
        for ((name, item) in items) println("$name: passed=${item.passed} risk=${item.risk} detail=${item.detail}")
        println("safe=${report.safe}")

        // Null when unset; text that is not a number makes toLong throw.
        val interval = System.getProperty("harden.interval")?.toLong()
        var received = 0
        startMonitorByJs(HardenMonitorOptionsJSONObject().apply {
            intervalMs = interval
            onViolation = object : UTSCallback() {
                override fun invoke(vararg args: Any?): Any? {
                    val violation = args[0] as HardenViolation
                    received++
                    println("violation: ${violation.item}: ${violation.detail}")
                    return null
                }
            }
        })
        val looper = shadowOf(Looper.getMainLooper())
        // 2000 ms is used when harden.interval is unset; with an interval of 500 the run idles
        // 1000 ms, two ticks, before stopping.
        val tick = Duration.ofMillis(interval ?: 2000)
        looper.idleFor(tick.multipliedBy(2))
        stopMonitorByJs()
        // The count is taken at stop, so the difference printed below is the number of callbacks
        // during one more tick after stopMonitorByJs.
        val before = received
        looper.idleFor(tick)
        println("monitor stopped: ${received - before} violations after stop, $before before")
    }
}
