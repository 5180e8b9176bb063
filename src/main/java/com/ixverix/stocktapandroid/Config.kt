/*
 * Copies JVM system properties prefixed EXPO_PUBLIC_ into a fixed map once.
 */
package com.ixverix.stocktapandroid

object Config {
    val allValues: Map<String, String> =
        System.getProperties().stringPropertyNames().filter { it.startsWith("EXPO_PUBLIC_") }.associateWith { System.getProperty(it) }
}
