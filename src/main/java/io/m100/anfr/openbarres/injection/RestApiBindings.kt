/*
 * Registers the REST networking graph: one shared cache, a plain client and a logged client built
 * from fresh builders, a JSON converter and two named Retrofit instances. Bindings are resolved
 * only when first requested, so one can depend on another bound further down.
 */
package io.m100.anfr.openbarres.injection

import okhttp3.Cache
import okhttp3.Interceptor
import okhttp3.OkHttpClient
import org.kodein.di.Kodein
import org.kodein.di.generic.bind
import org.kodein.di.generic.instance
import org.kodein.di.generic.provider
import org.kodein.di.generic.singleton
import retrofit2.Retrofit
import retrofit2.converter.moshi.MoshiConverterFactory

/**
 * The builder is bound as a provider, not a singleton, so adding the auth interceptor for the
 * logged client never changes the builder behind the plain client.
 */
val restApi: Kodein.Builder.() -> Unit = {
    bind<Cache>() with singleton { CacheProvider(this) }
    bind<Interceptor>(Modules.interceptorAuth) with provider { RestApiWsseInterceptorSingleton(this) }
    bind<OkHttpClient.Builder>() with provider { OkHttpClientBuilderProvider(this) }
    bind<OkHttpClient>() with singleton { OkHttpClientProvider(this) }
    bind<MoshiConverterFactory>() with singleton { MoshiConverterFactoryProvider(this) }
    bind<OkHttpClient>("logged") with singleton {
        // Starts from a new builder, so it keeps the cache, timeouts and user-agent
        // interceptor; auth runs after user agent.
        instance<OkHttpClient.Builder>()
                .addInterceptor(instance<Interceptor>(Modules.interceptorAuth))
                .build()
    }
    bind<Retrofit>("logged") with singleton { LoggedRetrofit(this) }
    bind<Retrofit>("anfr") with singleton { AnfrRetrofit(this) }
    bind<Interceptor>(Modules.userAgent) with singleton { UserAgentInterceptorProvider(this) }
}
