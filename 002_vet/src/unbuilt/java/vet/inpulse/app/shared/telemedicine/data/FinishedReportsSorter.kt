/*
 * Lists the sort orders for finished reports, and pairs each one with the string resource used as
 * its label.
 */
package vet.inpulse.app.shared.telemedicine.data

import zalnenex.app.generated.resources.Res
import zalnenex.app.generated.resources.cardiologist
import zalnenex.app.generated.resources.date
import zalnenex.app.generated.resources.patient_name

import org.jetbrains.compose.resources.StringResource

/**
 * Entry order sets the ordinals: REPORT_DATE is 0 and CARDIOLOGIST is 2.
 */
enum class FinishedReportsSorter(val title: StringResource) {
    REPORT_DATE(Res.string.date),
    PATIENT_NAME(Res.string.patient_name),
    CARDIOLOGIST(Res.string.cardiologist),
}
