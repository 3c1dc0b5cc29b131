/*
 * Enumerates separator kinds: four punctuation marks, a space, and NAME.
 */
package vet.inpulse.app.shared.utils

enum class TimeSeparatorType {
    COLON,
    DOT,
    SLASH,
    DASH,
    SPACE,
    NAME
}
