/*
 * Reads settings from the Config map, treating blank values as missing, and derives slash-trimmed
 * service URLs and a flag for whether sign-in is configured.
 */
package com.ixverix.stocktapandroid

object AppConfig {
    private fun value(key: String, fallback: String = ""): String {
        // Values are re-read on every access, and an absent or blank key yields the fallback,
        // which is empty by default.
        return Config.allValues[key]?.takeIf { it.isNotBlank() } ?: fallback
    }

    val projectId: String get() = value("EXPO_PUBLIC_PROJECT_ID")
    val functionsUrl: String get() = value("EXPO_PUBLIC_RORK_FUNCTIONS_URL", "https://api.example").trimEnd('/')
    val authUrl: String get() = value("EXPO_PUBLIC_RORK_AUTH_URL").trimEnd('/')
    val appKey: String get() = value("EXPO_PUBLIC_RORK_APP_KEY")
    val isAuthConfigured: Boolean get() = authUrl.isNotEmpty() && appKey.isNotEmpty() && projectId.isNotEmpty()

    val authCallbackScheme: String get() = "rork-$projectId"
}
