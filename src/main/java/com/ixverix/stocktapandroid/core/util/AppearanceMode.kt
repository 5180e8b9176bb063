/*
 * from() matches exact, case-sensitive enum names; null or unknown text falls back to SYSTEM.
 */
package com.ixverix.stocktapandroid.core.util

enum class AppearanceMode(val title: String) {
    SYSTEM("Match System"),
    LIGHT("Light"),
    DARK("Dark");

    companion object {
        fun from(raw: String?): AppearanceMode =
            entries.firstOrNull { it.name == raw } ?: SYSTEM
    }
}
