/*
 * paymentDetails reply; a refused, error or cancelled resultCode makes AdyenModule reject.
 */
package com.pelmevan.splusrewards.api.response

data class PaymentDetailsRes(
    val resultCode: String? = null,
    val pspReference: String? = null,
    val refusalReason: String? = null,
    val action: Map<String, Any?>? = null,
)
