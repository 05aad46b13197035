package com.callalor.connect

/** Canonical eight decimal digits, accepting spaces and dashes as separators on input. */
object AccessCode {
    private const val CODE_LENGTH = 8

    /**
     * Drops non-digits and keeps the first eight, e.g. "1234-5678-9" gives "12345678".
     */
    fun formatPayloadInput(value: String): String =
        value.filter { it in '0'..'9' }.take(CODE_LENGTH)

    fun formatForDisplay(value: String): String =
        formatPayloadInput(value).chunked(4).joinToString(" ")

    /**
     * Any character other than a digit, space or dash rejects the value. So does a digit count
     * other than eight.
     */
    fun canonical(value: String): String? {
        if (!value.all { it in '0'..'9' || it == ' ' || it == '-' }) return null
        val digits = value.filter { it in '0'..'9' }
        return digits.takeIf { it.length == CODE_LENGTH }
    }
}
