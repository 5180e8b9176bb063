package com.ixverix.stocktapandroid

object Config {
    val allValues: Map<String, String> = mapOf()
}
