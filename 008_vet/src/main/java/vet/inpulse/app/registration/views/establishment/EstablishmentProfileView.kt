/*
 * Shows an editable establishment profile form that owns no state of its own. It renders the
 * values passed in and reports every edit or tap upward through callbacks, so a change only
 * appears once the caller passes the new value back. The content sits in a vertically scrolling
 * column with a scrollbar laid over its right edge. From top to bottom it shows an optional sync
 * error banner, a clickable logo area, a logo action row and five text fields. The single
 * logoState value decides the animated logo content, the select button's progress status and
 * whether the delete icon appears.
 */
package vet.inpulse.app.registration.views.establishment

import androidx.compose.animation.AnimatedContent
import androidx.compose.foundation.clickable
import androidx.compose.foundation.gestures.detectTapGestures
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Warning
import androidx.compose.material.icons.filled.Delete
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.Composable
import androidx.compose.runtime.derivedStateOf
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.platform.LocalFocusManager
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.text.input.ImeAction
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.unit.dp

import zalnenex.app.generated.resources.Res
import zalnenex.app.generated.resources.address_text
import zalnenex.app.generated.resources.identification_text
import zalnenex.app.generated.resources.legal_name_text
import zalnenex.app.generated.resources.name_text
import zalnenex.app.generated.resources.phone_text
import zalnenex.app.generated.resources.select_logo_button_text
import zalnenex.app.generated.resources.uploading_text

import org.jetbrains.compose.resources.stringResource

import vet.inpulse.app.registration.views.shared.CustomTextField
import vet.inpulse.app.registration.views.shared.PhoneField
import vet.inpulse.app.shared.utils.ErrorMessage
import vet.inpulse.app.shared.utils.LogoState
import vet.inpulse.app.shared.views.ButtonStatus
import vet.inpulse.app.shared.views.ButtonWithProgressIndicatorView
import vet.inpulse.app.shared.views.InpScrollbarView
import vet.inpulse.app.shared.views.SyncErrorMessageView
import vet.inpulse.app.shared.views.inp_scrollbar.inpLocalScrollbarStyle
import vet.inpulse.app.shared.views.inp_scrollbar.inpRememberScrollbarAdapter

