/*
 * Kodein binding function that returns a new OkHttpClient.Builder with 25-second read and write
 * timeouts, the injected Cache and two tagged interceptors.
 */
package io.m100.anfr.openbarres.injection

import java.util.concurrent.TimeUnit
import okhttp3.Cache
import okhttp3.Interceptor
import okhttp3.OkHttpClient
import org.kodein.di.bindings.NoArgSimpleBindingKodein
import org.kodein.di.generic.instance

internal object RestApiOkHttpBuilderSingleton : (NoArgSimpleBindingKodein<Any?>) -> OkHttpClient.Builder {
    override fun invoke(bindingKodein: NoArgSimpleBindingKodein<Any?>): OkHttpClient.Builder {
        // Application interceptors run in the order added, so the "logged" one wraps the
        // user-agent one.
        return OkHttpClient.Builder().readTimeout(25, TimeUnit.SECONDS).writeTimeout(25, TimeUnit.SECONDS).cache(bindingKodein.instance<Cache>())
            .addInterceptor(bindingKodein.instance<Interceptor>("logged"))
            .addInterceptor(bindingKodein.instance<Interceptor>(Modules.userAgent))
    }
}
