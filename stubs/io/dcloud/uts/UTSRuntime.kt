// Stand-in for the UTS runtime (io.dcloud.uts) that a uni-app app supplies on the device and no
// registry serves. It holds only the members this plugin calls, each doing what its callers expect.
package io.dcloud.uts

import android.content.Context

open class UTSObject

open class UTSJSONObject

@Target(AnnotationTarget.FIELD)
annotation class JsonNotNull

/** A function handed over from the JS side. */
abstract class UTSCallback {
    abstract fun invoke(vararg args: Any?): Any?
}

/** A JS array: a list whose length and indexes are Numbers. */
open class UTSArray<E> : ArrayList<E>() {
    val length: Number
        get() = size

    fun push(vararg items: E): Number {
        addAll(items)
        return size
    }

    fun join(separator: String): String = joinToString(separator)

    operator fun get(index: Number): E = get(index.toInt())
}

fun <E> _uA(vararg items: E): UTSArray<E> {
    val array = UTSArray<E>()
    array.addAll(items)
    return array
}

object UTSAndroid {
    /** The running app's Context, or null where no app runs. */
    fun getAppContext(): Context? {
        return try {
            Class.forName("android.app.ActivityThread").getMethod("currentApplication").invoke(null) as Context?
        } catch (_: Throwable) {
            null
        }
    }
}

object console {
    fun log(vararg args: Any?) {
        println(args.joinToString(" "))
    }
}

// JS-style helpers. Inside this package they shadow the standard library's, so each calls a form of
// the standard function that none of them matches.

/** NaN is neither greater nor less than anything, as in JS. */
operator fun Number.compareTo(other: Number): Int {
    val a = toDouble()
    val b = other.toDouble()
    if (a.isNaN() || b.isNaN()) return 0
    return a.compareTo(b)
}

operator fun Number.plus(other: Number): Number {
    if (this is Int && other is Int) return this + other
    return toDouble() + other.toDouble()
}

operator fun Number.inc(): Number = plus(1)

fun Number.toString(radix: Number): String {
    val d = toDouble()
    if (d.isNaN() || d.isInfinite() || d != Math.floor(d)) return d.toString()
    return java.lang.Long.toString(toLong(), radix.toInt())
}

fun String.indexOf(searchString: String): Number = indexOf(searchString, 0, false)

fun String.substring(start: Number): String = subSequence(start.toInt().coerceIn(0, length), length).toString()

/** The separator is literal text. */
fun String.split(separator: String): UTSArray<String> {
    val array = UTSArray<String>()
    array.addAll(split(separator, ignoreCase = false, limit = 0))
    return array
}

fun String.toLowerCase(): String = lowercase()

/** The leading integer of the text, or NaN where it starts with none. */
fun parseInt(text: String): Number {
    val match = Regex("^\\s*[+-]?\\d+").find(text) ?: return Double.NaN
    return match.value.trim().toDouble()
}
