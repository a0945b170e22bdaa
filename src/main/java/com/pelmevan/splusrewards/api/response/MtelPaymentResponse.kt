/*
 * Data of a mtelPayment reply; its resultCode can make AdyenModule reject.
 */
package com.pelmevan.splusrewards.api.response

data class MtelPaymentResponse(
    val resultCode: String? = null,
    val pspReference: String? = null,
    val action: Map<String, Any?>? = null,
)
