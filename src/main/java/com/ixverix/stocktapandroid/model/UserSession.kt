/*
 * Holds a session as one immutable value carrying a UserProfile.
 */
package com.ixverix.stocktapandroid.model

data class UserSession(val user: UserProfile)
