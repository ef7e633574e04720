/*
 * Runs on-device integrity checks for debugging, root, emulators, hook frameworks, signing
 * certificate and the debuggable flag, and returns each result as a risk flag plus a text detail.
 * initHarden fills the module-level settings, and hardenCheck reads them when it runs the enabled
 * checks. collectViolations turns a report into named violations. startMonitor and stopMonitor
 * manage a single main-looper Handler and runnable held in globals, so at most one monitor exists
 * at a time.
 */
package uts.sdk.modules.xiakeUtsHarden

import android.bluetooth.BluetoothAdapter
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.content.pm.ApplicationInfo
import android.content.pm.PackageManager
import android.os.BatteryManager
import android.os.Build
import io.dcloud.uts.UTSAndroid
import io.dcloud.uts.UTSArray
import io.dcloud.uts._uA
import io.dcloud.uts.compareTo
import io.dcloud.uts.console
import io.dcloud.uts.indexOf
import io.dcloud.uts.parseInt
import io.dcloud.uts.plus
import io.dcloud.uts.split
import io.dcloud.uts.substring
import io.dcloud.uts.toLowerCase
import io.dcloud.uts.toString
import uts.sdk.modules.utsHarden.HardenNative

/**
 * uts-harden 模块
 * - initHarden(options)：写入签名期望值、退出策略、检测开关
 * - hardenCheck(): HardenReport：执行一次综合自检，返回各类风险报告
 * - startMonitor / stopMonitor：后台定时复检
 */
var exitOnViolation: Boolean = false
/**
 * Compared against the first signing certificate's SHA-256. While it stays empty, checkSignature
 * skips the comparison and reports no risk.
 */
var expectedSignatureSha256: String = ""

/**
 * Set and cleared only through startMonitor and stopMonitor. It holds the onViolation callback
 * from the monitor options.
 */
var monitorCallback: ((HardenViolation) -> Unit)? = null
/**
 * Non-null only while a monitor is running. startMonitor uses it as its "already running" guard.
 */
var monitorHandler: android.os.Handler? = null
var monitorRunnable: java.lang.Runnable? = null

/**
 * All six checks start enabled. initHarden replaces the whole object, never single flags.
 */
var checksConfig: HardenChecksConfig = HardenChecksConfig(true, true, true, true, true, true)

/**
 * Keeps "untested" until initHarden runs. Its value is embedded in every checkEmulator detail
 * string.
 */
var nativePingResult: String = "untested"

/**
 * Keys are lowercase because checkEmulator matches them by substring against lowercased Build
 * fields. Only the first key in this order that matches is reported. Short keys such as "x8" or
 * "emu" match inside longer words too.
 */
fun fillEmulatorKeys(__arr: UTSArray<String>) {
  __arr.push("mumu")
  __arr.push("nox")
  __arr.push("bignox")
  __arr.push("ldplayer")
  __arr.push("leidian")
  __arr.push("tiantian")
  __arr.push("xiaoyao")
  __arr.push("bluestacks")
  __arr.push("koplayer")
  __arr.push("droid4x")
  __arr.push("andy")
  __arr.push("windroy")
  __arr.push("youwave")
  __arr.push("genymotion")
  __arr.push("necro")
  __arr.push("memoplay")
  __arr.push("gametool")
  __arr.push("cloudphone")
  __arr.push("virtual")
  __arr.push("vmware")
  __arr.push("microvirt")
  __arr.push("haima")
  __arr.push("houdini")
  __arr.push("vmos")
  __arr.push("lightos")
  __arr.push("x8")
  __arr.push("ttvm")
  __arr.push("itools")
  __arr.push("changwan")
  __arr.push("redfinger")
  __arr.push("duoduo")
  __arr.push("emu")
  __arr.push("qemu")
  __arr.push("goldfish")
  __arr.push("ranchu")
  __arr.push("vbox86")
  __arr.push("vbox86p")
  __arr.push("sdk_gphone")
  __arr.push("google_sdk")
  __arr.push("generic")
  __arr.push("emulator")
  __arr.push("test-keys")
  __arr.push("wsa")
  __arr.push("subsystem for android")
  __arr.push("virtualbox")
  __arr.push("vphone")
  __arr.push("kaopu")
  __arr.push("gamepad")
}

/**
 * Returns a fresh array on each call, so callers may modify it freely.
 */
