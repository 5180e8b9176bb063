package com.ixverix.stocktapandroid.model

/** Every way shares can move. */
enum class TransferMethod(
    val wire: String,
    val title: String,
    val longTitle: String,
    val subtitle: String,
) {
    /**
     * Order here sets entries order; quickActions lists its own order separately.
     */
    TAP("tap", "Tap", "Tap phones", "Hold phones together to pair, then confirm."),
    SCAN("scan", "Scan", "Scan a code", "Scan a friend's StockTap code."),
    USERNAME("username", "@", "Send to @username", "Search by handle and send instantly."),
    LINK("link", "Link", "Create a StockLink", "Share a claimable link anywhere."),
    REQUEST("request", "Request", "Request stock", "Ask someone to send you stock.");

    companion object {
        /** Unknown or missing wire values fall back to USERNAME. */
        fun from(raw: String?): TransferMethod = entries.firstOrNull { it.wire == raw } ?: USERNAME

        /** The 4 quick actions; REQUEST is not among them. */
        val quickActions: List<TransferMethod> = listOf(TAP, SCAN, USERNAME, LINK)
    }
}
