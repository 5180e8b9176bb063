/*
 * Status of one setup step; isSecured needs both steps DONE.
 */
package com.ixverix.stocktapandroid.ui.onboarding

enum class SetupItemState { PENDING, RUNNING, DONE, FAILED }
