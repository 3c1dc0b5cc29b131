/*
 * Lists the fixed date range choices for records, each paired with a string resource title. Only
 * the labels live here, and no dates are computed.
 */
package vet.inpulse.app.registration.viewModels.records

import zalnenex.app.generated.resources.Res
import zalnenex.app.generated.resources.all
import zalnenex.app.generated.resources.current_year
import zalnenex.app.generated.resources.last_month
import zalnenex.app.generated.resources.last_seven_days
import zalnenex.app.generated.resources.last_thirty_days
import zalnenex.app.generated.resources.last_year
import org.jetbrains.compose.resources.StringResource

/**
 * Declaration order sets each constant's ordinal and the order of entries, so reordering the
 * constants changes any list built from them.
 */
enum class RecordFilterDateRange(val title: StringResource) {
    ALL(title = Res.string.all),
    LAST_SEVEN_DAYS(title = Res.string.last_seven_days),
    LAST_THIRTY_DAYS(title = Res.string.last_thirty_days),
    LAST_MONTH(title = Res.string.last_month),
    CURRENT_YEAR(title = Res.string.current_year),
    LAST_YEAR(title = Res.string.last_year)
}