fun buildEmulatorKeys(): UTSArray<String> {
  val array = UTSArray<String>()
  fillEmulatorKeys(array)
  return array
}

/**
 * Paths are probed with File.exists in this order, and checkEmulator reports only the first one
 * found.
 */
fun fillQemuFiles(__arr: UTSArray<String>) {
  __arr.push("/system/lib/libc_malloc_debug_qemu.so")
  __arr.push("/sys/qemu_trace")
  __arr.push("/dev/qemu_pipe")
  __arr.push("/dev/goldfish_pipe")
  __arr.push("/system/bin/qemud")
  __arr.push("/dev/socket/qemud")
  __arr.push("/system/bin/qemu-props")
  __arr.push("/system/bin/androVM-prop")
  __arr.push("/system/bin/genymotion")
  __arr.push("/dev/socket/genyd")
  __arr.push("/dev/socket/baseband_genyd")
  __arr.push("/system/bin/nox-prop")
  __arr.push("/system/bin/nox")
  __arr.push("/system/lib/libnoxd.so")
  __arr.push("/system/xbin/noxsu")
  __arr.push("/fstab.nox")
  __arr.push("/data/data/com.nox.app")
  __arr.push("/data/data/com.bignox.app")
  __arr.push("/system/bin/ldmnt")
  __arr.push("/system/bin/ldinit")
  __arr.push("/system/bin/ldmountsf")
  __arr.push("/system/lib/libldutils.so")
  __arr.push("/data/misc/ldplayer")
  __arr.push("/fstab.vbox86")
  __arr.push("/system/bin/microvirt-prop")
  __arr.push("/system/bin/microvirtd")
  __arr.push("/system/xbin/microvirt-prop")
  __arr.push("/data/data/com.microvirt.guide")
  __arr.push("/fstab.memu")
  __arr.push("/system/bin/mumu-prop")
  __arr.push("/data/misc/mumu")
  __arr.push("/data/data/com.mumu.launcher")
  __arr.push("/system/lib/libmumu")
  __arr.push("/data/data/com.bluestacks.settings")
  __arr.push("/data/data/com.bluestacks.appmart")
  __arr.push("/system/bin/houdini")
  __arr.push("/system/lib/libbluestacks")
  __arr.push("/system/lib/libhoudini.so")
  __arr.push("/system/lib64/libhoudini.so")
  __arr.push("/system/lib/libhoudini_6yt.so")
  __arr.push("/system/lib64/libhoudini_6yt.so")
  __arr.push("/system/lib/libarm.so")
  __arr.push("/system/lib64/libarm.so")
  __arr.push("/data/misc/emu")
  __arr.push("/system/bin/ttvm")
  __arr.push("/data/data/com.vmos.all")
}

fun buildQemuFiles(): UTSArray<String> {
  val array = UTSArray<String>()
  fillQemuFiles(array)
  return array
}

/**
 * Maps a risk flag to the (passed, risk, detail) triple. passed is always the negation of risk.
 */
fun itemResult(risk: Boolean, detail: String): HardenItemResult {
  return HardenItemResult(!risk, risk, detail)
}

/**
 * Any exception, such as a SecurityException, is treated as "not present" rather than propagated.
 */
fun fileExists(path: String): Boolean {
  try {
    return java.io.File(path).exists()
  } catch (e: Throwable) {
    return false
  }
}

/**
 * Returns the tracer's pid from /proc/self/status, or 0 when no tracer is attached, the line is
 * missing, or reading fails. Example: the line "TracerPid:\t4321" becomes "4321" after the colon
 * and trim, which parses to 4321.
 */
fun readProcStatusTracerPid(): Number {
  try {
    val br = java.io.BufferedReader(java.io.FileReader("/proc/self/status"))
    var line: String? = br.readLine()
    while (line != null) {
      if (line.startsWith("TracerPid:")) {
        val v = line.substring(line.indexOf(":") + 1).trim()
        br.close()
        return parseInt(v)
      }
      line = br.readLine()
    }
    br.close()
  } catch (e: Throwable) {}
  return 0
}

/**
 * Matching is case-insensitive substring matching over each mapping line. Each call reopens and
 * rescans the file, so looping over several keywords costs one full read per keyword.
 */
