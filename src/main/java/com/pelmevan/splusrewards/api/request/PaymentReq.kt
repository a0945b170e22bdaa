/*
 * Body of a payments call, built by Gson from the JSON that JavaScript sends. amount, reference,
 * paymentMethod, returnUrl and merchantAccount are required; the rest, including the three
 * accountInfo strings, may be null.
 */
package com.pelmevan.splusrewards.api.request

import com.pelmevan.splusrewards.api.Addr
import com.pelmevan.splusrewards.api.Amount

data class PaymentReq(
    val amount: Amount,
    val reference: String,
    val paymentMethod: Map<String, Any?>,
    val returnUrl: String,
    val merchantAccount: String,
    val shopperReference: String? = null,
    val storePaymentMethod: Boolean? = null,
    val billingAddress: Addr? = null,
    val accountInfo: AccountInfo? = null,
) {
    /** Each field is the wire value of its PaymentReqAcc* enum. */
    data class AccountInfo(
        val accountAgeIndicator: String? = null,
        val accountChangeIndicator: String? = null,
        val accountType: String? = null,
    )
}