/**
 * The nullable text values are shown as empty strings when null. Only the name field receives a
 * validation message. logoUploadingPercentage is passed only to the logo content.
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
    onNameChanged: (String) -> Unit,
    onLegalNameChanged: (String) -> Unit,
    onPhoneChanged: (String) -> Unit,
    onIdentificationChanged: (String) -> Unit,
    onAddressChanged: (String) -> Unit,
    onImageClick: () -> Unit
) {
    val focusManager = LocalFocusManager.current
    val scrollState = rememberScrollState()
    val adapterScroll = inpRememberScrollbarAdapter(scrollState)
    // The remember is keyed on logoState because logoState is a plain parameter, not a State
    // object, so derivedStateOf cannot track it. Without the key, the status would stay at its
    // first computed value. For example, LogoState.Uploading gives IN_PROGRESS, while any other
    // value, null included, gives IDLE.
    val buttonStatus by remember(logoState) {
        derivedStateOf {
            if (logoState is LogoState.Uploading) ButtonStatus.IN_PROGRESS else ButtonStatus.IDLE
        }
    }
    Box {
        // The end padding equals the scrollbar thickness, so the column's content stays clear of
        // the scrollbar drawn over it in the enclosing Box.
        Column(
            modifier
                .padding(end = inpLocalScrollbarStyle.current.thickness)
                .verticalScroll(scrollState)
                // Tapping outside a field clears the focus
                .pointerInput(Unit) {
                    // The detector is keyed on Unit, so it is not restarted on recomposition and
                    // keeps the focusManager captured when it first started.
                    detectTapGestures {
                        focusManager.clearFocus()
                    }
                }
                .testTag("establishmentScroll")
        ) {
            // The banner is shown whenever the message is non-null, even if it is an empty string.
            if (syncErrorMessage != null) SyncErrorMessageView(
                icon = { Icon(Icons.Default.Warning, contentDescription = null) },
                syncErrorMessage = syncErrorMessage
            )
            Row(
                modifier = Modifier.fillMaxWidth(),
                horizontalArrangement = Arrangement.Center,
                verticalAlignment = Alignment.Top
            ) {
                // The logo area is a fixed 200 dp square clipped to the theme's medium shape.
                // Tapping it calls onImageClick, which is a separate callback from the select
                // button's onChangeLogoRequest.
                Box(
                    Modifier
                        .padding(vertical = 8.dp)
                        .clip(MaterialTheme.shapes.medium)
                        .size(200.dp)
                        .clickable(onClick = onImageClick)
                        .testTag("establishmentLogo"),
                    contentAlignment = Alignment.Center
                ) {
                    // Only a change of logoState starts a content transition. A new upload
                    // percentage with the same state just recomposes UploadingLogoContent in
                    // place.
                    AnimatedContent(targetState = logoState) { state ->
                        UploadingLogoContent(state, logoUploadingPercentage)
                    }
                }
            }
            Row(
                modifier = Modifier.fillMaxWidth(),
                horizontalArrangement = Arrangement.Center,
                verticalAlignment = Alignment.CenterVertically
            ) {
                // The button switches between the select text and the uploading text according to
                // the buttonStatus derived above.
                ButtonWithProgressIndicatorView(
                    status = buttonStatus,
                    idleText = stringResource(Res.string.select_logo_button_text),
                    progressText = stringResource(Res.string.uploading_text),
                    onClick = onChangeLogoRequest
                )
                // The delete icon is visible for every state except NoLogo. A null logoState also
                // counts as visible, because null !is LogoState.NoLogo evaluates to true.
                AnimatedContent(targetState = logoState !is LogoState.NoLogo) { visible ->
                    if (visible) {
                        IconButton(onDeleteLogoRequest) {
                            Icon(Icons.Default.Delete, contentDescription = null, modifier = Modifier.size(18.dp))
                        }
                    }
                }
            }
            // This is the only field wired to nameValidationMessage. Its value is non-nullable, so
            // it is passed through without a fallback.
            CustomTextField(
                modifier = Modifier
                    .fillMaxWidth()
                    .testTag("establishmentName"),
                value = establishmentName,
                label = stringResource(Res.string.name_text),
                keyboardOptions = KeyboardOptions(imeAction = ImeAction.Next),
                errorMessage = nameValidationMessage,
                onValueChangeRequest = onNameChanged
            )
            // The phone field uses a number keyboard, and its IME action moves focus on to the
            // next field.
            PhoneField(
                modifier = Modifier.fillMaxWidth(),
                value = phoneNumber ?: "",
                onPhoneChangeRequest = onPhoneChanged,
                label = stringResource(Res.string.phone_text),
                keyboardOptions = KeyboardOptions(
                    keyboardType = KeyboardType.Number,
                    imeAction = ImeAction.Next
                )
            )
            // The address field uses the default keyboard type and only sets the IME action to
            // Next.
            CustomTextField(
                modifier = Modifier.fillMaxWidth(),
                value = address ?: "",
                label = stringResource(Res.string.address_text),
                keyboardOptions = KeyboardOptions(imeAction = ImeAction.Next),
                onValueChangeRequest = onAddressChanged
            )
            CustomTextField(
                modifier = Modifier
                    .fillMaxWidth()
                    .testTag("establishmentLegalName"),
                value = legalName ?: "",
                label = stringResource(Res.string.legal_name_text),
                keyboardOptions = KeyboardOptions(imeAction = ImeAction.Next),
                onValueChangeRequest = onLegalNameChanged
            )
            // As the last field in the form, identification uses ImeAction.Done instead of Next,
            // with a number keyboard.
            CustomTextField(
                modifier = Modifier.fillMaxWidth(),
                value = identification ?: "",
                label = stringResource(Res.string.identification_text),
                keyboardOptions = KeyboardOptions(
                    keyboardType = KeyboardType.Number,
                    imeAction = ImeAction.Done
                ),
                onValueChangeRequest = onIdentificationChanged
            )
        }
        // The scrollbar is driven by the same scrollState as the column, through the adapter. It
        // is drawn after the column, so it sits on top of it at the Box's center end.
        InpScrollbarView(
            adapter = adapterScroll,
            modifier = Modifier.align(Alignment.CenterEnd),
            isVertical = true
        )
    }
}
