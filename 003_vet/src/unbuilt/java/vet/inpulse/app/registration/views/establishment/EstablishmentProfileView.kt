/*
 * Renders an editable establishment profile as a stateless composable. Every value arrives as a
 * parameter and every edit or tap leaves through a callback, so the caller owns the state and must
 * pass updated values back before a field changes on screen. A scrolling column shows, in order,
 * an optional sync-error banner and a logo square that switches on LogoState. Then come the change
 * and delete logo controls and five fields: name, phone, address, legal name and identification. A
 * scrollbar overlays the column's right edge and follows the same scroll state, and tapping empty
 * space clears keyboard focus.
 */
package vet.inpulse.app.registration.views.establishment

import androidx.compose.animation.AnimatedContent
import androidx.compose.foundation.clickable
import androidx.compose.foundation.gestures.detectTapGestures
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.wrapContentSize
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Button
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalFocusManager
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.text.input.ImeAction
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.unit.dp

import cafe.adriel.voyager.navigator.currentOrThrow

import coil3.compose.LocalPlatformContext
import coil3.compose.SubcomposeAsyncImage
import coil3.request.ImageRequest
import coil3.request.crossfade

import compose.icons.FontAwesomeIcons
import compose.icons.fontawesomeicons.Solid
import compose.icons.fontawesomeicons.solid.Building
import compose.icons.fontawesomeicons.solid.ExclamationTriangle
import compose.icons.fontawesomeicons.solid.Trash

import zalnenex.app.generated.resources.Res
import zalnenex.app.generated.resources.address_text
import zalnenex.app.generated.resources.error_to_load_image
import zalnenex.app.generated.resources.identification_text
import zalnenex.app.generated.resources.legal_name_text
import zalnenex.app.generated.resources.name_text
import zalnenex.app.generated.resources.phone_text

import org.jetbrains.compose.resources.stringResource

import vet.inpulse.app.LocalImageLoader
import vet.inpulse.app.registration.views.shared.CustomTextField
import vet.inpulse.app.registration.views.shared.PhoneField
import vet.inpulse.app.shared.utils.ErrorMessage
import vet.inpulse.app.shared.utils.LogoState
import vet.inpulse.app.shared.utils.formatAsStringOrDashIfNull
import vet.inpulse.app.shared.views.InpScrollbarView
import vet.inpulse.app.shared.views.SyncErrorMessageView
import vet.inpulse.app.shared.views.inp_scrollbar.inpLocalScrollbarStyle
import vet.inpulse.app.shared.views.inp_scrollbar.inpRememberScrollbarAdapter

/**
 * Nullable text values are shown as empty fields through orEmpty. logoUploadingPercentage is only
 * read in the Uploading state and is treated as a fraction: it goes straight to the progress ring
 * and is multiplied by 100 for the label.
 */
