package com.pelmevan.splusrewards.util

import android.util.Log

/**
 * Writes to android.util.Log, or hands every call to [delegate] when there is one: the
 * process-wide wrapper starts silent through a ProdLog and logs once updateEnv(true) is called.
 */
open class SimpleLogWrapper(private var delegate: SimpleLogWrapper?) {

    fun updateEnv(isDev: Boolean) {
        delegate = if (isDev) null else ProdLog()
    }

    open fun v(tag: String?, msg: String): Int = delegate?.v(tag, msg) ?: Log.v(tag, msg)

    open fun v(tag: String?, msg: String, tr: Throwable): Int = delegate?.v(tag, msg, tr) ?: Log.v(tag, msg, tr)

    open fun d(tag: String?, msg: String): Int = delegate?.d(tag, msg) ?: Log.d(tag, msg)

    open fun d(tag: String?, msg: String, tr: Throwable): Int = delegate?.d(tag, msg, tr) ?: Log.d(tag, msg, tr)

    open fun i(tag: String?, msg: String): Int = delegate?.i(tag, msg) ?: Log.i(tag, msg)

    open fun i(tag: String?, msg: String, tr: Throwable): Int = delegate?.i(tag, msg, tr) ?: Log.i(tag, msg, tr)

    open fun w(tag: String?, msg: String): Int = delegate?.w(tag, msg) ?: Log.w(tag, msg)

    open fun w(tag: String?, msg: String, tr: Throwable): Int = delegate?.w(tag, msg, tr) ?: Log.w(tag, msg, tr)

    open fun w(tag: String?, tr: Throwable): Int = delegate?.w(tag, tr) ?: Log.w(tag, tr)

    open fun e(tag: String?, msg: String): Int = delegate?.e(tag, msg) ?: Log.e(tag, msg)

    open fun e(tag: String?, msg: String, tr: Throwable): Int = delegate?.e(tag, msg, tr) ?: Log.e(tag, msg, tr)
}

/** The process-wide wrapper, silent until JavaScript says the environment is dev. */
@get:JvmName("logWrapperValue")
val logWrapper: SimpleLogWrapper = SimpleLogWrapper(ProdLog())

fun getLogWrapper(): SimpleLogWrapper = logWrapper
