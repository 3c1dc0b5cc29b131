/*
 * Inline wrapper typing a String; withSameNumberOfDigitsForMs pads its fractional-second part.
 */
package vet.inpulse.shared.log

@JvmInline
value class LocalDateTimeAsISO8601(val value: String)
