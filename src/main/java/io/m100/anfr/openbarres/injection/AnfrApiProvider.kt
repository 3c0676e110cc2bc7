/*
 * Kodein provider that builds the ANFR API service by resolving the Retrofit bound under tag
 * "anfr" and creating the ApiOpenBarresAnfr interface from it.
 */
package io.m100.anfr.openbarres.injection

import io.m100.anfr.openbarres.rest.ApiOpenBarresAnfr

import org.kodein.di.bindings.NoArgSimpleBindingKodein
import org.kodein.di.generic.instance

import retrofit2.Retrofit

internal object AnfrApiProvider: (NoArgSimpleBindingKodein<*>) -> ApiOpenBarresAnfr{
  override fun invoke(provider: NoArgSimpleBindingKodein<*>): ApiOpenBarresAnfr {
    // The proxy from create sends its calls through that Retrofit's client, base URL and
    // converters.
    return provider.instance<Retrofit>("anfr").create(ApiOpenBarresAnfr::class.java)
  }
}
