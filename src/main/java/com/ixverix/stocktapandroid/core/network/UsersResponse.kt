/*
 * Decodes a payload whose users field holds a list of UserPreviewDto entries.
 */
package com.ixverix.stocktapandroid.core.network

import kotlinx.serialization.Serializable

@Serializable
data class UsersResponse(val users: List<UserPreviewDto>)
