/*
 * Serializable key that pairs a drug infusion's UUID with its record's UUID; data-class equality
 * compares both.
 */
package vet.inpulse.app.registration.viewModels.records.anesthetic.trans.drugInfusions

import kotlin.uuid.ExperimentalUuidApi
import kotlin.uuid.Uuid
import kotlinx.serialization.Serializable

@OptIn(ExperimentalUuidApi::class)
@Serializable
data class MonitorDrugInfusionId(
    val drugInfusionId: Uuid,
    val recordId: Uuid
)
