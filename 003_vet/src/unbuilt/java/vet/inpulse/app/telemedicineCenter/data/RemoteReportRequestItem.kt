/*
 * Models a remote report request as one of two variants: a pending one, which carries lock, due
 * date and urgency, or a finished one, which carries cancellation, report date and cardiologist
 * name. The sealed parent holds the center and patient fields both share, so code can read them
 * without a cast, and a when over it covers every case with these two variants.
 */
package vet.inpulse.app.telemedicineCenter.data

import kotlin.uuid.Uuid
import vet.inpulse.core.models.model.PatientBreed
import vet.inpulse.core.models.model.PatientSpecies

sealed interface RemoteReportRequestItem {
    val id: Uuid
    val telemedicineCenterId: Uuid
    val telemedicineCenterName: String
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
     * A canceled request is still a Finished one, told apart by isCanceled rather than by its own
     * variant.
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
        val cardiologistName: String?
    ) : RemoteReportRequestItem
}