fun procMapsContains(keyword: String): Boolean {
  try {
    val br = java.io.BufferedReader(java.io.InputStreamReader(java.io.FileInputStream("/proc/self/maps")))
    var line: String? = br.readLine()
    while (line != null) {
      if (line.toLowerCase().indexOf(keyword.toLowerCase()) >= 0) {
        br.close()
        return true
      }
      line = br.readLine()
    }
    br.close()
  } catch (e: Throwable) {}
  return false
}

fun isPackageInstalled(pkg: String): Boolean {
  val ctx = UTSAndroid.getAppContext() ?: return false
  try {
    ctx.getPackageManager().getPackageInfo(pkg, 0)
    return true
  } catch (e: Throwable) {
    return false
  }
}

/**
 * Produces lowercase hex with two characters per byte, 64 in all. Returns "" if hashing fails, and
 * "" never equals a normalized expected value.
 */
fun certSha256(sig: android.content.pm.Signature): String {
  try {
    val md = java.security.MessageDigest.getInstance("SHA-256")
    val bytes = md.digest(sig.toByteArray())
    val hexArr = _uA("0","1","2","3","4","5","6","7","8","9","a","b","c","d","e","f")
    var out = ""
    for (b in bytes) {
      // The mask turns the signed byte into 0..255. Example: byte -85 becomes 171, 171 shr 4 = 10
      // gives "a", and 171 and 0x0f = 11 gives "b", so the pair is "ab".
      val v = b.toInt() and 0xff
      out += hexArr[(v shr 4) and 0x0f]
      out += hexArr[v and 0x0f]
    }
    return out
  } catch (e: Throwable) {
    return ""
  }
}

/**
 * The three probes run in order and stop at the first hit, so the detail names only the first
 * source that fired.
 */
fun checkDebug(): HardenItemResult {
  var risk = false
  var detail = "未检测到调试器"
  try {
    if (android.os.Debug.isDebuggerConnected()) {
      risk = true
      detail = "Debug.isDebuggerConnected = true"
    }
  } catch (e: Throwable) {}
  if (!risk) {
    val pid = readProcStatusTracerPid()
    if (pid > 0) {
      risk = true
      detail = "/proc/self/status TracerPid=" + pid.toString(10)
    }
  }
  // A nonzero code counts as risk. An exception is only logged, so a failing native call reports
  // no risk.
  if (!risk) {
    // 调用 utsHarden 插件的 native 反调试
    try {
      val code = HardenNative.nativeAntiDebug()
      if (code != 0) {
        risk = true
        detail = "native 反调试触发(code=" + code + ")"
      }
    } catch (e: Throwable) {
      console.log("uts-harden nativeAntiDebug error: " + e)
    }
  }
  return itemResult(risk, detail)
}

/**
 * Returns at the first hit: files first, then packages, then test-keys in Build.TAGS. Later
 * indicators are therefore never reported once an earlier one matches.
 */
fun checkRoot(): HardenItemResult {
  val paths: UTSArray<String> = _uA(
    "/system/app/Superuser.apk",
    "/sbin/su",
    "/system/bin/su",
    "/system/xbin/su",
    "/data/local/xbin/su",
    "/data/local/bin/su",
    "/system/sd/xbin/su",
    "/system/bin/failsafe/su",
    "/data/local/su",
    "/system/app/SuperSU.apk",
    "/system/app/MagiskManager.apk",
    "/sbin/.magisk",
    "/data/adb/magisk",
    "/data/adb/magisk.img",
    "/data/adb/su",
    "/magisk/.core"
  )
  val pkgs: UTSArray<String> = _uA(
    "com.topjohnwu.magisk",
    "eu.chainfire.supersu",
    "com.koushikdutta.superuser",
    "com.noshufou.android.su",
    "me.weishu.kernelsu",
    "com.kingroot.kinguser"
  )
  for (i in 0 until paths.length.toInt()) {
    if (fileExists(paths[i])) {
      return itemResult(true, "发现 root 文件: " + paths[i])
    }
  }
  for (i in 0 until pkgs.length.toInt()) {
    if (isPackageInstalled(pkgs[i])) {
      return itemResult(true, "发现 root 应用: " + pkgs[i])
    }
  }
  if (Build.TAGS != null && Build.TAGS.toLowerCase().indexOf("test-keys") >= 0) {
    return itemResult(true, "Build.TAGS 含 test-keys")
  }
  return itemResult(false, "未发现常见 root 特征")
}

