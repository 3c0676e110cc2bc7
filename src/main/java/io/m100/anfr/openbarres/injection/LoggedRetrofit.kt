/*
 * Builds the Retrofit instance that sends its requests through the OkHttpClient tagged "logged".
 * It keeps the untagged base URL, the Moshi converter and the io-scheduler call adapter, so it
 * reaches the same host as DefaultRetrofit but uses a different client.
 */
package io.m100.anfr.openbarres.injection

import okhttp3.HttpUrl
import okhttp3.OkHttpClient

import org.kodein.di.bindings.NoArgSimpleBindingKodein
import org.kodein.di.generic.instance

import retrofit2.Retrofit
import retrofit2.adapter.rxjava2.RxJava2CallAdapterFactory
import retrofit2.converter.moshi.MoshiConverterFactory

internal object LoggedRetrofit : (NoArgSimpleBindingKodein<*>) -> Retrofit {
  override fun invoke(provider: NoArgSimpleBindingKodein<*>): Retrofit {
    return Retrofit.Builder()
        .client(provider.instance<OkHttpClient>("logged"))
        .baseUrl(provider.instance<HttpUrl>())
        .addConverterFactory(provider.instance<MoshiConverterFactory>())
        .addCallAdapterFactory(RxJava2CallAdapterFactory.createWithScheduler(io.reactivex.schedulers.Schedulers.io()))
        .build()
  }
}
