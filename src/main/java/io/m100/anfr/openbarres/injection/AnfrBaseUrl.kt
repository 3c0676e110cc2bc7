package io.m100.anfr.openbarres.injection

import android.content.Context

import io.m100.anfr.openbarres.R

import okhttp3.HttpUrl
import okhttp3.HttpUrl.Companion.toHttpUrlOrNull

import org.kodein.di.bindings.NoArgSimpleBindingKodein
import org.kodein.di.generic.instance

// Base URL of the ANFR API: site URL followed by the API suffix.
internal object AnfrBaseUrl: (NoArgSimpleBindingKodein<*>) -> HttpUrl{
  /**
   * Fails at startup rather than at first request: a concatenation that is not a valid http or
   * https URL makes toHttpUrlOrNull return null, and !! then throws.
   */
  override fun invoke(provider: NoArgSimpleBindingKodein<*>): HttpUrl {
    // Plain string join with no separator, so the slashes must come from the two resources
    // themselves.
    return (provider.instance<Context>().getString(R.string.url_anfr) + provider.instance<Context>().getString(R.string.api_url_suffix)).toHttpUrlOrNull()!!
  }
}