/**
 * Case-sensitive substring test, so callers lowercase str first. It returns false for an empty key
 * list.
 */
fun anyContains(str: String, keys: UTSArray<String>): Boolean {
  for (i in 0 until keys.length.toInt()) {
    if (str.indexOf(keys[i]) >= 0) return true
  }
  return false
}

/**
 * Gathers evidence strings into ev, and a single entry is enough to mark the item as risky. Null
 * Build fields become "", which matches none of the substring tests below.
 */
fun checkEmulator(): HardenItemResult {
  val fingerprint = if (Build.FINGERPRINT != null) Build.FINGERPRINT.toLowerCase() else ""
  val model = if (Build.MODEL != null) Build.MODEL.toLowerCase() else ""
  val manufacturer = if (Build.MANUFACTURER != null) Build.MANUFACTURER.toLowerCase() else ""
  val hardware = if (Build.HARDWARE != null) Build.HARDWARE.toLowerCase() else ""
  val brand = if (Build.BRAND != null) Build.BRAND.toLowerCase() else ""
  val product = if (Build.PRODUCT != null) Build.PRODUCT.toLowerCase() else ""
  val board = if (Build.BOARD != null) Build.BOARD.toLowerCase() else ""
  val device = if (Build.DEVICE != null) Build.DEVICE.toLowerCase() else ""
  val hostStr = if (Build.HOST != null) Build.HOST.toLowerCase() else ""
  val bootloader = if (Build.BOOTLOADER != null) Build.BOOTLOADER.toLowerCase() else ""
  val tagsStr = if (Build.TAGS != null) Build.TAGS.toLowerCase() else ""
  val typeStr = if (Build.TYPE != null) Build.TYPE.toLowerCase() else ""
  val userStr = if (Build.USER != null) Build.USER.toLowerCase() else ""

  // Every numbered probe appends at most one entry here. The list probes break after their first
  // hit.
  val ev = UTSArray<String>()

  // 1) fingerprint 关键词
  if (fingerprint.indexOf("generic") >= 0 || fingerprint.indexOf("unknown") >= 0) {
    ev.push("fingerprint=" + fingerprint)
  }
  // 2) model 关键词（核心模拟器型号标识）
  if (model.indexOf("google sdk") >= 0 || model.indexOf("emulator") >= 0 ||
      model.indexOf("android sdk") >= 0 || model.indexOf("sdk_gphone") >= 0 ||
      model.indexOf("sdk_phone") >= 0 || model.indexOf("simulator") >= 0) {
    ev.push("model=" + model)
  }
  // 3) manufacturer（genymotion）
  if (manufacturer.indexOf("genymotion") >= 0) {
    ev.push("manufacturer=" + manufacturer)
  }
  // 4) hardware
  val knownEmuHardware: UTSArray<String> = _uA("goldfish", "ranchu", "vbox86", "qemu", "ttvm", "intel", "amd", "x86", "x86_64", "i386", "i686", "generic")
  // The same hardware keyword list is reused for the board check below.
  if (anyContains(hardware, knownEmuHardware)) {
    ev.push("hardware=" + hardware)
  }
  // 5) brand
  if (brand.indexOf("generic") >= 0 || brand.indexOf("google") >= 0) {
    ev.push("brand=" + brand)
  }
  // 6) product
  val knownEmuProduct: UTSArray<String> = _uA("sdk", "emulator", "gphone", "generic", "x86", "x86_64")
  if (anyContains(product, knownEmuProduct)) {
    ev.push("product=" + product)
  }
  // 7) board
  if (anyContains(board, knownEmuHardware)) {
    ev.push("board=" + board)
  }
  // 8) device
  val knownEmuDevice: UTSArray<String> = _uA("generic", "sdk", "emulator", "gphone", "intel", "x86", "x86_64")
  if (anyContains(device, knownEmuDevice)) {
    ev.push("device=" + device)
  }
  // 9) host (android-* / google.com)
  if (hostStr.indexOf("android-") >= 0 || hostStr.indexOf("google.com") >= 0) {
    ev.push("host=" + hostStr)
  }

  // 10) System.getProperty("os.arch")：x86/x86_64 常见于 x86 模拟器
  var osArchStr = ""
  val osArch = System.getProperty("os.arch")
  if (osArch != null) {
    osArchStr = osArch.toLowerCase()
    val archMarkers: UTSArray<String> = _uA("x86", "x86_64", "i386", "i686", "amd64")
    if (anyContains(osArchStr, archMarkers)) {
      ev.push("os.arch=" + osArchStr)
    }
  }
  // 11) Build.CPU_ABI：模拟器常为 x86/x86_64；真机多为 arm64-v8a/armeabi-v7a
  var abiStr = ""
  if (Build.CPU_ABI != null) {
    abiStr = Build.CPU_ABI.toLowerCase()
    val nativeAbiMarkers: UTSArray<String> = _uA("x86", "x86_64", "i386", "i686", "amd64")
    if (anyContains(abiStr, nativeAbiMarkers)) {
      ev.push("cpuAbi=" + abiStr)
    }
  }
  // 12) Build.SUPPORTED_ABIS：含 x86 系标记即高度可疑
  try {
    if (Build.SUPPORTED_ABIS != null) {
      for (v in Build.SUPPORTED_ABIS) {
        val s = v.toLowerCase()
        val supportedAbiMarkers: UTSArray<String> = _uA("x86", "x86_64", "i386", "i686", "amd64")
        if (anyContains(s, supportedAbiMarkers)) {
          ev.push("supportedAbi=" + s)
          break
        }
      }
    }
  } catch (e: Throwable) {}

  // 13) 模拟器关键字集合 × 拼接 Build 指纹（汇集主流模拟器标识）
  val emulatorKeys: UTSArray<String> = buildEmulatorKeys()
  // The fields are joined with "|", and no key contains "|", so a key cannot match across the
  // boundary of two fields.
  val allFields = fingerprint + "|" + model + "|" + manufacturer + "|" + hardware + "|" + brand + "|" + product + "|" + board + "|" + device + "|" + hostStr + "|" + bootloader + "|" + tagsStr + "|" + typeStr + "|" + userStr
  for (i in 0 until emulatorKeys.length.toInt()) {
    val k = emulatorKeys[i].toLowerCase()
    if (allFields.indexOf(k) >= 0) {
      ev.push("emulator-key=" + k)
      break
    }
  }
  // 14) 模拟器/替代应用包名
  val knownEmuPkgs: UTSArray<String> = _uA("com.bluestacks","com.bignox","com.nox","com.vphone","me.haima","cn.itools","com.kop","com.kaopu","com.microvirt","com.memu","com.ldplayer","com.mumu","com.genymotion","com.redfinger","com.duoduo","com.haimawan","com.vmos","com.ludashi.vmos","com.x8","com.lightos","com.ceq.vmos","com.cyjh","com.yun","com.cloudphone","com.tiantian","com.hnmobiledm","com.microvirt.guide","com.bluestacks.settings","com.mumu.launcher")
  for (i in 0 until knownEmuPkgs.length.toInt()) {
    if (isPackageInstalled(knownEmuPkgs[i])) {
      ev.push("emu-pkg=" + knownEmuPkgs[i])
      break
    }
  }

  // 15) 系统文件指纹
  val qemuFiles: UTSArray<String> = buildQemuFiles()
  for (i in 0 until qemuFiles.length.toInt()) {
    if (fileExists(qemuFiles[i])) {
      ev.push("emu-file=" + qemuFiles[i])
      break
    }
  }
  // 16) /proc/self/maps（模拟器注入痕迹）
  val mapsKeys: UTSArray<String> = _uA("microvirt","ldplayer","nox","mumu","bluestacks","genymotion","houdini","ttvm","vmos","x8")
  for (i in 0 until mapsKeys.length.toInt()) {
    if (procMapsContains(mapsKeys[i])) {
      ev.push("emu-maps=" + mapsKeys[i])
      break
    }
  }

  // 17) TelephonyManager：默认 IMEI 比对 + operator == "android"
  val ctx = UTSAndroid.getAppContext()
  try {
    if (ctx != null) {
      val tm = ctx.getSystemService(Context.TELEPHONY_SERVICE) as android.telephony.TelephonyManager
      // getDeviceId 在 API 26+ 已废弃，包裹 try-catch 容错
      val imei = tm.getDeviceId()
      // A null IMEI is not counted. Only an all-zero, "0" or empty value is counted.
      if (imei != null && (imei == "000000000000000" || imei == "0" || imei.length == 0)) {
        ev.push("IMEI=" + imei)
      }
      val optName = tm.getNetworkOperatorName()
      if (optName != null && optName.toLowerCase() == "android") {
        ev.push("operator=android")
      }
    }
  } catch (e: Throwable) {}

  // 18) Sensor：关键传感器缺失（光/加速度/陀螺仪）
  try {
    if (ctx != null) {
      val sm = ctx.getSystemService(Context.SENSOR_SERVICE) as android.hardware.SensorManager
      val noLight = sm.getDefaultSensor(android.hardware.Sensor.TYPE_LIGHT) == null
      val noAccel = sm.getDefaultSensor(android.hardware.Sensor.TYPE_ACCELEROMETER) == null
      val noGyro = sm.getDefaultSensor(android.hardware.Sensor.TYPE_GYROSCOPE) == null
      // All three sensors must be missing, so a device that lacks only a gyroscope is not flagged.
      if (noLight && noAccel && noGyro) {
        ev.push("sensor:none")
      }

      // 19) Bluetooth：适配器缺失或名称为空
      val bt = BluetoothAdapter.getDefaultAdapter()
      if (bt == null) {
        ev.push("bluetooth:null")
      } else {
        val btName = bt.getName()
        if (btName == null || btName.trim().length == 0) {
          ev.push("bluetooth:empty")
        }
      }

      // 20) Build.RADIO 基带：空
      val rv = android.os.Build.getRadioVersion()
      if (rv == null || rv.trim().length == 0) {
        ev.push("baseband:empty")
      }
    }
  } catch (e: Throwable) {}

  // 21) 电池温度：0 度
  try {
    if (ctx != null) {
      // Registering with a null receiver returns the last sticky battery intent without
      // subscribing. A missing extra yields -1, which is not flagged, and only exactly 0 is.
      val bi = ctx.registerReceiver(null, IntentFilter(Intent.ACTION_BATTERY_CHANGED))
      if (bi != null) {
        val t = bi.getIntExtra(BatteryManager.EXTRA_TEMPERATURE, -1)
        if (t == 0) {
          ev.push("battery:temp0")
        }
      }
    }
  } catch (e: Throwable) {}

  // 22) native 反模拟器检测，失败时回退到 Kotlin 实现
  var nativeStatus = ""
  // The Kotlin fallback runs only when the native call throws. A native code of 0 is trusted and
  // is not rechecked.
  try {
    val code = HardenNative.nativeAntiEmulator()
    nativeStatus = "native-emulator=" + code
    if (code != 0) ev.push("native-emulator(code=" + code + ")")
  } catch (err: Throwable) {
    nativeStatus = "native-error:" + err
    try {
      val code = HardenNative.kotlinAntiEmulator()
      nativeStatus += "; kotlin-emulator=" + code
      if (code != 0) ev.push("kotlin-emulator(code=" + code + ")")
    } catch (err2: Throwable) {
      nativeStatus += "; kotlin-error:" + err2
    }
  }

  // props and the status strings go into the detail whether or not any evidence was found.
  val props = "fp=" + fingerprint + "|m=" + model + "|mf=" + manufacturer + "|h=" + hardware + "|b=" + brand + "|p=" + product + "|bo=" + board + "|d=" + device + "|ho=" + hostStr + "|bl=" + bootloader + "|t=" + tagsStr + "|u=" + userStr + "|arch=" + osArchStr + "|abi=" + abiStr
  var detail = "[" + nativePingResult + "][" + nativeStatus + "][" + props + "]"
  if (ev.length > 0) {
    return itemResult(true, "模拟器特征: " + ev.join("; ") + " " + detail)
  }
  return itemResult(false, "未发现明显模拟器特征 " + detail)
}

