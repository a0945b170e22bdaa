/*
 * Postal address whose state or province is optional and defaults to null.
 */
package com.pelmevan.splusrewards.api

data class Addr(
    val city: String,
    val country: String,
    val houseNumberOrName: String,
    val postalCode: String,
    val street: String,
    val stateOrProvince: String? = null,
)
