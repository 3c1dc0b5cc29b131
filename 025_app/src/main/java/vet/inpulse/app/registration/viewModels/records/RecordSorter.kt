/*
 * Lists the sort keys offered for records, each with a string resource title. The enum only names
 * the keys and holds no comparison logic.
 */
package vet.inpulse.app.registration.viewModels.records

import zalnenex.app.generated.resources.Res
import zalnenex.app.generated.resources.date
import zalnenex.app.generated.resources.last_modified
import zalnenex.app.generated.resources.owner_text
import zalnenex.app.generated.resources.patient_text
import zalnenex.app.generated.resources.reference_code_text
import org.jetbrains.compose.resources.StringResource

enum class RecordSorter(val title: StringResource) {
    /**
     * DATE_CREATED uses the same date title as RecordFilter.DateRange, so both show identical
     * text.
     */
    DATE_CREATED(title = Res.string.date),
    DATE_MODIFIED(title = Res.string.last_modified),
    PATIENT(title = Res.string.patient_text),
    OWNER(title = Res.string.owner_text),
    REF_CODE(title = Res.string.reference_code_text)
}
