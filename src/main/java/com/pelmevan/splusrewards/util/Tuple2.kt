/*
 * Generic two-value holder with data-class equality, copy and destructuring.
 */
package com.pelmevan.splusrewards.util

data class Tuple2<A, B>(val first: A, val second: B)
