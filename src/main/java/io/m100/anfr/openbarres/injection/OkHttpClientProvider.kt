/*
 * Builds the default OkHttpClient from a new builder, so it has the shared cache, timeouts and
 * user agent but nothing else.
 */
package io.m100.anfr.openbarres.injection

import okhttp3.OkHttpClient
import org.kodein.di.bindings.NoArgSimpleBindingKodein
import org.kodein.di.generic.instance

val OkHttpClientProvider: NoArgSimpleBindingKodein<*>.() -> OkHttpClient = {
    instance<OkHttpClient.Builder>().build()
}
