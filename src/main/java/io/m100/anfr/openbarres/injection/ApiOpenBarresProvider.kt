/*
 * Kodein provider that creates the ApiOpenBarres service from the untagged Retrofit binding, not
 * from the instances tagged "anfr" or "logged".
 */
package io.m100.anfr.openbarres.injection

import io.m100.anfr.openbarres.rest.ApiOpenBarres

import org.kodein.di.bindings.NoArgSimpleBindingKodein
import org.kodein.di.generic.instance

import retrofit2.Retrofit

internal object ApiOpenBarresProvider: (NoArgSimpleBindingKodein<*>) -> ApiOpenBarres{
  override fun invoke(provider: NoArgSimpleBindingKodein<*>): ApiOpenBarres {
    return provider.instance<Retrofit>().create(ApiOpenBarres::class.java)
  }
}
