/*
 * Kodein binding function that returns an OkHttp interceptor signing every request with WSSE
 * headers. On each request it reads the consent id and server key from PreferenceHelper, hashes
 * the encoded path, the current time in seconds and the key with SHA-512, and sends the hex digest
 * with the id and timestamp in an X-WSSE header beside a fixed Authorization header.
 */
package io.m100.anfr.openbarres.injection

import fr.velnerel.kotlintools.ext.timeInSeconds
import io.m100.anfr.openbarres.utils.PreferenceHelper
import java.util.Calendar
import okhttp3.Interceptor
import okhttp3.Response
import org.apache.commons.codec.binary.Hex
import org.apache.commons.codec.digest.DigestUtils
import org.kodein.di.bindings.NoArgSimpleBindingKodein
import org.kodein.di.generic.instance
import timber.log.Timber

/**
 * Interceptor adding the WSSE headers to the request
 */
internal object RestApiWsseInterceptorSingleton : (NoArgSimpleBindingKodein<Any?>) -> Interceptor {
    override fun invoke(bindingKodein: NoArgSimpleBindingKodein<Any?>): Interceptor {
        return object : Interceptor {

            val HEADER_NAME_AUTHORIZATION = "Authorization"
            val HEADER_VALUE_AUTHORIZATION = "WSSE profile=\"signature\""
            val HEADER_NAME_X_WSSE = "X-WSSE"
            val HEADER_VALUE_X_WSSE = "Signature UUID=\"%s\", Signature=\"%s\", Created=\"%s\""


            override fun intercept(chain: Interceptor.Chain): Response {
                val original = chain.request()

                // Resolved and read inside intercept rather than at creation, so each request uses
                // the current consent id and key.
                val preferenceHelper = bindingKodein.instance<PreferenceHelper>()
                val timestamp = Calendar.getInstance().timeInSeconds
                val idConsent = preferenceHelper.idConsent
                val serverKey = preferenceHelper.serverKey
                val pathUrl = original.url.encodedPath


                // Joined with no separator, e.g. path /a, timestamp 1000 and key k give /a1000k.
                val keyToHash = String.format("%s%s%s",
                        pathUrl,
                        timestamp.toString(),
                        serverKey
                )

                // Lower-case hex of the 64-byte digest, so 128 characters.
                val calculatedSignature = String(Hex.encodeHex(DigestUtils.sha512(keyToHash)))

                Timber.d("urlPath = $pathUrl")
                Timber.d("timestamp = $timestamp")
                Timber.d("calculatedSignature = $calculatedSignature")

                // addHeader appends, so any header of the same name already present is kept
                // alongside.
                val request = original.newBuilder()
                        .addHeader(HEADER_NAME_AUTHORIZATION, HEADER_VALUE_AUTHORIZATION)
                        .addHeader(HEADER_NAME_X_WSSE, String.format(
                                HEADER_VALUE_X_WSSE,
                                idConsent,
                                calculatedSignature,
                                timestamp
                        ))
                        .build()

                return chain.proceed(request)
            }
        }
    }
}
