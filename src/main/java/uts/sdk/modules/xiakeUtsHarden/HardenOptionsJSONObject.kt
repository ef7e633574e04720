/*
 * Holds the same settings as HardenOptions on a UTSJSONObject, as nullable properties that start
 * as null.
 */
package uts.sdk.modules.xiakeUtsHarden

import io.dcloud.uts.UTSJSONObject

open class HardenOptionsJSONObject : UTSJSONObject() {
    open var expectedSignatureSha256: String? = null
    open var exitOnViolation: Boolean? = null
    open var checks: HardenChecksConfig? = null
}
