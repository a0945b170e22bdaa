/*
 * Maps account change periods to wire strings. fromRaw matches case-sensitively and returns null
 * for null or unknown input; "notApplicable" also returns null, since there is no such constant.
 */
package com.pelmevan.splusrewards.api

enum class PaymentReqAccChangeIndicator(val value: String) {
    ThisTransaction("thisTransaction"),
    LessThan30Days("lessThan30Days"),
    From30To60Days("from30To60Days"),
    MoreThan60Days("moreThan60Days");

    companion object {
        fun fromRaw(raw: String?): PaymentReqAccChangeIndicator? {
            for (it in values()) {
                if(it.value == raw)
                    return it
            }
            return null
        }
    }
}
