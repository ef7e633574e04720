/*
 * Records one check's outcome as separate passed and risk flags, both false by default, with a
 * required detail text; JsonNotNull marks all three fields.
 */
package uts.sdk.modules.xiakeUtsHarden

import io.dcloud.uts.JsonNotNull
import io.dcloud.uts.UTSObject

open class HardenItemResult (
    /**
     * 当前检测项是否通过
     */
    @JsonNotNull
    open var passed: Boolean = false,

    /**
     * 当前检测项是否命中风险
     */
    @JsonNotNull
    open var risk: Boolean = false,

    /**
     * 当前检测的补充说明
     */
    @JsonNotNull
    open var detail: String,
) : UTSObject()
