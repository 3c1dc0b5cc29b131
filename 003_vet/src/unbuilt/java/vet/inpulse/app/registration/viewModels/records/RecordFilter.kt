/*
 * Defines the kinds of filter that can be applied to records. Each subclass carries its own value
 * and a fixed string resource for its title.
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
 * Because the class is sealed, a when over a filter can cover the four subclasses without an else
 * branch.
 */
public sealed class RecordFilter(
  public val title: StringResource,
) {
  /**
   * Equality uses only the type. Title is not a constructor property of the subclass, so two Type
   * filters with the same type are equal.
   */
  public data class Type(
    public val type: RecordType,
  ) : RecordFilter(title = Res.string.record_type)

  public data class DateRange(
    public val dateRange: RecordFilterDateRange,
  ) : RecordFilter(title = Res.string.date)

  public data class WithReport(
    public val withReportType: RecordFilterWithReportType,
  ) : RecordFilter(title = Res.string.with_report)

  /**
   * The title is the same whatever text is given, including an empty query.
   */
  public data class Query(
    public val query: String,
  ) : RecordFilter(title = Res.string.query)
}
