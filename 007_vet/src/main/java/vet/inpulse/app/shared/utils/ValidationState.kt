/*
 * Lets any state object expose one flag for whether it is valid.
 */
package vet.inpulse.app.shared.utils

interface ValidationState {
    val isValid: Boolean
}
