/*
 * Serializable review payload holding a list of exam entries per central with reported, canceled
 * and waiting totals.
 */
package vet.inpulse.core.client.apis.incloud

import kotlinx.serialization.Serializable

@Serializable
data class TelemedicineReviewDTO(
    val exams: List<ExamPerCentralDTO>,
    val totalReported: Int,
    val totalCanceled: Int,
    val totalWaiting: Int,
)
