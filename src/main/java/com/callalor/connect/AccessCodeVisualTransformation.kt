/*
 * Shows the code as digits only, with one space after the fourth digit, and maps cursor offsets
 * between raw and displayed text so editing stays aligned.
 */
package com.callalor.connect

import androidx.compose.ui.text.AnnotatedString
import androidx.compose.ui.text.input.OffsetMapping
import androidx.compose.ui.text.input.TransformedText
import androidx.compose.ui.text.input.VisualTransformation

internal object AccessCodeVisualTransformation : VisualTransformation {
    override fun filter(text: AnnotatedString): TransformedText {
        val raw = AccessCode.formatPayloadInput(text.text)
        val displayed = AccessCode.formatForDisplay(raw)
        val mapping = object : OffsetMapping {
            override fun originalToTransformed(offset: Int): Int {
                val clamped = offset.coerceIn(0, raw.length)
                // Offsets past the fourth digit shift by one for the space, e.g. raw 6 becomes 7.
                return if (clamped <= 4) clamped else clamped + 1
            }
            override fun transformedToOriginal(offset: Int): Int {
                val clamped = offset.coerceIn(0, displayed.length)
                // The reverse drops the space, e.g. displayed 7 becomes 6 and 5 becomes 4, capped
                // at raw length.
                return (if (clamped > 4) clamped - 1 else clamped).coerceAtMost(raw.length)
            }
        }
        return TransformedText(AnnotatedString(displayed), mapping)
    }
}
