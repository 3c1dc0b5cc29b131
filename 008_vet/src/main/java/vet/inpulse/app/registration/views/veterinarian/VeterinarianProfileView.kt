/*
 * Renders a stateless veterinarian profile form in Compose: a link-status line, name, email, phone
 * and CRMV fields, a signature preview box, and buttons to pick or delete the signature. Every
 * value comes in as a parameter and every edit goes out through a callback, so the caller owns the
 * data and recomposes this view with new values. canEdit gates the text fields, the link toggle
 * and both signature buttons. signatureState chooses what the preview box shows and whether the
 * select button shows progress. The column scrolls vertically under a custom scrollbar drawn over
 * its right edge, and a tap on the form clears keyboard focus.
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
import androidx.compose.material.icons.filled.Warning
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.derivedStateOf
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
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
import zalnenex.app.generated.resources.name_text
import zalnenex.app.generated.resources.no_signature_image_selected
import zalnenex.app.generated.resources.phone_text
import zalnenex.app.generated.resources.select_signature
import zalnenex.app.generated.resources.uploading_text
import zalnenex.app.generated.resources.veterinarian_linked_to_another_user_message

import org.jetbrains.compose.resources.stringResource

import vet.inpulse.app.LocalImageLoader
import vet.inpulse.app.registration.views.shared.CustomTextField
import vet.inpulse.app.registration.views.shared.PhoneField
import vet.inpulse.app.shared.utils.ErrorMessage
import vet.inpulse.app.shared.utils.LogoState
import vet.inpulse.app.shared.utils.formatAsStringOrDashIfNull
import vet.inpulse.app.shared.views.ButtonStatus
import vet.inpulse.app.shared.views.ButtonWithProgressIndicatorView
import vet.inpulse.app.shared.views.InpScrollbarView
import vet.inpulse.app.shared.views.SyncErrorMessageView
import vet.inpulse.app.shared.views.inp_scrollbar.inpLocalScrollbarStyle
import vet.inpulse.app.shared.views.inp_scrollbar.inpRememberScrollbarAdapter
import androidx.compose.material3.TextButton
import androidx.compose.material3.IconButton
import androidx.compose.material.icons.filled.Delete
import zalnenex.app.generated.resources.unlink
import zalnenex.app.generated.resources.link_to_my_user
import zalnenex.app.generated.resources.veterinarian_linked_to_your_user_message
import zalnenex.app.generated.resources.veterinarian_not_linked_to_any_user_message

/**
 * Null email, phone and CRMV are shown as empty text, so the callbacks receive "" rather than null
 * once the user edits them. signatureUploadingPercentage is fed straight to a determinate progress
 * indicator and multiplied by 100 for its label, so it is read as a fraction, where 0.42 shows as
 * 42 percent.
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
    // Captured once here so the tap handler below can drop focus from whichever field holds it.
    val localFocusManager = LocalFocusManager.current
    // The same scroll state drives the column's scrolling and, through the adapter, the scrollbar,
    // which keeps the two in step.
    val scrollState = rememberScrollState()
    val scrollbarAdapter = inpRememberScrollbarAdapter(scrollState)
    // The remember key is what refreshes this value: signatureState is a plain parameter, not
    // snapshot state, so derivedStateOf alone would not see it change. A new signatureState
    // rebuilds the derived value, and only Uploading turns the select button to IN_PROGRESS.
    val buttonStatus: ButtonStatus by remember(signatureState) {
        derivedStateOf {
            if (signatureState is LogoState.Uploading) {
                ButtonStatus.IN_PROGRESS
            } else {
                ButtonStatus.IDLE
            }
        }
    }
    // The outer Box exists so the scrollbar can be placed over the scrolling column instead of
    // inside it.
    Box {
        // The end padding equals the scrollbar thickness, so the scrollbar does not sit on top of
        // field content.
        Column(
            modifier =
                modifier
                    .padding(end = inpLocalScrollbarStyle.current.thickness)
                    .verticalScroll(scrollState)
                    .pointerInput(Unit) {
                        // The pointerInput key is Unit, so the detector is installed once and kept
                        // across recompositions.
                        detectTapGestures(onTap = { localFocusManager.clearFocus() })
                    },
        ) {
            // The banner appears only when a sync error string is present. A null string leaves no
            // gap.
            syncErrorMessage?.let {
                SyncErrorMessageView(
                    icon = { Icon(Icons.Default.Warning, contentDescription = null) },
                    syncErrorMessage = syncErrorMessage
                )
            }
            // With editing allowed, the line states whether the veterinarian is linked to the
            // current user and offers a toggle. Otherwise a fixed message says the veterinarian is
            // linked to another user, and the toggle is not shown.
            if (canEdit) {
                FlowRow(
                    modifier = Modifier.fillMaxWidth(),
                    horizontalArrangement = Arrangement.spacedBy(8.dp),
                    itemVerticalAlignment = Alignment.CenterVertically
                ) {
                    Text(
                        text = if (isVeterinarianLinkedToMyUser) stringResource(Res.string.veterinarian_linked_to_your_user_message)
                        else stringResource(Res.string.veterinarian_not_linked_to_any_user_message),
                        style = MaterialTheme.typography.bodyMedium,
                    )
                    // Remembered on the current flag too, so the toggle always sends the opposite
                    // of the flag as last composed.
                    TextButton(
                        onClick = remember(linkVeterinarianToMyProfile, isVeterinarianLinkedToMyUser) {
                            { linkVeterinarianToMyProfile(!isVeterinarianLinkedToMyUser) }
                        },
                    ) {
                        // The label follows the same flag as the message, so "unlink" appears only
                        // while the link exists.
                        Text(
                            text = if (isVeterinarianLinkedToMyUser) stringResource(Res.string.unlink)
                            else stringResource(Res.string.link_to_my_user)
                        )
                    }
                }
            } else {
                Text(
                    stringResource(Res.string.veterinarian_linked_to_another_user_message),
                    style = MaterialTheme.typography.bodyMedium
                )
            }
            // The name field shows nameErrorMessage beneath it, and it is read-only when canEdit
            // is false.
            CustomTextField(
                modifier = Modifier.fillMaxWidth(),
                value = name,
                label = stringResource(Res.string.name_text),
                keyboardOptions = KeyboardOptions(imeAction = ImeAction.Next),
                errorMessage = nameErrorMessage,
                onValueChangeRequest = onNameChanged,
                enabled = canEdit,
            )
            // The email field gets its own error message. ImeAction.Next moves focus on to the
            // phone field.
            CustomTextField(
                modifier = Modifier.fillMaxWidth(),
                value = email ?: "",
                label = stringResource(Res.string.email_text),
                keyboardOptions = KeyboardOptions(imeAction = ImeAction.Next),
                errorMessage = emailErrorMessage,
                onValueChangeRequest = onEmailChanged,
                enabled = canEdit,
            )
            // PhoneField reports changes through its own onPhoneChangeRequest callback. It asks
            // for a numeric keyboard and takes no error message.
            PhoneField(
                modifier = Modifier.fillMaxWidth(),
                value = phoneNumber ?: "",
                label = stringResource(Res.string.phone_text),
                keyboardOptions = KeyboardOptions(
                    keyboardType =
                    KeyboardType.Number, imeAction = ImeAction.Next
                ),
                enabled = canEdit,
                onPhoneChangeRequest = onPhoneChanged,
            )
            // CRMV is the last text field, so it uses ImeAction.Done and has no error message.
            CustomTextField(
                modifier = Modifier.fillMaxWidth(),
                value = crmv ?: "",
                label = stringResource(Res.string.crmv_text),
                keyboardOptions = KeyboardOptions(imeAction = ImeAction.Done),
                onValueChangeRequest = onCrmvChanged,
                enabled = canEdit,
            )
            Row(
                modifier = Modifier.fillMaxWidth(),
                horizontalArrangement = Arrangement.Center,
            ) {
                // The preview area is fixed at 400 by 300 dp and clipped to the theme's medium
                // shape. Its click handler is not tied to canEdit, so onSignatureImageClick fires
                // even when the form is read-only.
                Box(
                    modifier = Modifier
                        .size(400.dp, 300.dp)
                        .padding(vertical = 8.dp)
                        .clip(MaterialTheme.shapes.medium)
                        .clickable(
                            onClick = onSignatureImageClick,
                        ),
                    contentAlignment = Alignment.Center
                ) {
                    when (signatureState) {
                        is LogoState.Ready -> {
                            // Ready loads signatureState.url through the composition's image
                            // loader and shows a spinner until the image arrives. currentOrThrow
                            // requires that loader to be provided higher in the tree, or
                            // composition fails here.
                            SubcomposeAsyncImage(
                                model =
                                    ImageRequest.Builder(LocalPlatformContext.current)
                                        .data(signatureState.url)
                                        .crossfade(true)
                                        .build(),
                                contentDescription = null,
                                modifier = Modifier,
                                loading = { CircularProgressIndicator() },
                                contentScale = ContentScale.Fit,
                                imageLoader = LocalImageLoader.currentOrThrow,
                            )
                        }

                        is LogoState.Failed -> {
                            // Failed shows a text message in place of the image and gives no retry
                            // from inside the box.
                            Text(
                                text =
                                    stringResource(Res.string.error_to_load_image),
                                style = MaterialTheme.typography.bodyMedium,
                            )
                        }

                        is LogoState.Uploading -> {
                            // While uploading, a null percentage leaves this box empty. The select
                            // button below still switches to its progress state through
                            // buttonStatus.
                            Box(
                                contentAlignment = Alignment.Center
                            ) {
                                if (signatureUploadingPercentage != null) {
                                    CircularProgressIndicator(
                                        progress = {
                                            signatureUploadingPercentage
                                        },
                                        modifier = Modifier.size(96.dp)
                                    )
                                    // The fraction is scaled to percent before formatting. For
                                    // example, 0.42 becomes 42, gets a "%" suffix, and is drawn
                                    // over the 96 dp ring.
                                    Text(
                                        (signatureUploadingPercentage * 100).formatAsStringOrDashIfNull(0) + "%",
                                        style = MaterialTheme.typography.bodyMedium
                                    )
                                }
                            }
                        }

                        else -> {
                            // This branch covers NoLogo, a null signatureState and any other
                            // LogoState not matched above.
                            Text(
                                text = stringResource(Res.string.no_signature_image_selected),
                                style = MaterialTheme.typography.bodyMedium,
                            )
                        }
                    }
                }
            }

            Row(
                modifier = Modifier.fillMaxWidth(),
                horizontalArrangement = Arrangement.Center,
                verticalAlignment = Alignment.CenterVertically
            ) {
                // The button is disabled when canEdit is false. Its text switches to the uploading
                // label only while buttonStatus is IN_PROGRESS.
                ButtonWithProgressIndicatorView(
                    status = buttonStatus,
                    enabled = canEdit,
                    idleText = stringResource(Res.string.select_signature),
                    progressText = stringResource(Res.string.uploading_text),
                    onClick = onSignatureImageUrlChanged
                )

                // The delete button is shown for every state except NoLogo, a null signatureState
                // included, and AnimatedContent animates it in and out. Like the select button, it
                // is disabled when canEdit is false.
                AnimatedContent(
                    targetState = signatureState !is LogoState.NoLogo,
                ) { contentIsEnabled ->
                    if (contentIsEnabled) {
                        IconButton(
                            onClick = onDeleteSignatureRequest,
                            enabled = canEdit,
                            content = { Icon(imageVector = Icons.Default.Delete, contentDescription = null) },
                        )
                    }
                }

            }
        }
        // The scrollbar is pinned to the Box's right edge, inside the space the column's end
        // padding leaves free.
        InpScrollbarView(
            adapter = scrollbarAdapter,
            modifier = Modifier.align(Alignment.CenterEnd),
            isVertical = true,
        )
    }
}
