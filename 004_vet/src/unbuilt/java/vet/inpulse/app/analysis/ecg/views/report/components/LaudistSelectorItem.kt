/*
 * Renders the laudist choice as a full-width selector field in a lazy staggered grid cell, with
 * its label taken from generated string resources. It holds no state: the shown name and the
 * optional error both come from the caller.
 */
package vet.inpulse.app.analysis.ecg.views.report.components

import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.lazy.staggeredgrid.LazyStaggeredGridItemScope
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import zalnenex.app.generated.resources.Res
import zalnenex.app.generated.resources.laudist
import org.jetbrains.compose.resources.stringResource
import vet.inpulse.app.registration.views.shared.SelectorField
import vet.inpulse.app.shared.utils.ErrorMessage

@Composable
internal fun LaudistSelectorItem(
    item: LazyStaggeredGridItemScope,
    laudistName: String?,
    laudistError: ErrorMessage?,
    onOpenLaudistPickerRequest: () -> Unit,
    onClearLaudistRequest: () -> Unit
) = with(item) {
    // A null laudist name shows as an empty value, and opening the picker or clearing the choice
    // is left entirely to the caller's callbacks.
    SelectorField(
        modifier = Modifier.fillMaxWidth(),
        value = laudistName.orEmpty(),
        error = laudistError,
        label = stringResource(Res.string.laudist),
        onDropdownClick = onOpenLaudistPickerRequest,
        onClear = onClearLaudistRequest
    )
}
