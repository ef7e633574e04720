/*
 * Groups the settings for one check run; every field is nullable and starts as null, so readers
 * must choose what an unset value means.
 */
package uts.sdk.modules.xiakeUtsHarden

import io.dcloud.uts.UTSObject

open class HardenOptions (
    /**
     * 预期签名的 SHA-256 摘要
     */
    open var expectedSignatureSha256: String? = null,

    /**
     * 发现风险时是否主动结束进程
     */
    open var exitOnViolation: Boolean? = null,

    /**
     * 自定义检测项开关
     */
    open var checks: HardenChecksConfig? = null,
) : UTSObject()
