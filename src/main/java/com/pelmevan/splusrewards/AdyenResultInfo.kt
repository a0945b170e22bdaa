/*
 * Maps raw result strings onto constants by exact match against adyenResultString, so "Authorised"
 * parses while "Authorized" returns null.
 */
package com.pelmevan.splusrewards

enum class AdyenResultInfo(val adyenResultString: String) {
    Cancelled("Cancelled"),
    Authorized("Authorised"),
    Pending("Pending"),
    Received("Received"),
    Error_("Error"),
    Refused("Refused"),
    ;

    companion object {
        fun fromRaw(raw: String) = AdyenResultInfo.entries.find { it.adyenResultString == raw }
    }
}
