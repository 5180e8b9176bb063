package com.ixverix.stocktapandroid.model

/**
 * The window a stock chart is framed over, with its wire string.
 */
enum class PriceRange(val wire: String) {
    /**
     * Each wire string is the range's short label, such as "1W" for a week.
     */
    DAY("1D"),
    WEEK("1W"),
    MONTH("1M"),
    YEAR("1Y"),
}
