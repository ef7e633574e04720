/*
 * Monitoring options: an optional interval in milliseconds and an optional callback that receives
 * each HardenViolation.
 */
package uts.sdk.modules.xiakeUtsHarden

import io.dcloud.uts.UTSObject

open class HardenMonitorOptions (
    /**
     * 监控检测间隔，单位毫秒
     */
    open var intervalMs: Number? = null,

    /**
     * 发现违规时的回调
     */
    open var onViolation: ((violation: HardenViolation) -> Unit)? = null,
) : UTSObject()
