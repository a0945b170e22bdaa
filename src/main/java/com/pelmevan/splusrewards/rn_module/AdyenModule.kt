/*
 * Runs the payment API calls that JavaScript asks for. Each @ReactMethod parses its JSON body with
 * Gson into the request type and hands call a suspend lambda over APIRequestHandler.api. call runs
 * it in a new IO coroutine and settles the promise once, either from the response's resultCode or
 * from the exception thrown. Only payments, paymentDetails, mtelAddCreditCard and mtelPayment pass
 * a resultCode reader; the other calls resolve any successful response.
 */
package com.pelmevan.splusrewards.rn_module

import com.facebook.react.bridge.Promise
import com.facebook.react.bridge.ReactApplicationContext
import com.facebook.react.bridge.ReactContextBaseJavaModule
import com.facebook.react.bridge.ReactMethod
import com.google.gson.GsonBuilder
import com.pelmevan.splusrewards.AdyenResult
import com.pelmevan.splusrewards.AdyenResultInfo
import com.pelmevan.splusrewards.api.request.MTelAddCreditCard
import com.pelmevan.splusrewards.api.request.MTelPayment
import com.pelmevan.splusrewards.api.request.PaymentDetailsReq
import com.pelmevan.splusrewards.api.request.PaymentMethodsReq
import com.pelmevan.splusrewards.api.request.PaymentReq
import com.pelmevan.splusrewards.singleton.APIRequestHandler
import com.pelmevan.splusrewards.util.LangMapping
import java.util.Locale
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import retrofit2.HttpException

/**
 * Hands each DropInAPI call to JavaScript: the base URL, the bearer token or null, and the request
 * body as JSON go in; the response comes back as JSON, or a rejection with an AdyenResult code.
 */
class AdyenModule(ctx: ReactApplicationContext) : ReactContextBaseJavaModule(ctx) {
    /**
     * serializeNulls keeps null fields in the resolved JSON, so JavaScript sees every key of the
     * response type.
     */
    private val gson = GsonBuilder().serializeNulls().create()

    override fun getName(): String {
        return "AdyenModule"
    }

    /**
     * Gson parsing sits inside the lambda, so a malformed body is caught by call and rejected
     * rather than thrown to the bridge.
     */
    @ReactMethod
    fun payments(baseUrl: String, token: String?, body: String, promise: Promise) =
        call(promise, { it.resultCode }) { APIRequestHandler.api(baseUrl, token).payments(gson.fromJson(body, PaymentReq::class.java)) }

    @ReactMethod
    fun paymentMethods(baseUrl: String, token: String?, body: String, promise: Promise) =
        call(promise) { APIRequestHandler.api(baseUrl, token).paymentMethods(gson.fromJson(body, PaymentMethodsReq::class.java)) }

    @ReactMethod
    fun paymentDetails(baseUrl: String, token: String?, body: String, promise: Promise) =
        call(promise, { it.resultCode }) { APIRequestHandler.api(baseUrl, token).paymentDetails(gson.fromJson(body, PaymentDetailsReq::class.java)) }

    @ReactMethod
    fun mtelMerchantAccountList(baseUrl: String, token: String?, promise: Promise) =
        call(promise) { APIRequestHandler.api(baseUrl, token).mtelMerchantAccountList() }

    /**
     * mtel replies come wrapped, so resultCode is read from data. A null data gives null, and the
     * call resolves.
     */
    @ReactMethod
    fun mtelAddCreditCard(baseUrl: String, token: String?, body: String, promise: Promise) =
        call(promise, { it.data?.resultCode }) { APIRequestHandler.api(baseUrl, token).mtelAddCreditCard(gson.fromJson(body, MTelAddCreditCard::class.java)) }

    @ReactMethod
    fun mtelPaymentMethods(baseUrl: String, token: String?, body: String, promise: Promise) =
        call(promise) { APIRequestHandler.api(baseUrl, token).mtelPaymentMethods(gson.fromJson(body, PaymentMethodsReq::class.java)) }

    @ReactMethod
    fun mtelPayment(baseUrl: String, token: String?, body: String, promise: Promise) =
        call(promise, { it.data?.resultCode }) { APIRequestHandler.api(baseUrl, token).mtelPayment(gson.fromJson(body, MTelPayment::class.java)) }

    @ReactMethod
    fun mtelPaymentUrl(baseUrl: String, token: String?, body: String, promise: Promise) =
        call(promise) { APIRequestHandler.api(baseUrl, token).mtelPaymentUrl(gson.fromJson(body, MTelPayment::class.java)) }

    /** Runs [request] off the main thread and settles [promise] with its response or its failure. */
    private fun <T> call(promise: Promise, resultCode: (T) -> String? = { null }, request: suspend () -> T) {
        CoroutineScope(Dispatchers.IO).launch {
            // The locale is read once per call, so both messages follow the default locale at the
            // time of the call.
            val locale = Locale.getDefault()
            try {
                val response = request()
                // A null resultCode skips fromRaw and lands in else; for example, paymentMethods
                // always resolves on success.
                when (resultCode(response)?.let { AdyenResultInfo.fromRaw(it) }) {
                    // Refused and Error_ share one rejection: Error_'s code with the localised
                    // common payment message.
                    AdyenResultInfo.Refused, AdyenResultInfo.Error_ -> promise.reject(
                        AdyenResult.Error_.adyenResultString,
                        LangMapping.CommonPaymentErrorMsg.getLocalizedString(locale)
                    )
                    AdyenResultInfo.Cancelled -> promise.reject(
                        AdyenResult.Cancelled.adyenResultString,
                        AdyenResult.Cancelled.adyenResultString
                    )
                    else -> promise.resolve(gson.toJson(response))
                }
            } catch (e: Exception) {
                // Retrofit's HttpException covers non-2xx replies. Only 401 gets its own code, and
                // its message is the HTTP status message.
                if (e is HttpException && e.code() == 401) {
                    promise.reject(AdyenResult.UnauthError.adyenResultString, e.message())
                } else {
                    // Everything else gets Error_ with the fallback message: other HTTP codes,
                    // network failures and bad JSON.
                    promise.reject(
                        AdyenResult.Error_.adyenResultString,
                        LangMapping.FallbackErrorMsg.getLocalizedString(locale)
                    )
                }
            }
        }
    }
}
