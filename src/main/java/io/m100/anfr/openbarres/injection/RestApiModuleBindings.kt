/*
 * Registers Kodein bindings that build an OkHttp client with a shared connection pool, plus a Gson
 * factory. Provider bindings create a new instance on every request, so each OkHttpClient gets
 * fresh interceptors. The pool is bound as a singleton, so all those clients share one pool.
 * Interceptors run in the order they are added: user agent first, then auth, then logging, so
 * logging sees the request after the other two have run.
 */
package io.m100.anfr.openbarres.injection

import com.google.gson.Gson
import okhttp3.ConnectionPool
import okhttp3.Interceptor
import okhttp3.OkHttpClient
import okhttp3.logging.HttpLoggingInterceptor
import org.kodein.di.Kodein
import org.kodein.di.generic.bind
import org.kodein.di.generic.instance
import org.kodein.di.generic.provider
import org.kodein.di.generic.singleton

/**
 * Bindings of the REST API module.
 */

internal object RestApiModuleBindings : (Kodein.Builder) -> Unit {
    override fun invoke(kodein: Kodein.Builder): Unit = kodein.run {
        bind<HttpLoggingInterceptor>() with provider {
            HttpLoggingInterceptor().apply { level = HttpLoggingInterceptor.Level.BASIC }
        }
        bind<Interceptor>(tag = Modules.userAgent) with provider {
            Interceptor { chain ->
                chain.proceed(
                    chain.request().newBuilder()
                        .header("User-Agent", System.getProperty("http.agent").orEmpty())
                        .build()
                )
            }
        }
        bind<Interceptor>(tag = Modules.interceptorAuth) with provider {
            // Passes the request on unchanged, so this tagged slot adds no header or other change.
            Interceptor { chain -> chain.proceed(chain.request()) }
        }
        bind<Gson>() with provider { Gson() }
        bind<OkHttpClient>() with provider {
            OkHttpClient.Builder()
                .connectionPool(instance())
                .addInterceptor(instance<Interceptor>(Modules.userAgent))
                .addInterceptor(instance<Interceptor>(Modules.interceptorAuth))
                .addInterceptor(instance<HttpLoggingInterceptor>())
                .build()
        }
        // A singleton, unlike the other bindings, so every client created by the provider above
        // reuses the same pooled connections.
        bind<ConnectionPool>() with singleton { ConnectionPool() }
    }
}
