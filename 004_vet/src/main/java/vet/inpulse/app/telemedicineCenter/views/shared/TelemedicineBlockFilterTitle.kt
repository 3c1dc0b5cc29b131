/*
 * Turns a block filter's title resource into a localized string during composition; callers invoke
 * the object directly like a composable function.
 */
package vet.inpulse.app.telemedicineCenter.views.shared

import androidx.compose.runtime.Composable
import org.jetbrains.compose.resources.stringResource
import vet.inpulse.app.shared.telemedicine.data.TelemedicineBlockFilter

internal object TelemedicineBlockFilterTitle {
    @Composable
    operator fun invoke(
        filter: TelemedicineBlockFilter
    ): String {
        return stringResource(filter.title)
    }
}
