/*
 * Temperature samples belonging to a record, with their own id and optional metadata string.
 */
package vet.inpulse.signalstore.data

import vet.inpulse.core.models.record_data.TempSample

data class TempData(
    val id: String,
    val recordId: String,
    val meta: String?,
    val samples: List<TempSample>
)
