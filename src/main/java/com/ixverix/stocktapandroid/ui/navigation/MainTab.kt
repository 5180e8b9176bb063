/*
 * Tabs of the main screen, each paired with its display title.
 */
package com.ixverix.stocktapandroid.ui.navigation

enum class MainTab(val title: String) {
    HOME("Home"), ACTIVITY("Activity"), PROFILE("Profile")
}
