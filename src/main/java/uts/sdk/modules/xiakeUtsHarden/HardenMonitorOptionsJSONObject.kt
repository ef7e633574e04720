/*
 * JSON-object form of the monitor options, with the callback held as a UTSCallback instead of a
 * Kotlin function.
 */
package uts.sdk.modules.xiakeUtsHarden

import io.dcloud.uts.UTSCallback
import io.dcloud.uts.UTSJSONObject

open class HardenMonitorOptionsJSONObject : UTSJSONObject() {
    open var intervalMs: Number? = null
    open var onViolation: UTSCallback? = null
}
