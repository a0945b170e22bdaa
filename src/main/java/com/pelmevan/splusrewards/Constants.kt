/*
 * Defines one Long timeout constant, 60 × 1000 = 60000.
 */
package com.pelmevan.splusrewards

const val CONNECTION_TIMEOUT = 60L * 1000L
