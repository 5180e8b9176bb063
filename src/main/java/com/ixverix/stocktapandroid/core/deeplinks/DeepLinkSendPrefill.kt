package com.ixverix.stocktapandroid.core.deeplinks

import com.ixverix.stocktapandroid.model.TransferAmount

/** Optional `?asset=BTC&amount=50&mode=usd` sent with an `stocktap://send/<user>` link. */
data class DeepLinkSendPrefill(val ticker: String? = null, val amount: TransferAmount? = null)
