/*
 * SpO2 samples belonging to a record, with their own id and optional metadata string.
 */
package vet.inpulse.signalstore.data

import vet.inpulse.core.models.record_data.Spo2Sample

data class Spo2Data(val id: String, val recordId: String, val meta: String?, val spo2: List<Spo2Sample>)
