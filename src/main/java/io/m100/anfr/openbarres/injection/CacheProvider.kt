/*
 * Supplies the HTTP response cache, stored in the app's cache directory and capped at 20 * 1024 *
 * 1024 = 20,971,520 bytes.
 */
package io.m100.anfr.openbarres.injection

import android.content.Context
import okhttp3.Cache
import org.kodein.di.bindings.NoArgSimpleBindingKodein
import org.kodein.di.generic.instance

private const val MAX_CACHE_SIZE = 20 * 1024 * 1024

val CacheProvider: NoArgSimpleBindingKodein<*>.() -> Cache = {
    val context: Context = instance()
    Cache(context.cacheDir, MAX_CACHE_SIZE.toLong())
}
