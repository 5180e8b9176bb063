package com.ixverix.stocktapandroid.model

import java.math.BigDecimal
import java.time.Instant

/** One point on a price chart. */
data class PricePoint(val date: Instant, val price: BigDecimal)
