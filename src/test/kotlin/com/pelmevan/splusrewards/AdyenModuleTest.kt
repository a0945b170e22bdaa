/*
 * Checks how AdyenModule settles its promises against PaymentServerStandIn, which is closed after
 * each test. settle hands a fresh JsPromise to one call and waits until it is settled; the test
 * then checks the value, code or message. The expected outcomes are JSON on success, the localised
 * common message for a refusal, UnauthError without a token, and the fallback message for bad JSON
 * or a closed server. The last case calls APIRequestHandler directly to inspect the headers and
 * body of the request.
 */
package com.pelmevan.splusrewards

import com.pelmevan.splusrewards.api.request.PaymentMethodsReq
import com.pelmevan.splusrewards.rn_module.AdyenModule
import com.pelmevan.splusrewards.singleton.APIRequestHandler
import com.pelmevan.splusrewards.util.LangMapping
import java.util.Locale
import kotlinx.coroutines.runBlocking
import com.pelmevan.splusrewards.stubs.PaymentServerStandIn
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

@RunWith(RobolectricTestRunner::class)
class AdyenModuleTest : AppHostTest() {
    private val server = PaymentServerStandIn()

    @After
    fun stopServer() = server.close()

    /**
     * This is a getter, so the module is fetched on each use rather than once at construction.
     */
    private val adyen get() = module<AdyenModule>()
    private val payment = """{"amount":{"value":1000,"currency":"HKD"},"reference":"r1",
        "paymentMethod":{"type":"scheme"},"returnUrl":"app://done","merchantAccount":"m"}"""

    /**
     * AdyenModule settles from an IO thread, so the test has to wait for settled before reading
     * the promise.
     */
    private fun settle(call: (JsPromise) -> Unit) = JsPromise().also(call).also { p -> idleUntil { p.settled } }

    @Test
    fun paymentMethodsThenAuthorisedPayment() {
        val methods = settle { adyen.paymentMethods(server.baseUrl, null, """{"merchantAccount":"m","countryCode":"HK"}""", it) }
        assertTrue(methods.value.toString(), (methods.value as String).contains("alipay_hk"))

        // Set before paying so that the server answers with an Authorised result.
        server.authorise = true
        val paid = settle { adyen.payments(server.baseUrl, null, payment, it) }
        assertTrue(paid.value.toString(), (paid.value as String).contains("\"resultCode\":\"Authorised\""))
    }

    @Test
    @Config(qualifiers = "zh-rTW")
    fun refusedPaymentRejectsWithTheCommonMessageInTheDeviceLocale() {
        val refused = settle { adyen.mtelPayment(server.baseUrl, "tok", """{"amount":{"value":5},"reference":"r2"}""", it) }
        assertEquals(AdyenResult.Error_.adyenResultString, refused.code)
        assertEquals(LangMapping.CommonPaymentErrorMsg.getLocalizedString(Locale.TRADITIONAL_CHINESE), refused.message)
    }

    @Test
    fun mtelPathNeedsTheBearerToken() {
        // Without a token the server replies 401, which call maps to UnauthError.
        assertEquals(AdyenResult.UnauthError.adyenResultString, settle { adyen.mtelMerchantAccountList(server.baseUrl, null, it) }.code)
        val accounts = settle { adyen.mtelMerchantAccountList(server.baseUrl, "tok", it) }.value as String
        assertTrue(accounts, accounts.contains(PaymentServerStandIn.MERCHANT_ACCOUNT))
    }

    @Test
    fun otherFailuresRejectWithTheFallbackMessage() {
        // With no qualifier, the message is expected in US English.
        val fallback = LangMapping.FallbackErrorMsg.getLocalizedString(Locale.US)
        val badJson = settle { adyen.payments(server.baseUrl, null, "{not json", it) }
        assertEquals(AdyenResult.Error_.adyenResultString to fallback, badJson.code to badJson.message)
        // With the server closed the connection fails, which is not an HTTP error, so the fallback
        // applies again.
        server.close()
        val noServer = settle { adyen.payments(server.baseUrl, null, payment, it) }
        assertEquals(AdyenResult.Error_.adyenResultString to fallback, noServer.code to noServer.message)
    }

    @Test
    fun requestCarriesKeyTokenExtraHeaderAndNulls() {
        // Called directly, with an extra header map, so that the recorded request can be
        // inspected.
        runBlocking { APIRequestHandler.api(server.baseUrl, "tok", mapOf("X-Extra" to "1")).paymentMethods(PaymentMethodsReq("m")) }
        val request = server.takeRequest()
        // The headers must carry the API key, the token after a lowercase "bearer " and the extra
        // header, and the body must keep null fields.
        assertEquals("YOUR_ADYEN_API_KEY", request.getHeader("x-API-key"))
        assertEquals("bearer tok", request.getHeader("Authorization"))
        assertEquals("1", request.getHeader("X-Extra"))
        assertTrue(request.body.readUtf8().contains("\"countryCode\":null"))
    }
}
