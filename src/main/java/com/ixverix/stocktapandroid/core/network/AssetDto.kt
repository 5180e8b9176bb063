package com.ixverix.stocktapandroid.core.network

import com.ixverix.stocktapandroid.model.Asset
import com.ixverix.stocktapandroid.model.AssetKind
import kotlinx.serialization.Serializable

/** Wire shape of an asset; logoURL may be absent. */
@Serializable
data class AssetDto(
    val ticker: String,
    val name: String,
    val kind: String,
    val brandColorHex: String,
    val logoURL: String? = null,
    val description: String = "",
) {
    fun model(): Asset = Asset(ticker, name, AssetKind.from(kind), brandColorHex, logoURL, description)
}