/**
 * Unlike checkRoot, every indicator is collected, so the detail can list several frameworks at
 * once.
 */
fun checkHook(): HardenItemResult {
  val found = UTSArray<String>()
  if (procMapsContains("frida") || procMapsContains("libfrida")) found.push("frida")
  if (fileExists("/data/local/tmp/frida") || fileExists("/data/local/tmp/frida-server") || fileExists("/data/local/tmp/re.frida.server")) found.push("frida 文件")
  if (procMapsContains("XposedBridge") || fileExists("/system/framework/XposedBridge.jar")) found.push("Xposed")
  val pkgs: UTSArray<String> = _uA(
    "de.robv.android.xposed.installer",
    "org.meowcat.edxposed.manager",
    "org.lsposed.manager",
    "com.saurik.substrate"
  )
  for (i in 0 until pkgs.length.toInt()) {
    if (isPackageInstalled(pkgs[i])) found.push(pkgs[i])
  }
  // 调用 utsHarden 模块 native 反 Frida/反 Xposed
  try {
    val fCode = HardenNative.nativeAntiFrida()
    if (fCode != 0) found.push("native-frida(code=" + fCode + ")")
    val xCode = HardenNative.nativeAntiXposed()
    if (xCode != 0) found.push("native-xposed(code=" + xCode + ")")
  } catch (e: Throwable) {
    console.log("uts-harden nativeAntiFrida/Xposed error: " + e)
    // 回退到 Kotlin 实现
    try {
      val fCode = HardenNative.kotlinAntiFrida()
      if (fCode != 0) found.push("kotlin-frida(code=" + fCode + ")")
      val xCode = HardenNative.kotlinAntiXposed()
      if (xCode != 0) found.push("kotlin-xposed(code=" + xCode + ")")
    } catch (ee: Throwable) {}
  }
  if (found.length > 0) {
    return itemResult(true, "Hook 框架: " + found.join("; "))
  }
  return itemResult(false, "未发现常见 Hook 框架")
}

