/*
 * A three-way report choice held by RecordFilter.WithReport, each paired with a title resource.
 * ALL uses the same resource as RecordFilterDateRange.ALL.
 */
package vet.inpulse.app.registration.viewModels.records

import zalnenex.app.generated.resources.Res
import zalnenex.app.generated.resources.all
import zalnenex.app.generated.resources.with_report
import zalnenex.app.generated.resources.without_report
import org.jetbrains.compose.resources.StringResource

enum class RecordFilterWithReportType(val title: StringResource) {
    ALL(title = Res.string.all),
    WITH_REPORT(title = Res.string.with_report),
    WITHOUT_REPORT(title = Res.string.without_report)
}
