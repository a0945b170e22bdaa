/*
 * Data of a mtelPaymentUrl reply, resolved to JavaScript as JSON.
 */
package com.pelmevan.splusrewards.api.response

data class MtelPaymentUrlResponse(
    val url: String,
)
