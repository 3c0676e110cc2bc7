/*
 * Another Kodein type token for Retrofit, read from the generic superclass.
 */
package io.m100.anfr.openbarres.injection

import org.kodein.di.TypeReference
import retrofit2.Retrofit

internal class RestApiBindTypeRef6 : TypeReference<Retrofit>()
