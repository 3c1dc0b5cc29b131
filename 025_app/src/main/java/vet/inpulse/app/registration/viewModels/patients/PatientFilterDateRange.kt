/*
 * Lists the date-range choices for patients, each paired with the string resource used as its
 * label.
 */
package vet.inpulse.app.registration.viewModels.patients

import zalnenex.app.generated.resources.Res
import zalnenex.app.generated.resources.all
import zalnenex.app.generated.resources.current_year
import zalnenex.app.generated.resources.last_month
import zalnenex.app.generated.resources.last_seven_days
import zalnenex.app.generated.resources.last_thirty_days
import zalnenex.app.generated.resources.last_year
import org.jetbrains.compose.resources.StringResource

/**
 * Declaration order fixes each constant's ordinal and the order of entries. Reordering the
 * constants therefore changes both, and anything that depends on them.
 */
internal enum class PatientFilterDateRange(val title: StringResource) {
    ALL(Res.string.all),
    LAST_SEVEN_DAYS(Res.string.last_seven_days),
    LAST_THIRTY_DAYS(Res.string.last_thirty_days),
    LAST_MONTH(Res.string.last_month),
    CURRENT_YEAR(Res.string.current_year),
    LAST_YEAR(Res.string.last_year),
}
