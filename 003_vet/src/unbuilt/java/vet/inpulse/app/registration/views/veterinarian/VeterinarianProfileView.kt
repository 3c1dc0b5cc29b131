/*
 * Renders a scrollable veterinarian profile form that is fully driven by its caller. Every
 * displayed value arrives as a parameter, and every edit or request goes back out through a
 * callback, so the only state held here is the scroll position. canEdit gates the link toggle, the
 * text fields and the signature buttons. signatureState decides what the signature area shows, and
 * signatureUploadingPercentage is read only while that state is Uploading. A vertical scrollbar is
 * overlaid on the right edge and is driven by the same scroll state as the column.
 */
package vet.inpulse.app.registration.views.veterinarian

import androidx.compose.animation.AnimatedContent
import androidx.compose.foundation.clickable
import androidx.compose.foundation.gestures.detectTapGestures
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Delete
import androidx.compose.material.icons.filled.Edit
import androidx.compose.material.icons.filled.Warning
import androidx.compose.material3.Button
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.input.pointer.PointerInputEventHandler
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalFocusManager
import androidx.compose.ui.text.input.ImeAction
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.unit.dp

import cafe.adriel.voyager.navigator.currentOrThrow

import coil3.compose.LocalPlatformContext
import coil3.compose.SubcomposeAsyncImage
import coil3.request.ImageRequest
import coil3.request.crossfade

import zalnenex.app.generated.resources.Res
import zalnenex.app.generated.resources.crmv_text
import zalnenex.app.generated.resources.email_text
import zalnenex.app.generated.resources.error_to_load_image
import zalnenex.app.generated.resources.link_to_my_user
import zalnenex.app.generated.resources.name_text
import zalnenex.app.generated.resources.no_signature_image_selected
import zalnenex.app.generated.resources.phone_text
import zalnenex.app.generated.resources.unlink
import zalnenex.app.generated.resources.veterinarian_linked_to_another_user_message
import zalnenex.app.generated.resources.veterinarian_linked_to_your_user_message
import zalnenex.app.generated.resources.veterinarian_not_linked_to_any_user_message

import org.jetbrains.compose.resources.stringResource

import vet.inpulse.app.LocalImageLoader
import vet.inpulse.app.registration.views.shared.CustomTextField
import vet.inpulse.app.registration.views.shared.PhoneField
import vet.inpulse.app.shared.utils.ErrorMessage
import vet.inpulse.app.shared.utils.LogoState
import vet.inpulse.app.shared.utils.formatAsStringOrDashIfNull
import vet.inpulse.app.shared.views.InpScrollbarView
import vet.inpulse.app.shared.views.SyncErrorMessageView
import vet.inpulse.app.shared.views.inp_scrollbar.inpRememberScrollbarAdapter
import vet.inpulse.app.shared.views.inp_scrollbar.InpLocalScrollbarStyle

/**
 * Nullable email, phone and CRMV values are shown as empty fields, so callers can pass null for
 * missing data. Edits come back through the callbacks as plain strings, and the field text changes
 * only when the caller passes the new value back in.
 */
