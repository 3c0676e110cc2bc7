/*
 * Builds the Moshi-backed Retrofit converter factory that turns JSON bodies into Kotlin models.
 */
package io.m100.anfr.openbarres.injection

import com.squareup.moshi.Moshi
import com.squareup.moshi.kotlin.reflect.KotlinJsonAdapterFactory
import io.m100.anfr.openbarres.model.adapter.MoshiRealmListAdapterFactory
import org.kodein.di.bindings.NoArgSimpleBindingKodein
import retrofit2.converter.moshi.MoshiConverterFactory

/**
 * The RealmList factory is registered with add and the reflective Kotlin factory with addLast, so
 * Moshi asks the RealmList factory first for each type.
 */
internal val MoshiConverterFactoryProvider: NoArgSimpleBindingKodein<*>.() -> MoshiConverterFactory = {
    MoshiConverterFactory.create(
            Moshi.Builder()
                    .addLast(KotlinJsonAdapterFactory())
                    .add(MoshiRealmListAdapterFactory())
                    .build()
    )
}
