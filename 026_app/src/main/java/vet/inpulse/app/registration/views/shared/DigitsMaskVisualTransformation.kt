/*
 * Formats typed digits for display while the stored text stays unchanged. The offset tables let
 * Compose map cursor and selection positions between the two forms. For example, with separators
 * {3:"."}, the digits "12345" show as "123.45".
 */
package vet.inpulse.app.registration.views.shared

import androidx.compose.ui.text.AnnotatedString
import androidx.compose.ui.text.input.OffsetMapping
import androidx.compose.ui.text.input.TransformedText
import androidx.compose.ui.text.input.VisualTransformation

/**
 * Keeps only the digits of the input (up to [digitsLimit]) and inserts the separator
 * mapped to a digit index right before that digit.
 */
internal class DigitsMaskVisualTransformation(
    private val digitsLimit: Int,
    private val separators: Map<Int, String>,
) : VisualTransformation {
    override fun filter(text: AnnotatedString): TransformedText {
        val digits = text.text.filter(Char::isDigit).take(digitsLimit)

        val formatted = buildString {
            digits.forEachIndexed { index, char ->
                separators[index]?.let(::append)
                append(char)
            }
        }

        val originalToTransformed = IntArray(digits.length + 1)
        val transformedToOriginal = IntArray(formatted.length + 1)

        var transformedOffset = 0
        digits.indices.forEach { index ->
            separators[index]?.let { separator ->
                repeat(separator.length) {
                    // Each separator character maps back to the index of the digit it precedes. In
                    // "123.45", offset 3 maps to 3, so a cursor on the dot lands before "4".
                    transformedToOriginal[transformedOffset] = index
                    transformedOffset++
                }
            }

            originalToTransformed[index] = transformedOffset
            transformedToOriginal[transformedOffset] = index
            transformedOffset++
        }

        // The end entries let the cursor sit after the last character. For "123.45", original
        // offset 5 maps to 6.
        originalToTransformed[digits.length] = transformedOffset
        transformedToOriginal[formatted.length] = digits.length

        val mapping = object : OffsetMapping {
            override fun originalToTransformed(offset: Int): Int {
                // Clamping keeps lookups in range. Any offset beyond the digit count, such as one
                // caused by stripped non-digits, maps to the end of the formatted text.
                return originalToTransformed[offset.coerceIn(0, digits.length)]
            }

            override fun transformedToOriginal(offset: Int): Int {
                return transformedToOriginal[offset.coerceIn(0, formatted.length)]
            }
        }

        return TransformedText(AnnotatedString(formatted), mapping)
    }
}
