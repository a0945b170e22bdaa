/*
 * Maps account age categories to their camel-case wire strings. fromRaw checks the constants in
 * order with a case-sensitive match and returns null for null or any unknown string, such as
 * "LessThan30Days".
 */
package com.pelmevan.splusrewards.api

enum class PaymentReqAccAgeIndicator(val value: String) {
    NotApplicable("notApplicable"),
    ThisTransaction("thisTransaction"),
    LessThan30Days("lessThan30Days"),
    From30To60Days("from30To60Days"),
    MoreThan60Days("moreThan60Days");

    companion object {
        fun fromRaw(raw: String?): PaymentReqAccAgeIndicator? {
            for (it in values()){
                if(it.value == raw)
                    return it
            }
            return null
        }
    }

}
