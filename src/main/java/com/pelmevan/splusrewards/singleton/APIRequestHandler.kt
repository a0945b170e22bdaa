/*
 * Builds Retrofit clients for the DropInAPI interface, each backed by a fresh OkHttpClient. api()
 * sets the base URL and converters, and asks the getAdyenClient lambda for a client limited to TLS
 * 1.2 with three GCM cipher suites. Each request passes first through an interceptor that adds
 * fixed and caller-supplied headers, then through a logging interceptor. The logged request
 * therefore already carries those headers, with the key and bearer values redacted.
 */
package com.pelmevan.splusrewards.singleton

import com.google.gson.Gson
import com.google.gson.GsonBuilder
import com.pelmevan.splusrewards.CONNECTION_TIMEOUT
import com.pelmevan.splusrewards.api.DropInAPI
import java.util.Collections
import java.util.concurrent.TimeUnit
import okhttp3.CipherSuite
import okhttp3.ConnectionSpec
import okhttp3.Dns
import okhttp3.Interceptor
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.Response
import okhttp3.TlsVersion
import okhttp3.logging.HttpLoggingInterceptor
import retrofit2.Retrofit
import retrofit2.converter.gson.GsonConverterFactory
import retrofit2.converter.scalars.ScalarsConverterFactory

object APIRequestHandler {

    /**
     * Each call creates a new client and Retrofit instance; headers go onto every request made
     * through the returned API, and a non-null token becomes the Authorization header.
     */
    fun api(
        baseUrl: String = "https://merchant-checkout-live.example/checkout/v69/",
        token: String? = null,
        headers: Map<String, String>? = null
    ): DropInAPI {
        // Retrofit uses the first converter that accepts a type, so String bodies are handled as
        // plain text by the scalars factory and other types by Gson.
        return Retrofit.Builder()
            .baseUrl(baseUrl)
            .addConverterFactory(ScalarsConverterFactory.create())
            .addConverterFactory(GsonConverterFactory.create(normalGson))
            .client(getAdyenClient(token, headers))
            .build()
            .create(DropInAPI::class.java)
    }

    /**
     * A server offering none of the three listed suites over TLS 1.2 fails the handshake.
     */
    private val getAdyenClient: (String?,Map<String,String>?) -> OkHttpClient = { authToken,headers ->
        val spec = ConnectionSpec.Builder(ConnectionSpec.MODERN_TLS)
            .tlsVersions(TlsVersion.TLS_1_2)
            .cipherSuites(
                CipherSuite.TLS_ECDHE_ECDSA_WITH_AES_128_GCM_SHA256,
                CipherSuite.TLS_ECDHE_RSA_WITH_AES_128_GCM_SHA256,
                CipherSuite.TLS_DHE_RSA_WITH_AES_128_GCM_SHA256
            )
            .build()

        val client = OkHttpClient.Builder().
                connectionSpecs(Collections.singletonList(spec)).
                dns(Dns.SYSTEM)

        // Adds the API key, JSON content type, extra headers and the bearer token to every request
        client.addInterceptor(object : Interceptor {
            override fun intercept(chain: Interceptor.Chain): Response {
                val original: Request = chain.request()

                val requestBuilder: Request.Builder = original.newBuilder().
                addHeader("x-API-key","YOUR_ADYEN_API_KEY")
                    .addHeader("Content-Type", "application/json")
                    // addHeader appends rather than replaces, so a caller header sharing a name
                    // with an existing one sends two values.
                    headers?.forEach { entry ->
                    requestBuilder.addHeader(entry.key,entry.value)
                }

                requestBuilder.method(original.method,original.body)
                if(authToken != null){
                    requestBuilder.addHeader("Authorization", "bearer $authToken")
                }
                val request: Request = requestBuilder.build()

                return chain.proceed(request)
            }
        })

        val logging = HttpLoggingInterceptor()
        logging.level = HttpLoggingInterceptor.Level.BODY
        logging.redactHeader("x-API-key")
        logging.redactHeader("Authorization")
        client.addInterceptor(logging)

        client
            .callTimeout(CONNECTION_TIMEOUT, TimeUnit.MILLISECONDS)
            .connectTimeout(CONNECTION_TIMEOUT, TimeUnit.MILLISECONDS)
            .readTimeout(CONNECTION_TIMEOUT, TimeUnit.MILLISECONDS)
            .writeTimeout(CONNECTION_TIMEOUT, TimeUnit.MILLISECONDS)
            .build()

    }

    /**
     * serializeNulls writes null fields as JSON null instead of dropping them, and setLenient lets
     * the parser accept malformed JSON.
     */
    private val normalGson: Gson =
        GsonBuilder()
            .serializeNulls()
            .setLenient()
            .create()
}
