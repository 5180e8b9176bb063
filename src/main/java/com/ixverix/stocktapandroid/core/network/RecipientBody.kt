/*
 * Serializable request body with one string field, recipientID.
 */
package com.ixverix.stocktapandroid.core.network

import kotlinx.serialization.Serializable

@Serializable data class RecipientBody(val recipientID: String)
