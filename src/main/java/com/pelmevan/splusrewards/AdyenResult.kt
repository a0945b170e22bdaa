/*
 * Maps raw result strings onto constants by exact, case-sensitive comparison with
 * adyenResultString.
 */
package com.pelmevan.splusrewards

enum class AdyenResult(val adyenResultString: String) {
    Error_("Error"),
    UnauthError("UnauthError"),
    Cancelled("Cancelled"),
    Authorized("Authorised"),
    ;

    companion object {
        /**
         * Returns null when nothing matches.
         */
        fun fromRaw(raw: String) = AdyenResult.entries.find { it.adyenResultString == raw }
    }
}
