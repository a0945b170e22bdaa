// Stand-in for the payment server behind DropInAPI (a billing service is not rebuilt): an HTTPS
// server on 127.0.0.1 on a free port (OkHttp's MockWebServer) that answers each of DropInAPI's
// eight paths from the request it gets. Payments are answered Refused (unpaid) unless a test's own
// call sets `authorise`; the mtel paths answer 401 without a bearer token. APIRequestHandler only
// speaks TLS 1.2, so the server has a certificate for 127.0.0.1 and the JVM's default trust store
// is pointed at it. Point the modules' base URL at `baseUrl`.
package com.pelmevan.splusrewards.stubs

import com.google.gson.Gson
import java.io.Closeable
import java.io.File
import java.net.InetAddress
import java.security.KeyStore
import java.util.UUID
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.CopyOnWriteArrayList
import okhttp3.mockwebserver.Dispatcher
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import okhttp3.mockwebserver.RecordedRequest
import okhttp3.tls.HandshakeCertificates
import okhttp3.tls.HeldCertificate

class PaymentServerStandIn : Dispatcher(), Closeable {
    /** Whether payments are authorised; only a test's own call sets it. */
    @Volatile var authorise = false

    private val gson = Gson()
    private val server = MockWebServer()
    private val storedCards = ConcurrentHashMap<String, MutableList<Any?>>()

    init {
        val certificate = HeldCertificate.Builder().addSubjectAlternativeName("127.0.0.1").build()
        val trustStore = File.createTempFile("payment-stand-in", ".p12").apply { deleteOnExit() }
        KeyStore.getInstance("PKCS12").apply {
            load(null, null)
            setCertificateEntry("payment-stand-in", certificate.certificate)
            trustStore.outputStream().use { store(it, PASSWORD.toCharArray()) }
        }
        System.setProperty("javax.net.ssl.trustStore", trustStore.path)
        System.setProperty("javax.net.ssl.trustStorePassword", PASSWORD)
        System.setProperty("javax.net.ssl.trustStoreType", "PKCS12")
        server.useHttps(HandshakeCertificates.Builder().heldCertificate(certificate).build().sslSocketFactory(), false)
        server.dispatcher = this
        server.start(InetAddress.getByName("127.0.0.1"), 0)
    }

    val baseUrl: String get() = "https://127.0.0.1:${server.port}/checkout/"

    /** The next request that reached the server, in order. */
    fun takeRequest(): RecordedRequest = server.takeRequest()

    override fun dispatch(request: RecordedRequest): MockResponse {
        val path = request.path!!.substringAfter("/checkout/")
        val token = request.getHeader("Authorization")?.removePrefix("bearer ")
        val body = gson.fromJson(request.body.clone().readUtf8(), Map::class.java) ?: emptyMap<String, Any?>()
        if (path in MTEL_PATHS && token == null) return MockResponse().setResponseCode(401)
        val answer: Any = when (path) {
            "paymentMethods" -> methods(body, emptyList())
            "payments", "payments/details" -> pay()
            "getMerchantAccountList" -> mtel(mapOf("HKD" to MERCHANT_ACCOUNT))
            "addCreditCard" -> {
                storedCards.getOrPut(token!!) { CopyOnWriteArrayList() }.add(body["paymentMethod"])
                mtel(mapOf("resultCode" to "Authorised"))
            }
            "getPaymentMethodList" -> mtel(methods(body, storedCards[token].orEmpty()))
            "payment" -> mtel(pay())
            "paymentUrl" -> mtel(mapOf("url" to "${baseUrl}pay/${body["reference"]}"))
            else -> return MockResponse().setResponseCode(404)
        }
        return MockResponse().setHeader("Content-Type", "application/json").setBody(gson.toJson(answer))
    }

    /** Cards everywhere, AlipayHK for Hong Kong shoppers, and the shopper's stored cards. */
    private fun methods(request: Map<*, *>, stored: List<Any?>) = mapOf(
        "paymentMethods" to listOfNotNull(
            mapOf("type" to "scheme", "name" to "Credit Card"),
            mapOf("type" to "alipay_hk", "name" to "AlipayHK").takeIf { request["countryCode"] == "HK" },
        ),
        "storedPaymentMethods" to stored,
    )

    private fun pay() = mapOf(
        "pspReference" to UUID.randomUUID().toString(),
        "resultCode" to if (authorise) "Authorised" else "Refused",
        "refusalReason" to if (authorise) null else "Not authorised by the stand-in",
    )

    private fun mtel(data: Any) = mapOf("code" to 200, "message" to "OK", "data" to data)

    override fun close() = server.shutdown()

    companion object {
        const val MERCHANT_ACCOUNT = "StandInMerchantHK"
        private const val PASSWORD = "stand-in"
        private val MTEL_PATHS = setOf("getMerchantAccountList", "addCreditCard", "getPaymentMethodList", "payment", "paymentUrl")
    }
}
