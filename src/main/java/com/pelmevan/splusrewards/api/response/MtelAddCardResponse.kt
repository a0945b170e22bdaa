/*
 * Data of a mtelAddCreditCard reply; its resultCode can make AdyenModule reject.
 */
package com.pelmevan.splusrewards.api.response

data class MtelAddCardResponse(
    val resultCode: String? = null,
    val action: Map<String, Any?>? = null,
)
