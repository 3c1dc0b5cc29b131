/*
 * Wraps a fixed value as a State that never changes, and gives an IntSize's smaller side.
 */
package vet.inpulse.app.shared.utils

import androidx.compose.runtime.State
import androidx.compose.ui.unit.IntSize

fun <T> stateOf(value: T) = object : State<T> {
    override val value: T = value
}

fun IntSize.min() = minOf(width, height)
