/*
 * Payment body that AdyenModule sends to both mtelPayment and mtelPaymentUrl.
 */
package com.pelmevan.splusrewards.api.request

import com.pelmevan.splusrewards.api.AmountOptCurr

data class MTelPayment(
    val amount: AmountOptCurr,
    val reference: String,
    val paymentMethod: Map<String, Any?>? = null,
    val returnUrl: String? = null,
)
