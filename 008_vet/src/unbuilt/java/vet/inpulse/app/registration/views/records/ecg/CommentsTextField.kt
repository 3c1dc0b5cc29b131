/*
 * Renders a multi-line comments box as a full-width, fixed-height lazy-list item, labelled from a
 * string resource, and forwards each edit to the caller.
 */
package vet.inpulse.app.registration.views.records.ecg

import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.input.ImeAction
import androidx.compose.ui.unit.dp
import zalnenex.app.generated.resources.Res
import zalnenex.app.generated.resources.comments_text
import org.jetbrains.compose.resources.stringResource
import vet.inpulse.app.registration.views.shared.CustomTextField

/**
 * The caller holds the text, and null shows as an empty field. CustomTextField gets a 120.dp
 * height, maxLines 2 and singleLine false. Each edited string goes unchanged to onCommentsChanged,
 * and ImeAction.Next gives the keyboard a next-field action instead of done.
 */
@Composable
internal fun LazyItemScope.CommentsTextField(
    comments: String?,
    onCommentsChanged: (String) -> Unit
) =
    CustomTextField(
        modifier = Modifier.fillMaxWidth().height(120.dp),
        value = comments ?: "",
        valueLabel = stringResource(Res.string.comments_text),
        keyboardOptions = KeyboardOptions(imeAction = ImeAction.Next),
        maxLines = 2,
        singleLine = false,
        onValueChanged = { newComments -> onCommentsChanged(newComments) }
    )
