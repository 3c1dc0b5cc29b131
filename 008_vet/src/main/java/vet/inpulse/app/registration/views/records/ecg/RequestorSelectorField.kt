/*
 * Shows the requestor value as a full-width selector row in a lazy list, with a localized label
 * and caller-supplied callbacks for changing or clearing it.
 */
package vet.inpulse.app.registration.views.records.ecg

import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import zalnenex.app.generated.resources.Res
import zalnenex.app.generated.resources.requestor_text
import org.jetbrains.compose.resources.stringResource
import vet.inpulse.app.registration.views.shared.SelectorField

/**
 * The caller keeps the requestor value; a null requestor reaches SelectorField as an empty string,
 * and both callbacks are passed through unchanged.
 */
@Composable
internal fun LazyItemScope.RequestorSelectorField(
    requestor: String?,
    onRequestorChangeRequest: () -> Unit,
    onRequestorClearAction: () -> Unit
) = SelectorField(
        modifier = Modifier.fillMaxWidth(),
        value = requestor ?: "",
        label = stringResource(Res.string.requestor_text),
        onChangeRequest = onRequestorChangeRequest,
        onClearAction = onRequestorClearAction
    )
