/*
 * Row with an optional cursor; Adapter converts it to stored Long.
 */
package vet.inpulse.notifier.storage

import app.cash.sqldelight.ColumnAdapter

data class Meta(
    val id: Long,
    val cursor: UInt?,
) {
    class Adapter(
        val cursorAdapter: ColumnAdapter<UInt, Long>,
    )
}
