/*
 * Describes one cardiologist's review entry for a telemedicine center, as a serializable record.
 */
package vet.inpulse.core.client.apis.incloud

import kotlin.uuid.ExperimentalUuidApi
import kotlin.uuid.Uuid
import kotlinx.serialization.Serializable

/**
 * Only reportData has a default, so it alone may be missing from the input; the other nullable
 * fields still expect a key.
 */
@Serializable
data class GetTelemedicineCenterReviewsPerCardiologistForTelemedicineCenterItemDTO @OptIn(
    ExperimentalUuidApi::class
) constructor(
    val cardiologistId: Uuid,
    val cardiologistName: String?,
    val reportUrl: String?,
    val reportDate: Long?,
    val reportData: TelemedicineReviewDTO? = null,
)
