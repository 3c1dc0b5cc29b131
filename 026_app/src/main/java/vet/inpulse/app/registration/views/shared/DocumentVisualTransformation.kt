/*
 * Shared masks built on DigitsMaskVisualTransformation, each fixing a digit limit and separator
 * positions. For example, 11 digits under CpfVisualTransformation display as "123.456.789-01".
 */
package vet.inpulse.app.registration.views.shared

import androidx.compose.ui.text.input.VisualTransformation

val CpfVisualTransformation: VisualTransformation = DigitsMaskVisualTransformation(
    digitsLimit = 11,
    separators = mapOf(3 to ".", 6 to ".", 9 to "-"),
)

val CnpjVisualTransformation: VisualTransformation = DigitsMaskVisualTransformation(
    digitsLimit = 14,
    separators = mapOf(2 to ".", 5 to ".", 8 to "/", 12 to "-"),
)

/**
 * Eight digits "12345678" display as "12345-678".
 */
val CepVisualTransformation: VisualTransformation = DigitsMaskVisualTransformation(
    digitsLimit = 8,
    separators = mapOf(5 to "-"),
)
