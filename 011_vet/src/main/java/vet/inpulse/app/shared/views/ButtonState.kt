/*
 * Two-state marker for a button: idle or work in progress.
 */
package vet.inpulse.app.shared.views

sealed interface ButtonState {
    data object Idle : ButtonState
    data object InProgress : ButtonState
}
