package com.ixverix.stocktapandroid.model

/**
 * A key on the custom trade keypad.
 */
sealed interface KeypadKey {
    /**
     * The value is not range-checked here; nothing stops values outside 0 to 9.
     */
    data class Digit(val value: Int) : KeypadKey
    data object DecimalPoint : KeypadKey
    data object Delete : KeypadKey
}
