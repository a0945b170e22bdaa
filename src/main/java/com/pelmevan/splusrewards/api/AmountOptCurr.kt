/*
 * Integer amount whose currency may be omitted and then defaults to null.
 */
package com.pelmevan.splusrewards.api

data class AmountOptCurr(
    val value: Int,
    val currency: String? = null
)
