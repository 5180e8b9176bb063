package com.ixverix.stocktapandroid.core.auth

import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive

/**
 * Gives null when the key is missing or holds an object or array, so nested values are never read
 * as strings.
 */
private fun JsonObject.stringOrNull(key: String): String? =
    (get(key) as? JsonPrimitive)?.content
