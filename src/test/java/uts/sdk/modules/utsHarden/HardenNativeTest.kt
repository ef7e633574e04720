/*
 * Checks under Robolectric that the native hardening library loads and that its detectors agree
 * with their Kotlin twins. The tests map temporary files named like injected libraries into the
 * process so the maps listing shows them. They then call each native and Kotlin detector pair on
 * HardenNative, and finally go through initHarden and hardenCheck. The hook detail there must
 * carry both the Kotlin findings and the native codes.
 */
package uts.sdk.modules.utsHarden

import java.io.RandomAccessFile
import java.nio.MappedByteBuffer
import java.nio.channels.FileChannel
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.rules.TemporaryFolder
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import uts.sdk.modules.xiakeUtsHarden.HardenOptions
import uts.sdk.modules.xiakeUtsHarden.hardenCheck
import uts.sdk.modules.xiakeUtsHarden.initHarden
import uts.sdk.modules.xiakeUtsHarden.nativePingResult
import uts.sdk.modules.xiakeUtsHarden.only

@RunWith(RobolectricTestRunner::class)
class HardenNativeTest {
    @get:Rule
    val tmp = TemporaryFolder()

    /** Kept referenced so the mappings stay in /proc/self/maps while the test runs. */
    private val mapped = mutableListOf<MappedByteBuffer>()

    /** Maps a file of that name into this process, as an injected library shows up. */
    private fun mapFile(name: String) {
        val file = tmp.newFile(name)
        // Gives the file the 16 bytes that the mapping below covers, so the mapped region lies
        // wholly inside the file.
        file.writeBytes(ByteArray(16))
        // Closing the channel does not end the mapping; the MappedByteBuffer keeps it alive, which
        // is why it goes into mapped.
        RandomAccessFile(file, "r").use { mapped += it.channel.map(FileChannel.MapMode.READ_ONLY, 0, 16) }
    }

    @Test
    fun libraryLoadsAndTheEmulatorItemGoesThroughIt() {
        initHarden(HardenOptions("", false, only("emulator")))
        // Passing the value as the message shows its actual text when the prefix check fails.
        assertTrue(nativePingResult, nativePingResult.startsWith("nativePing=0x"))
        val detail = hardenCheck().emulator.detail
        // The ping text in brackets ahead of the native-emulator marker shows that the emulator
        // item went through the library.
        assertTrue(detail, detail.contains("[$nativePingResult][native-emulator="))
        assertFalse(detail, detail.contains("native-error"))
    }

    @Test
    fun hookItemGoesThroughTheLibraryAndItMatchesItsKotlinTwins() {
        // Both names contain the text the scanners look for, so the native and Kotlin sides see
        // these mappings in the same maps listing.
        mapFile("frida-agent-test.so")
        mapFile("XposedBridge-test.jar")
        assertEquals(1, HardenNative.nativeAntiFrida())
        assertEquals(1, HardenNative.kotlinAntiFrida())
        assertEquals(1, HardenNative.nativeAntiXposed())
        assertEquals(1, HardenNative.kotlinAntiXposed())
        // The native debugger code must equal whatever TracerPid the Kotlin side reads under the
        // test JVM.
        assertEquals(HardenNative.kotlinReadTracerPid(), HardenNative.nativeAntiDebug())

        initHarden(HardenOptions("", false, only("hook")))
        val hook = hardenCheck().hook
        assertTrue(hook.risk)
        // Kotlin findings come first and native codes after, all joined by "; ".
        assertEquals("Hook 框架: frida; Xposed; native-frida(code=1); native-xposed(code=1)", hook.detail)
    }
}
