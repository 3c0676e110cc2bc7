/*
 * Builds an OkHttpClient from a Builder resolved from Kodein and adds the interceptor tagged
 * Modules.interceptorAuth, so each request through this client passes through that interceptor.
 */
package io.m100.anfr.openbarres.injection

import okhttp3.Interceptor
import okhttp3.OkHttpClient

import org.kodein.di.bindings.NoArgBindingKodein
import org.kodein.di.generic.instance

internal object AuthHttpClient : (NoArgBindingKodein<*>) -> OkHttpClient{
  override fun invoke(provider: NoArgBindingKodein<*>): OkHttpClient {
    return provider.instance<OkHttpClient.Builder>()
        .addInterceptor(provider.instance<Interceptor>(Modules.interceptorAuth))
        .build()
  }
}
