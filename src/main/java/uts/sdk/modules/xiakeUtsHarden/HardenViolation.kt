/*
 * Names the check item that was hit and carries its detail text; both are required constructor
 * arguments and marked JsonNotNull.
 */
package uts.sdk.modules.xiakeUtsHarden

import io.dcloud.uts.JsonNotNull
import io.dcloud.uts.UTSObject

open class HardenViolation (
    /**
     * 命中的检测项名称
     */
    @JsonNotNull
    open var item: String,

    /**
     * 违规详情
     */
    @JsonNotNull
    open var detail: String,
) : UTSObject()
