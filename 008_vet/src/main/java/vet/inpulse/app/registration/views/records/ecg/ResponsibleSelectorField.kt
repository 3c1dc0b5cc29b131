/*
 * Shows the responsible value as a full-width selector row in a lazy list, labelled from a string
 * resource, with change and clear requests delegated to the caller.
 */
package vet.inpulse.app.registration.views.records.ecg

import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import zalnenex.app.generated.resources.Res
import zalnenex.app.generated.resources.responsible_text
import org.jetbrains.compose.resources.stringResource
import vet.inpulse.app.registration.views.shared.SelectorField

/**
 * This function stores nothing itself. A null responsible value is passed on as an empty string,
 * and the two callbacks go to SelectorField as given.
 */
@Composable
internal fun LazyItemScope.ResponsibleSelectorField(
    responsible: String?,
    onResponsibleChangeRequest: () -> Unit,
    onResponsibleClearAction: () -> Unit
) = SelectorField(
        modifier = Modifier.fillMaxWidth(),
        value = responsible ?: "",
        label = stringResource(Res.string.responsible_text),
        onChangeRequest = onResponsibleChangeRequest,
        onClearAction = onResponsibleClearAction
    )
