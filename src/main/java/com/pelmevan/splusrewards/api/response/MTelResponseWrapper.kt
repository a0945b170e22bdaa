package com.pelmevan.splusrewards.api.response

/** The envelope of every mtel call: the payload is in data. */
data class MTelResponseWrapper<T>(
    val code: Int,
    val message: String? = null,
    val data: T? = null,
)
