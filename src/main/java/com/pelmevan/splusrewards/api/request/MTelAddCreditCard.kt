/*
 * Body for adding a card; paymentMethod passes through as free-form JSON.
 */
package com.pelmevan.splusrewards.api.request

data class MTelAddCreditCard(
    val paymentMethod: Map<String, Any?>,
    val returnUrl: String? = null,
)
