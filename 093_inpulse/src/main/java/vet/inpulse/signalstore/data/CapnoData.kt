/*
 * Bundles a list of CapnoSample values with an id, a recordId and an optional meta string.
 */
package vet.inpulse.signalstore.data

import vet.inpulse.core.models.record_data.CapnoSample

data class CapnoData(
    val id: String,
    val recordId: String,
    val meta: String?,
    val samples: List<CapnoSample>,
)
