/*
 * Ten step values whose ordinals follow this declared order, starting with STOCK.
 */
package com.ixverix.stocktapandroid.ui.send

enum class SendStep { STOCK, AMOUNT, METHOD, RECIPIENT, SCAN, TAP, REVIEW, SUCCESS, LINK_READY, REQUEST_READY }
