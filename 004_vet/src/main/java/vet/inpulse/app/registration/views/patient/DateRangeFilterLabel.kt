/*
 * Turns a date-range filter value into its display text by looking up, during composition, the
 * string resource its title names.
 */
package vet.inpulse.app.registration.views.patient

import androidx.compose.runtime.Composable
import org.jetbrains.compose.resources.stringResource

import vet.inpulse.app.registration.viewModels.records.RecordFilterDateRange

object DateRangeFilterLabel : @Composable (RecordFilterDateRange) -> String {
    @Composable
    override fun invoke(dateRange: RecordFilterDateRange) = stringResource(dateRange.title)
}
