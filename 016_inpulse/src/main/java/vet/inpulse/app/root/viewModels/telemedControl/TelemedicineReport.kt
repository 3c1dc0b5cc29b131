/*
 * Wraps one row from any of three review DTO types in a single sealed type, tagged as clinic,
 * cardiologist or summary.
 */
package vet.inpulse.app.root.viewModels.telemedControl

import vet.inpulse.core.client.apis.incloud.GetTelemedicineCenterReviewsPerCardiologistForTelemedicineCenterItemDTO
import vet.inpulse.core.client.apis.incloud.GetTelemedicineCenterReviewsPerOrganizationForTelemedicineCenterItemDTO
import vet.inpulse.core.client.apis.incloud.GetTelemedicineCenterSummaryReviewsForTelemedicineCenterItemDTO

/**
 * Because it is sealed, a when over it can match all three variants without an else branch.
 */
sealed interface TelemedicineReport {
    data class Clinic(val item: GetTelemedicineCenterReviewsPerOrganizationForTelemedicineCenterItemDTO): TelemedicineReport
    data class Cardiologist(val item: GetTelemedicineCenterReviewsPerCardiologistForTelemedicineCenterItemDTO): TelemedicineReport
    data class Summary(val item: GetTelemedicineCenterSummaryReviewsForTelemedicineCenterItemDTO): TelemedicineReport
}
