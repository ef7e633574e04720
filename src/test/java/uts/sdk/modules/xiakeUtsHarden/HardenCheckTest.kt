/*
 * Drives the six checks of hardenCheck by changing the fake device between calls: installing
 * packages into the shadow PackageManager, setting the debuggable flag, and replacing the app's
 * signatures. Each test first calls initHarden with only() to pick the checks that run, then reads
 * passed, risk and detail from the report items. The helpers are top-level so that HardenExample
 * and HardenMonitorTest reuse them. Within a test, a later initHarden with null fields keeps the
 * values set earlier.
 */
package uts.sdk.modules.xiakeUtsHarden

import android.content.pm.ApplicationInfo
import android.content.pm.PackageInfo
import android.content.pm.Signature
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

/** The app's signing certificate in these tests, and its SHA-256. */
const val CERT = "3082010adead"
const val CERT_SHA256 = "a716e5d913cf78cc82c5efaae9735402161eda959b8d87ad36e20e0d9c1ecf52"

fun install(vararg packages: String) {
    val pm = shadowOf(RuntimeEnvironment.getApplication().packageManager)
    // Only the package name is set; the root and hook checks in these tests find packages with
    // nothing more.
    for (name in packages) pm.installPackage(PackageInfo().apply { packageName = name })
}

fun makeDebuggable() {
    val info = RuntimeEnvironment.getApplication().applicationInfo
    // Adds the flag to the live ApplicationInfo and keeps the others; nothing clears it again
    // within a test, so a test that needs both states checks the non-debuggable one first.
    info.flags = info.flags or ApplicationInfo.FLAG_DEBUGGABLE
}

/** Signs the app with that certificate's hex bytes; null leaves it unsigned. */
fun sign(cert: String?) {
    val app = RuntimeEnvironment.getApplication()
    // Edits the shadow's own PackageInfo for this app, so later signature lookups see the new
    // array, or null.
    shadowOf(app.packageManager).getInternalMutablePackageInfo(app.packageName).signatures =
        if (cert == null) null else arrayOf(Signature(cert))
}

/** The switches with only the named checks on. */
fun only(vararg on: String) =
    HardenChecksConfig("debug" in on, "root" in on, "emulator" in on, "hook" in on, "signature" in on, "tamper" in on)

@RunWith(RobolectricTestRunner::class)
class HardenCheckTest {
    @Test
    fun initHardenKeepsEarlierValuesAndNormalizesTheSignature() {
        sign(CERT)
        // The expected hash is given upper-case with a colon between byte pairs, for example ab12
        // becomes AB:12, so the check must normalize it before it matches CERT_SHA256.
        initHarden(HardenOptions(CERT_SHA256.uppercase().chunked(2).joinToString(":"), false, only("signature")))
        // All nulls: the expected signature, the exit flag and the switches from the call above
        // must stay in force.
        initHarden(HardenOptions(null, null, null))
        val report = hardenCheck()
        assertEquals("签名一致", report.signature.detail)
        assertTrue(report.safe)
    }

    @Test
    fun signatureComparesTheFirstCertificate() {
        sign(CERT)
        // A mismatching expected value; the detail then names the actual hash of the first
        // certificate.
        initHarden(HardenOptions("ab:cd", false, only("signature")))
        val other = hardenCheck().signature
        assertTrue(other.risk)
        assertEquals("签名不一致(actual=$CERT_SHA256)", other.detail)

        // With no signatures the check still reports a risk instead of passing.
        sign(null)
        val unsigned = hardenCheck().signature
        assertTrue(unsigned.risk)
        assertEquals("未读取到签名", unsigned.detail)

        // An empty expected value skips the comparison without risk, even though the app is still
        // unsigned.
        initHarden(HardenOptions("", false, null))
        val skipped = hardenCheck().signature
        assertFalse(skipped.risk)
        assertEquals("未配置期望签名，跳过比对", skipped.detail)
    }

    @Test
    fun rootAndHookFindInstalledPackages() {
        initHarden(HardenOptions("", false, only("root", "hook")))
        val clean = hardenCheck().root
        assertTrue(clean.passed)
        assertEquals("未发现常见 root 特征", clean.detail)

        // magisk counts for root, and the two Xposed managers count for hook, where they are
        // listed in install order joined by "; ".
        install("com.topjohnwu.magisk", "de.robv.android.xposed.installer", "org.lsposed.manager")
        val report = hardenCheck()
        assertTrue(report.root.risk)
        assertEquals("发现 root 应用: com.topjohnwu.magisk", report.root.detail)
        assertTrue(report.hook.risk)
        assertTrue(report.hook.detail, report.hook.detail.contains("de.robv.android.xposed.installer; org.lsposed.manager"))
    }

    @Test
    fun debuggerPassesAndADebuggableBuildFailsTheReport() {
        initHarden(HardenOptions("", false, only("debug", "tamper")))
        val before = hardenCheck()
        assertTrue(before.debug.passed)
        assertEquals("未检测到调试器", before.debug.detail)
        assertTrue(before.tamper.passed)
        assertTrue(before.safe)

        // The debuggable flag is what turns tamper into a risk, and one risky item makes safe
        // false.
        makeDebuggable()
        val after = hardenCheck()
        assertTrue(after.tamper.risk)
        assertFalse(after.safe)
    }

    @Test
    fun emulatorFlagsTheRobolectricDeviceWithItsSnapshot() {
        initHarden(HardenOptions("", false, only("emulator")))
        val emulator = hardenCheck().emulator
        assertTrue(emulator.risk)
        assertTrue(emulator.detail, emulator.detail.startsWith("模拟器特征: "))
        assertTrue(emulator.detail, emulator.detail.contains("[native-emulator="))
        // Under Robolectric both the Build fingerprint and the model read robolectric, and the
        // detail's snapshot shows them.
        assertTrue(emulator.detail, emulator.detail.contains("fp=robolectric|m=robolectric"))
    }

    @Test
    fun switchesOffAreSafeAndNullSwitchesStayOn() {
        // With every switch off, each item reports the not-enabled detail and the report is safe,
        // whatever the expected signature.
        initHarden(HardenOptions("ab", false, only()))
        val off = hardenCheck()
        assertTrue(off.safe)
        for (item in listOf(off.debug, off.root, off.emulator, off.hook, off.signature, off.tamper)) {
            assertEquals("未启用", item.detail)
        }

        // A null switch counts as on, so only emulator runs, and under Robolectric it flags a
        // risk.
        initHarden(HardenOptions(null, null, HardenChecksConfig(false, false, null, false, false, false)))
        val report = hardenCheck()
        assertTrue(report.emulator.risk)
        assertFalse(report.safe)
    }
}
