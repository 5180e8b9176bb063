/*
 * Lists each username validation outcome with an optional user-facing message; only VALID is
 * valid.
 */
package com.ixverix.stocktapandroid.model

enum class UsernameValidation(val message: String?) {
    VALID(null),
    /**
     * Empty input carries no message, same as VALID.
     */
    EMPTY(null),
    TOO_SHORT("At least ${Username.MIN_LENGTH} characters."),
    TOO_LONG("At most ${Username.MAX_LENGTH} characters."),
    MUST_START_WITH_LETTER("Start with a letter."),
    INVALID_CHARACTERS("Use lowercase letters, numbers and underscores."),
    RESERVED("That name is reserved.");

    val isValid: Boolean get() = this == VALID
}
