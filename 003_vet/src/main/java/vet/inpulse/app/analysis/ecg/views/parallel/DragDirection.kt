/*
 * Internal enum with two values, naming a horizontal drag direction.
 */
package vet.inpulse.app.analysis.ecg.views.parallel

internal enum class DragDirection {
    LEFT, RIGHT
}
