package com.ixverix.stocktapandroid.model

/// Pure username validation. Shape only — availability is not checked here.
object Username {
    const val MIN_LENGTH = 3
    const val MAX_LENGTH = 20

    private val reserved = setOf(
        "stocktap", "admin", "support", "help", "root", "system", "api",
    )

    /// Strip the decorative `@`, trim whitespace, lowercase — one canonical form.
    fun normalize(raw: String): String = raw.trim().lowercase().removePrefix("@")

    /**
     * Checks run in a fixed order and the first failure wins.
     */
    fun validate(raw: String): UsernameValidation {
        val username = normalize(raw)
        return when {
            username.isEmpty() -> UsernameValidation.EMPTY
            username.length < MIN_LENGTH -> UsernameValidation.TOO_SHORT
            username.length > MAX_LENGTH -> UsernameValidation.TOO_LONG
            // Runs after the length checks, so first() always has a character here.
            username.first() !in 'a'..'z' -> UsernameValidation.MUST_START_WITH_LETTER
            !username.all { it in 'a'..'z' || it in '0'..'9' || it == '_' } ->
                UsernameValidation.INVALID_CHARACTERS
            // Reserved names are checked last, so a malformed name reports its shape error
            // instead.
            username in reserved -> UsernameValidation.RESERVED
            else -> UsernameValidation.VALID
        }
    }

    /// The normalized handle if it could ever be claimed, otherwise null.
    fun parse(raw: String): String? {
        val username = normalize(raw)
        // validate normalizes again; normalizing twice gives the same result, so the check matches
        // the value returned.
        return if (validate(username).isValid) username else null
    }
}
