package com.ixverix.stocktapandroid.core.network

import kotlinx.serialization.Serializable

/** Decodes an object wrapping the list under "assets". */
@Serializable
data class AssetsResponse(val assets: List<AssetDto>)
