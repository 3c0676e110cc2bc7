/*
 * Provides an interceptor that copies each request through newBuilder with no changes and sends it
 * on.
 */
package io.m100.anfr.openbarres.injection

import okhttp3.Interceptor
import org.kodein.di.bindings.NoArgSimpleBindingKodein

val PassThroughInterceptorProvider: NoArgSimpleBindingKodein<*>.() -> Interceptor = {
    Interceptor {
        it.proceed(it.request().newBuilder().build())
    }
}
