/*
 * Shows the establishment value as a full-width selector row in a lazy list, labelled from a
 * localized string resource, and hands both change and clear actions back to the caller.
 */
package vet.inpulse.app.registration.views.records.ecg

import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import zalnenex.app.generated.resources.Res
import zalnenex.app.generated.resources.establishment_text
import org.jetbrains.compose.resources.stringResource
import vet.inpulse.app.registration.views.shared.SelectorField

/**
 * Holds no state of its own: the caller owns the value, and null is replaced with an empty string
 * so SelectorField always receives text.
 */
@Composable
internal fun LazyItemScope.EstablishmentSelectorField(
    establishment: String?,
    onEstablishmentChangeRequest: () -> Unit,
    onEstablishmentClearAction: () -> Unit
) = SelectorField(
        modifier = Modifier.fillMaxWidth(),
        value = establishment ?: "",
        label = stringResource(Res.string.establishment_text),
        onChangeRequest = onEstablishmentChangeRequest,
        onClearAction = onEstablishmentClearAction
    )
