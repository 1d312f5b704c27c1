/*
 * Checks account passwords against length and character-class rules and builds the matching
 * Russian requirements message, with staff accounts also needing a symbol.
 */
package ru.quarivel.floordemo.site

internal object AccountPasswordPolicy {
    fun requirements(staff: Boolean = false): String =
        "Пароль должен содержать не менее 8 символов, заглавные и строчные буквы, цифры${if (staff) " и хотя бы один спецсимвол (например, !, @, #)." else "."}"

    fun isValid(
        password: String,
        staff: Boolean = false,
    ): Boolean =
        password.codePointCount(0, password.length) >= 8 &&
            Regex("""\p{Lu}""").containsMatchIn(password) &&
            Regex("""\p{Ll}""").containsMatchIn(password) &&
            Regex("""\p{Nd}""").containsMatchIn(password) &&
            // Staff passwords also need a character that is not a letter, digit or whitespace
            (!staff || Regex("""[^\p{L}\p{N}\s]""").containsMatchIn(password))
}
