/*
 * Body for paymentDetails: free-form details plus optional paymentData.
 */
package com.pelmevan.splusrewards.api.request

data class PaymentDetailsReq(
    val details: Map<String, Any?>,
    val paymentData: String? = null,
)
