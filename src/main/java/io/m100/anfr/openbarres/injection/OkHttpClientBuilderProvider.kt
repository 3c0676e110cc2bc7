/*
 * Creates a new OkHttp client builder each time it runs, preset with the shared cache, 25-second
 * read and write timeouts and the user-agent interceptor.
 */
package io.m100.anfr.openbarres.injection

import java.util.concurrent.TimeUnit
import okhttp3.Cache
import okhttp3.Interceptor
import okhttp3.OkHttpClient
import org.kodein.di.bindings.NoArgSimpleBindingKodein
import org.kodein.di.generic.instance

/**
 * Clients built from this builder keep these settings, and any interceptor added later runs after
 * the user-agent one.
 */
val OkHttpClientBuilderProvider: NoArgSimpleBindingKodein<*>.() -> OkHttpClient.Builder = {
    OkHttpClient.Builder()
            .cache(instance<Cache>())
            .readTimeout(25, TimeUnit.SECONDS)
            .writeTimeout(25, TimeUnit.SECONDS)
            .addInterceptor(instance<Interceptor>(Modules.userAgent))
}
