/*
 * Turns a patient date-range filter option into display text by resolving that option's title
 * string resource during composition.
 */
package vet.inpulse.app.registration.views.patient

import androidx.compose.runtime.Composable
import org.jetbrains.compose.resources.stringResource
import vet.inpulse.app.registration.viewModels.patients.PatientFilterDateRange

internal object PatientFilterDateRangeTitle {
    @Composable
    operator fun invoke(dateRange: PatientFilterDateRange): String {
        return stringResource(dateRange.title)
    }
}