/**
 * Missing configuration or a missing context counts as passing. A read error or missing signatures
 * counts as risk.
 */
fun checkSignature(): HardenItemResult {
  val expected = expectedSignatureSha256
  if (expected == null || expected.length == 0) {
    return itemResult(false, "未配置期望签名，跳过比对")
  }
  // Colons are removed and letters lowercased so both common fingerprint formats compare equal to
  // certSha256 output. Example: "AB:cd:01" becomes "abcd01".
  val normalized = expected.split(":").join("").toLowerCase()
  val ctx = UTSAndroid.getAppContext() ?: return itemResult(false, "无上下文")
  try {
    @Suppress("DEPRECATION")
    val info = ctx.getPackageManager().getPackageInfo(ctx.getPackageName(), PackageManager.GET_SIGNATURES)
    @Suppress("DEPRECATION")
    val sigs = info.signatures
    if (sigs != null) {
      // Only the first certificate is compared, so extra signers are ignored.
      val actual = certSha256(sigs[0])
      if (actual == normalized) {
        return itemResult(false, "签名一致")
      }
      return itemResult(true, "签名不一致(actual=" + actual + ")")
    }
  } catch (e: Throwable) {
    return itemResult(true, "读取签名异常: " + e)
  }
  return itemResult(true, "未读取到签名")
}

