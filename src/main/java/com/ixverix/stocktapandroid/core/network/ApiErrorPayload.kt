/*
 * Gives kotlinx.serialization a decodable shape for the server's error responses, with the fields
 * nested under error.
 */
package com.ixverix.stocktapandroid.core.network

import kotlinx.serialization.Serializable

/** The server's standard error envelope: `{"error":{"code","message","detail"}}`. */
@Serializable
internal data class ApiErrorPayload(val error: Body) {
    /**
     * Only code must be present; missing message or detail fields decode as null through their
     * defaults.
     */
    @Serializable
    data class Body(
        val code: String,
        val message: String? = null,
        val detail: String? = null,
    )
}
