/*
 * Holds one Nibp record row: free-text notes, three pressure results kept as strings, and an
 * optional presented result.
 */
package vet.inpulse.core.client.database

import app.cash.sqldelight.ColumnAdapter
import kotlin.uuid.Uuid

data class NibpRecordEntity(
    val id: Uuid,
    val drugsInCourse: String?,
    val comments: String?,
    val conclusion: String?,
    val systolicPressureResult: String?,
    val meanPressureResult: String?,
    val diastolicPressureResult: String?,
    val presentedResult: Long?,
    val extraData: String?
) {
    /**
     * Only the id column needs converting, from Uuid to String.
     */
    class Adapter(
        val idAdapter: ColumnAdapter<Uuid, String>
    )
}
