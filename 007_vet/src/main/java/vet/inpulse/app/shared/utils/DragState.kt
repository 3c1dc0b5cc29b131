/*
 * Five states a drag can be in, from Idle to end or cancel.
 */
package vet.inpulse.app.shared.utils

// Для драг-н-дропа
enum class DragState {
    Idle, DragStart, Drag, DragEnd, DragCancel
}
