/*
 * Lists the keys telemedicine items can be sorted by, each tied to a string resource shown as its
 * title; TelemedicineSorterOrder pairs one with a SorterOrder.
 */
package vet.inpulse.app.shared.telemedicine.data

import zalnenex.app.generated.resources.Res
import zalnenex.app.generated.resources.date
import zalnenex.app.generated.resources.patient_name
import zalnenex.app.generated.resources.time_remaining
import org.jetbrains.compose.resources.StringResource

enum class TelemedicineSorter(val title: StringResource) {
    REQUEST_DATE(title = Res.string.date),
    PATIENT_NAME(title = Res.string.patient_name),
    DUE_TIME(title = Res.string.time_remaining)
}
