/*
 * Lists activity kinds, each flagged as outgoing or incoming; the flag drives the sign and the
 * to/from wording.
 */
package com.ixverix.stocktapandroid.model

enum class ActivityKind(val isOutgoing: Boolean) {
    SENT(isOutgoing = true),
    RECEIVED(isOutgoing = false),
    LINK_CREATED(isOutgoing = true),
    LINK_CLAIMED(isOutgoing = false),
    REQUEST_SENT(isOutgoing = false),
    REQUEST_PAID(isOutgoing = true),
}
