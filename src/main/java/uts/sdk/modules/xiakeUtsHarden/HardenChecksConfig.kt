/*
 * Holds on/off switches for each check area; every field is nullable and starts as null, so an
 * unset switch can be told apart from false.
 */
package uts.sdk.modules.xiakeUtsHarden

import io.dcloud.uts.UTSObject

open class HardenChecksConfig (
    /**
     * 是否启用调试检测
     */
    open var debug: Boolean? = null,

    /**
     * 是否启用 Root 检测
     */
    open var root: Boolean? = null,

    /**
     * 是否启用模拟器检测
     */
    open var emulator: Boolean? = null,

    /**
     * 是否启用 Hook 检测
     */
    open var hook: Boolean? = null,

    /**
     * 是否启用签名校验
     */
    open var signature: Boolean? = null,

    /**
     * 是否启用应用防篡改检查
     */
    open var tamper: Boolean? = null,
) : UTSObject()
