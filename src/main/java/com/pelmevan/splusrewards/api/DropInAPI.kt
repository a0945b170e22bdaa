/*
 * Declares a Retrofit service in which every function is a suspend POST, so each must be called
 * from a coroutine. Paths are relative to the base URL of the Retrofit instance that creates it.
 * The payments, paymentMethods and payments/details calls return their response types directly.
 * The mtel-prefixed calls return them inside MTelResponseWrapper.
 */
package com.pelmevan.splusrewards.api

import com.pelmevan.splusrewards.api.request.MTelAddCreditCard
import com.pelmevan.splusrewards.api.request.MTelPayment
import com.pelmevan.splusrewards.api.request.PaymentDetailsReq
import com.pelmevan.splusrewards.api.request.PaymentMethodsReq
import com.pelmevan.splusrewards.api.request.PaymentReq
import com.pelmevan.splusrewards.api.response.MTelResponseWrapper
import com.pelmevan.splusrewards.api.response.MtelAddCardResponse
import com.pelmevan.splusrewards.api.response.MtelPaymentResponse
import com.pelmevan.splusrewards.api.response.MtelPaymentUrlResponse
import com.pelmevan.splusrewards.api.response.PaymentDetailsRes
import com.pelmevan.splusrewards.api.response.PaymentMethodsRes
import com.pelmevan.splusrewards.api.response.PaymentRes
import retrofit2.http.Body
import retrofit2.http.POST

interface DropInAPI {
    @POST("payments")
    suspend fun payments(@Body paymentReq: PaymentReq): PaymentRes

    @POST("paymentMethods")
    suspend fun paymentMethods(@Body paymentMethodsReq: PaymentMethodsReq): PaymentMethodsRes

    @POST("payments/details")
    suspend fun paymentDetails(@Body paymentDetailsReq: PaymentDetailsReq): PaymentDetailsRes

    /**
     * Takes no body parameter, and the wrapped result is a map of strings to strings.
     */
    @POST("getMerchantAccountList")
    suspend fun mtelMerchantAccountList(): MTelResponseWrapper<Map<String, String>>

    @POST("addCreditCard")
    suspend fun mtelAddCreditCard(@Body params: MTelAddCreditCard): MTelResponseWrapper<MtelAddCardResponse>

    /**
     * Uses the same request type as paymentMethods but returns the response inside the wrapper.
     */
    @POST("getPaymentMethodList")
    suspend fun mtelPaymentMethods(@Body paymentMethodsReq: PaymentMethodsReq): MTelResponseWrapper<PaymentMethodsRes>

    @POST("payment")
    suspend fun mtelPayment(@Body params: MTelPayment): MTelResponseWrapper<MtelPaymentResponse>

    /**
     * Takes the same MTelPayment body as mtelPayment but posts it to another path and returns a
     * different wrapped response.
     */
    @POST("paymentUrl")
    suspend fun mtelPaymentUrl(@Body params: MTelPayment): MTelResponseWrapper<MtelPaymentUrlResponse>
}
