/*
 * Serializable value pairing a drug's id and name with its amount and dosage unit.
 */
package vet.inpulse.app.registration.viewModels.records.anesthetic.trans.drugInfusions

import kotlinx.serialization.Serializable
import vet.inpulse.core.models.model.DrugDosageUnit

/**
 * Amount stays plain text; nothing here checks that it is numeric.
 */
@Serializable
data class DrugInfos (
    val id: Int,
    val name: String,
    val amount: String,
    val dosageUnit: DrugDosageUnit

)
