/*
 * Discards log output: each overridden verbose, debug, info, warn and error method ignores its
 * tag, message and throwable and returns 0 without writing anything.
 */
package com.pelmevan.splusrewards.util

/**
 * Passes null to the SimpleLogWrapper constructor; what that argument controls is decided by the
 * parent class.
 */
internal class ProdLog : SimpleLogWrapper(null) {
    override fun v(tag: String?, msg: String): Int {
        return 0
    }

    override fun v(tag: String?, msg: String, tr: Throwable): Int {
        return 0
    }

    override fun d(tag: String?, msg: String): Int {
        return 0
    }

    override fun d(tag: String?, msg: String, tr: Throwable): Int {
        return 0
    }

    override fun i(tag: String?, msg: String): Int {
        return 0
    }

    override fun i(tag: String?, msg: String, tr: Throwable): Int {
        return 0
    }

    override fun w(tag: String?, msg: String): Int {
        return 0
    }

    override fun w(tag: String?, msg: String, tr: Throwable): Int {
        return 0
    }

    override fun w(tag: String?, tr: Throwable): Int {
        return 0
    }

    override fun e(tag: String?, msg: String): Int {
        return 0
    }

    override fun e(tag: String?, msg: String, tr: Throwable): Int {
        return 0
    }

    override fun equals(other: Any?): Boolean {
        // Any two ProdLog instances compare equal because only runtime classes are compared; a
        // null other yields null from the safe call and so gives false.
        return this::class == other?.let { it::class }
    }

    override fun hashCode(): Int {
        return System.identityHashCode(this)
    }
}
