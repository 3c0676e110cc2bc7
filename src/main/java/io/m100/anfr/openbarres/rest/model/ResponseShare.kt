package io.m100.anfr.openbarres.rest.model

data class ResponseShare(val url: String)
