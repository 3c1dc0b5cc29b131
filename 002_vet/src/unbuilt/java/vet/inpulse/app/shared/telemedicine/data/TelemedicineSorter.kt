/*
 * Lists the sort orders for telemedicine requests, and pairs each one with the string resource
 * used as its label.
 */
package vet.inpulse.app.shared.telemedicine.data

import zalnenex.app.generated.resources.Res
import zalnenex.app.generated.resources.date
import zalnenex.app.generated.resources.patient_name
import zalnenex.app.generated.resources.time_remaining

import org.jetbrains.compose.resources.StringResource

enum class TelemedicineSorter(val title: StringResource) {
    REQUEST_DATE(Res.string.date),
    PATIENT_NAME(Res.string.patient_name),
    /**
     * DUE_TIME uses the time_remaining text as its label.
     */
    DUE_TIME(Res.string.time_remaining)
}
