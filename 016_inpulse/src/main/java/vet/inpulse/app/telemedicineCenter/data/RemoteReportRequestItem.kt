/*
 * Represents one remote report request as a sealed type with two states, pending and finished.
 * Shared request, center and patient fields sit on the interface, and each state adds its own
 * extra fields. Because the interface is sealed, a `when` over an item can cover both states
 * without an else branch.
 */
package vet.inpulse.app.telemedicineCenter.data

import kotlin.uuid.Uuid
import vet.inpulse.core.models.model.PatientBreed
import vet.inpulse.core.models.model.PatientSpecies

sealed interface RemoteReportRequestItem {
    /**
     * Identifies the request itself, separate from the center's telemedicineCenterId.
     */
    val id: Uuid

    val telemedicineCenterId: Uuid
    val telemedicineCenterName: String
    /**
     * May be null, so any display of the picture must handle its absence.
     */
    val telemedicineCenterPictureUrl: String?

    val patientName: String?
    val patientSpecies: PatientSpecies?
    val patientBreed: PatientBreed?

    val requestDate: Long?

    data class Pending(
        override val id: Uuid,
        override val telemedicineCenterId: Uuid,
        override val telemedicineCenterName: String,
        override val telemedicineCenterPictureUrl: String?,
        override val patientName: String?,
        override val patientSpecies: PatientSpecies?,
        override val patientBreed: PatientBreed?,
        override val requestDate: Long?,

        val isLocked: Boolean,
        val dueDate: Long?,
        val isUrgent: Boolean
    ) : RemoteReportRequestItem

    /**
     * isFavorite defaults to false, so building an item without it gives a non-favorite one.
     */
    data class Finished(
        override val id: Uuid,
        override val telemedicineCenterId: Uuid,
        override val telemedicineCenterName: String,
        override val telemedicineCenterPictureUrl: String?,
        override val patientName: String?,
        override val patientSpecies: PatientSpecies?,
        override val patientBreed: PatientBreed?,
        override val requestDate: Long?,

        val isCanceled: Boolean,
        val reportDate: Long?,
        val cardiologistName: String?,
        val isFavorite: Boolean = false
    ) : RemoteReportRequestItem
}
