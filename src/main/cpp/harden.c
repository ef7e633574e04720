/*
 * libharden: the JNI layer of uts.sdk.modules.utsHarden.HardenNative. Each check is the twin of the
 * Kotlin one beside it in HardenNative.kt and returns the same codes: 0 when nothing matched, else
 * the stage that matched first.
 */
#include <ctype.h>
#include <jni.h>
#include <stdio.h>
#include <stdlib.h>
#include <string.h>
#include <sys/utsname.h>
#include <unistd.h>

#define COUNT(a) (sizeof(a) / sizeof((a)[0]))

/* The whole file, lowercased, or NULL when it can't be read. The caller frees it. */
static char *read_lower(const char *path) {
    FILE *f = fopen(path, "r");
    if (f == NULL) return NULL;
    size_t cap = 4096, len = 0, n;
    char *buf = malloc(cap + 1);
    while (buf != NULL && (n = fread(buf + len, 1, cap - len, f)) > 0) {
        len += n;
        if (len == cap) {
            char *grown = realloc(buf, cap * 2 + 1);
            if (grown == NULL) {
                free(buf);
                buf = NULL;
                break;
            }
            buf = grown;
            cap *= 2;
        }
    }
    fclose(f);
    if (buf == NULL) return NULL;
    buf[len] = '\0';
    for (size_t i = 0; i < len; i++) buf[i] = (char) tolower((unsigned char) buf[i]);
    return buf;
}

/* Whether the file holds any keyword; an unreadable file holds none. */
static int file_contains(const char *path, const char *const *keywords, size_t count) {
    char *text = read_lower(path);
    if (text == NULL) return 0;
    int found = 0;
    for (size_t i = 0; i < count && !found; i++) found = strstr(text, keywords[i]) != NULL;
    free(text);
    return found;
}

static int any_exists(const char *const *paths, size_t count) {
    for (size_t i = 0; i < count; i++) {
        if (access(paths[i], F_OK) == 0) return 1;
    }
    return 0;
}

JNIEXPORT jint JNICALL Java_uts_sdk_modules_utsHarden_HardenNative_nativePing(JNIEnv *env, jobject self) {
    return (*env)->GetVersion(env);
}

/* The TracerPid in /proc/self/status, 0 when untraced, unreadable or not an integer. */
JNIEXPORT jint JNICALL Java_uts_sdk_modules_utsHarden_HardenNative_nativeAntiDebug(JNIEnv *env, jobject self) {
    FILE *f = fopen("/proc/self/status", "r");
    if (f == NULL) return 0;
    char line[256];
    jint pid = 0;
    while (fgets(line, sizeof line, f) != NULL) {
        if (strncmp(line, "TracerPid:", 10) == 0) {
            char *end;
            long value = strtol(line + 10, &end, 10);
            while (isspace((unsigned char) *end)) end++;
            pid = *end == '\0' && end != line + 10 ? (jint) value : 0;
            break;
        }
    }
    fclose(f);
    return pid;
}

/* 1 cpuinfo, 5 machine name, 2 marker file, 7 process maps, 0 none; the first hit returns. */
JNIEXPORT jint JNICALL Java_uts_sdk_modules_utsHarden_HardenNative_nativeAntiEmulator(JNIEnv *env, jobject self) {
    static const char *const cpuinfo_keys[] = {
        "hypervisor", "hyper-v", "vmware", "kvm", "qemu", "goldfish", "ranchu", "ttvm", "vbox86",
        "genuine intel", "authenticamd", "x86", "i386", "i686"
    };
    static const char *const arch_keys[] = {"x86", "x86_64", "i386", "i686", "amd64"};
    static const char *const files[] = {
        "/system/lib/libc_malloc_debug_qemu.so", "/sys/qemu_trace", "/dev/qemu_pipe",
        "/dev/goldfish_pipe", "/system/bin/qemud", "/dev/socket/qemud", "/system/bin/qemu-props",
        "/system/bin/androVM-prop", "/system/bin/genymotion", "/dev/socket/genyd",
        "/dev/socket/baseband_genyd", "/system/bin/nox-prop", "/system/bin/nox",
        "/system/lib/libnoxd.so", "/system/xbin/noxsu", "/fstab.nox", "/data/data/com.nox.app",
        "/data/data/com.bignox.app", "/system/bin/ldmnt", "/system/bin/ldinit",
        "/system/bin/ldmountsf", "/system/lib/libldutils.so", "/data/misc/ldplayer", "/fstab.vbox86",
        "/system/bin/microvirt-prop", "/system/bin/microvirtd", "/system/xbin/microvirt-prop",
        "/data/data/com.microvirt.guide", "/fstab.memu", "/system/bin/mumu-prop", "/data/misc/mumu",
        "/data/data/com.mumu.launcher", "/system/lib/libmumu", "/data/data/com.bluestacks.settings",
        "/data/data/com.bluestacks.appmart", "/system/bin/houdini", "/system/lib/libbluestacks",
        "/system/lib/libhoudini.so", "/system/lib64/libhoudini.so", "/system/lib/libhoudini_6yt.so",
        "/system/lib64/libhoudini_6yt.so", "/system/lib/libarm.so", "/system/lib64/libarm.so",
        "/data/misc/emu", "/system/bin/ttvm", "/data/data/com.vmos.all"
    };
    static const char *const maps_keys[] = {
        "microvirt", "ldplayer", "nox", "mumu", "bluestacks", "genymotion", "houdini", "ttvm", "vmos", "x8"
    };
    if (file_contains("/proc/cpuinfo", cpuinfo_keys, COUNT(cpuinfo_keys))) return 1;
    struct utsname name;
    if (uname(&name) == 0) {
        for (char *c = name.machine; *c != '\0'; c++) *c = (char) tolower((unsigned char) *c);
        for (size_t i = 0; i < COUNT(arch_keys); i++) {
            if (strstr(name.machine, arch_keys[i]) != NULL) return 5;
        }
    }
    if (any_exists(files, COUNT(files))) return 2;
    if (file_contains("/proc/self/maps", maps_keys, COUNT(maps_keys))) return 7;
    return 0;
}

/* 1 a keyword in the process maps, 2 a known file under /data/local/tmp, 0 none. */
JNIEXPORT jint JNICALL Java_uts_sdk_modules_utsHarden_HardenNative_nativeAntiFrida(JNIEnv *env, jobject self) {
    static const char *const keys[] = {
        "frida", "libfrida", "frida-agent", "frida-gadget", "gum-js-loop", "frida-server"
    };
    static const char *const files[] = {
        "/data/local/tmp/frida-server", "/data/local/tmp/frida", "/data/local/tmp/re.frida.server"
    };
    if (file_contains("/proc/self/maps", keys, COUNT(keys))) return 1;
    if (any_exists(files, COUNT(files))) return 2;
    return 0;
}

/* 1 a keyword in the process maps, 2 a framework file, 0 none. */
JNIEXPORT jint JNICALL Java_uts_sdk_modules_utsHarden_HardenNative_nativeAntiXposed(JNIEnv *env, jobject self) {
    static const char *const keys[] = {"xposedbridge", "edxposed", "lsposed", "substrate"};
    static const char *const files[] = {
        "/system/framework/XposedBridge.jar", "/system/bin/app_process32_xposed"
    };
    if (file_contains("/proc/self/maps", keys, COUNT(keys))) return 1;
    if (any_exists(files, COUNT(files))) return 2;
    return 0;
}
