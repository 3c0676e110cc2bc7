/*
 * Kodein provider function that builds an OkHttpClient from the builder bound under the "logged"
 * tag.
 */
package io.m100.anfr.openbarres.injection

import okhttp3.OkHttpClient
import org.kodein.di.bindings.NoArgBindingKodein
import org.kodein.di.generic.instance

internal object RestApiOkHttpClientProvider : (NoArgBindingKodein<Any?>) -> OkHttpClient {
    override fun invoke(bindingKodein: NoArgBindingKodein<Any?>): OkHttpClient {
        // Each invocation calls build() again, producing a new client.
        return bindingKodein.instance<OkHttpClient.Builder>("logged").build()
    }
}