@Composable
fun VeterinarianProfileView(
    modifier: Modifier = Modifier,
    nameErrorMessage: ErrorMessage?,
    emailErrorMessage: ErrorMessage?,
    syncErrorMessage: String?,
    name: String,
    email: String?,
    phoneNumber: String?,
    crmv: String?,
    canEdit: Boolean,
    isVeterinarianLinkedToMyUser: Boolean,
    signatureState: LogoState?,
    signatureUploadingPercentage: Float?,
    onNameChanged: (String) -> Unit,
    onEmailChanged: (String) -> Unit,
    onPhoneChanged: (String) -> Unit,
    onCrmvChanged: (String) -> Unit,
    onSignatureImageUrlChanged: () -> Unit,
    onDeleteSignatureRequest: () -> Unit,
    onSignatureImageClick: () -> Unit,
    linkVeterinarianToMyProfile: (Boolean) -> Unit,
) {
    val focusManager = LocalFocusManager.current
    val scrollState = rememberScrollState()
    // The adapter wraps the same scrollState that the column uses, so the scrollbar thumb follows
    // the column's scroll position and can also drive it.
    val adapterScroll = inpRememberScrollbarAdapter(scrollState)
    // The style's thickness is used below as end padding so that field content is not drawn
    // underneath the overlaid scrollbar.
    val stylesScrollbar = InpLocalScrollbarStyle.current
    // Tapping outside the fields clears the keyboard focus
    val focusClearHandler = remember(focusManager) {
        // Keying remember on focusManager means the handler is rebuilt only when a different focus
        // manager is supplied, not on every recomposition.
        PointerInputEventHandler { detectTapGestures(onTap = { focusManager.clearFocus() }) }
    }

    // A Box is used so the scrollbar can be stacked over the column and aligned to its right edge,
    // instead of being laid out after it.
    Box {
        // Padding is applied before verticalScroll, so the end gap stays fixed outside the
        // scrolling content rather than scrolling with it.
        Column(
            modifier = modifier
                .padding(end = stylesScrollbar.thickness)
                .verticalScroll(scrollState)
                .pointerInput(key1 = Unit, block = focusClearHandler),
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.Start,
        ) {
            // The sync error banner takes space at the top only when a message is present. A null
            // message removes it entirely.
            if (syncErrorMessage != null)
                SyncErrorMessageView(
                    icon = { Icon(imageVector = Icons.Default.Warning, contentDescription = null) },
                    errorMessage = syncErrorMessage,
                )

            // An editable profile shows its link status together with a toggle button. A
            // non-editable one shows only the fixed message under the
            // veterinarian_linked_to_another_user_message key, and no button.
            if (canEdit) {
                FlowRow(
                    modifier = Modifier.fillMaxWidth(),
                    horizontalArrangement = Arrangement.spacedBy(8.dp),
                    itemVerticalAlignment = Alignment.CenterVertically,
                ) {
                    Text(
                        text = if (isVeterinarianLinkedToMyUser) stringResource(Res.string.veterinarian_linked_to_your_user_message)
                        else stringResource(Res.string.veterinarian_not_linked_to_any_user_message),
                        style = MaterialTheme.typography.bodyMedium,
                    )
                    val buttonText = if (isVeterinarianLinkedToMyUser) stringResource(Res.string.unlink) else stringResource(Res.string.link_to_my_user)
                    // The click sends the opposite of the current flag, so a linked profile
                    // requests false (unlink) and an unlinked one requests true. Remembering on
                    // both inputs keeps the lambda from capturing a stale flag.
                    TextButton(
                        onClick = remember(linkVeterinarianToMyProfile, isVeterinarianLinkedToMyUser) {
                            { linkVeterinarianToMyProfile(!isVeterinarianLinkedToMyUser) }
                        },
                    ) {
                        Text(text = buttonText)
                    }
                }
            } else {
                Text(
                    text = stringResource(Res.string.veterinarian_linked_to_another_user_message),
                    style = MaterialTheme.typography.bodyMedium,
                )
            }

            CustomTextField(
                modifier = Modifier.fillMaxWidth(),
                text = name,
                label = stringResource(Res.string.name_text),
                options = KeyboardOptions(imeAction = ImeAction.Next),
                messageKey = nameErrorMessage,
                active = canEdit,
                onValueChange = onNameChanged,
            )

            // No extra blank-string check is done on a null email. It simply becomes "", and any
            // error to show must come in through emailErrorMessage.
            CustomTextField(
                modifier = Modifier.fillMaxWidth(),
                text = email ?: "",
                label = stringResource(Res.string.email_text),
                options = KeyboardOptions(imeAction = ImeAction.Next),
                messageKey = emailErrorMessage,
                active = canEdit,
                onValueChange = onEmailChanged,
            )

            // The phone field asks for a numeric keyboard. Clearing it reports an empty string
            // through the same onPhoneChanged callback, so the caller sees a clear as an ordinary
            // edit to "".
            PhoneField(
                modifier = Modifier.fillMaxWidth(),
                phoneNumber = phoneNumber ?: "",
                label = stringResource(Res.string.phone_text),
                options = KeyboardOptions(keyboardType = KeyboardType.Number, imeAction = ImeAction.Next),
                active = canEdit,
                onValueChange = onPhoneChanged,
                onClear = remember(onPhoneChanged) { { onPhoneChanged("") } },
            )

            // CRMV is the last field, so its IME action is Done rather than Next. It takes no
            // error message, unlike the name and email fields.
            CustomTextField(
                modifier = Modifier.fillMaxWidth(),
                text = crmv ?: "",
                label = stringResource(Res.string.crmv_text),
                options = KeyboardOptions(imeAction = ImeAction.Done),
                active = canEdit,
                onValueChange = onCrmvChanged,
            )

            Row(
                modifier = Modifier.fillMaxWidth(),
                horizontalArrangement = Arrangement.Center,
                verticalAlignment = Alignment.Top,
            ) {
                // The signature area has a fixed 400 by 300 dp size with 8 dp vertical padding
                // inside it. Its click handler is not gated by canEdit, so onSignatureImageClick
                // fires even on read-only profiles.
                Box(
                    modifier = Modifier
                        .size(width = 400.dp, height = 300.dp)
                        .padding(vertical = 8.dp)
                        .clip(MaterialTheme.shapes.medium)
                        .clickable(onClick = onSignatureImageClick),
                    contentAlignment = Alignment.Center,
                ) {
                    // Only Ready, Uploading and Failed have their own branches. A null state and
                    // every other LogoState, such as NoLogo, fall through to the "no signature
                    // selected" text.
                    when (signatureState) {
                        is LogoState.Ready -> {
                            val ctx = LocalPlatformContext.current
                            // The request loads the signature URL carried by the Ready state and
                            // crossfades the image in once it has loaded.
                            val req = ImageRequest.Builder(ctx)
                                .data(signatureState.url)
                                .crossfade(true)
                                .build()
                            // The loader comes from LocalImageLoader through currentOrThrow, so
                            // this branch fails if no loader has been provided higher in the
                            // composition. A spinner is shown while the image loads, and the image
                            // is scaled to fit inside the box.
                            SubcomposeAsyncImage(
                                model = req,
                                contentDescription = null,
                                imageLoader = LocalImageLoader.currentOrThrow,
                                modifier = Modifier,
                                contentScale = ContentScale.Fit,
                                loading = { CircularProgressIndicator() },
                            )
                        }

                        is LogoState.Uploading -> {
                            Box(contentAlignment = Alignment.Center) {
                                // In the Uploading state with no percentage, the inner box stays
                                // empty and no indicator is drawn.
                                if (signatureUploadingPercentage != null) {
                                    // The indicator expects a fraction, so 0.25 draws a
                                    // quarter-filled ring. The 96 dp ring and the label share one
                                    // centred box, so the text sits inside the ring.
                                    CircularProgressIndicator(
                                        progress = { signatureUploadingPercentage },
                                        modifier = Modifier.size(size = 96.dp),
                                    )
                                    // The fraction is scaled to a percentage and then formatted
                                    // with zero decimals before the percent sign is added. For
                                    // example, 0.42 becomes 42.0, then "42", then "42%".
                                    Text(
                                        text = "${signatureUploadingPercentage.times(other = 100).formatAsStringOrDashIfNull(decimals = 0) + "%"}",
                                        style = MaterialTheme.typography.bodyMedium,
                                    )
                                }
                            }
                        }

                        is LogoState.Failed -> Text(
                            text = stringResource(Res.string.error_to_load_image),
                            style = MaterialTheme.typography.bodyMedium,
                        )

                        else -> Text(
                            text = stringResource(Res.string.no_signature_image_selected),
                            style = MaterialTheme.typography.bodyMedium,
                        )
                    }
                }
            }

            Row(
                modifier = Modifier.fillMaxWidth(),
                horizontalArrangement = Arrangement.Center,
                verticalAlignment = Alignment.CenterVertically,
            ) {
                // The edit button only raises onSignatureImageUrlChanged, and choosing the new
                // image is left to the caller. It is disabled while canEdit is false.
                Button(
                    modifier = Modifier.padding(start = 8.dp),
                    onClick = onSignatureImageUrlChanged,
                    enabled = canEdit,
                    content = { Icon(imageVector = Icons.Default.Edit, contentDescription = null) },
                )
                // The delete button appears for any state other than NoLogo, including a null
                // state, Uploading and Failed. AnimatedContent animates it in and out when that
                // condition flips.
                AnimatedContent(targetState = signatureState !is LogoState.NoLogo) {
                    if (it) {
                        IconButton(
                            onClick = onDeleteSignatureRequest,
                            enabled = canEdit,
                            content = { Icon(imageVector = Icons.Default.Delete, contentDescription = null) },
                        )
                    }
                }
            }
        }
        // CenterEnd places the scrollbar against the right edge of the Box, overlaying the padded
        // gap that the column leaves there.
        InpScrollbarView(
            adapter = adapterScroll,
            modifier = Modifier.align(alignment = Alignment.CenterEnd),
            isVertical = true,
        )
    }
}
