/*
 * A sealed hierarchy of record filter kinds, each carrying one value and a fixed string resource
 * as its display title.
 */
package vet.inpulse.app.registration.viewModels.records

import zalnenex.app.generated.resources.Res
import zalnenex.app.generated.resources.breed_text
import zalnenex.app.generated.resources.date
import zalnenex.app.generated.resources.query
import zalnenex.app.generated.resources.record_type
import zalnenex.app.generated.resources.species_text
import zalnenex.app.generated.resources.with_report
import org.jetbrains.compose.resources.StringResource
import vet.inpulse.core.models.model.PatientBreed
import vet.inpulse.core.models.model.PatientSpecies
import vet.inpulse.core.models.model.RecordType

/**
 * Because the class is sealed, a when over RecordFilter can cover every variant without an else
 * branch. The title is set per subclass, not per instance.
 */
sealed class RecordFilter(val title: StringResource) {
    /**
     * As data classes, two filters of the same kind with equal values compare equal, for example
     * Query("a") == Query("a").
     */
    data class Query(val query: String): RecordFilter(Res.string.query)
    data class Type(val type: RecordType): RecordFilter(Res.string.record_type)
    /**
     * The species and breed values are nullable, unlike the Query and Type values, so these
     * filters may hold null.
     */
    data class BySpecies(val species: PatientSpecies?): RecordFilter(Res.string.species_text)
    data class ByBreed(val breed: PatientBreed?): RecordFilter(Res.string.breed_text)
    data class DateRange(val dateRange: RecordFilterDateRange): RecordFilter(Res.string.date)
    data class WithReport(val withReportType: RecordFilterWithReportType): RecordFilter(Res.string.with_report)
}
