/*
 * paymentMethods reply, with each method kept as a free-form JSON map.
 */
package com.pelmevan.splusrewards.api.response

data class PaymentMethodsRes(
    val paymentMethods: List<Map<String, Any?>>? = null,
    val storedPaymentMethods: List<Map<String, Any?>>? = null,
)
