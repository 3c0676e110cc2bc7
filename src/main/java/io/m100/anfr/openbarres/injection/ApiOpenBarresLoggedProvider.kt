/*
 * Kodein provider that creates the ApiOpenBarresLogged service from the Retrofit bound under tag
 * "logged", so its requests use that instance's client and converters.
 */
package io.m100.anfr.openbarres.injection

import io.m100.anfr.openbarres.rest.ApiOpenBarresLogged

import org.kodein.di.bindings.NoArgSimpleBindingKodein
import org.kodein.di.generic.instance

import retrofit2.Retrofit

internal object ApiOpenBarresLoggedProvider: (NoArgSimpleBindingKodein<*>) -> ApiOpenBarresLogged{
  override fun invoke(provider: NoArgSimpleBindingKodein<*>): ApiOpenBarresLogged {
    return provider.instance<Retrofit>("logged").create(ApiOpenBarresLogged::class.java)
  }
}
