/*
 * Provides an interceptor that sets the User-Agent header on every outgoing request.
 */
package io.m100.anfr.openbarres.injection

import io.m100.anfr.openbarres.utils.UserAgentUtils
import okhttp3.Interceptor
import org.kodein.di.bindings.NoArgSimpleBindingKodein
import org.kodein.di.generic.instance

val UserAgentInterceptorProvider: NoArgSimpleBindingKodein<*>.() -> Interceptor = {
    Interceptor {
        // The header value is computed on each request, and its argument is fetched from the
        // container at that moment; header() replaces any User-Agent already set.
        it.proceed(
                it.request().newBuilder()
                        .header("User-Agent", UserAgentUtils.getUserAgentValue(instance()))
                        .build())
    }
}
