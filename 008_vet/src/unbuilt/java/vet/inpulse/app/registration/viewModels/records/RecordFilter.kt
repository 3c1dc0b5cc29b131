/*
 * Describes the kinds of filter a record list can take, each variant holding its own criterion and
 * passing a fixed string resource up as its title.
 */
package vet.inpulse.app.registration.viewModels.records

import zalnenex.app.generated.resources.Res
import zalnenex.app.generated.resources.date
import zalnenex.app.generated.resources.query
import zalnenex.app.generated.resources.record_type
import zalnenex.app.generated.resources.with_report

import org.jetbrains.compose.resources.StringResource

import vet.inpulse.core.models.model.RecordType

/**
 * Callers never choose the title: each subclass passes its own resource, so equal titles mean the
 * same filter kind.
 */
sealed class RecordFilter(val title: StringResource) {
    /**
     * As data classes, two filters of one kind compare equal when their criteria are equal.
     */
    data class Query(val query: String) : RecordFilter(Res.string.query)
    data class Type(val type: RecordType) : RecordFilter(Res.string.record_type)
    data class DateRange(val dateRange: RecordFilterDateRange) : RecordFilter(Res.string.date)
    data class WithReport(val withReportType: RecordFilterWithReportType) : RecordFilter(Res.string.with_report)
}
