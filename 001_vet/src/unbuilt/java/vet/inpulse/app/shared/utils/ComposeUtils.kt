package vet.inpulse.app.shared.utils

import androidx.compose.runtime.State
import androidx.compose.ui.unit.IntSize

/**
 * Returns the smaller of the width and height of this size.
 */
fun IntSize.min(): Int = minOf(width, height)

/**
 * Creates an instance of the state with specified value.
 */
fun <T> stateOf(value: T): State<T> = object : State<T> {
  // The value is fixed at creation, so readers of this state are never notified of a change and
  // never recompose from it.
  override val value = value
}
