/*
 * A second Interceptor type token that is identical to InterceptorTypeRef1 except for its class.
 */
package io.m100.anfr.openbarres.injection

import okhttp3.Interceptor

import org.kodein.di.TypeReference

class InterceptorTypeRef2: TypeReference<Interceptor>()
