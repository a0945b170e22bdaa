/*
 * Body for paymentMethods and mtelPaymentMethods. Only merchantAccount is required, and unset
 * fields are sent as JSON nulls.
 */
package com.pelmevan.splusrewards.api.request

import com.pelmevan.splusrewards.api.AmountOptCurr

data class PaymentMethodsReq(
    val merchantAccount: String,
    val countryCode: String? = null,
    val amount: AmountOptCurr? = null,
    val shopperLocale: String? = null,
    val shopperReference: String? = null,
    val channel: String? = null,
)
