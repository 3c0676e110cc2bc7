/*
 * Kodein type token for okhttp3 Interceptor, captured by subclassing TypeReference.
 */
package io.m100.anfr.openbarres.injection

import okhttp3.Interceptor

import org.kodein.di.TypeReference

class InterceptorTypeRef1: TypeReference<Interceptor>()
