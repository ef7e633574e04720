/*
 * Holds one HardenItemResult per check area plus an overall safe flag. The item results are
 * required constructor arguments while safe defaults to false, and JsonNotNull marks every field.
 * HardenMonitorRunnable reads safe to decide whether to look for violations.
 */
package uts.sdk.modules.xiakeUtsHarden

import io.dcloud.uts.JsonNotNull
import io.dcloud.uts.UTSObject

open class HardenReport (
    /**
     * 是否通过全部启用的检测项
     */
    @JsonNotNull
    open var safe: Boolean = false,

    /**
     * 调试检测结果
     */
    @JsonNotNull
    open var debug: HardenItemResult,

    /**
     * Root 检测结果
     */
    @JsonNotNull
    open var root: HardenItemResult,

    /**
     * 模拟器检测结果
     */
    @JsonNotNull
    open var emulator: HardenItemResult,

    /**
     * Hook 检测结果
     */
    @JsonNotNull
    open var hook: HardenItemResult,

    /**
     * 签名校验结果
     */
    @JsonNotNull
    open var signature: HardenItemResult,

    /**
     * 防篡改结果
     */
    @JsonNotNull
    open var tamper: HardenItemResult,
) : UTSObject()
