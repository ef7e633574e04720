/*
 * Loads a native library and offers Kotlin-only checks that scan process files, build properties
 * and known file paths for signs of emulators, instrumentation frameworks and a tracing process.
 * Each Kotlin check runs its probes in a fixed order and returns on the first hit, giving 0 when
 * nothing matches and otherwise a small positive code that says which probe matched. The two
 * private helpers swallow every error, so an unreadable file counts as empty text or an absent
 * path and leads to 0 rather than an exception.
 */
package uts.sdk.modules.utsHarden

import android.os.Build
import android.util.Log
import java.io.File

internal object HardenNative {
    private const val TAG = "uts-harden"

    /**
     * Runs once, on first access to the object; catching Throwable also catches
     * UnsatisfiedLinkError, which is an Error, so the object stays usable and the Kotlin checks
     * still work without the library.
     */
    init {
        try {
            System.loadLibrary("harden")
            Log.d(TAG, "libharden.so loaded")
        } catch (t: Throwable) {
            Log.e(TAG, "libharden.so load failed: ${t.message}")
        }
    }

    /**
     * Bound to libharden; if loading failed, calling any of these external functions throws
     * UnsatisfiedLinkError, so callers must handle that.
     */
    external fun nativePing(): Int

    external fun nativeAntiEmulator(): Int

    external fun nativeAntiFrida(): Int

    external fun nativeAntiXposed(): Int

    external fun nativeAntiDebug(): Int

    /**
     * Returns "" on any failure, so a missing or unreadable file can never produce a keyword hit.
     */
    private fun readFileText(path: String): String {
        return try {
            File(path).readText()
        } catch (_: Throwable) {
            ""
        }
    }

    /**
     * Any error while checking, such as a SecurityException, is reported as "not present".
     */
    private fun fileExists(path: String): Boolean {
        return try {
            File(path).exists()
        } catch (_: Throwable) {
            false
        }
    }

    /**
     * Return codes do not follow the check order: 1 means cpuinfo matched, 4 hardware, 5 os.arch,
     * 6 CPU ABI, 3 build strings, 2 a known path and 7 mapped libraries. For example, with cpuinfo
     * unreadable, HARDWARE "ranchu" (not in the hardware list) and os.arch "x86_64", the result is
     * 5.
     */
    fun kotlinAntiEmulator(): Int {
        // The text is lowercased and matched by substring, so "x86" also hits "x86_64", and
        // "genuine intel" only hits when the text has that exact spaced form.
        val cpuinfo = readFileText("/proc/cpuinfo").lowercase()
        for (keyword in listOf(
            "hypervisor",
            "hyper-v",
            "vmware",
            "kvm",
            "qemu",
            "goldfish",
            "ranchu",
            "ttvm",
            "vbox86",
            "genuine intel",
            "authenticamd",
            "x86",
            "i386",
            "i686"
        )) {
            if (cpuinfo.contains(keyword)) {
                return 1
            }
        }

        // The null guard plus lowercasing makes matching case-insensitive; "unknown" and "generic"
        // also count as hits here.
        val hardware = (Build.HARDWARE ?: "").lowercase()
        if (listOf("intel", "amd", "x86", "x86_64", "i386", "i686", "unknown", "generic").any { hardware.contains(it) }) {
            return 4
        }

        val osArch = (System.getProperty("os.arch") ?: "").lowercase()
        if (listOf("x86", "x86_64", "i386", "i686", "amd64").any { osArch.contains(it) }) {
            return 5
        }

        // Build.CPU_ABI holds the primary ABI the build reports.
        val cpuAbi = (Build.CPU_ABI ?: "").lowercase()
        if (listOf("x86", "x86_64", "i386", "i686", "amd64").any { cpuAbi.contains(it) }) {
            return 6
        }

        // The separator never appears in a keyword, so a match cannot span two joined fields, and
        // a hit in any one field is enough.
        val info = listOf(
            Build.FINGERPRINT ?: "",
            Build.MODEL ?: "",
            Build.MANUFACTURER ?: "",
            Build.HARDWARE ?: "",
            Build.BRAND ?: "",
            Build.PRODUCT ?: "",
            Build.BOARD ?: "",
            Build.DEVICE ?: "",
            Build.HOST ?: "",
            osArch,
            cpuAbi
        ).joinToString("|").lowercase()

        // Short entries such as "emu", "x8", "nox" or "andy" match inside any longer word, so any
        // build value containing one returns 3.
        for (keyword in listOf(
            "mumu",
            "nox",
            "bignox",
            "ldplayer",
            "leidian",
            "tiantian",
            "xiaoyao",
            "bluestacks",
            "koplayer",
            "droid4x",
            "andy",
            "windroy",
            "youwave",
            "genymotion",
            "necro",
            "memoplay",
            "cloudphone",
            "virtual",
            "vmware",
            "microvirt",
            "haima",
            "houdini",
            "vmos",
            "lightos",
            "x8",
            "ttvm",
            "itools",
            "changwan",
            "redfinger",
            "duoduo",
            "emu",
            "qemu",
            "goldfish",
            "ranchu",
            "vbox86",
            "vbox86p",
            "sdk_gphone",
            "google_sdk",
            "generic",
            "emulator",
            "test-keys",
            "wsa",
            "subsystem for android",
            "virtualbox",
            "vphone",
            "kaopu"
        )) {
            if (info.contains(keyword)) {
                return 3
            }
        }

        // The first path that exists returns 2; the rest are not checked.
        for (path in listOf(
            "/system/lib/libc_malloc_debug_qemu.so",
            "/sys/qemu_trace",
            "/dev/qemu_pipe",
            "/dev/goldfish_pipe",
            "/system/bin/qemud",
            "/dev/socket/qemud",
            "/system/bin/qemu-props",
            "/system/bin/androVM-prop",
            "/system/bin/genymotion",
            "/dev/socket/genyd",
            "/dev/socket/baseband_genyd",
            "/system/bin/nox-prop",
            "/system/bin/nox",
            "/system/lib/libnoxd.so",
            "/system/xbin/noxsu",
            "/fstab.nox",
            "/data/data/com.nox.app",
            "/data/data/com.bignox.app",
            "/system/bin/ldmnt",
            "/system/bin/ldinit",
            "/system/bin/ldmountsf",
            "/system/lib/libldutils.so",
            "/data/misc/ldplayer",
            "/fstab.vbox86",
            "/system/bin/microvirt-prop",
            "/system/bin/microvirtd",
            "/system/xbin/microvirt-prop",
            "/data/data/com.microvirt.guide",
            "/fstab.memu",
            "/system/bin/mumu-prop",
            "/data/misc/mumu",
            "/data/data/com.mumu.launcher",
            "/system/lib/libmumu",
            "/data/data/com.bluestacks.settings",
            "/data/data/com.bluestacks.appmart",
            "/system/bin/houdini",
            "/system/lib/libbluestacks",
            "/system/lib/libhoudini.so",
            "/system/lib64/libhoudini.so",
            "/system/lib/libhoudini_6yt.so",
            "/system/lib64/libhoudini_6yt.so",
            "/system/lib/libarm.so",
            "/system/lib64/libarm.so",
            "/data/misc/emu",
            "/system/bin/ttvm",
            "/data/data/com.vmos.all"
        )) {
            if (fileExists(path)) {
                return 2
            }
        }

        // /proc/self/maps lists the files mapped into this process, so these keywords match loaded
        // library paths.
        val maps = readFileText("/proc/self/maps").lowercase()
        for (keyword in listOf(
            "microvirt",
            "ldplayer",
            "nox",
            "mumu",
            "bluestacks",
            "genymotion",
            "houdini",
            "ttvm",
            "vmos",
            "x8"
        )) {
            if (maps.contains(keyword)) {
                return 7
            }
        }

        // Reached only when every probe missed, which includes the case where every file was
        // unreadable.
        return 0
    }

