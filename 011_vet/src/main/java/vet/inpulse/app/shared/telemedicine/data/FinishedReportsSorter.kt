/*
 * Enumerates the sort keys for finished reports (date, patient name, cardiologist), each holding
 * the string resource used as its title.
 */
package vet.inpulse.app.shared.telemedicine.data

import zalnenex.app.generated.resources.Res
import zalnenex.app.generated.resources.cardiologist
import zalnenex.app.generated.resources.date
import zalnenex.app.generated.resources.patient_name
import org.jetbrains.compose.resources.StringResource

enum class FinishedReportsSorter(val title: StringResource) {
    REPORT_DATE(title = Res.string.date),
    PATIENT_NAME(title = Res.string.patient_name),
    CARDIOLOGIST(title = Res.string.cardiologist),
}
