/*
 * Each run calls hardenCheck. When the report is not safe, it passes the collected violations in
 * order to monitorCallback, if one is set, and then calls exitApp if exitOnViolation is true. It
 * then reposts itself on monitorHandler after monitorInterval, so a null handler ends the loop
 * once the current run finishes.
 */
package uts.sdk.modules.xiakeUtsHarden

import io.dcloud.uts.compareTo
import io.dcloud.uts.inc

open class HardenMonitorRunnable : Runnable {
    override fun run() {
        val report = hardenCheck()
        if (!report.safe) {
            val violations = collectViolations(report)
            val callback = monitorCallback
            if (callback != null) {
                var i: Number = 0
                while (i < violations.length) {
                    callback(violations[i])
                    i++
                }
            }
            if (exitOnViolation) {
                exitApp()
            }
        }
        // Reschedule the next check while monitoring is active
        monitorHandler?.postDelayed(this, monitorInterval.toLong())
    }
}
