/*
 * Lists the orderings a record list can be sorted by, each paired with the string resource used as
 * its label.
 */
package vet.inpulse.app.registration.viewModels.records

import zalnenex.app.generated.resources.Res
import zalnenex.app.generated.resources.date
import zalnenex.app.generated.resources.last_modified
import zalnenex.app.generated.resources.owner_text
import zalnenex.app.generated.resources.patient_text
import zalnenex.app.generated.resources.reference_code_text
import org.jetbrains.compose.resources.StringResource

enum class RecordSorter(
    val title: StringResource,
) {
    /**
     * The declared order sets each entry's ordinal and its place in entries, so reordering changes
     * both.
     */
    DATE_CREATED(Res.string.date),
    DATE_MODIFIED(Res.string.last_modified),
    PATIENT(Res.string.patient_text),
    OWNER(Res.string.owner_text),
    REF_CODE(Res.string.reference_code_text)
}
