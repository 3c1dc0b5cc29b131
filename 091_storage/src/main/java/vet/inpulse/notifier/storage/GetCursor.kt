/*
 * Wraps one optional unsigned cursor, null when absent.
 */
package vet.inpulse.notifier.storage

data class GetCursor(
    val cursor: UInt?,
)
