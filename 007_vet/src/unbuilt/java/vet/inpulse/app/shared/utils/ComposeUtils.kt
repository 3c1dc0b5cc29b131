package vet.inpulse.app.shared.utils

import androidx.compose.runtime.State
import androidx.compose.ui.unit.IntSize

/** Wraps a fixed value in a read-only [State]. */
fun <T> stateOf(value: T): State<T> {
	// Value is captured once and never changes, so readers never trigger recomposition.
	return object : State<T> {
		override val value: T = value
	}
}

/**
 * Smaller of width and height; a 300x200 size gives 200.
 */
fun min(size: IntSize): Int {
	return kotlin.math.min(size.width, size.height)
}