    /**
     * Returns 1 for a maps hit and 2 for a known file under /data/local/tmp; every maps keyword
     * except "gum-js-loop" contains "frida", so the first entry alone decides most maps hits.
     */
    fun kotlinAntiFrida(): Int {
        val maps = readFileText("/proc/self/maps").lowercase()
        for (keyword in listOf(
            "frida",
            "libfrida",
            "frida-agent",
            "frida-gadget",
            "gum-js-loop",
            "frida-server"
        )) {
            if (maps.contains(keyword)) {
                return 1
            }
        }

        if (fileExists("/data/local/tmp/frida-server") ||
            fileExists("/data/local/tmp/frida") ||
            fileExists("/data/local/tmp/re.frida.server")
        ) {
            return 2
        }

        return 0
    }

    /**
     * Returns 1 when a keyword appears in the mapped files and 2 when one of the two fixed paths
     * exists.
     */
    fun kotlinAntiXposed(): Int {
        val maps = readFileText("/proc/self/maps").lowercase()
        for (keyword in listOf(
            "xposedbridge",
            "edxposed",
            "lsposed",
            "substrate"
        )) {
            if (maps.contains(keyword)) {
                return 1
            }
        }

        if (fileExists("/system/framework/XposedBridge.jar") ||
            fileExists("/system/bin/app_process32_xposed")
        ) {
            return 2
        }

        return 0
    }

    /**
     * Reads the TracerPid line of /proc/self/status, which holds the pid of the tracing process or
     * 0. For "TracerPid:\t1234", substringAfter gives "\t1234" and trim leaves 1234. A missing
     * line or an unparsable number gives 0.
     */
    fun kotlinReadTracerPid(): Int {
        val lines = readFileText("/proc/self/status").lines()
        for (line in lines) {
            if (line.startsWith("TracerPid:")) {
                return try {
                    line.substringAfter(":").trim().toInt()
                } catch (_: Throwable) {
                    0
                }
            }
        }
        return 0
    }
}
