/*
 * Maps the account types notApplicable, credit and debit to constants; fromRaw returns null when
 * the string is null or matches none exactly.
 */
package com.pelmevan.splusrewards.api

enum class PaymentReqAccType(val value: String) {
    NotApplicable("notApplicable"),
    Credit("credit"),
    Debit("debit");

    companion object {
        fun fromRaw(raw: String?): PaymentReqAccType? {
            for (it in values()){
                if(it.value == raw){
                    return it
                }
            }
            return null
        }
    }
}