// 篡改类检测：检查 debuggable 标志
fun checkTamper(): HardenItemResult {
  // Both a missing context and an exception report no risk, so only a readable FLAG_DEBUGGABLE
  // marks tampering.
  val ctx = UTSAndroid.getAppContext() ?: return itemResult(false, "无上下文")
  try {
    val ai = ctx.getApplicationInfo()
    val flags = ai.flags
    // 检测 debuggable 标志（发行包应为 false；调试构建为 true）
    if ((flags and ApplicationInfo.FLAG_DEBUGGABLE) != 0) {
      return itemResult(true, "应用以 debuggable 构建(发布包应关闭)")
    }
    return itemResult(false, "debuggable=false")
  } catch (e: Throwable) {
    return itemResult(false, "检查异常: " + e)
  }
}

fun initHarden(options: HardenOptions?) : Unit {
  try {
    // The ping runs on every call, and its result or error is stored for checkEmulator's detail.
    // Example: a ping returning 255 gives "nativePing=0xff".
    nativePingResult = "nativePing=0x" + HardenNative.nativePing().toString(16)
    console.log("uts-harden " + nativePingResult)
  } catch (e: Throwable) {
    nativePingResult = "nativePing-error:" + e
    console.log("uts-harden " + nativePingResult)
  }
  // A null options object leaves all settings unchanged. Each field is applied only when present,
  // so repeated calls can update settings one at a time.
  if (options != null) {
    if (options.expectedSignatureSha256 != null) expectedSignatureSha256 = options.expectedSignatureSha256!!
    if (options.exitOnViolation != null) exitOnViolation = options.exitOnViolation!!
    if (options.checks != null) checksConfig = options.checks!!
  }
}

