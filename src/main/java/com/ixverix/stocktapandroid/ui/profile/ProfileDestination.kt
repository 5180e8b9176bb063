/*
 * Seven profile destinations, each named by one enum value here.
 */
package com.ixverix.stocktapandroid.ui.profile

enum class ProfileDestination { RECEIVE, DISPLAY_NAME, SECURITY, APPEARANCE, NOTIFICATIONS, DEVICES, ABOUT }
