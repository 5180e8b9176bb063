/*
 * Holds an asset's display data and derives a one-letter monogram from its name.
 */
package com.ixverix.stocktapandroid.model

data class Asset(
    val ticker: String,
    val name: String,
    val kind: AssetKind,
    val brandColorHex: String,
    val logoUrl: String?,
    val description: String,
) {
    /**
     * An empty name gives an empty monogram.
     */
    val monogram: String
        get() = name.take(1).uppercase()
}