// 执行一次综合自检，返回 HardenReport
fun hardenCheck(): HardenReport {
  // The config is read once, so a concurrent initHarden cannot mix two configurations within one
  // report.
  val c = checksConfig
  // A null flag counts as enabled, since only an explicit false disables a check. A disabled check
  // becomes a non-risk item and counts as passed.
  val debug = if (c.debug != false) checkDebug() else itemResult(false, "未启用")
  val root = if (c.root != false) checkRoot() else itemResult(false, "未启用")
  val emulator = if (c.emulator != false) checkEmulator() else itemResult(false, "未启用")
  val hook = if (c.hook != false) checkHook() else itemResult(false, "未启用")
  val signature = if (c.signature != false) checkSignature() else itemResult(false, "未启用")
  val tamper = if (c.tamper != false) checkTamper() else itemResult(false, "未启用")
  // passed is true only when none of the six items reports risk.
  val passed = !debug.risk && !root.risk && !emulator.risk && !hook.risk && !signature.risk && !tamper.risk
  return HardenReport(passed, debug, root, emulator, hook, signature, tamper)
}

// 将风险项转换为违规数组
fun collectViolations(report: HardenReport): UTSArray<HardenViolation> {
  // Violations follow a fixed order of debug, root, emulator, hook, signature and tamper, with
  // names that match the report fields. A passing report yields an empty array.
  val out = UTSArray<HardenViolation>()
  if (report.debug.risk) out.push(HardenViolation("debug", report.debug.detail))
  if (report.root.risk) out.push(HardenViolation("root", report.root.detail))
  if (report.emulator.risk) out.push(HardenViolation("emulator", report.emulator.detail))
  if (report.hook.risk) out.push(HardenViolation("hook", report.hook.detail))
  if (report.signature.risk) out.push(HardenViolation("signature", report.signature.detail))
  if (report.tamper.risk) out.push(HardenViolation("tamper", report.tamper.detail))
  return out
}

fun exitApp() {
  try {
    android.os.Process.killProcess(android.os.Process.myPid())
    java.lang.System.exit(0)
  } catch (e: Throwable) {}
}

/**
 * Defaults to 2000 ms. It is overwritten on each successful startMonitor call.
 */
var monitorInterval: Number = 2000

fun startMonitor(options: HardenMonitorOptions?) : Unit {
  // A second start while a monitor is running is ignored entirely, including its new interval and
  // callback. Call stopMonitor first to change them.
  if (monitorHandler != null) return
  monitorInterval = options?.intervalMs ?: 2000
  monitorCallback = options?.onViolation
  // The Handler is bound to the main looper, so the posted runnable runs on the UI thread.
  monitorHandler = android.os.Handler(android.os.Looper.getMainLooper())
  monitorRunnable = HardenMonitorRunnable()
  // The globals are set before posting, and the first run happens only after one full interval.
  monitorHandler?.postDelayed(monitorRunnable!!, monitorInterval.toLong())
}

/**
 * Removes any pending run and clears all three globals. It can be called when no monitor is
 * running, and it lets a later startMonitor start again.
 */
fun stopMonitor() : Unit {
  if (monitorHandler != null && monitorRunnable != null) {
    monitorHandler?.removeCallbacks(monitorRunnable!!)
  }
  monitorHandler = null
  monitorRunnable = null
  monitorCallback = null
}

/**
 * Copies the three JS fields into a HardenOptions, so initHarden's field-by-field null handling
 * applies unchanged.
 */
fun initHardenByJs(options: HardenOptionsJSONObject?) : Unit {
  initHarden(
    if (options != null) HardenOptions(
      options.expectedSignatureSha256,
      options.exitOnViolation,
      options.checks
    ) else null)
}

fun hardenCheckByJs() : HardenReport {
  return hardenCheck()
}

/**
 * The monitor always receives a non-null wrapper. The wrapper reads options.onViolation each time
 * it fires and does nothing when that callback is null.
 */
fun startMonitorByJs(options: HardenMonitorOptionsJSONObject?) : Unit {
  startMonitor(
    if (options != null) HardenMonitorOptions(
      options.intervalMs,
      { violation: HardenViolation ->
        val cb = options.onViolation
        if (cb != null) cb.invoke(violation)
      }
    ) else null)
}

fun stopMonitorByJs() : Unit {
  stopMonitor()
}
