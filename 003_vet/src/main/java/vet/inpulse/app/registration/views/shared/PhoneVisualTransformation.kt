/*
 * Formats Brazilian-style phone numbers for display in Compose text fields without changing the
 * stored text. The filter picks a formatter from the raw text's length, and each formatter pairs
 * its formatted string with an offset mapping built for that exact layout. Text starting with "+"
 * and any other length are shown unchanged with a one-to-one mapping.
 */
package vet.inpulse.app.registration.views.shared

import androidx.compose.ui.text.AnnotatedString
import androidx.compose.ui.text.input.OffsetMapping
import androidx.compose.ui.text.input.TransformedText
import androidx.compose.ui.text.input.VisualTransformation
import vet.inpulse.app.shared.utils.toAnnotatedString

object PhoneVisualTransformation : VisualTransformation {

    override fun filter(text: AnnotatedString): TransformedText {
        val textString = text.text
        // International numbers keep their own layout, so no digits are grouped or moved.
        if (textString.startsWith("+")) {
            return TransformedText(AnnotatedString(textString), IdentityMapping)
        }
        return when (textString.length) {
            10 -> format10DigitsBr(textString)
            11 -> format11DigitsBr(textString)
            else -> {
                val formattedString = textString
                TransformedText(AnnotatedString(formattedString), IdentityMapping)
            }
        }
    }

    /**
     * Only valid for exactly 10 characters, because the fixed substring bounds would throw on
     * shorter text; "1123456789" becomes "(11) 2345-6789".
     */
    fun format10DigitsBr(rawText: String): TransformedText {
        val formattedString = buildString {
            append("(")
            append(rawText.take(2))
            append(") ")
            append(rawText.substring(2, 6))
            append("-")
            append(rawText.substring(6, 10))
        }
        return TransformedText(formattedString.toAnnotatedString(), PhoneVisualTransformation.Br10Digits)
    }

    /**
     * Same layout as the 10-character form with a five-character middle group: "11923456789"
     * becomes "(11) 92345-6789".
     */
    fun format11DigitsBr(rawText: String): TransformedText {
        val formattedString = buildString {
            append("(")
            append(rawText.take(2))
            append(") ")
            append(rawText.substring(2, 7))
            append("-")
            append(rawText.substring(7, 11))
        }
        return TransformedText(formattedString.toAnnotatedString(), PhoneVisualTransformation.Br11Digits)
    }

    /**
     * Used whenever the displayed text equals the raw text, so cursor positions need no shifting.
     */
    object IdentityMapping : OffsetMapping {
        override fun originalToTransformed(offset: Int): Int = offset

        override fun transformedToOriginal(offset: Int): Int = offset
    }

    object Br10Digits : OffsetMapping {
        /**
         * Adds one character for "(", three once past ") ", four once past "-"; original offset 6
         * maps to 10.
         */
        override fun originalToTransformed(offset: Int): Int = when (offset) {
            in 0..1 -> offset + 1
            in 2..5 -> offset + 3
            else -> offset + 4
        }

        /**
         * Reverses the shifts by position in "(11) 2345-6789": transformed 5 maps back to 2, and
         * the end, 14, maps back to 10.
         */
        override fun transformedToOriginal(offset: Int): Int = when (offset) {
            0 -> offset
            in 1..2 -> offset - 1
            3 -> offset - 2
            in 4..8 -> offset - 3
            else -> offset - 4
        }
    }

    /**
     * Same scheme as the 10-digit mapping, with the hyphen one position later.
     */
    object Br11Digits : OffsetMapping {
        override fun originalToTransformed(offset: Int): Int = when (offset) {
            in 0..1 -> offset + 1
            in 2..6 -> offset + 3
            else -> offset + 4
        }

        /**
         * In "(11) 92345-6789", transformed 9 maps back to 6, and the end, 15, maps back to 11.
         */
        override fun transformedToOriginal(offset: Int): Int = when (offset) {
            0 -> offset
            in 1..2 -> offset - 1
            3 -> offset - 2
            in 4..9 -> offset - 3
            else -> offset - 4
        }
    }
}
