package com.ixverix.stocktapandroid.core.network

import io.ktor.http.HttpMethod

/** A request, expressed independently of the transport. */
data class ApiRequest(
    val path: String,
    val method: HttpMethod = HttpMethod.Get,
    val query: Map<String, String> = emptyMap(),
    val body: String? = null,
    val requiresAuth: Boolean = true,
)
