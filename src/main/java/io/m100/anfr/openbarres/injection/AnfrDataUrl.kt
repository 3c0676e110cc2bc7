/*
 * Kodein provider that reads the url_data_anfr string resource from the container's Context and
 * parses it into an OkHttp HttpUrl.
 */
package io.m100.anfr.openbarres.injection

import android.content.Context

import io.m100.anfr.openbarres.R

import okhttp3.HttpUrl
import okhttp3.HttpUrl.Companion.toHttpUrlOrNull

import org.kodein.di.bindings.NoArgSimpleBindingKodein
import org.kodein.di.generic.instance

internal object AnfrDataUrl: (NoArgSimpleBindingKodein<*>) -> HttpUrl{
  override fun invoke(provider: NoArgSimpleBindingKodein<*>): HttpUrl {
    // toHttpUrlOrNull returns null for a malformed string or a scheme other than http or https,
    // and the !! then throws a NullPointerException during resolution.
    return provider.instance<Context>().getString(R.string.url_data_anfr).toHttpUrlOrNull()!!
  }
}
