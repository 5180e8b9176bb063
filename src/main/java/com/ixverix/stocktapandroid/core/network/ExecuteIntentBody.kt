/*
 * Serializable request body that nests one authorization object under the key authorization.
 */
package com.ixverix.stocktapandroid.core.network

import kotlinx.serialization.Serializable

@Serializable
data class ExecuteIntentBody(
    val authorization: AuthorizationBody,
)