@Composable
fun EstablishmentProfileView(
    modifier: Modifier = Modifier,

    nameValidationMessage: ErrorMessage?,
    syncErrorMessage: String?,
    establishmentName: String,
    legalName: String?,
    phoneNumber: String?,
    identification: String?,
    address: String?,
    logoState: LogoState?,
    logoUploadingPercentage: Float?,

    onChangeLogoRequest: () -> Unit,
    onDeleteLogoRequest: () -> Unit,
    onNameChanged: (newName: String) -> Unit,
    onLegalNameChanged: (newLegalName: String) -> Unit,
    onPhoneChanged: (newPhone: String) -> Unit,
    onIdentificationChanged: (newIdentification: String) -> Unit,
    onAddressChanged: (newAddress: String) -> Unit,
    onImageClick: () -> Unit,
) {
    // Read here during composition because the pointerInput block below is a suspend gesture
    // scope, not a composable, and cannot read a CompositionLocal itself.
    val focusManager = LocalFocusManager.current
    // The column's verticalScroll and the scrollbar adapter share this one state, which is what
    // keeps the scrollbar in step with the content.
    val scrollState = rememberScrollState()
    val scrollbarAdapter = inpRememberScrollbarAdapter(scrollState)

    // The outer Box lets the scrollbar draw over the column instead of sitting beside it in a
    // layout.
    Box {
        // The caller's modifier is applied to the column, not the outer Box. The end padding
        // equals the scrollbar's thickness, so field content never lies under the scrollbar
        // aligned at CenterEnd.
        Column(
            modifier = modifier
                .padding(end = inpLocalScrollbarStyle.current.thickness)
                .verticalScroll(scrollState)
                // Tapping outside of the fields drops the keyboard focus
                .pointerInput(Unit) {
                    // The Unit key never changes, so this tap detector is started once and not
                    // restarted on recomposition. Taps consumed by the fields or buttons do not
                    // reach it.
                    detectTapGestures(onTap = {
                        focusManager.clearFocus()
                    })
                }
                .testTag("establishmentScroll"),
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.Start,
        ) {
            // The banner appears for any non-null message, including an empty one, and takes no
            // space when the message is null.
            syncErrorMessage?.let {
                SyncErrorMessageView(
                    icon = {
                        Icon(
                            imageVector = FontAwesomeIcons.Solid.ExclamationTriangle,
                            contentDescription = null
                        )
                    },
                    syncError = it
                )
            }

            Row(
                modifier = Modifier.fillMaxWidth(),
                horizontalArrangement = Arrangement.Center,
                verticalAlignment = Alignment.Top
            ) {
                // Padding comes before clip and size, so the 8dp vertical gap lies outside the
                // clipped 200dp square. The click covers the whole square in every logo state,
                // including Failed and Uploading.
                Box(
                    modifier = Modifier
                        .padding(vertical = 8.dp)
                        .clip(shape = MaterialTheme.shapes.medium)
                        .size(size = 200.dp)
                        .clickable { onImageClick() }
                        .testTag("establishmentLogo"),
                    contentAlignment = Alignment.Center
                ) {
                    // A change of logoState animates between branches. Null and any state other
                    // than Ready, Failed or Uploading fall through to the building icon.
                    AnimatedContent(targetState = logoState) { state ->
                        when (state) {
                            is LogoState.Ready -> {
                                // ImageRequest carries the state's url with a crossfade when
                                // loading finishes. ContentScale.Inside scales large images down
                                // to fit the square but never enlarges small ones. currentOrThrow
                                // throws if no image loader has been provided above this
                                // composable.
                                SubcomposeAsyncImage(
                                    modifier = Modifier
                                        .aspectRatio(1f)
                                        .wrapContentSize(),
                                    model = ImageRequest.Builder(LocalPlatformContext.current)
                                        .data(state.url)
                                        .crossfade(true)
                                        .build(),
                                    imageLoader = LocalImageLoader.currentOrThrow,
                                    loading = {
                                        Box {
                                            // With no progress value this spinner is
                                            // indeterminate, shown only while the request is still
                                            // loading.
                                            CircularProgressIndicator()
                                        }
                                    },
                                    contentScale = ContentScale.Inside,
                                    contentDescription = null
                                )
                            }

                            is LogoState.Failed -> {
                                // Only a text message is shown here; tapping the square still
                                // calls onImageClick.
                                Text(
                                    text = stringResource(Res.string.error_to_load_image),
                                    style = MaterialTheme.typography.bodyMedium
                                )
                            }

                            is LogoState.Uploading -> {
                                // Box stacks its children, so the percentage label is centred
                                // inside the 96dp ring.
                                Box(
                                    contentAlignment = Alignment.Center
                                ) {
                                    // If the percentage is null, the Uploading state shows an
                                    // empty square with no ring and no label.
                                    logoUploadingPercentage?.let { percentage ->
                                        CircularProgressIndicator(
                                            modifier = Modifier.size(96.dp),
                                            progress = { percentage }
                                        )

                                        // The fraction is scaled before formatting, so 0.42
                                        // becomes 42.0 and then passes through
                                        // formatAsStringOrDashIfNull before the percent sign is
                                        // appended.
                                        Text(
                                            text = "${(percentage * 100).formatAsStringOrDashIfNull()}%",
                                            style = MaterialTheme.typography.bodyMedium
                                        )
                                    }
                                }
                            }

                            else -> {
                                // Placeholder shown when there is no logo to load, upload or
                                // report as failed.
                                Icon(
                                    imageVector = FontAwesomeIcons.Solid.Building,
                                    contentDescription = null,
                                )
                            }
                        }
                    }
                }
            }

            Row(
                modifier = Modifier.fillMaxWidth(),
                horizontalArrangement = Arrangement.Center,
                verticalAlignment = Alignment.CenterVertically
            ) {
                // The change button is present in every logo state. What happens on click, such as
                // picking a file, is left to onChangeLogoRequest.
                Button(
                    modifier = Modifier.padding(start = 8.dp),
                    onClick = onChangeLogoRequest,
                ) {
                    Text(
                        text = "Change logo"
                    )
                }

                // The target is true for every state except NoLogo, including null, Failed and
                // Uploading. The trash button therefore shows in all of those, and its appearing
                // or vanishing is animated.
                AnimatedContent(
                    targetState = logoState !is LogoState.NoLogo
                ) { hasLogo ->
                    if (hasLogo) {
                        // Deletion is only requested here; the icon disappears once the caller
                        // supplies LogoState.NoLogo.
                        IconButton(
                            onClick = onDeleteLogoRequest
                        ) {
                            Icon(
                                imageVector = FontAwesomeIcons.Solid.Trash,
                                contentDescription = null
                            )
                        }
                    }
                }
            }

            // The name is the only field given a validation message and the only non-null text
            // value, so it needs no orEmpty.
            CustomTextField(
                modifier = Modifier
                    .fillMaxWidth()
                    .testTag("establishmentName"),
                text = establishmentName,
                hint = stringResource(Res.string.name_text),
                keyboardOptions = KeyboardOptions(
                    imeAction = ImeAction.Next
                ),
                message = nameValidationMessage,
                onValueChange = onNameChanged
            )

            // Clearing the phone sends an empty string, not null, through the same onPhoneChanged
            // callback used for typing.
            PhoneField(
                modifier = Modifier.fillMaxWidth(),
                text = phoneNumber.orEmpty(),
                hint = stringResource(Res.string.phone_text),
                keyboardOptions = KeyboardOptions(
                    keyboardType = KeyboardType.Number,
                    imeAction = ImeAction.Next
                ),
                onValueChange = onPhoneChanged,
                onClear = { onPhoneChanged("") }
            )

            // Address uses the default keyboard type and, like the fields above, Next as its IME
            // action.
            CustomTextField(
                modifier = Modifier.fillMaxWidth(),
                text = address.orEmpty(),
                hint = stringResource(Res.string.address_text),
                keyboardOptions = KeyboardOptions(
                    imeAction = ImeAction.Next
                ),
                onValueChange = onAddressChanged
            )

            // The legal name carries a test tag, as the name field does, so UI tests can find it.
            CustomTextField(
                modifier = Modifier
                    .fillMaxWidth()
                    .testTag("establishmentLegalName"),
                text = legalName.orEmpty(),
                hint = stringResource(Res.string.legal_name_text),
                keyboardOptions = KeyboardOptions(
                    imeAction = ImeAction.Next
                ),
                onValueChange = onLegalNameChanged
            )

            // As the last field it uses Done instead of Next, and a numeric keyboard, like the
            // phone field.
            CustomTextField(
                modifier = Modifier.fillMaxWidth(),
                text = identification.orEmpty(),
                hint = stringResource(Res.string.identification_text),
                keyboardOptions = KeyboardOptions(
                    keyboardType = KeyboardType.Number,
                    imeAction = ImeAction.Done
                ),
                onValueChange = onIdentificationChanged
            )
        }

        // Aligned to the Box's centre-end so it overlays the padded strip left free by the column,
        // driven by the adapter built from the shared scroll state.
        InpScrollbarView(
            modifier = Modifier.align(Alignment.CenterEnd),
            adapter = scrollbarAdapter,
            isVertical = true
        )
    }
}
