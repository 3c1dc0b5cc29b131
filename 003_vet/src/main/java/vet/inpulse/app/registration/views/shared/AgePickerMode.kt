/*
 * Lists the two age picker modes, each bound to a tab position.
 */
package vet.inpulse.app.registration.views.shared

internal enum class AgePickerMode(val tabIndex: Int) {
    BIRTHDATE(0),
    AGE(1)
}
