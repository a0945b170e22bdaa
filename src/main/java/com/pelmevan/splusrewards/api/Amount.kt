/*
 * Integer amount value paired with a required currency string.
 */
package com.pelmevan.splusrewards.api

data class Amount(
    val value: Int,
    val currency: String
)
